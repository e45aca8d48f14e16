/*
 * Carries a request for drillthrough headers to one node and answers it there with that node's
 * local headers for the given locations and measures. The sender builds it with locations already
 * translated for the target node, and writeExternal and readExternal move the locations and
 * measures after the parent's fields in a fixed order. On the receiving side executeInQuery asks
 * DistributedDrillthroughExecutor for the headers. clone gives the copy its own collections, so
 * the remote copy shares no lists with the original.
 */
package com.selsaren.query.impl;

import com.selsaren.distribution.IDistributedActivePivotContext;
import com.selsaren.util.impl.SerializationUtil;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.fwk.QuartetException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class to ask headers to a node in a distributed environment.
 *
 */
public class DrillthroughHeadersMessage extends AMessageAction.AMessageWithCountedCompleter<List<IDrillthroughHeader>> {

	/** {@link java.io.Serializable#serialVersionUID} */
	private static final long serialVersionUID = 1L;

	/** The locations translated */
	protected Collection<ILocation> translatedLocations;

	/** The measures */
	protected Collection<String> measures;

	/**
	 * Empty constructor for serialization
	 */
	public DrillthroughHeadersMessage() {
	}

	/**
	 * Both collections are stored by reference, not copied; the locations are expected to be
	 * already translated for the addressed node.
	 */
	public DrillthroughHeadersMessage(
			IDistributedActivePivotContext context,
			String userName,
			Collection<ILocation> translatedLocations,
			Collection<String> measures) {
		super(context, userName);
		this.translatedLocations = translatedLocations;
		this.measures = measures;
	}

	@Override
	protected List<IDrillthroughHeader> executeInQuery(IActivePivotSession session) throws QuartetException {
		// The headers come from the session of the node running the message, limited to the
		// received locations and measures.
		return DistributedDrillthroughExecutor.getLocalHeaders(
				session, this.translatedLocations, measures);
	}

	@Override
	protected List<Class<? extends IContextValue>> getAdditionalContextValues() {
		// The list returned by the parent is extended in place with the drillthrough context
		// values, so it must be modifiable.
		List<Class<? extends IContextValue>> res = super.getAdditionalContextValues();
		res.addAll(DistributedDrillthroughExecutor.DRILLTHROUGH_CONTEXT_VALUES);
		return res;
	}

	@Override
	public DrillthroughHeadersMessage clone() {
		DrillthroughHeadersMessage clone = (DrillthroughHeadersMessage) super.clone();
		// Fresh lists keep the clone from sharing mutable collections with the original; a null
		// collection stays null.
		clone.translatedLocations = translatedLocations != null ? new ArrayList<>(translatedLocations) : null;
		clone.measures = measures != null ? new ArrayList<>(measures) : null;
		return clone;
	}

	@Override
	public DrillthroughHeadersMessage copyForRemoteExecution() {
		// The remote copy is simply the clone, so it owns its own location and measure lists.
		return clone();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Reads the location count, then that many locations, then the measures, matching the
		// order writeExternal writes them.
		final int numLocations = in.readInt();
		translatedLocations = new ArrayList<>(numLocations);
		for (int l = 0; l < numLocations; l++) {
			translatedLocations.add(LocationUtil.readExternal(in));
		}
		measures = SerializationUtil.readExternalCollection(in, new ArrayList<>());
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Writes the parent's fields, then the location count, each location and finally the
		// measures, the order readExternal expects.
		out.writeInt(translatedLocations.size());
		for (ILocation loc : translatedLocations) {
			LocationUtil.writeExternal(loc, out);
		}
		SerializationUtil.writeExternalCollection(out, measures);
	}
}
