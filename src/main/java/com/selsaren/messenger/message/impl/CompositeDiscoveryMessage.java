package com.selsaren.messenger.message.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.ICancellableMessage;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.IInitialDiscoveryMessage;
import com.selsaren.messenger.message.ITransactionCommittedMessage;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Composite message to update the local instance with a schema discovery message (as prepared on a remote instance) and then
 * execute (on the java side) a transaction committed message.
 * 
 */
public class CompositeDiscoveryMessage extends ASyncBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager>
	implements IInitialDiscoveryMessage, ICancellableMessage {
	
	protected static final Logger LOGGER = MessagesDistribution.getLogger(CompositeDiscoveryMessage.class);

	/** Schema Discovery message */
	protected SchemaDiscoveryMessage schemaDiscoveryMessage;
	/** TransactionCommitted message */
	protected ITransactionCommittedMessage transactionCommittedMessage;
	
	/** Empty constructor */
	public CompositeDiscoveryMessage() {
	}
	
	/**
	 * Main constructor
	 * @param schemaDiscoveryMessage
	 * @param transactionCommittedMessage
	 */
	public CompositeDiscoveryMessage(SchemaDiscoveryMessage schemaDiscoveryMessage, ITransactionCommittedMessage transactionCommittedMessage) {
		super();
		this.schemaDiscoveryMessage = schemaDiscoveryMessage;
		this.transactionCommittedMessage = transactionCommittedMessage;
	}

	/**
	 * @return The composited schema discovery message
	 */
	public IInitialDiscoveryMessage getSchemaDiscoveryMessage() {
		return this.schemaDiscoveryMessage;
	}
	
	/**
	 * @return The composited transaction message
	 */
	public ITransactionCommittedMessage getTransactionCommittedMessage() {
		return this.transactionCommittedMessage;
	}

	/**
	 * @return The epochId of the composited transaction message
	 */
	@Override
	public IEpoch getEpoch() {
		// Epoch, pivot ID and view ID come from the transaction part, and only the application ID
		// comes from the schema discovery part. Both parts must be set, or these getters throw
		// NullPointerException.
		return transactionCommittedMessage.getEpoch();
	}
	
	/**
	 * @return The pivot id of the composited transaction message
	 */
	@Override
	public String getPivotId() {
		return transactionCommittedMessage.getPivotId();
	}
	
	/**
	 * @return The application id of the composited schema discovery message
	 */
	@Override
	public String getApplicationId() {
		return schemaDiscoveryMessage.getApplicationId();
	}

	/**
	 * @return The View ID of the composited transaction message.
	 */
	@Override
	public long getViewId() {
		return transactionCommittedMessage.getViewId();
	}
	
	/**
	 * 
	 * @return {@link IDistributedHierarchyManager} as the context type
	 * @see com.selsaren.messenger.message.IContextualMessage#getContextType()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class<IDistributedHierarchyManager> getContextType() {
		return IDistributedHierarchyManager.class;
	}
	
	/**
	 * Core method for asynchronous execution. This will be called on the destinated instance
	 */
	@Override
	protected Void compute(IActivePivotSession session) throws Exception {
		// Both checks run before the work is handed off, so a missing context or origin address
		// fails here rather than inside the asynchronous task.
		IDistributedHierarchyManager manager = this.getLocalContext();
		if (manager == null) {
			throw new QuartetRuntimeException("Could not find context of type " + IDistributedHierarchyManager.class);
		}

		if (this.broadcastingAddress == null) {
			throw new QuartetRuntimeException("The address of the originating broadcasting instance is null!");
		}

		// This returns without waiting for the discovery to be applied, so the result carries no
		// value.
		manager.applyInitialDiscoveryMessageAsync(this);
		
		return null;
	}

	/**
	 * The reply to a {@code CompositeDiscoveryMessage} is irrelevant on the java side.
	 */
	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) throws Exception {
		// Nothing
		return null;
	}
	
	/**
	 * There will be no dimensions at the origin of this bean.
	 */
	@Override
	public List<IDimension<? extends IHierarchy>> getDimensions() {
		// Callers must read dimensions from the nested schema discovery message instead.
		throw new UnsupportedOperationException();
	}
	
	// Serial Remote Execution
	
	@Override
	public void setBroadcastingAddress(String broadcastingAddress) {
		// Both nested messages must already be set. The empty constructor leaves them null until
		// readExternal fills them.
		super.setBroadcastingAddress(broadcastingAddress);
		schemaDiscoveryMessage.setBroadcastingAddress(broadcastingAddress);
		transactionCommittedMessage.setBroadcastingAddress(broadcastingAddress);
	}

	@Override
	public void setSize(long size) {
		super.setSize(size);
		// The schema discovery part always gets size 1, whatever is passed. Only the transaction
		// part takes the given size.
		schemaDiscoveryMessage.setSize(1);
		transactionCommittedMessage.setSize(size);
	}
	
	@Override 
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the address and the two nested messages are written, in this order, and
		// readExternal must read them in the same order. The address must be non-null because
		// writeUTF rejects null.
		out.writeUTF(broadcastingAddress);
		out.writeObject(schemaDiscoveryMessage);
		out.writeObject(transactionCommittedMessage);
	}
	
	@Override 
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		broadcastingAddress = in.readUTF();
		// The first object must be a SchemaDiscoveryMessage, not just any
		// IInitialDiscoveryMessage, or this cast fails.
		schemaDiscoveryMessage = (SchemaDiscoveryMessage) in.readObject();
		transactionCommittedMessage = (ITransactionCommittedMessage) in.readObject();
	}

	/** 
	 * @return {@code false}
	 * @see com.selsaren.messenger.message.IAsyncBroadcastMessage#isEmtpy()
	 */
	@Override
	public boolean isEmtpy() {
		return false;
	}

	@Override
	public boolean isSchemaDiscovery() {
		// Reports false even though a schema discovery message is nested.
		return false;
	}

	@Override
	public IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> copyForRemoteExecution() {
		// The returned message gets its own remote copy of each nested message rather than this
		// instance's references.
		final CompositeDiscoveryMessage cdm = (CompositeDiscoveryMessage) super.clone();
		cdm.schemaDiscoveryMessage = (SchemaDiscoveryMessage) this.schemaDiscoveryMessage.copyForRemoteExecution();
		cdm.transactionCommittedMessage  = (ITransactionCommittedMessage) this.transactionCommittedMessage.copyForRemoteExecution();
		return cdm;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" [schemaDiscoveryMessage=");
		builder.append(this.schemaDiscoveryMessage);
		builder.append(", transactionCommittedMessage=");
		builder.append(this.transactionCommittedMessage);
		builder.append("]");
		return builder.toString();
	}

}
