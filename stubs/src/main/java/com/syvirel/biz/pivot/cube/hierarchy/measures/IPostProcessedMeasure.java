// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.cube.hierarchy.measures;

/** A measure computed by a post-processor. */
public interface IPostProcessedMeasure<A> extends IMeasureMember {

	/** @return the plugin key of the post-processor */
	String getPostProcessorType();
}
