/*
 * Carries a pivot version's hierarchies (all but the measure hierarchy), together with its epoch,
 * pivot id and view id, to other nodes as a broadcast message. On the receiving node, compute
 * passes the message to the local hierarchy manager for asynchronous application, and replies are
 * discarded. The message presents itself as a first commit: its previous epoch is the schema
 * discovery epoch, and it reports no removals and no properties. Serialization writes the
 * superclass state, then the epoch, pivot id, view id and hierarchies, and reading must follow
 * exactly the same order. Copies are made by a full serialization round trip rather than by
 * copying fields.
 */
package com.selsaren.messenger.message.impl;

import com.selsaren.distribution.impl.ExposedByteArrayOutputStream;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.ITransactionCommittedMessage;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unchecked")
public class TransactionInitialCommittedMessage extends ASyncBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> implements ITransactionCommittedMessage {


	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Logger */
	private final static transient Logger DIST_LOGGER = MessagesDistribution.getLogger(TransactionInitialCommittedMessage.class);
	
	/** Contributed members */
	protected List<? extends IHierarchy> contributions;

	/** The epoch that was committed by the local IActivePivot */
	protected IEpoch epoch;
	/** ID of the dataCube */
	protected String pivotId;
	/** View id of the pivot */
	protected long viewId;


	/** No-arg constructor */
	public TransactionInitialCommittedMessage() {
		// Nothing
	}

	/**
	 * Constructor.
	 * @param viewId View id of the pivot.  
	 * @param pivotVersion The pivot version whose hierarchies are sent
	 */
	public TransactionInitialCommittedMessage(long viewId, IActivePivotVersion pivotVersion) {
		this.viewId = viewId;
		this.pivotId = pivotVersion.getId();
		this.epoch = pivotVersion.getEpoch();
		this.contributions = extractHierarchies(pivotVersion);
	}

	/**
	 * Extract hierarchies from pivotVersion (except the measure hierarchy).
	 * 
	 * Note: this method does not clone the hierarchies.
	 * 
	 * @param pivot The pivotVersion
	 * @return The extracted hierarchies
	 */
	protected List<? extends IHierarchy> extractHierarchies(IActivePivotVersion pivot) {

		// Each hierarchy is stored with set at its ordinal, so the list returned by createList
		// must already have a slot for every ordinal in the version.
		List<IHierarchy> result = QfsLists.createList(pivot.getHierarchies().size());

		for (IHierarchy hier : pivot.getHierarchies()) {
			if (HierarchiesUtil.isMeasureHierarchy(hier)) {
				continue; // skip the measure hierarchy
			}

			// Placing each hierarchy by ordinal rather than appending it keeps every list index
			// equal to that hierarchy's ordinal. The measure hierarchy's slot is never written by
			// this loop; for example, with ordinals 0, 1 and 2 where 0 is the measure hierarchy,
			// only slots 1 and 2 are filled.
			result.set(hier.getOrdinal(), hier);
		}

		return result;
	}

	@Override
	public List<? extends IHierarchy> getContributions() {
		return contributions;
	}

	@Override
	public List<? extends IHierarchy> getRemovals() {
		return null;
	}

	@Override
	public ILocationExpanderFactory getRemovedLocationsExpanderFactory() {
		return null;
	}
	


	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public IEpoch getPreviousEpoch() {
		// Pointing back to the schema discovery epoch marks this commit as the first one applied
		// after schema discovery.
		return SchemaDiscoveryMessage.SCHEMA_DISCOVERY_EPOCH;
	}

	@Override
	public long getViewId() {
		return viewId;
	}

	@Override
	public Properties getProperties() {
		return null;
	}

	@Override
	public String getPivotId() {
		return this.pivotId;
	}

	@Override
	public boolean isLarge() {
		return true;
	}

	@Override
	public Class<IDistributedHierarchyManager> getContextType() {
		return IDistributedHierarchyManager.class;
	}


	@Override
	protected Void compute(IActivePivotSession session) throws Exception {

		// The session argument is not used; the work is handed to the inherited local context, and
		// the method returns without waiting for it to finish.
		localContext.applyRemoteTransactionAsync(this);

		return null;
	}

	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) {
		// Every reply is ignored, because each node returns Void.
		return null;
	}

	// ##########################
	// SERIALIZATION
	// ##########################

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The level check means the log text is only built when FINE logging is enabled.
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"START_SERIALIZATION_TCM", pivotId, epoch));
		}
		long startTime = System.currentTimeMillis();

		// The superclass state goes first, and readExternal reads it first as well.
		super.writeExternal(out);

		out.writeObject(this.epoch);
		out.writeUTF(this.pivotId);
		out.writeLong(this.viewId);
		
		// The same boolean flag is passed to deserializeHierarchies when reading, so the hierarchy
		// encoding matches on both sides.
		DistributedMessagesUtil.serializeHierarchies(contributions, out, true);

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"END_SERIALIZATION_TCM", pivotId, epoch, System.currentTimeMillis()
							- startTime));
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"START_DESERIALIZATION_TCM"));
		}
		long startTime = System.currentTimeMillis();

		// The field order below must mirror writeExternal: epoch, pivot id, view id, then
		// hierarchies.
		super.readExternal(in);

		epoch = (IEpoch) in.readObject();
		pivotId = in.readUTF();
		viewId = in.readLong();

		contributions = DistributedMessagesUtil.deserializeHierarchies(in, true);

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"END_DESERIALIZATION_TCM", pivotId, epoch, System.currentTimeMillis()
							- startTime));
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append(" [");
		sb.append("pivotId=");
		sb.append(pivotId);
		sb.append(", epoch=");
		sb.append(epoch);
		sb.append(", viewId=");
		sb.append(viewId);
		sb.append(", broadcastingAddress=");
		// broadcastingAddress is inherited state, so it is included here but not written by this
		// class's own serialization steps.
		sb.append(broadcastingAddress);
		sb.append("]");
		return sb.toString();
	}

	@SuppressWarnings("resource")
	@Override
	public TransactionInitialCommittedMessage clone() {
		try {
			ExposedByteArrayOutputStream outStream = new ExposedByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(outStream);
			out.writeObject(this);
			out.close();

			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(outStream.getRawBuffer(), 0, outStream.size()));
			// The copy is rebuilt entirely from the written bytes, so its epoch and hierarchies
			// are freshly deserialized objects rather than the original references.
			return (TransactionInitialCommittedMessage) in.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			// The checked serialization exceptions are wrapped in an unchecked exception, so clone
			// declares no checked exceptions.
			throw new QuartetRuntimeException(ex);
		}
	}

	@Override
	public TransactionInitialCommittedMessage copyForRemoteExecution() {
		// Remote execution receives a copy made by the serialization round trip, not this
		// instance.
		return this.clone();
	}

}
