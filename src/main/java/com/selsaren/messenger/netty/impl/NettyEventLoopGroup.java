package com.selsaren.messenger.netty.impl;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The event loop groups of each {@link NettyTransporter}: shutting them down closes all the channels of that transporter,
 * its server channel included.
 */
public class NettyEventLoopGroup {

	/** The boss group and the worker group of each transporter */
	protected static final Map<NettyTransporter, EventLoopGroup[]> GROUPS = new ConcurrentHashMap<>();

	/**
	 * @param transporter The transporter
	 * @return its boss group, which accepts the connections and runs the clients
	 */
	public static EventLoopGroup bossGroup(NettyTransporter transporter) {
		return groups(transporter)[0];
	}

	/**
	 * @param transporter The transporter
	 * @return its worker group, which runs the accepted connections
	 */
	public static EventLoopGroup workerGroup(NettyTransporter transporter) {
		return groups(transporter)[1];
	}

	/**
	 * Shuts down the groups of a transporter.
	 *
	 * @param transporter The transporter
	 * @return The future of the shutdown of its groups
	 */
	public static CompletableFuture<?> shutdown(NettyTransporter transporter) {
		final EventLoopGroup[] groups = GROUPS.remove(transporter);
		if (groups == null) {
			return CompletableFuture.completedFuture(null);
		}
		final CompletableFuture<?>[] done = new CompletableFuture<?>[groups.length];
		for (int i = 0; i < groups.length; i++) {
			final CompletableFuture<Void> cf = new CompletableFuture<>();
			done[i] = cf;
			groups[i].shutdownGracefully(0, 2, TimeUnit.SECONDS).addListener(f -> cf.complete(null));
		}
		return CompletableFuture.allOf(done);
	}

	/**
	 * @param transporter The transporter
	 * @return its boss group and its worker group, created on the first call
	 */
	protected static EventLoopGroup[] groups(NettyTransporter transporter) {
		return GROUPS.computeIfAbsent(transporter, t -> new EventLoopGroup[] { new NioEventLoopGroup(1), new NioEventLoopGroup() });
	}

}
