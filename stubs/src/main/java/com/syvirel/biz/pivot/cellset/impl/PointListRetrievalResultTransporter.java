// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cellset.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResultTransporter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Transports a result as its scope, its measure names and, for each point, the value of each measure. */
public class PointListRetrievalResultTransporter implements IAggregatesRetrievalResultTransporter, Externalizable {

	private static final long serialVersionUID = 1L;

	protected ILocation scope;

	protected String[] measures;

	protected List<ILocation> points;

	/** For each point, the value of each measure (in the order of {@link #measures}) */
	protected List<Object[]> values;

	/** For {@link Externalizable} */
	public PointListRetrievalResultTransporter() {
	}

	public PointListRetrievalResultTransporter(IInternalAggregatesRetrievalResult result) {
		this.scope = result.getScope();
		this.measures = result.getMeasures().toArray(new String[0]);
		this.points = new ArrayList<>(result.getLocations());
		this.values = new ArrayList<>(points.size());
		for (ILocation point : points) {
			final Object[] pointValues = new Object[measures.length];
			for (int m = 0; m < measures.length; m++) {
				pointValues[m] = result.read(point, measures[m]);
			}
			values.add(pointValues);
		}
	}

	@Override
	public ILocation getScope() {
		return scope;
	}

	@Override
	public IInternalAggregatesRetrievalResult createResult(String applicationId, IScopeLocation scope, IMeasuresProvider measuresProvider,
			boolean useApplicationMeasureNames, ILocationTranslator locationTranslator) {
		final String[] names = new String[measures.length];
		for (int m = 0; m < measures.length; m++) {
			final String globalName = MeasuresUtil.getGlobalMeasureName(measures[m], applicationId);
			names[m] = useApplicationMeasureNames && measuresProvider.containsMeasure(globalName) ? globalName : measures[m];
		}
		final PointListRetrievalResult result = new PointListRetrievalResult(scope, List.of(names));
		for (int p = 0; p < points.size(); p++) {
			final Collection<ILocation> targets = locationTranslator == null
					? Collections.singletonList(points.get(p))
					: locationTranslator.translateFromLocal(points.get(p), scope);
			for (ILocation target : targets) {
				for (int m = 0; m < names.length; m++) {
					result.contribute(target, names[m], values.get(p)[m]);
				}
			}
		}
		return result;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		LocationUtil.writeExternal(scope, out);
		out.writeInt(measures.length);
		for (String measure : measures) {
			out.writeUTF(measure);
		}
		out.writeInt(points.size());
		for (int p = 0; p < points.size(); p++) {
			LocationUtil.writeExternal(points.get(p), out);
			for (Object value : values.get(p)) {
				out.writeObject(value);
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		scope = LocationUtil.readExternal(in);
		measures = new String[in.readInt()];
		for (int m = 0; m < measures.length; m++) {
			measures[m] = in.readUTF();
		}
		final int size = in.readInt();
		points = new ArrayList<>(size);
		values = new ArrayList<>(size);
		for (int p = 0; p < size; p++) {
			points.add(LocationUtil.readExternal(in));
			final Object[] pointValues = new Object[measures.length];
			for (int m = 0; m < measures.length; m++) {
				pointValues[m] = in.readObject();
			}
			values.add(pointValues);
		}
	}
}
