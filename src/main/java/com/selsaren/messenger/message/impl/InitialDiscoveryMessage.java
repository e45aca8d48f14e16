/*
 * Carries a pivot's identity, epoch, view id, owning application and dimensions from one instance
 * to another, captured from an IActivePivotVersion at construction. On the receiving side, compute
 * looks up the local IDistributedHierarchyManager and passes the message to its asynchronous apply
 * method; no replies are expected. writeExternal and readExternal must keep the same field order:
 * superclass state, dimensions, epoch fields, view id, pivot id, application id. The measures
 * provider and the four flags are used only while writing, so a deserialized copy keeps them at
 * null and false.
 */
package com.selsaren.messenger.message.impl;

import com.selsaren.distribution.impl.ExposedByteArrayOutputStream;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.ICancellableMessage;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.IInitialDiscoveryMessage;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Initial discovery message carrying the dimensions and the epoch of a pivot, applied asynchronously by the
 * {@link IDistributedHierarchyManager} of the receiving instance.
 */
public class InitialDiscoveryMessage
		extends ASyncBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager>
		implements IInitialDiscoveryMessage, ICancellableMessage {

	protected static final Logger LOGGER = MessagesDistribution.getLogger(InitialDiscoveryMessage.class);

	/** Must be not null */
	protected String pivotId;
	/** The {@link IEpoch} of the pivot replicated by this message */
	protected IEpoch epoch;
	/** The viewID of the pivot replicated by this message */
	protected long viewId;
	/** The application that handles the pivot that is replicated by this message */
	protected String applicationId;
	/** The list of the dimensions of the pivot replicated by this message */
	protected List<? extends IDimension<? extends IHierarchy>> dimensions;
	/** Transient: only used for serialization */
	transient protected IMeasuresProvider measuresProvider;
	/** Transient: only used for serialization */
	transient protected boolean useApplicationMeasureGroups;
	/** Transient: only used for serialization */
	transient protected boolean useApplicationMeasureGroupsSuffix;
	/** Transient: only used for serialization */
	transient protected boolean useApplicationMeasureNames;
	/** Transient: only used for serialization */
	transient protected boolean allPostProcessorsAreDistributed;

	/** Needed for externalization */
	public InitialDiscoveryMessage() {
		// NOOP
	}

	/**
	 * Same as the full constructor with all four measure-related flags set to false.
	 */
	public InitialDiscoveryMessage(long viewId, IActivePivotVersion pivotVersion, String applicationId) {
		this(viewId, pivotVersion, applicationId, false, false, false, false);
	}

	/**
	 * pivotVersion must be non-null, since its getters are called directly; the applicationId
	 * check runs only when assertions are enabled.
	 */
	public InitialDiscoveryMessage(long viewId, IActivePivotVersion pivotVersion, String applicationId, boolean useApplicationMeasureGroups, boolean useApplicationMeasureNames, boolean useApplicationMeasureGroupsSuffix, boolean allPostProcessorsAreDistributed) {
		super();
		assert applicationId != null : "application id cannot be null";
		this.viewId = viewId;
		this.pivotId = pivotVersion.getId();
		this.applicationId = applicationId;
		this.epoch = pivotVersion.getEpoch();
		this.dimensions = pivotVersion.getDimensions();
		// Only writeExternal reads the measures provider and the flags below; they are never
		// restored by readExternal.
		this.measuresProvider = pivotVersion.getMeasuresProvider();
		this.useApplicationMeasureGroups = useApplicationMeasureGroups;
		this.useApplicationMeasureNames = useApplicationMeasureNames;
		this.useApplicationMeasureGroupsSuffix = useApplicationMeasureGroupsSuffix;
		this.allPostProcessorsAreDistributed = allPostProcessorsAreDistributed;
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	@Override
	public String getApplicationId() {
		return this.applicationId;
	}

	@Override
	public long getViewId() {
		return viewId;
	}

	@Override
	public List<? extends IDimension<? extends IHierarchy>> getDimensions() {
		return dimensions;
	}

	@Override
	public Class<IDistributedHierarchyManager> getContextType() {
		return IDistributedHierarchyManager.class;
	}

	@Override
	protected Void compute(IActivePivotSession session) throws Exception {
		// A null context means no manager is registered locally, which is reported as an error
		// rather than ignored.
		final IDistributedHierarchyManager manager = getLocalContext();
		if (manager != null) {

			// The sender address is required before handing over, so a message without an origin
			// is rejected on the receiving side.
			if (this.broadcastingAddress == null) {
				throw new QuartetRuntimeException("The address of the originating broadcasting instance is null!");
			}

			// The manager applies the message asynchronously, so compute returns right away with
			// no result.
			manager.applyInitialDiscoveryMessageAsync(this);

		} else {
			throw new QuartetRuntimeException("Could not find context of type " + IDistributedHierarchyManager.class);
		}

		return null;
	}

	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) throws Exception {
		// NOOP, we don't expect answers
		return null;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution", "START_SERIALIZATION_INITIAL_MESSAGE", pivotId));
		}
		final long start = System.nanoTime();
		// Computed before anything is written, so the flag and the optional name always agree;
		// epoch must be non-null here.
		final boolean hasEpochName = this.epoch.getName() != null;
		// Superclass state goes first, and readExternal reads it first as well; changing either
		// order breaks the stream.
		super.writeExternal(out);

		// The measures provider and flags shape only this dimension block, which is why they can
		// stay transient.
		DistributedMessagesUtil.serializeDimensions(this.applicationId, this.dimensions, out, this.measuresProvider, true, this.useApplicationMeasureGroups, this.useApplicationMeasureNames, this.useApplicationMeasureGroupsSuffix, allPostProcessorsAreDistributed);

		// The epoch is written field by field
		out.writeLong(this.epoch.getId());
		out.writeLong(this.epoch.getTimestamp());
		out.writeUTF(this.epoch.getBranch());
		out.writeBoolean(this.epoch.isShadow());
		// writeUTF cannot write null, so the flag tells the reader whether a name follows; the
		// branch, written with writeUTF, must be non-null.
		out.writeBoolean(hasEpochName);
		if (hasEpochName) {
			out.writeUTF(this.epoch.getName());
		}
		out.writeLong(viewId);
		// pivotId goes through writeUTF and so must be non-null, while applicationId goes through
		// writeObject.
		out.writeUTF(pivotId);
		out.writeObject(applicationId);
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution", "END_SERIALIZATION_INITIAL_MESSAGE", pivotId, MessageUtil.printTime(System.nanoTime() - start)));
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution", "START_DESERIALIZATION_INITIAL_MESSAGE"));
		}
		final long start = System.nanoTime();
		super.readExternal(in);

		this.dimensions = DistributedMessagesUtil.deserializeDimensions(in, true);

		// The epoch is read field by field
		final long epochId = in.readLong();
		final long timestamp = in.readLong();
		final String branch = in.readUTF();
		final boolean shadow = in.readBoolean();
		final boolean hasEpochName = in.readBoolean();

		// The constructor takes branch before timestamp, unlike the stream order; the name form is
		// used only when the flag was written true.
		if (hasEpochName) {
			final String epochName = in.readUTF();
			this.epoch = new Epoch(epochId, branch, shadow, timestamp, epochName);
		} else {
			this.epoch = new Epoch(epochId, branch, shadow, timestamp);
		}

		this.viewId = in.readLong();
		this.pivotId = in.readUTF();
		// The cast matches the writeObject call on the writing side.
		this.applicationId = (String) in.readObject();
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution", "END_DESERIALIZATION_INITIAL_MESSAGE", pivotId, MessageUtil.printTime(System.nanoTime() - start)));
		}
	}

	@Override
	public IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> copyForRemoteExecution() {
		try {
			// Makes a copy by serializing this message into memory and reading it back, so the
			// copy holds only the externalized fields.
			ObjectOutputStream oos;
			final ExposedByteArrayOutputStream baos = new ExposedByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			oos.close();
			// Reads only the first size() bytes of the raw buffer, which avoids copying the array
			// and skips any unused capacity.
			final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.getRawBuffer(), 0, baos.size()));
			return (IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager>) ois.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			// Checked serialization failures are wrapped in an unchecked exception, since the
			// method declares none.
			throw new QuartetRuntimeException(ex);
		}

	}

	/**
	 * Never reported as empty or as schema discovery, whatever its dimensions hold.
	 */
	@Override
	public boolean isEmtpy() {
		return false;
	}

	@Override
	public boolean isSchemaDiscovery() {
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append(this.getClass().getSimpleName()).append(" [");
		str.append("pivotId=").append(pivotId).append(", ");
		str.append("application=").append(applicationId).append(", ");
		str.append("epoch=").append(epoch).append(", ");
		str.append("viewId=").append(viewId).append(", ");
		str.append("broadcastingAddress=").append(broadcastingAddress).append("]");
		return str.toString();
	}
}
