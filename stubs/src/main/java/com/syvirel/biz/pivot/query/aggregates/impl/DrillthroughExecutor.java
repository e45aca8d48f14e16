// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughHeader;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.impl.ActivePivotBase;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The drillthrough executor of a data cube version: its headers are the fields of the facts (hierarchy fields then
 * measure fields), its rows the facts under the locations of a query.
 */
public class DrillthroughExecutor extends ADrillthroughExecutor<IActivePivotSession> {

	public static final String PLUGIN_KEY = "DT_EXECUTOR";

	public DrillthroughExecutor(IActivePivotSession session) {
		super(session, null);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	protected ActivePivotVersion version() {
		return (ActivePivotVersion) session.getActivePivot();
	}

	/** @return the fields of the facts, empty if the cube has none */
	protected List<String> fields() {
		final ActivePivotBase base = version().getBase();
		return base.getDatastore() == null ? List.of() : base.getDatastore().getFields();
	}

	@Override
	public List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery) {
		return executeHeaders(locations, measures, isDrillthroughContinuousQuery, false);
	}

	/** @return one header per field of the facts, in the order of the fields, whatever the locations and measures */
	public List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery,
			boolean internal) {
		final List<IDrillthroughHeader> headers = new ArrayList<>();
		for (String field : fields()) {
			headers.add(new DrillthroughHeader(field));
		}
		return headers;
	}

	@Override
	public List<Object[]> execute(IDrillthroughQuery drillthroughQuery) {
		return execute(visibleHeaders(executeHeaders(drillthroughQuery.getLocations(), drillthroughQuery.getMeasures(), false)), drillthroughQuery);
	}

	/**
	 * @return for each fact under at least one location of the query (every fact if it has no locations), the value of
	 *         each header's field, {@link IRecordFormat#GLOBAL_DEFAULT_OBJECT} for a null header or one the facts lack
	 */
	@Override
	public List<Object[]> execute(List<IDrillthroughHeader> headers, IDrillthroughQuery drillthroughQuery) {
		final List<Object[]> rows = new ArrayList<>();
		final IDatastoreVersion facts = version().retrieveMatchingDatastore();
		if (facts == null) {
			return rows;
		}
		final List<String> fields = fields();
		final int[] indexes = new int[headers.size()];
		for (int h = 0; h < indexes.length; ++h) {
			indexes[h] = headers.get(h) == null ? -1 : fields.indexOf(headers.get(h).getName());
		}
		final Collection<ILocation> locations = drillthroughQuery.getLocations();
		for (Object[] fact : facts.getRecords()) {
			if (locations == null || contains(locations, fact, fields)) {
				final Object[] row = new Object[indexes.length];
				for (int h = 0; h < row.length; ++h) {
					row[h] = indexes[h] < 0 ? IRecordFormat.GLOBAL_DEFAULT_OBJECT : fact[indexes[h]];
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** @return whether the fact belongs to one of the locations */
	protected boolean contains(Collection<ILocation> locations, Object[] fact, List<String> fields) {
		for (ILocation location : locations) {
			if (contains(location, fact, fields)) {
				return true;
			}
		}
		return false;
	}

	/** @return whether the fact's path in each axis hierarchy (location index h is hierarchy h + 1) belongs to the location's path */
	protected boolean contains(ILocation location, Object[] fact, List<String> fields) {
		final List<? extends IHierarchy> hierarchies = version().getHierarchies();
		for (int h = 0; h + 1 < hierarchies.size(); ++h) {
			final Object[] path = ActivePivotBase.factPath(hierarchies.get(h + 1).getLevels(), fact, fields);
			if (location.getLevelDepth(h) > path.length) {
				return false;
			}
			for (int l = 0; l < location.getLevelDepth(h); ++l) {
				if (!LocationUtil.doesCoordinateBelongToScope(location.getCoordinate(h, l), path[l])) {
					return false;
				}
			}
		}
		return true;
	}

	/** @return the headers that are not hidden, null entries kept in place: the stand-in hides none */
	public static List<IDrillthroughHeader> visibleHeaders(List<IDrillthroughHeader> headers) {
		return new ArrayList<>(headers);
	}
}
