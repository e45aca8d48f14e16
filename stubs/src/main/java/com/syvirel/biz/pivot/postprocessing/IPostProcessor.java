// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.postprocessing;

import java.util.List;
import java.util.Properties;

public interface IPostProcessor<OutputType> {

	/** @return the type of the values the post-processor outputs */
	Class<?> getOutputType();

	Properties getProperties();

	/** @return the prefetchers that tell which aggregates the post-processor reads */
	List<IPrefetcher> getPrefetchers();
}
