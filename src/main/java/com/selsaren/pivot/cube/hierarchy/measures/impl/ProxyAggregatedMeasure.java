package com.selsaren.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregation;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.fwk.IProperty;

/**
 * Proxy class for IAggregatedMeasure
 */
public class ProxyAggregatedMeasure<I,A> extends AProxyMeasure implements IAggregatedMeasure<I,A> {
	private static final long serialVersionUID = 1L;

	protected String fieldName;
	protected IAggregation aggregation;

	/** Empty constructor */
	public ProxyAggregatedMeasure() {}

	/**
	 * Create a proxy measure out of a real one. Grab informations necessary to aggregate.
	 *
	 * @param measure the real measure
	 * @param measureName the name of the measure
	 */
	public ProxyAggregatedMeasure(IAggregatedMeasure<I,A> measure, String measureName) {
		this(measure, measure.getFieldName(), measureName);
	}


	public ProxyAggregatedMeasure(IAggregatedMeasure<I,A> measure, String fieldName, String measureName) {
		super(measure, measureName);

		this.fieldName = fieldName;
		if(fieldName == measure.getFieldName()) {
			this.aggregation = measure.getAggregation();
		} else {
			this.aggregation = measure.getAggregation().getAggregationFunction().createAggregation(fieldName, measure.getDataType());
		}
	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	@Override
	public IAggregation getAggregation() { return this.aggregation; }


	public IProperty getProperty() {
		throw new UnsupportedOperationException("This is a proxy measure");
	}


}
