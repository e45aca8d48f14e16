package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.distribution.IDistributedActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.PostProcessedMeasure;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Post-processed measure bound to a distributed application.
 *
 */
public class DistributedPostProcessedMeasure<AggregatedType>
		extends PostProcessedMeasure<AggregatedType>
		implements IDistributedMeasureMember {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** The application definition. */
	protected IQueryClusterDefinition.IDistributedApplicationDefinition application;

	/**
	 * Constructor.
	 *
	 * @param name
	 *            The measure name.
	 * @param postProcessorPluginKey
	 *            The post processor key.
	 * @param folder
	 *            The measure folder in UI.
	 * @param measuregroup
	 *            The measuregroup of the measure in UI
	 * @param visible
	 *            Is the measure visible?
	 */
	public DistributedPostProcessedMeasure(final String name,
			final String postProcessorPluginKey,
			final String folder,
			final String measuregroup,
			final boolean visible) {
		super(name, postProcessorPluginKey, folder, measuregroup, visible);
	}

	/**
	 * @return the application
	 */
	@Override
	public IQueryClusterDefinition.IDistributedApplicationDefinition getApplication() {
		return this.application;
	}

	/**
	 * @param application
	 *            the application to set
	 */
	@Override
	public void setApplication(IQueryClusterDefinition.IDistributedApplicationDefinition application) {
		this.application = application;
	}

	@Override
	public DistributedPostProcessedMeasure<AggregatedType> clone() {

		final DistributedPostProcessedMeasure<AggregatedType> clone = new DistributedPostProcessedMeasure<>(this.postProcessorName, this.postProcessorPluginKey, getFolder(), getGroup(), isVisible());

		clone.setProperties(this.getProperties());

		clone.setLevelInfo(this.getLevelInfo());
		clone.setApplication(getApplication());

		clone.contextDependencies = (this.contextDependencies != null) ? new HashSet<>(this.contextDependencies) : null;
		clone.continuousQueryHandlerKeys = (this.continuousQueryHandlerKeys != null) ? new ArrayList<String>(this.continuousQueryHandlerKeys) : null;

		return clone;
	}

	@Override
	public IPostProcessor<? extends AggregatedType> createPostProcessor(IPostProcessorCreationContext postProcessorCreationContext) {
		// Use DistributedPostProcessorCreationContext to resolve the measure names of the application
		final IDistributedActivePivot distributedPivot = (IDistributedActivePivot) postProcessorCreationContext.getPivot();
		return super.createPostProcessor(distributedPivot.useApplicationMeasureNames() ?
				new DistributedPostProcessorCreationContext(this.application.getApplicationId(), distributedPivot, postProcessorCreationContext.getMeasuresProvider()) : postProcessorCreationContext);
	}

}
