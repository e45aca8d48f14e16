package com.selsaren.messenger.netty.streaming.impl;

import com.selsaren.messenger.impl.BroadcastResult;
import com.selsaren.messenger.message.impl.ABroadcastMessage;
import com.selsaren.messenger.netty.impl.NettyRequestMessage;
import com.selsaren.messenger.netty.impl.NettyResponseMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * A {@link ByteToMessageDecoder} to be used with {@link StreamingObjectEncoder}.<br/>
 * Object are sent with an {@link ObjectOutputStream} to an {@link OutputStream} implementation which splits the {@link Object} stream in chunks.
 * Related objects are unchunked and deserialized by an {@link ObjectInputStream} over an {@link InputStream} interface which seamlessly reads the chunks.
 *
 */
public class StreamingObjectDecoder extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// Skimming through the data stream (and performing some safety checks)
		int streamLen = NettyInputStream.computeStreamLength(in);
		// Not enough data yet
		if (streamLen < 0) {
			// Nothing is consumed, so the decoder is invoked again once more bytes have
			// accumulated.
			return;
		}
		// Deserialization
		Object msg = NettyInputStream.deserialize(in);
		// A null result, from a remote exception or a local failure, emits nothing. The size
		// setters below are also skipped, since instanceof is false for null.
		if (msg != null) {
			out.add(msg);
		}
		if (msg instanceof NettyResponseMessage) {
			NettyResponseMessage nrm = (NettyResponseMessage) msg;
			if (nrm.getMsg() instanceof BroadcastResult) {
				BroadcastResult<?> br = (BroadcastResult<?>) nrm.getMsg();
				br.setLength(streamLen);
			}
		}
		else if (msg instanceof NettyRequestMessage) {
			NettyRequestMessage nrm = (NettyRequestMessage) msg;
			if (nrm.getMsg() instanceof ABroadcastMessage) {
				ABroadcastMessage<?, ?, ?, ?> bm = (ABroadcastMessage<?, ?, ?, ?>) nrm.getMsg();
				bm.setSize(streamLen);
			}
		}
	}
}
