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
 * {@link IBroadcastMessage} to notify other instances of a new
 * {@link IActivePivotVersion} creation. It contains all the information they
 * need to setup their local Pivot.
 * 
 */
public class SchemaDiscoveryMessage extends
		ASyncBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager>
		implements IInitialDiscoveryMessage, ICancellableMessage {

	/** Logger */
	protected static final Logger LOGGER = MessagesDistribution.getLogger(SchemaDiscoveryMessage.class);

	/** Epoch used as an initial state when a {@link SchemaDiscoveryMessage} is sent */
	final public static IEpoch SCHEMA_DISCOVERY_EPOCH = new Epoch(-1L);

	/** The ID of the pivot */
	protected String pivotId;
	/** The view id of the pivot */
	protected long viewId;
	/** The id of the parent application. */
	protected String applicationId;
	/** Dimensions of the pivot. */
	protected List<? extends IDimension<? extends IHierarchy>> dimensions;

	/** The measureProvider where the measures of the pivot are */
	protected transient IMeasuresProvider measuresProvider;

	/** Flag identifying if measure groups should be computed with the application suffix version */
	protected transient boolean useApplicationMeasureGroups;
	/** Flag identifying if measure groups suffix should be computed with the application suffix version */
	protected transient boolean useApplicationMeasureGroupsSuffix;
	/** Flag identifying if measure names should be computed with the application suffix version */
	protected transient boolean useApplicationMeasureNames;
	/** Flag identifying if this message contains only post processors that are distributed or not.  */
	protected transient boolean allPostProcessorsAreDistributed;
	
	/** No-arg constructor */
	public SchemaDiscoveryMessage() {
	}
	/**
	 * Constructor.
	 * 
	 * @param viewId The view id of the pivot
	 * @param pivotVersion The {@link IActivePivotVersion} to export.
	 * @param applicationId The name of the parent application. Must not be <code>null</code>.
	 */
	public SchemaDiscoveryMessage(
			long viewId,
			IActivePivotVersion pivotVersion,
			String applicationId) {
		this(viewId, pivotVersion, applicationId, false, false, false, false);
	}

	/**
	 * Constructor 
	 * @param viewId The view id of the pivot
	 * @param pivotVersion The {@link IActivePivotVersion} to export.
	 * @param applicationId The name of the parent application. Must not be <code>null</code>.
	 * @param useApplicationMeasureGroups Flag indicating if measure groups should be computed with the application suffix version 
	 * @param useApplicationMeasureNames  Flag identifying if measure names should be computed with the application suffix version 
	 * @param useApplicationMeasureGroupsSuffix  Flag indicating if measure groups suffix should be computed with the application suffix version 
	 * @param allPostProcessorsAreDistributed Flag identifying if this message contains only post processors that are distributed or not.
	 */
	public SchemaDiscoveryMessage(
			long viewId,
			IActivePivotVersion pivotVersion,
			String applicationId,
			boolean useApplicationMeasureGroups,
			boolean useApplicationMeasureNames,
			boolean useApplicationMeasureGroupsSuffix,
			boolean allPostProcessorsAreDistributed) {
		assert applicationId != null : "application id cannot be null";

		this.viewId = viewId;
		this.pivotId = pivotVersion.getId();
		this.applicationId = applicationId;
		this.dimensions = pivotVersion.getDimensions();
		this.measuresProvider = pivotVersion.getMeasuresProvider();

		this.useApplicationMeasureGroups = useApplicationMeasureGroups;
		this.useApplicationMeasureNames = useApplicationMeasureNames;
		this.useApplicationMeasureGroupsSuffix = useApplicationMeasureGroupsSuffix;
		this.allPostProcessorsAreDistributed = allPostProcessorsAreDistributed;
	}

	@Override
	public IEpoch getEpoch() {
		return SCHEMA_DISCOVERY_EPOCH;
	}

	@Override
	public String getPivotId() {
		return pivotId;
	}

	/** @return Retrieves the application id of the pivot. */
	@Override
	public String getApplicationId() {
		return applicationId;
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
		IDistributedHierarchyManager manager = this.getLocalContext();
		if (manager == null) {
			throw new QuartetRuntimeException("Could not find context of type " + IDistributedHierarchyManager.class);
		}
		if (broadcastingAddress == null) {
			throw new QuartetRuntimeException("The address of the originating broadcasting instance is null!");
		}

		manager.applyInitialDiscoveryMessageAsync(this);
		return null;
	}

	@Override
	public Void processReplies(Collection<IBroadcastResult<Void>> answers) throws Exception {
		return null;
	}

	// ##########################
	// SERIALIZATION
	// ##########################

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"START_SERIALIZATION_INITIAL_MESSAGE",
					pivotId));
		}
		long startTime = System.nanoTime();

		super.writeExternal(out);

		DistributedMessagesUtil.serializeDimensions(
				applicationId,
				dimensions,
				out,
				measuresProvider,
				false, useApplicationMeasureGroups, useApplicationMeasureNames, useApplicationMeasureGroupsSuffix, allPostProcessorsAreDistributed);

		out.writeLong(viewId);
		out.writeUTF(pivotId);
		out.writeObject(applicationId);

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"END_SERIALIZATION_INITIAL_MESSAGE", pivotId, MessageUtil.printTime(System.nanoTime()
							- startTime)));
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"START_DESERIALIZATION_INITIAL_MESSAGE"));
		}
		long startTime = System.nanoTime();

		super.readExternal(in);

		dimensions = DistributedMessagesUtil.deserializeDimensions(in, false);

		viewId = in.readLong();
		pivotId = in.readUTF();
		applicationId = (String) in.readObject();

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("activepivot-distribution",
					"END_DESERIALIZATION_INITIAL_MESSAGE", pivotId, MessageUtil.printTime(System.nanoTime()
							- startTime)));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> copyForRemoteExecution() {
		try {
			ExposedByteArrayOutputStream outStream = new ExposedByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(outStream);
			out.writeObject(this);
			out.close();

			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(outStream.getRawBuffer(), 0, outStream.size()));
			return (IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager>) in.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" [");
		sb.append("pivotId=");
		sb.append(pivotId);
		sb.append(", application=");
		sb.append(applicationId);
		sb.append(", viewId=");
		sb.append(viewId);
		sb.append(", broadcastingAddress=");
		sb.append(broadcastingAddress);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public boolean isEmtpy() {
		return false;
	}

	@Override
	public boolean isSchemaDiscovery() {
		return true;
	}
}
