package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.fwk.QuartetException;

/**
 * Proxy class for IPostProcessedMeasure
 */
public class ProxyPostProcessedMeasure<A> extends AProxyMeasure
		implements IPostProcessedMeasure<A> {
	private static final long serialVersionUID = 1L;

	protected String postProcessorType;

	/** Empty constructor */
	public ProxyPostProcessedMeasure() {}

	/**
	 * Create a proxy measure out of a real one, keeping its post-processor type.
	 *
	 * @param measure the real measure
	 * @param name the name of the measure
	 */
	public ProxyPostProcessedMeasure(IPostProcessedMeasure<A> measure, String name) {
		super(measure, name);
		this.postProcessorType = measure.getPostProcessorType();
	}

	public void prepareInit(IPostProcessor<?> postProcessor) {
		throw new UnsupportedOperationException("This is a proxy measure");
	}

	public void init() throws QuartetException {
		throw new UnsupportedOperationException("This is a proxy measure");
	}

	public IPostProcessor<? extends A> createPostProcessor(IPostProcessorCreationContext postProcessorCreationContext) {
		throw new UnsupportedOperationException("This is a proxy measure");
	}

	@Override
	public String getPostProcessorType() {
		return this.postProcessorType;
	}
}
