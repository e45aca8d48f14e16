/*
 * Context for a distributed cube, registered as an IContext plugin under the key
 * "DistributedActivePivot", which getType also returns. setAll only logs when the incoming
 * snapshot has no user authentication, then applies the snapshot as the parent does. When the
 * context is filtered to a set of measures, the parent's filtered map is extended with the user
 * authentication and the queries time limit. Both are taken from the given value store, and the
 * time limit can fall back to this context's own value.
 */
package com.selsaren.distribution.impl;

import com.selsaren.distribution.IDistributedActivePivotContext;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.pivot.impl.MultiVersionDistributedActivePivot;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueStore;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.IUserAuthentication;
import com.syvirel.biz.pivot.context.UserContextRestrictionException;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link IDistributedActivePivotContext}.
 *
 *
 */
@QuartetExtendedPluginValue(intf = IContext.class, key = "DistributedActivePivot")
public class DistributedActivePivotContext extends ActivePivotContext implements IDistributedActivePivotContext {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Logger */
	private static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(DistributedActivePivotContext.class);

	public DistributedActivePivotContext(MultiVersionDistributedActivePivot activePivot) {
		super(activePivot);
	}

	public String getType() {
		return "DistributedActivePivot";
	}

	@Override
	public void setAll(IContextSnapshot snapshot) {

		// The lookup only drives the FINE log message; a snapshot without a user is still applied
		// in full.
		final IUserAuthentication userAuthentication = snapshot.get(IUserAuthentication.class);
		if (userAuthentication == null) {
			DIST_LOGGER.log(Level.FINE, "No user has been set in the context");
		}

		super.setAll(snapshot);

	}

	@Override
	public String getCurrentUser() {

		// Returns null when no authentication value is set, so callers must handle an anonymous
		// context.
		final IUserAuthentication userAuthentication = get(IUserAuthentication.class);
		return userAuthentication != null ? userAuthentication.getName() : null;

	}

	@Override
	protected Map<Class<? extends IContextValue>, IContextValue> computeMeasureFilteredContext(Collection<String> measureNames, IMeasuresProvider measuresProvider, IContextValueStore contextValues) {

		// The map returned by the parent is changed in place, so the two additions below overwrite
		// any entries the parent put under the same keys.
		final Map<Class<? extends IContextValue>, IContextValue> values = super.computeMeasureFilteredContext(measureNames, measuresProvider, contextValues);

		// User authentication (if any)
		addUserAuthentication(values, contextValues);

		// Queries time limit (if any)
		try {
			// A UserContextRestrictionException here is swallowed, so the filtered map is still
			// returned, only without a time limit entry.
			addQueriesTimeLimit(values, contextValues);
		} catch (UserContextRestrictionException e) {
			// Do nothing
		}

		return values;
	}

	/**
	 * Adds the current user authentication data to a given map to be used when filtering the
	 * context with supported measures. Puts null if no user authentication data has been set.
	 *
	 * @param mapToFill The map to fill with user authentication data.
	 */
	protected void addUserAuthentication(Map<Class<? extends IContextValue>, IContextValue> mapToFill, IContextValueStore contextValues) {
		final IUserAuthentication userAuthentication = contextValues.get(IUserAuthentication.class);
		if (userAuthentication != null) {
			mapToFill.put(IUserAuthentication.class, userAuthentication.clone());
		} else {
			// The key gets an explicit null rather than being left out, so the filtered map always
			// has an IUserAuthentication entry.
			mapToFill.put(IUserAuthentication.class, null);
		}
	}

	protected void addQueriesTimeLimit(Map<Class<? extends IContextValue>, IContextValue> mapToFill, IContextValueStore contextValues) {
	    // The store's value takes precedence over the one held by this context.
	    IQueriesTimeLimit qtl = contextValues.get(IQueriesTimeLimit.class);

	    if (qtl != null)
	    {
	        mapToFill.put(IQueriesTimeLimit.class, qtl.clone());
	    }
        else
        {
            // Falls back to this context's own time limit; if neither has one, no entry is added,
            // unlike the explicit null put for user authentication.
            qtl = get(IQueriesTimeLimit.class);

            if (qtl != null)
            {
                mapToFill.put(IQueriesTimeLimit.class, qtl.clone());
            }
        }
	}

}
