/*
 * Carries one committed transaction of a local pivot to other instances: its epoch and previous
 * epoch, pivot id, view id and properties, a factory for expanding removed locations, and
 * hierarchy clones that hold only the added or removed members. The constructor gathers all of
 * this from the transaction info, using cloneHierarchies to build lists indexed by hierarchy
 * ordinal. On the receiving side, compute hands the message to the local
 * IDistributedHierarchyManager through applyRemoteTransactionAsync. writeExternal and readExternal
 * must keep the same field order. copyForRemoteExecution goes through clone rather than through a
 * serialization round trip.
 */
package com.selsaren.messenger.message.impl;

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
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("unchecked")
public class TransactionCommittedMessage extends ASyncBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> implements ITransactionCommittedMessage {

	/**
	 * Created from the transaction info when the message is built and sent with it as a serialized
	 * object; receivers get it back through getRemovedLocationsExpanderFactory.
	 */
	protected ILocationExpanderFactory removedLocationExpanderFactory;

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** Logger */
	private final static transient Logger DIST_LOGGER = MessagesDistribution.getLogger(TransactionCommittedMessage.class);

	/** Contributed members */
	protected List<? extends IHierarchy> contributions;

	/** Removed members */
	protected List<? extends IHierarchy> removals;

	/** The epoch that was committed by the local IActivePivot */
	protected IEpoch epoch;
	/** The previous epoch */
	protected IEpoch previousEpoch;
	/** ID of the dataCube */
	protected String pivotId;
	/** View id of the pivot */
	protected long viewId;

	/** Properties attached to the transaction */
	protected Properties properties;

	/** No-arg constructor */
	public TransactionCommittedMessage() {
		// Nothing
	}

	/**
	 * Constructor.
	 * @param transactionInfo Information about the ongoing transaction
	 * @param viewId View id of the pivot.  
	 * @param previousEpoch the epoch id of the previous version
	 */
	public TransactionCommittedMessage(IActivePivotTransactionInfo transactionInfo, long viewId, IEpoch previousEpoch) {
		this.pivotId = transactionInfo.getActivePivotVersion().getId();
		this.epoch = transactionInfo.getEpoch();
		this.previousEpoch = previousEpoch;
		this.viewId = viewId;
		this.removedLocationExpanderFactory = transactionInfo.createRemovedLocationExpanderFactory();
		// cloneHierarchies returns null when the transaction added no members, so contributions
		// can be null, and removals likewise below; receivers must treat null as "no change".
		this.contributions = cloneHierarchies(transactionInfo.getActivePivotVersion(), transactionInfo.getNewMembers());
		this.removals = cloneHierarchies(transactionInfo.getActivePivotVersion(), transactionInfo.getRemovedMembers());
		// A missing property set is replaced by an empty one, so a message built here never
		// carries null properties.
		this.properties = transactionInfo.getProperties() == null ? new Properties() : transactionInfo.getProperties();
	}

	/**
	 * Creates hierarchy clones restricted to the provided added/removed members.
	 * 
	 * @param pivot the pivot version for which the transaction applies
	 * @param specialMembers members to keep in the cloned hierarchies
	 * @return the list of hierarchy clones for the provided members on the provided pivot
	 */
	protected List<? extends IHierarchy> cloneHierarchies(IActivePivotVersion pivot,
			Map<IHierarchy, List<? extends IMember>> specialMembers) {
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"START_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT", pivot.getId()));
		}
		// Measured in milliseconds and used only by the END log message on both branches.
		long startTime = System.currentTimeMillis();

		// A null or empty map skips the cloning and falls through to return null rather than an
		// empty list.
		if (specialMembers != null && !specialMembers.isEmpty()) {

			// result.set below addresses slots by ordinal, so the list must already hold one slot
			// per pivot hierarchy. Slots of hierarchies without special members keep whatever
			// createList put there. For example, with 4 hierarchies and members only on ordinal 2,
			// only index 2 receives a clone.
			List<IHierarchy> result = QfsLists.createList(pivot.getHierarchies().size());

			if (specialMembers != null && !specialMembers.isEmpty()) {
				for (Map.Entry<IHierarchy, List<? extends IMember>> specialMembersEntry : specialMembers.entrySet()) {
					IHierarchy hier = specialMembersEntry.getKey();

					// The measure hierarchy is never cloned, so its slot stays as created even
					// when the map has members for it.
					if (HierarchiesUtil.isMeasureHierarchy(hier)) {
						continue;
					}

					// Each clone keeps only the listed members and goes into the slot equal to the
					// hierarchy's ordinal, which lets receivers line the list up with their own
					// hierarchies by position.
					result.set(hier.getOrdinal(), hier.cloneWithMembers(specialMembersEntry.getValue()));
				}
			}
			if (DIST_LOGGER.isLoggable(Level.FINE)) {
				DIST_LOGGER.fine(MessageUtil
						.formMessage("activepivot-distribution",
								"END_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT", pivot.getId(),
								System.currentTimeMillis() - startTime));
			}
			return result;
		} else {
			if (DIST_LOGGER.isLoggable(Level.FINE)) {
				DIST_LOGGER.fine(MessageUtil
						.formMessage("activepivot-distribution",
								"END_CLONE_HIERARCHIES_FOR_REMOTE_COMMIT", pivot.getId(),
								System.currentTimeMillis() - startTime));
			}
		}

		return null;
	}

	@Override
	public List<? extends IHierarchy> getContributions() {
		return contributions;
	}

	@Override
	public List<? extends IHierarchy> getRemovals() {
		return removals;
	}

	@Override
	public ILocationExpanderFactory getRemovedLocationsExpanderFactory() {
		return removedLocationExpanderFactory;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public IEpoch getPreviousEpoch() {
		return previousEpoch;
	}

	@Override
	public long getViewId() {
		return viewId;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	@Override
	public Class<IDistributedHierarchyManager> getContextType() {
		return IDistributedHierarchyManager.class;
	}

	@Override
	public boolean isLarge() {
		return false;
	}

	@Override
	protected Void compute(IActivePivotSession session) throws Exception {

		// Application is asynchronous and produces no value, which is why the result is the Void
		// null and processReplies has nothing to combine.
		localContext.applyRemoteTransactionAsync(this);

		return null;
	}

	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) {
		return null;
	}

	// ##########################
	// SERIALIZATION
	// ##########################

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"START_SERIALIZATION_TCM", pivotId, epoch));
		}
		long startTime = System.currentTimeMillis();

		super.writeExternal(out);

		// The write order must match readExternal exactly: epoch, previous epoch, pivot id,
		// expander factory, view id, properties, then contributions and removals.
		out.writeObject(this.epoch);
		out.writeObject(this.previousEpoch);
		out.writeUTF(this.pivotId);
		out.writeObject(this.removedLocationExpanderFactory);
		out.writeLong(this.viewId);
		out.writeObject(this.properties);

		// The true flag here must match the one passed to deserializeHierarchies, and
		// contributions must be written before removals.
		DistributedMessagesUtil.serializeHierarchies(contributions, out, true);
		DistributedMessagesUtil.serializeHierarchies(removals, out, true);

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

		super.readExternal(in);

		// These header fields are read before the try block so that the wrapping exception below
		// can report them. A failure in these earlier reads is thrown as is, without the extra
		// context.
		epoch = (IEpoch) in.readObject();
		previousEpoch = (IEpoch) in.readObject();
		pivotId = in.readUTF();
		removedLocationExpanderFactory = (ILocationExpanderFactory) in.readObject();
		viewId = in.readLong();
		try {
			properties = (Properties) in.readObject();
			contributions = DistributedMessagesUtil.deserializeHierarchies(in, true);
			removals = DistributedMessagesUtil.deserializeHierarchies(in, true);
		} catch (Throwable t) {
			// Wrap any exception with any additional information (cube id, viewId...) we may have to facilitate
			// debugging
			throw new QuartetRuntimeException("Failed to deserialize message from cube " + pivotId + " with viewId="
					+ this.viewId + ". Epoch=" + epoch + " previousEpoch=" + previousEpoch, t);
		}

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
		sb.append(", previousEpoch=");
		sb.append(previousEpoch);
		sb.append(", viewId=");
		sb.append(viewId);
		sb.append(", broadcastingAddress=");
		sb.append(broadcastingAddress);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public TransactionCommittedMessage clone() {
		TransactionCommittedMessage clone = (TransactionCommittedMessage) super.clone();
		// The Properties(Properties) constructor makes an empty set whose defaults are the
		// original. getProperty still finds every original key, but keys put on the clone do not
		// reach the original.
		clone.properties = new Properties(this.properties);
		// Both epochs are cloned so that changes made on the copy stay off this message. The
		// hierarchy lists and the expander factory are not reassigned here, so they are whatever
		// super.clone leaves.
		clone.epoch = this.epoch.clone();
		clone.previousEpoch = this.previousEpoch.clone();
		return clone;
	}

	@Override
	public TransactionCommittedMessage copyForRemoteExecution() {
		// Unlike a serialization round trip, this copy skips writeExternal and readExternal, so
		// the cloned hierarchies are not rebuilt.
		return this.clone();
	}

}
