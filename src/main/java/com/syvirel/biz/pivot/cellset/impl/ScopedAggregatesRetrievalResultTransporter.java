package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.util.impl.SerializationUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResultTransporter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object used to transport a {@link ScopedAggregatesRetrievalResult} efficiently on the channel.
 */
public class ScopedAggregatesRetrievalResultTransporter implements Externalizable {
	
	/**
	 * List of {@link IAggregatesRetrievalResultTransporter}, one for each non empty internal result. Resulting from {@link IInternalScopedAggregatesRetrievalResult#forEachInternalResult(IInternalScopedAggregatesRetrievalResult.IForEachInternalResultProcedure)}.    
	 */
	protected List<IAggregatesRetrievalResultTransporter> resultTransporters;
	
	/**
	 * nullary constructor for {@link Externalizable} 
	 */
	public ScopedAggregatesRetrievalResultTransporter() {
	}
	
	/**
	 * Initializing constructor, pack the internal results of the parameter into a list of {@link IAggregatesRetrievalResultTransporter}.
	 * @param result to be packed as a list of packed results.
	 */
	public ScopedAggregatesRetrievalResultTransporter(IInternalScopedAggregatesRetrievalResult result) {
		this.resultTransporters = new ArrayList<IAggregatesRetrievalResultTransporter>();
		result.forEachInternalResult(new IInternalScopedAggregatesRetrievalResult.IForEachInternalResultProcedure() {

			@Override
			public void execute(IInternalAggregatesRetrievalResult result) {
				if (result != null && !result.isEmpty()) {
					resultTransporters.add(result.createTransporter());
				}
			}
		});
	}
	
	/**
	 * Getter for the list of transported result container 
	 * @return result container, resulting result of the {@link #ScopedAggregatesRetrievalResultTransporter(IInternalScopedAggregatesRetrievalResult)}.
	 */
	public List<? extends IAggregatesRetrievalResultTransporter> getResultTransporters() {
		return resultTransporters;
	}

	
	/**
	 * Method to be used to reify the transporter.
	 * @param applicationId the application id passed to each reified aggregates retrieval result.
	 * @param mapping the {@link IHierarchicalMapping} used to reify the locations.
	 * @param scopeMappings the {@link IScopeLocation} global mappings from scoped indices.
	 * @param measuresProvider the {@link IMeasuresProvider measure provider}
	 * @param useApplicationMeasureNames whether application measure names are used instead of global ones
	 * @param locationTranslator the location translator, <code>null</code> if location does not need to be translated.
	 * @return the defined {@link ScopedAggregatesRetrievalResult}
	 */
	public ScopedAggregatesRetrievalResult createResult(
			String applicationId,
			IHierarchicalMapping mapping, 
			Map<ILocation, Set<IScopeLocation>> scopeMappings,
			IMeasuresProvider measuresProvider,
			boolean useApplicationMeasureNames,
			ILocationTranslator locationTranslator) {
		
		// Retrieving required material
		ScopedAggregatesRetrievalResult result = new ScopedAggregatesRetrievalResult();
		for (IAggregatesRetrievalResultTransporter transporter : resultTransporters) {
			
			// No mapping, scopes are used as is 
			if (scopeMappings == null) {
				result.addResult(transporter.createResult(
						applicationId, 
						new ScopeLocation(transporter.getScope(), mapping), 
						measuresProvider,
						useApplicationMeasureNames,
						locationTranslator));
			}
			// else retrieving all the locations associated to the scope
			else {
				Set<IScopeLocation> globalScopes = scopeMappings.get(transporter.getScope());
				// Reifying for each.
				for (IScopeLocation globalScope : globalScopes) {
					result.addResult(transporter.createResult(
							applicationId, 
							globalScope, 
							measuresProvider,
							useApplicationMeasureNames,
							locationTranslator));
				}
			}
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void writeExternal(ObjectOutput out) throws IOException {
		SerializationUtil.writeExternalCollection(out, resultTransporters);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		resultTransporters = (List<IAggregatesRetrievalResultTransporter>) SerializationUtil.readExternalCollection(in, new ArrayList<IAggregatesRetrievalResultTransporter>());
	}
	
}
