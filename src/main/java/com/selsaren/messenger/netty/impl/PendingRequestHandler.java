package com.selsaren.messenger.netty.impl;

import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.netty.INettyServerRequestHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Stores the promises of all sent {@link NettyRequestMessage}s and completes them with the {@link NettyResponseMessage}
 * received from a peer for the same {@link NettyRequestMessage#getId() id}.
 */
@ChannelHandler.Sharable
public class PendingRequestHandler extends MessageToMessageCodec<NettyResponseMessage, NettyRequestMessage> {

	/** Stores all pending request per {@link NettyRequestMessage}s using their {@link NettyRequestMessage#getId() ID} and the {@link ChannelId}. */
	protected final Map<
			Long,
			Map<ChannelId, CompletableFuture<IBroadcastResult<?>>>> pending = new ConcurrentHashMap<>();

	@Override
	protected void encode(ChannelHandlerContext ctx, NettyRequestMessage msg, List<Object> out) throws Exception {
		// We store the promise to fulfill with a response received from a peer.
		long reqId = msg.getId();
		// There is one map per request id and one promise per channel. A group write to 3 channels
		// runs encode 3 times and yields 3 entries.
		Map<ChannelId, CompletableFuture<IBroadcastResult<?>>> promises = this.pending.computeIfAbsent(reqId, k -> new ConcurrentHashMap<>());
		CompletableFuture<IBroadcastResult<?>> cf = new CompletableFuture<>();
		// Sending the same request twice on one channel replaces the earlier promise, and the
		// earlier one is no longer reachable from here.
		if (promises.put(ctx.channel().id(), cf) != null) {
			NettyTransporter.LOGGER.log(Level.WARNING, "A request with id '" + reqId + "' on channel " + ctx.channel() + " has already been sent.");
		}
		try {
			out.add(msg);
		} catch (Throwable e) {
			cf.completeExceptionally(e);
		}
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, NettyResponseMessage msg, List<Object> out) throws Exception {
		CompletableFuture<IBroadcastResult<?>> reqProm = null;
		try {
			Map<ChannelId, CompletableFuture<IBroadcastResult<?>>> promises = this.pending.get(msg.getId());
			// null when clearPromises already ran for this id, because the answer completed, or
			// when the id was never sent.
			if (promises == null) {
				NettyTransporter.LOGGER.log(
						Level.WARNING, "The response '" + msg + "' has been cancelled and won't be forwarded to the " + INettyServerRequestHandler.class.getSimpleName());
				return;
			}
			// A response on a channel that holds no promise for this id leaves reqProm null. The
			// resulting exception goes to fireExceptionCaught.
			reqProm = promises.get(ctx.channel().id());
			// The promise is completed first, and the response is then still passed on to later
			// handlers.
			reqProm.complete(msg.getMsg());
			out.add(msg);
		} catch (Throwable ex) {
			// Fail the promise and propagate the exception through the pipeline.
			if (reqProm != null)
				reqProm.completeExceptionally(ex);
			ctx.fireExceptionCaught(ex);
		}
	}

	/**
	 * Clear all promises associated to the provided <code>requestId</code>.
	 *
	 * @param requestId The id of the request
	 * @return The removed promises, or <code>null</code> if there were none.
	 */
	protected Map<ChannelId, CompletableFuture<IBroadcastResult<?>>> clearPromises(long requestId) {
		// Called when the answer completes. Responses for this id that arrive later are dropped in
		// decode.
		return this.pending.remove(requestId);
	}

	/**
	 * @param requestId The id of the request
	 * @return Get the stored promises or <code>null</code> if no request with the provided <code>requestId</code> has been sent by this channel handler.
	 */
	protected Map<ChannelId, CompletableFuture<IBroadcastResult<?>>> getPromises(long requestId) {
		// This is the live map, so promises added afterwards show up in it.
		return this.pending.get(requestId);
	}

}
