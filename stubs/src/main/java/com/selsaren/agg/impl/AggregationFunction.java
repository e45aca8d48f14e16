// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;

import java.io.Serializable;

/** An aggregation function by its key: {@value #SUM} adds the values of a field, {@value #COUNT} counts the facts. */
public class AggregationFunction implements IAggregationFunction, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SUM = "SUM";
	public static final String COUNT = "COUNT";

	protected final String key;

	public AggregationFunction(String key) {
		if (!SUM.equals(key) && !COUNT.equals(key)) {
			throw new IllegalArgumentException("Unknown aggregation function: " + key);
		}
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public IAggregation createAggregation(String fieldName, int dataType) {
		return new Aggregation(this, fieldName, dataType);
	}

	@Override
	public String toString() {
		return key;
	}

	/** The aggregation of one field by the function. */
	public static class Aggregation implements IAggregation {

		private static final long serialVersionUID = 1L;

		protected final AggregationFunction function;
		protected final String fieldName;
		protected final int dataType;

		public Aggregation(AggregationFunction function, String fieldName, int dataType) {
			this.function = function;
			this.fieldName = fieldName;
			this.dataType = dataType;
		}

		@Override
		public AggregationFunction getAggregationFunction() {
			return function;
		}

		@Override
		public String toString() {
			return fieldName + "." + function.getKey();
		}
	}
}
