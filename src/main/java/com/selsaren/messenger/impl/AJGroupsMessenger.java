package com.selsaren.messenger.impl;

import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.jgroups.impl.GossipRouter;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.syvirel.biz.pivot.ISessionProvider;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.fwk.QuartetRuntimeException;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.protocols.TP;
import org.jgroups.stack.AddressGenerator;

/**
 * The JGroups side of a messenger: a channel on the JGroups stack named by the messenger definition joins the
 * cluster, and each view it accepts is handed to {@link #onNewView(com.selsaren.messenger.IClusterView, boolean)}.
 *
 * @param <SessionType> The type of the session the messages are executed with
 */
public abstract class AJGroupsMessenger<SessionType> extends ADistributedMessenger<SessionType> implements MembershipListener {

	private static final long serialVersionUID = 1L;

	private static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(AJGroupsMessenger.class);

	/** The property of the messenger definition that names the JGroups stack */
	public static final String PROTOCOL_PATH_PROPERTY = "protocolPath";

	/** The JGroups stack used when the messenger definition names none: every socket is on 127.0.0.1 */
	public static final String DEFAULT_PROTOCOL_PATH = "jgroups-tcp.xml";

	/** The type of this node */
	protected final IAddress.NodeType nodeType;
	/** The JGroups stack */
	protected final String protocolPath;

	/** The channel, while connected */
	protected volatile JChannel channel;
	/** Delivers the views of the channel to this messenger */
	protected MessageDispatcher dispatcher;

	/**
	 * Constructor.
	 *
	 * @param id The id of the messenger
	 * @param sessionProvider Provides the sessions the messages are executed with
	 * @param clusterDefinition The definition of the cluster
	 * @param nodeType The type of this node: a {@link IAddress.NodeType} name
	 */
	public AJGroupsMessenger(String id, ISessionProvider<SessionType> sessionProvider, IClusterDefinition clusterDefinition, String nodeType) {
		super(id, sessionProvider, clusterDefinition);
		this.nodeType = IAddress.NodeType.valueOf(nodeType);
		if (this.logicalAddress == null) {
			this.logicalAddress = MessengerUtil.generateLocalName(this.nodeType.name().toLowerCase());
		}
		this.protocolPath = MessengerUtil.getPropertyValue(clusterDefinition.getMessengerDefinition(), PROTOCOL_PATH_PROPERTY, DEFAULT_PROTOCOL_PATH);
	}

	/**
	 * @param protocolPath The JGroups stack
	 * @return A new channel on that stack
	 * @throws Exception if the channel cannot be created
	 */
	protected abstract JChannel createChannel(String protocolPath) throws Exception;

	/**
	 * @param nodeType The type of this node
	 * @return The generator of the address of this node
	 */
	protected abstract AddressGenerator doCreateAddressGenerator(IAddress.NodeType nodeType);

	@Override
	protected synchronized void connect() throws Exception {
		if (GossipRouter.enabled()) {
			GossipRouter.getInstance().start(this);
		}
		// A new channel each time: the previous one, if any, was closed with its transport.
		final JChannel c = createChannel(protocolPath);
		c.setAddressGenerator(doCreateAddressGenerator(nodeType));
		this.channel = c;
		try {
			c.connect(clusterId);
		} catch (Exception e) {
			this.channel = null;
			c.close();
			throw e;
		}
	}

	@Override
	protected synchronized void disconnect() throws Exception {
		final JChannel c = this.channel;
		this.channel = null;
		if (c != null) {
			if (dispatcher != null) {
				dispatcher.stop();
			}
			c.close();
		}
		if (GossipRouter.enabled()) {
			GossipRouter.getInstance().stop(this);
		}
	}

	@Override
	protected void ensureConnected() throws QuartetRuntimeException {
		final JChannel c = this.channel;
		if (c == null || !c.isConnected()) {
			throw new QuartetRuntimeException("The messenger " + getAddressAsString() + " is not connected to the cluster " + clusterId);
		}
	}

	/**
	 * @param message The message about to be sent
	 * @return The message to send
	 */
	protected <AnswerType, OutputType> IBroadcastMessage<SessionType, AnswerType, OutputType, ?> prepareMessage(
			IBroadcastMessage<SessionType, AnswerType, OutputType, ?> message) {
		return message;
	}

	@Override
	public void viewAccepted(View view) {
		onNewView(new JGroupsClusterView(clusterId, view, nodeType), false);
	}

	@Override
	public void suspect(Address suspected) {
		DIST_LOGGER.log(Level.INFO, buildLogMessage(suspected + " is suspected to have left the cluster"));
	}

	@Override
	public void block() {
		// Nothing to do: the messages go through Netty.
	}

	@Override
	public void unblock() {
		// Nothing to do: the messages go through Netty.
	}

	@Override
	public IAddress getAddress() {
		final JChannel c = this.channel;
		final Address address = c != null ? c.getAddress() : null;
		return address instanceof IAddress ? (IAddress) address : null;
	}

	@Override
	public String getAddressAsString() {
		final IAddress address = getAddress();
		return address != null ? address.getAddress() : logicalAddress;
	}

	@Override
	public JGroupsClusterView getView() {
		final JChannel c = this.channel;
		final View view = c != null && c.isConnected() ? c.getView() : null;
		return view != null ? new JGroupsClusterView(clusterId, view, nodeType) : null;
	}

	/**
	 * @return The channel, or <code>null</code> if the messenger is not connected
	 */
	public JChannel getChannel() {
		return channel;
	}

	/**
	 * @return The address the JGroups transport is bound to
	 */
	public InetAddress getBindAddress() {
		return transport().getBindAddress();
	}

	/**
	 * @return The address that the other nodes reach this node at: the external address of the transport if it has
	 *         one, else its bind address
	 */
	public InetAddress getExternalAddress() {
		final Object external = transport().getValue("external_addr");
		return external instanceof InetAddress ? (InetAddress) external : getBindAddress();
	}

	/**
	 * @return The transport of the channel
	 */
	protected TP transport() {
		return this.channel.getProtocolStack().getTransport();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + getAddressAsString() + ", cluster=" + clusterId + "]";
	}

}
