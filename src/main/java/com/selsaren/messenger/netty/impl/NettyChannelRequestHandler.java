package com.selsaren.messenger.netty.impl;

import com.selsaren.messenger.impl.BroadcastResult;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.netty.INettyServerRequestHandler;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.logging.Level;

/**
 * Executes each received {@link NettyRequestMessage} with the {@link INettyServerRequestHandler} and sends back its result
 * in a {@link NettyResponseMessage}; a failure is sent back as the answer of the result.
 */
public class NettyChannelRequestHandler extends ChannelInboundHandlerAdapter {

	/** Executes the requests */
	protected final INettyServerRequestHandler requestHandler;

	/**
	 * Constructor.
	 *
	 * @param requestHandler Executes the requests
	 */
	public NettyChannelRequestHandler(INettyServerRequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (!(msg instanceof NettyRequestMessage)) {
			ctx.fireChannelRead(msg);
			return;
		}
		final long id = ((NettyRequestMessage) msg).getId();
		try {
			requestHandler.handleAsync(((NettyRequestMessage) msg).getMsg())
					.whenComplete((result, t) -> respond(ctx, id, t == null ? result : new BroadcastResult<>(t, 0L, null)));
		} catch (Exception e) {
			respond(ctx, id, new BroadcastResult<>(e, 0L, null));
		}
	}

	/**
	 * Sends a result back; if it cannot be sent, its failure is sent instead.
	 *
	 * @param ctx The context of the channel the request came from
	 * @param id The id of the request
	 * @param result The result
	 */
	protected void respond(ChannelHandlerContext ctx, long id, IBroadcastResult<?> result) {
		ctx.writeAndFlush(new NettyResponseMessage(id, result)).addListener((ChannelFutureListener) f -> {
			if (!f.isSuccess() && !(result.getAnswer() instanceof Throwable) && f.channel().isActive()) {
				NettyTransporter.LOGGER.log(Level.WARNING, "The response to the request " + id + " could not be sent", f.cause());
				respond(ctx, id, new BroadcastResult<>(f.cause(), result.getExecutionTime(), result.getRemoteAddress()));
			}
		});
	}

}
