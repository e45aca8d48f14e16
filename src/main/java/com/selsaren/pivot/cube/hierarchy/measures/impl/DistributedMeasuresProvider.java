package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.Collection;

/**
 * Measure provider in charge of providing global measure names corresponding to the application (based on the application id).
 */
public class DistributedMeasuresProvider implements IMeasuresProvider {

	/** The application id. */
	protected final String applicationId;

	/** The wrapped measure provider. */
	protected final IMeasuresProvider measureProvider;

	/**
	 * Constructor.
	 * 
	 * @param applicationId
	 *            the application id
	 * @param measureProvider
	 *            the subordinate measure provider
	 */
	public DistributedMeasuresProvider(String applicationId, IMeasuresProvider measureProvider) {
		this.applicationId = applicationId;
		this.measureProvider = measureProvider;
	}

	// === IMeasuresProvider implementation === //

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider#getMeasure(java.lang.String)
	 */
	@Override
	public IMeasureMember getMeasure(String name) {
		return measureProvider.getMeasure(getGlobalName(name));
	}

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider#getAllMeasureNames()
	 */
	@Override
	public Collection<String> getAllMeasureNames() {
		return measureProvider.getAllMeasureNames();
	}

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider#containsMeasure(java.lang.String)
	 */
	@Override
	public boolean containsMeasure(String name) {
		return measureProvider.containsMeasure(getGlobalName(name));
	}

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider#getPostProcessor(com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure)
	 */
	@Override
	public IPostProcessor<?> getPostProcessor(IPostProcessedMeasure<?> measure) {
		return measureProvider.getPostProcessor(measure);
	}

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider#getAllPostProcessorsMeasures()
	 */
	@Override
	public Collection<IPostProcessedMeasure<?>> getAllPostProcessorsMeasures() {
		return measureProvider.getAllPostProcessorsMeasures();
	}

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider#getAdditionalMeasuresDescriptions()
	 */
	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
		return measureProvider.getAdditionalMeasuresDescriptions();
	}

	/**
	 * @see com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider#isAdditionalMeasure(java.lang.String)
	 */
	@Override
	public boolean isAdditionalMeasure(String name) {
		return measureProvider.isAdditionalMeasure(getGlobalName(name));
	}

	/**
	 * Returns the global measure name corresponding to a potential local or raw name, with respect to the application id configured here.
	 * 
	 * @param name
	 *            a string representing a measure name in local, raw or global convention
	 * @return the corresponding global name
	 */
	protected String getGlobalName(String name) {
		String globalName = name;
		if (!name.endsWith(applicationId)) {
			globalName = MeasuresUtil.getGlobalMeasureName(name, applicationId);
		}
		return globalName;
	}

}
