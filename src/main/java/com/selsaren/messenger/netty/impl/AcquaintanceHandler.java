package com.selsaren.messenger.netty.impl;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.jgroups.stack.IpAddress;

/**
 * On the server side of a connection, registers the channel under the address that the remote peer announces with its
 * {@link AcquaintanceMessage}, so that messages can be sent to that peer through the same channel.
 */
public class AcquaintanceHandler extends ChannelInboundHandlerAdapter {

	/** The connections of the transporter, per address of the remote peer */
	protected final ConcurrentHashMap<IpAddress, Channel> connections;

	/**
	 * Constructor.
	 *
	 * @param connections The connections of the transporter, per address of the remote peer
	 */
	public AcquaintanceHandler(ConcurrentHashMap<IpAddress, Channel> connections) {
		this.connections = connections;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (!(msg instanceof AcquaintanceMessage)) {
			ctx.fireChannelRead(msg);
			return;
		}
		final IpAddress remote = ((AcquaintanceMessage) msg).getAddress().getIpAddress();
		final Channel channel = ctx.channel();
		connections.put(remote, channel);
		channel.closeFuture().addListener(f -> connections.remove(remote, channel));
		NettyTransporter.LOGGER.log(Level.FINE, "The remote peer at " + remote + " is connected through " + channel);
	}

}
