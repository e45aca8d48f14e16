package com.selsaren.messenger.netty.streaming.impl;

import com.selsaren.messenger.message.impl.ABroadcastMessage;
import com.selsaren.messenger.netty.impl.NettyRequestMessage;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

/**
 * An object encoder which splits Object message over several binary chunks.<br/>
 * Objects are sent with an {@link ObjectOutputStream} to an {@link OutputStream} implementation which splits the {@link Object} stream in chunks.
 *
 */
@ChannelHandler.Sharable
public class StreamingObjectEncoder extends ChannelOutboundHandlerAdapter {

	/**
	 * Do not set the chunk size above {@link NettyStreamUtils#HEADER_PAYLOAD_MASK}
	 */
	protected static final int DEFAULT_CHUNK_SIZE =  1 << 20;
	protected final int chunkSize;
	
	public StreamingObjectEncoder() {
		this(DEFAULT_CHUNK_SIZE);
	}
	
	public StreamingObjectEncoder(int chunkSize) {
		super();
		this.chunkSize = chunkSize;
	}

	@Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    	int writtenBytes = NettyOutputStream.streamObject(ctx, msg, chunkSize, promise);
    	
    	if (msg instanceof NettyRequestMessage) {
			NettyRequestMessage nrm = (NettyRequestMessage) msg;
			if (nrm.getMsg() instanceof ABroadcastMessage) {
				ABroadcastMessage<?, ?, ?, ?> bm = (ABroadcastMessage<?, ?, ?, ?>) nrm.getMsg();
				bm.setSize(writtenBytes);
			}
		}
    }
}
