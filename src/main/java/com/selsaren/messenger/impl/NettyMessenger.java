package com.selsaren.messenger.impl;

import com.selsaren.concurrent.IAction;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.netty.INettyServerRequestHandler;
import com.selsaren.messenger.netty.impl.NettyTransporter;
import com.selsaren.platform.share.PlatformHelper;
import com.syvirel.biz.pivot.ISessionProvider;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jgroups.Channel;
import org.jgroups.ChannelListener;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.stack.AddressGenerator;

/**
 * Implementation of the {@link ADistributedMessenger} based on the <code>NETTY</code> to send messages
 * in a point-to-point (client/server) manner.
 *
 *
 * @param <SessionType>
 */
public class NettyMessenger<SessionType> extends AJGroupsMessenger<SessionType>
implements MembershipListener, ChannelListener, INettyServerRequestHandler {

	/**
	 * Kind of messenger provided by this messenger
	 */
	public final static String PLUGIN_KEY = "NETTY";

	private static final long serialVersionUID = 1L;

	/**
	 * Logger dedicated to the (de)serialization of distributed messages
	 */
	private static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(NettyMessenger.class);

	/**
	 * Internal {@link NettyTransporter} object.
	 */
	protected NettyTransporter nettyTransporter;

	/**
	 * <p>
	 * Defines allowed port ranges for nodes using this {@link ADistributedMessenger} implementation.
	 * It is read as a system property.
	 * </p>
	 * <p>
	 * The format is: <code>"port_low:port_high,port_low:port_high, ... ,port_low:port_high"</code><br>
	 * For instance: <code>"2000:2001,2500:2509"</code>.
	 * </p>
	 */
	public static final String PORT_RANGE_PROPERTY = "qfs.distribution.netty.portRange";

	/**
	 * Allowed port ranges for nodes using this {@link NettyMessenger}.
	 * Used as a system default. Can be customized via a {@link Properties} object in the {@link IClusterDefinition}.
	 */
	protected static final int[][] ALLOWED_PORTS;
	static {
		// A parse failure makes class initialization fail, so every later use of NettyMessenger in
		// this JVM fails with NoClassDefFoundError.
		try {
			final String portRangeProperty = System.getProperty(PORT_RANGE_PROPERTY);
			ALLOWED_PORTS = portRangeProperty != null ? PlatformHelper.parseRangeDefinition(portRangeProperty, ",", ":") : null;
		} catch(Throwable t) {
			t.printStackTrace();
			throw new QuartetRuntimeException("Failed to parse the range definition: " + System.getProperty(PORT_RANGE_PROPERTY), t);
		}
	}

	/**
	 * The allowed ports for this messenger.
	 * By default it is the {@link #ALLOWED_PORTS}, yet it can be dynamically
	 * overriden if the properties define another set.
	 */
	protected int[][] allowedPorts;

	/**
	 * Constructor.
	 * 
	 * @param id Logical address of this node.
	 * @param sessionProvider The {@link ISessionProvider} of this messenger.
	 * @param clusterDefinition The {@link IClusterDefinition} that contains all the properties to create the node.
	 * @param nodeType The {@link NodeType Role} of the instance.
	 */
	public NettyMessenger(String id, ISessionProvider<SessionType> sessionProvider, IClusterDefinition clusterDefinition, String nodeType) {
		super(id, sessionProvider, clusterDefinition, nodeType);

		// The system property takes precedence over the cluster definition's "portRange" property.
		// For example, "2000:2001,2500:2509" gives two ranges.
		if(ALLOWED_PORTS == null) {
			// The allowed ports are not defined by the system property, maybe they are defined in the properties of this messenger.
			Properties properties = clusterDefinition.getMessengerDefinition().getProperties();
			if(properties != null) {
				final String portRangeProperty = properties.getProperty("portRange");
				if(portRangeProperty != null) {
					// We have a related property.
					this.allowedPorts = PlatformHelper.parseRangeDefinition(portRangeProperty, ",", ":");
				}
			}
		} else {
			// The allowed ports are defined by the system property.
			this.allowedPorts = ALLOWED_PORTS;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AddressGenerator doCreateAddressGenerator(IAddress.NodeType nodeType) {
		return new NettyAddressGenerator(logicalAddress, nodeType);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getType() {
		return PLUGIN_KEY;
	}

	/**
	 * {@inheritDoc}
	 * @see com.selsaren.messenger.impl.AJGroupsMessenger#createChannel(java.lang.String)
	 */
	@Override
	protected JChannel createChannel(String protocolPath) throws Exception {
		// The logical address becomes the channel name, so it must be set before the channel is
		// created.
		assert logicalAddress != null;

		JChannel channel = new NettyJChannel(protocolPath);
		channel.setName(logicalAddress);
		// The dispatcher reports membership changes to this messenger; it has no message listener
		// because message traffic goes through the Netty transporter.
		dispatcher = new MessageDispatcher(channel, null /* messageListener */, this /* membershipListener */);
		// The transporter is created before this is registered as a channel listener, because
		// channelDisconnected and channelClosed both call it.
		nettyTransporter = createNettyTransporter(this);
		channel.addChannelListener(this);

		return channel;
	}

	/**
	 * Creates a new {@link NettyTransporter} object.
	 * 
	 * @param requestHandler
	 * @return The new {@link NettyTransporter} object created by this method. Not <code>null</code>.
	 */
	protected NettyTransporter createNettyTransporter(INettyServerRequestHandler requestHandler) {
		return new NettyTransporter(requestHandler);
	}

	/**
	 * JChannel that starts the Netty server as part of connecting, and only when the JGroups
	 * pre-connection step succeeds.
	 */
	protected class NettyJChannel extends JChannel {

		/**
		 * Constructor.
		 * @param props
		 * @throws Exception
		 */
		public NettyJChannel(String props) throws Exception {
			super(props);
		}

		/**
		 * {@inheritDoc}
		 * @see org.jgroups.JChannel#_preConnect(java.lang.String)
		 */
		@Override
		protected boolean _preConnect(String cluster_name) throws Exception {
			// The Netty server starts only if super's pre-connect returns true, so it is listening
			// by the time the channel connects.
			boolean preCo = super._preConnect(cluster_name);
			if(preCo) {
				// Within the channel pre connection, start the netty server.
				NettyMessenger.this.startNettyServer();
			}
			return preCo;
		}
	}

	@Override
	protected <AnswerType, OutputType> void doBroadcast(CompletableFutureMessageAnswer<AnswerType, OutputType> future,
			IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message,
			Collection<String> addresses,
			long timeout) throws Exception {
		ensureConnected();

		JGroupsClusterView view = getView();

		message.setBroadcastingAddress(getAddressAsString());
		// From here on, the prepared message is what gets sent and recorded.
		message = prepareMessage(message);

		// This stays null when addresses is null and the view has no members. Names missing from
		// the view are dropped with a warning, so the list may be shorter than addresses, or
		// empty.
		Collection<NettyAddressGenerator.NettyAddress> realAddresses = null;
		if(addresses != null) {
			// Fetches the right transport address to send the message.
			realAddresses = addresses.stream().map(address -> {
				final NettyAddressGenerator.NettyAddress nettyAddress = (NettyAddressGenerator.NettyAddress) view.getAddressFromName(address);
				if(nettyAddress == null) {
					DIST_LOGGER.log(Level.WARNING, "Cannot find '" + address + "' in the view " + view);
				}
				return nettyAddress;
			}).filter(x -> x != null).collect(Collectors.toList());
		} else {
			// We send the message to all members.
			final Set<IAddress> members = view.getClusterMemberAddresses();
			if(members != null && !members.isEmpty()) {
				// Every member address is assumed to be a NettyAddress.
				realAddresses = members.stream().collect(Collectors.mapping(iAddress -> (NettyAddressGenerator.NettyAddress) iAddress,
								Collectors.toList()));
			}
		}

		nettyTransporter.sendMessageAsync(future, realAddresses, message, timeout);

		statistics.recordMessageSent(message);
		if(realAddresses != null && DIST_LOGGER.isLoggable(Level.FINER)) {
			DIST_LOGGER.log(Level.FINER, this.getAddressAsString() + " " + message + " message sent to " + realAddresses);
		} else {
			DIST_LOGGER.log(Level.FINER, this.getAddressAsString() + " " + message + " broadcasted to " + realAddresses);
		}
	}

	@Override
	public void channelConnected(Channel channel) {
		// Nothing to do.
	}

	/**
	 * Starts the internal {@link #nettyTransporter}.
	 */
	protected void startNettyServer() {
		try {
			// The cast relies on the channel address coming from the NettyAddressGenerator built
			// in doCreateAddressGenerator. allowedPorts is null when neither the system property
			// nor the cluster properties define a range.
			nettyTransporter.start((NettyAddressGenerator.NettyAddress) this.channel.getAddress(), this.getBindAddress(), this.getExternalAddress(), allowedPorts);
		} catch (Throwable t) {
			DIST_LOGGER.log(Level.SEVERE, "", t);
			// The failure is rethrown unchecked, so it propagates out of _preConnect.
			throw new QuartetRuntimeException(t);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void channelDisconnected(Channel channel) {
		// Both disconnect and close shut down the transporter, so shutdown can be called twice for
		// one channel.
		nettyTransporter.shutdown();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void channelClosed(Channel channel) {
		nettyTransporter.shutdown();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> CompletionStage<IBroadcastResult<T>> handleAsync(Object msg) throws Exception {

		IBroadcastMessage<SessionType, T, ?, ?> message = null;
		try {
			// If the cast fails, message is still null in the warning below.
			message = (IBroadcastMessage<SessionType, T, ?, ?>) msg;
			return executeMessageAsync(message);

		} catch(Exception e) {
			DIST_LOGGER.log(Level.WARNING, "[" + getAddressAsString() + "] Exception encountered while executing the remote message " + message, e);
			throw e;
		}
	}

	/**************************************************************************************************
	 ********************************* JGroups management *********************************************
	 **************************************************************************************************/

	/**
	 * {@inheritDoc}
	 * @see com.selsaren.messenger.impl.ADistributedMessenger#createMembersNotificationAction(com.selsaren.messenger.IClusterView, boolean)
	 */
	@Override
	protected IAction createMembersNotificationAction(IClusterView newView, boolean fullReset) {
		return new NettyMembersNotificationAction(newView, fullReset);
	}

	/**
	 * Keeps the Netty connections in step with the cluster view before the generic view handling
	 * runs.
	 */
	protected class NettyMembersNotificationAction extends MembersNotificationAction {
		/**
		 * Constructor.
		 * @param view The new {@link View}.
		 * @param fullReset If {@link ADistributedMessenger} has to restart from scratch.
		 */
		public NettyMembersNotificationAction(IClusterView view, boolean fullReset) {
			super(view, fullReset);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void viewChanged(IClusterView view, Set<IAddress> addedMemberAddresses,
				Set<IAddress> removedMemberAddresses) {

			if(removedMemberAddresses != null && !removedMemberAddresses.isEmpty()) {
				final Set<NettyAddressGenerator.NettyAddress> toRemoveNettyMembers = new HashSet<>();
				for(IAddress removedMemberAddress : removedMemberAddresses) {
					toRemoveNettyMembers.add((NettyAddressGenerator.NettyAddress) removedMemberAddress);
				}

				// A member listed as both removed and added in the same change keeps its
				// connections. Only members that truly left are disconnected.
				toRemoveNettyMembers.removeAll(addedMemberAddresses);
				DIST_LOGGER.log(Level.INFO, "[" + NettyMessenger.this + "] " + removedMemberAddresses + " left the cluster.");

				nettyTransporter.removeConnections(toRemoveNettyMembers);
			}

			if(addedMemberAddresses != null && !addedMemberAddresses.isEmpty()) {
				final Collection<NettyAddressGenerator.NettyAddress> addedNettyMembers = addedMemberAddresses.stream().collect(Collectors.mapping(iAddress -> (NettyAddressGenerator.NettyAddress) iAddress,
						Collectors.toList()));

				DIST_LOGGER.log(Level.INFO, "[" + NettyMessenger.this + "] " + addedMemberAddresses + " join(s) the cluster.");

				if(DIST_LOGGER.isLoggable(Level.FINE)) {
					DIST_LOGGER.log(Level.FINE, "[" + NettyMessenger.this + "] attempts to connect to " + addedMemberAddresses);
				}

				try {
					IAddress localAddress = NettyMessenger.this.getAddress();
					// A null local address means no connection is opened.
					if(localAddress != null && localAddress.getNodeType() == IAddress.NodeType.DATA) { // Only a DATA node opens the connections.
						nettyTransporter.ensureConnections(addedNettyMembers);
					}
				} catch(Exception e) {
					// The channel may have been closed or the view may have changed while connecting.
					final JGroupsClusterView latestView = NettyMessenger.this.getView();

					if(latestView != null && latestView.getViewId() == view.getViewId()) {
						// If the channel is still open with the same view id,
						// it means that we have a real issue.
						throw e;
					}

					// Otherwise, either the view id has changed or the view is null, meaning that the channel is closed.
					// This is somehow expected!
					if(latestView == null) {
						DIST_LOGGER.log(Level.WARNING, "The messenger is disconnected from the cluster.", e);
					}
					// Returning here skips super.viewChanged for this view.
					return;
				}

				if(DIST_LOGGER.isLoggable(Level.FINE)) {
					DIST_LOGGER.log(Level.FINE, "[" + NettyMessenger.this + "] connected to " + addedMemberAddresses);
				}
			}

			// This runs only after connections to the added members are in place, or were not
			// needed.
			super.viewChanged(view, addedMemberAddresses, removedMemberAddresses);
		}
	}

}
