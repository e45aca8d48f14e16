package com.selsaren.messenger.netty.impl;

import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.impl.CompletableFutureMessageAnswer;
import com.selsaren.messenger.impl.NettyAddressGenerator;
import com.selsaren.messenger.impl.NettyAddressGenerator.NettyAddress;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.netty.INettyServerRequestHandler;
import com.selsaren.messenger.netty.streaming.impl.StreamingObjectDecoder;
import com.selsaren.messenger.netty.streaming.impl.StreamingObjectEncoder;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelGroupException;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.ChannelMatcher;
import io.netty.channel.group.ChannelMatchers;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.stack.IpAddress;

/**
 * <p>
 * Given an address and an {@link INettyServerRequestHandler}, this class instantiate one client per remote peer
 * and one server, using the provided bind address.
 * </p>
 */
public class NettyTransporter {

	/** Logger */
	static final Logger LOGGER = MessagesDistribution.getLogger(NettyTransporter.class);

	/** Prefix used by Netty configuration properties */
	public static final String NETTY_PROPERTY_PREFIX = "qfs.distribution.netty.";

	/** Property name for the bind address */
	public static final String BIND_ADDRESS_PROPERTY = NETTY_PROPERTY_PREFIX + "bindAddress";
	/** Address to which ALL servers will be bound. */
	protected static final String BIND_ADDRESS;
	/** Property name for the current machine address */
	public static final String CURRENT_MACHINE_ADDRESS_PROPERTY = NETTY_PROPERTY_PREFIX + "externalAddress";
	/** Address and port of the machine on which this program is running. */
	protected static final String CURRENT_MACHINE_ADDRESS;
	static {
		// CURRENT_MACHINE_ADDRESS stays null when the property is unset. BIND_ADDRESS falls back
		// to MessengerUtil.WILDCARD_ADDRESS.
		try {
			CURRENT_MACHINE_ADDRESS = System.getProperty(CURRENT_MACHINE_ADDRESS_PROPERTY);
			BIND_ADDRESS = System.getProperty(BIND_ADDRESS_PROPERTY, MessengerUtil.WILDCARD_ADDRESS);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new QuartetRuntimeException("Failed to resolve the localhost.", t);
		}
	}

	/** The boss group */
	protected final EventLoopGroup bossGroup = NettyEventLoopGroup.bossGroup(this);
	/** The worker group */
	protected final EventLoopGroup workerGroup = NettyEventLoopGroup.workerGroup(this);

	/** Connects to the other {@link NettyTransporter}s. */
	protected final NettyConnector connector;

	/** The direct connections */
	protected final ConcurrentHashMap<IpAddress, Channel> connections;
	/** Handle the requests */
	protected final INettyServerRequestHandler requestHandler;
	/** Tracks the promises of the pending requests */
	protected final PendingRequestHandler pendingRequestHandler;

	/** Address used to send/receive data */
	protected NettyAddress bindAddress;

	/**
	 * Constructor.
	 *
	 * @param requestHandler The callback for all requests received by this channel.
	 */
	public NettyTransporter(INettyServerRequestHandler requestHandler) {
		this.requestHandler = requestHandler;
		this.pendingRequestHandler = new PendingRequestHandler();
		this.connector = new NettyConnector();
		this.connections = new ConcurrentHashMap<>();
	}


	/**
	 * Creates a Netty server and a Netty client bound on the provided {@link NettyAddress}.
	 *
	 * @param nettyAddress The server and client address
	 * @param bindAddress Not used; the server is bound to {@link #BIND_ADDRESS}.
	 * @param externalAddress This machine address according to java.
	 * @param allowedPorts Ports that can be used to bind the netty server.
	 */
	public void start(NettyAddressGenerator.NettyAddress nettyAddress, InetAddress bindAddress, InetAddress externalAddress, int[][] allowedPorts) {
		// The single range {0, 0} makes bind() try only port 0, so the OS picks the port. The real
		// port is read back from the bound channel.
		int[][] defaultPorts = new int[][] { { 0, 0 } }; // Asks for the OS to provide a free port to use.
		// The bindAddress parameter is ignored and BIND_ADDRESS is resolved instead. A null
		// allowedPorts falls back to the OS-chosen port.
		int port = bind(new InetSocketAddress(BIND_ADDRESS, 0).getAddress(), allowedPorts == null ? defaultPorts : allowedPorts);

		InetSocketAddress machineAddress = null;

		// The property is read again here, so a value set after class loading is still used. The
		// static CURRENT_MACHINE_ADDRESS is not consulted.
		String machineAddressProperty = System.getProperty(CURRENT_MACHINE_ADDRESS_PROPERTY);
		if (machineAddressProperty != null) {
			// The advertised address always carries the port actually bound. Peers therefore get a
			// reachable port even when the server listens on a wildcard address.
			machineAddress = new InetSocketAddress(machineAddressProperty, port);
		} else {
			machineAddress = new InetSocketAddress(externalAddress, port);
		}

		// This mutates the caller's NettyAddress. The same object becomes this.bindAddress and is
		// what connect() sends to peers in the AcquaintanceMessage.
		nettyAddress.setIpAddress(new IpAddress(machineAddress));

		// bindAddress is assigned only after the server is bound. Until then, and after
		// shutdown(), log messages show null for it.
		this.bindAddress = nettyAddress;
		LOGGER.log(
				Level.INFO,
				NettyTransporter.class.getSimpleName() + " is now started and bound to " + nettyAddress + " (" + machineAddress + ")");
	}

	/**
	 * @param bindAddress The address to which this program will be attached.
	 * @param allowedPorts An array of interval of ports
	 * @return Port on which the {@link InetSocketAddress} is bound.
	 */
	protected int bind(InetAddress bindAddress, int[][] allowedPorts) {
		ServerBootstrap b = new ServerBootstrap();
		b.group(this.bossGroup, this.workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<io.netty.channel.Channel>() {
			@Override
			public void initChannel(io.netty.channel.Channel ch) throws Exception {
				initServerChannelPipeLine(ch);
			}
		});

		Throwable lastCause = null;

		// Each row is an inclusive {low, high} range, tried in order. For example, {{9000, 9002}}
		// tries 9000, 9001, then 9002. A row with low > high is skipped, and an empty array throws
		// with a null cause.
		for (int i = 0; i < allowedPorts.length; i++) {
			for (int port = allowedPorts[i][0]; port <= allowedPorts[i][1]; port++) {
				InetSocketAddress socketAddress = new InetSocketAddress(bindAddress, port);
				// Each attempt blocks until the bind completes, so the ports are tried one at a
				// time.
				ChannelFuture channelFuture = b.bind(socketAddress).awaitUninterruptibly();
				if (channelFuture.isSuccess())
					return ((InetSocketAddress) channelFuture.channel().localAddress()).getPort();
				else if (channelFuture.cause() != null) {
					if (lastCause == null) {
						lastCause = channelFuture.cause();
					} else {
						// The first failure becomes the cause. Later failures are attached to it
						// as suppressed exceptions, each tagged with its port.
						lastCause.addSuppressed(new QuartetRuntimeException("For port " + port, channelFuture.cause()));
					}
				}
			}
		}
		throw new QuartetRuntimeException("Unable to open a port on " + BIND_ADDRESS + ". Possible ports were " + Arrays.deepToString(allowedPorts), lastCause);
	}

	/**
	 * Initialize the channel of every "server" connection.
	 */
	protected void initServerChannelPipeLine(io.netty.channel.Channel ch) {
		// Outbound writes run from tail to head. A NettyRequestMessage therefore passes
		// PendingRequestHandler, which registers its promise, before it reaches the encoder.
		// Inbound objects are decoded before any later handler sees them.
		ch.pipeline().addLast(new StreamingObjectEncoder(), new StreamingObjectDecoder(), new AcquaintanceHandler(connections), this.pendingRequestHandler,
				new NettyChannelRequestHandler(this.requestHandler));
	}

	/**
	 * Initialize the channel of every "client" connection.
	 */
	protected void initNettyConnectorChannelPipeLine(io.netty.channel.Channel ch) {
		// PendingRequestHandler is last here, so a request written on the channel reaches it
		// first, before the encoder.
		ch.pipeline().addLast(new StreamingObjectEncoder(), new StreamingObjectDecoder(), new NettyChannelRequestHandler(this.requestHandler),
				this.pendingRequestHandler);
	}

	/**
	 * Clears all pending promises and closes all connections (client and server).
	 *
	 * @return The future of the shutdown of the event loop groups.
	 */
	public CompletableFuture<?> shutdown() {
		this.bindAddress = null;

		// FIXME need to cancel registered promises !
		this.pendingRequestHandler.pending.clear();
		for (io.netty.channel.Channel ch : connections.values()) {
			try {
				// Each close blocks until done. The close listener added in connect() also removes
				// entries while this loop runs, which ConcurrentHashMap iteration tolerates.
				ch.close().sync();
			} catch (InterruptedException e) {
				LOGGER.log(Level.INFO, "Issue when closing the channel " + ch, e);
			}
		}
		this.connections.clear();
		// The event loops are shut down only after every channel close has been awaited.
		return NettyEventLoopGroup.shutdown(this);
	}

	/**
	 * @param physicalAddresses The collection of addresses
	 * @param createGroup If <code>true</code>, creating a {@link IPair} of all {@link IpAddress}es and created
	 * {@link ChannelGroup}.
	 * @return A pair consisting of the {@link ChannelGroup} and a {@link Map} which associates a channel ID to a physical address.
	 */
	protected IPair<ChannelGroup, Map<ChannelId, NettyAddress>> getOrCreateConnections(Collection<NettyAddress> physicalAddresses, boolean createGroup) {
		// The group, the mapping and the returned pair exist only when createGroup is true;
		// otherwise the method returns null.
		DefaultChannelGroup group = createGroup ? new DefaultChannelGroup(this.workerGroup.next()) : null;
		Map<ChannelId, NettyAddress> mapping = createGroup ? new HashMap<>() : null;
		for (NettyAddress nettyAddress : physicalAddresses) {
			IpAddress physicalAddress = nettyAddress.getIpAddress();
			io.netty.channel.Channel ch = tryGetChannel(physicalAddress);
			// The lock-free lookup comes first. connect() is synchronized and checks again, and it
			// returns null only when the attempt was cancelled. Channels opened for earlier
			// addresses stay registered if a later one throws.
			if (ch == null && (ch = this.connector.connect(nettyAddress)) == null)
				throw new QuartetRuntimeException("Cannot open a channel between " + this.bindAddress + " and " + nettyAddress);
			if (group != null) {
				group.add(ch);
				// ChannelId is the key because PendingRequestHandler keys its promises by
				// ChannelId. Two addresses with the same IpAddress share one channel, and the
				// later address wins in the mapping.
				mapping.put(ch.id(), nettyAddress);
			}
		}
		return createGroup ? new Pair<>(group, mapping) : null;
	}

	/**
	 * Make sure that there are enough connections to every peer in the provided physical addresses.
	 *
	 * If a connection does not exist for one of the provided physical addresses, then such a connection will be created.
	 *
	 * @param physicalAddresses The addresses of the peers.
	 */
	public void ensureConnections(Collection<NettyAddress> physicalAddresses) {
		getOrCreateConnections(physicalAddresses, false);
	}

	/**
	 * Close the channels ({@link Channel#close()}) between the current server and some other servers (determined
	 * by their physical addresses).
	 *
	 * @param physicalAddresses The addresses of the peers.
	 */
	public void removeConnections(Collection<NettyAddress> physicalAddresses) {
		for (NettyAddress nettyAddress : physicalAddresses) {
			IpAddress physicalAddress = nettyAddress.getIpAddress();
			// The entry is removed before the close, so the close listener's own removal finds
			// nothing.
			io.netty.channel.Channel ch = this.connections.remove(physicalAddress);
			// This could be null if the connection has already been removed when its channel was closed
			if (ch != null) {
				try {
					ch.close().sync();
				} catch (InterruptedException e) {
					LOGGER.log(Level.INFO, "The channel " + ch + " cannot be closed.", e);
				}
			}
		}
	}

	/**
	 * @param physicalAddress The address of the remote peer
	 * @return the active channel to that peer, or <code>null</code> if there is none
	 */
	protected io.netty.channel.Channel tryGetChannel(IpAddress physicalAddress) {
		io.netty.channel.Channel ch = null;
		// An inactive channel counts as absent. connect() then replaces the stale entry with its
		// put.
		if ((ch = this.connections.get(physicalAddress)) != null && ch.isActive()) {
			return ch;
		}
		return null;
	}

	/**
	 * Sends a message to the provided addresses.
	 *
	 * @param futureMessageAnswer
	 *            The answer that will be completed with the processing of the provided {@link IBroadcastMessage}.
	 * @param addresses
	 *            : The addresses to which the {@link IBroadcastMessage} must be broadcasted.
	 * @param message
	 *            : The message that will be broadcasted to the provided addresses.
	 * @param timeout
	 *            : The timeout, currently not used.
	 */
	public <AnswerType, OutputType> void sendMessageAsync(
			CompletableFutureMessageAnswer<AnswerType, OutputType> futureMessageAnswer,
			Collection<NettyAddress> addresses,
			IBroadcastMessage<?, AnswerType, OutputType, ?> message,
			long timeout) {
		// Null or empty addresses complete the answer with null at once, and nothing is sent.
		if (addresses == null || addresses.isEmpty()) {
			futureMessageAnswer.complete(null);
			return;
		}
		// This throws before anything is written if any peer cannot be reached.
		IPair<ChannelGroup, Map<ChannelId, NettyAddress>> pair = getOrCreateConnections(addresses, true);
		ChannelGroup group = pair.getLeft();
		Map<ChannelId, NettyAddress> mapping = pair.getRight();
		writeAndFlush(futureMessageAnswer, group, mapping, message, ChannelMatchers.all(), timeout);
	}

	/**
	 * Write and flush the provided message.
	 * <p>
	 * The resulting promises will be set up by the {@link #pendingRequestHandler} when
	 * {@link PendingRequestHandler#encode(io.netty.channel.ChannelHandlerContext, NettyRequestMessage, java.util.List)} method will be called.
	 *
	 * @param futureMessageAnswer The future that will be completed with all received responses.
	 * @param group The channels to which the message will be sent.
	 * @param mapping A map used to associate the channel ID to the physical address as it will be used to understand to which channel to send the message.
	 * @param message The message that will be sent.
	 * @param channelMatcher A matcher that will be used in the {@link ChannelGroup#writeAndFlush(Object)} method.
	 * @param timeout The timeout, currently not used.
	 *
	 * @return A CompletableFuture completing when the answer completes and its promises have been cleared.
	 */
	protected <AnswerType, OutputType> CompletableFuture<OutputType> writeAndFlush(
			final CompletableFutureMessageAnswer<AnswerType, OutputType> futureMessageAnswer,
			final ChannelGroup group,
			final Map<ChannelId, NettyAddress> mapping,
			final IBroadcastMessage<?, AnswerType, OutputType, ?> message,
			ChannelMatcher channelMatcher,
			final long timeout) {
		assert group.size() == mapping.size() : "Group '" + group + "' is supposed to contain as many elements as the mapping " + mapping;
		// An empty group completes the answer with null, and nothing is written.
		if (group.isEmpty()) {
			futureMessageAnswer.complete(null);
			return CompletableFuture.completedFuture(null);
		}

		final NettyRequestMessage request = new NettyRequestMessage(message);
		// This listener is registered before the write, so the request's promises are removed
		// however the answer completes. The returned future is this derived one, not
		// futureMessageAnswer.
		CompletableFuture<OutputType> cf = futureMessageAnswer.whenComplete((r, t) -> this.pendingRequestHandler.clearPromises(request.getId()));
		group
				.writeAndFlush(request, channelMatcher == null ? ChannelMatchers.all() : channelMatcher)
				.addListener(new GenericFutureListener<ChannelGroupFuture>() {
					@Override
					public void operationComplete(ChannelGroupFuture future) throws Exception {
						try {
							// This throws if any channel's write failed; the cause is then a
							// ChannelGroupException.
							future.get();
							Map<ChannelId, CompletableFuture<IBroadcastResult<?>>> promises =
									NettyTransporter.this.pendingRequestHandler.getPromises(request.getId());
							// null means the promises were already cleared, because the answer
							// completed before this listener ran.
							if (promises == null)
								return;
							for (Map.Entry<ChannelId, CompletableFuture<IBroadcastResult<?>>> entry : promises.entrySet()) {
								ChannelId id = entry.getKey();
								CompletableFuture<IBroadcastResult<?>> promise = entry.getValue();
								// mapping turns each channel back into the peer address the answer
								// expects.
								futureMessageAnswer.addCompletionStage(mapping.get(id), promise);
							}
							futureMessageAnswer.completeSetup();
						} catch (Throwable ex) {
							Throwable t = ex.getCause();
							if (ex.getCause() instanceof ChannelGroupException) {
								List<Throwable> causes = new ArrayList<>();
								for (Map.Entry<Channel, Throwable> e : (ChannelGroupException) ex.getCause()) {
									LOGGER.log(Level.SEVERE, "Exception during write operation in channel " + e.getKey(), e.getValue());
									causes.add(e.getValue());
								}
								// A single failing channel is unwrapped to its own exception.
								// Several failures keep the ChannelGroupException as the cause.
								if (causes.size() == 1)
									t = causes.get(0);
							}
							futureMessageAnswer.completeExceptionally(t);
						}
					}
				});
		return cf;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [bindAddress=");
		builder.append(bindAddress);
		builder.append(", remotePeers=");
		builder.append(this.connections);
		builder.append("]");
		return builder.toString();
	}


	protected class NettyConnector {
		protected Bootstrap b;

		protected NettyConnector() {
			b = new Bootstrap();
			// Client channels run on the boss group. A connect attempt gives up after 10000 ms,
			// that is 10 seconds.
			b.group(NettyTransporter.this.bossGroup).channel(NioSocketChannel.class).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
			b.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					initNettyConnectorChannelPipeLine(ch);
				}
			});
		}

		/**
		 * synchronized so concurrent callers cannot open two channels to the same peer. The second
		 * caller finds the first one's channel.
		 */
		protected synchronized io.netty.channel.Channel connect(NettyAddress nettyAddress) {
			IpAddress physicalAddress = nettyAddress.getIpAddress();
			io.netty.channel.Channel ch = tryGetChannel(physicalAddress);
			if (ch != null)
				return ch;
			ChannelFuture f = b.connect(physicalAddress.getIpAddress(), physicalAddress.getPort());
			// The calling thread blocks for up to the 10-second connect timeout.
			f.awaitUninterruptibly();
			assert f.isDone();
			// A cancelled attempt leaves ch null, and getOrCreateConnections turns that into an
			// exception.
			if (f.isCancelled()) {
				// Connection attempt cancelled
				LOGGER.log(Level.INFO, "[" + NettyTransporter.this.bindAddress + "] The connection to " + nettyAddress + " was cancelled.");
			} else if (!f.isSuccess()) {
				throw new QuartetRuntimeException("[" + NettyTransporter.this.bindAddress + "] failed to connect to " + nettyAddress, f.cause());
			} else {
				ch = f.channel();
				// Send our address to the remote peer, then register the channel once the connection is established.
				ch.writeAndFlush(new AcquaintanceMessage(NettyTransporter.this.bindAddress));
				// Make sure that disconnected channels are removed
				ch.closeFuture().addListener(new GenericFutureListener<io.netty.util.concurrent.Future<? super Void>>() {
					@Override
					public void operationComplete(io.netty.util.concurrent.Future<? super Void> future) throws Exception {
						// Dropping the entry on close lets the next tryGetChannel or connect open
						// a fresh channel.
						NettyTransporter.this.connections.remove(physicalAddress);
					}
				});
				NettyTransporter.this.connections.put(physicalAddress, ch);
				LOGGER.log(
						Level.INFO,
						"Server at address '" + NettyTransporter.this.bindAddress + "' is now connected to the remote peer at address '" + nettyAddress + "'");
			}

			return ch;
		}
	}
}
