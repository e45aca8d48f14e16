package com.selsaren.distribution;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.distribution.ILocationTranslator;

import java.util.List;

/**
 * Translates {@link com.syvirel.biz.pivot.ILocation} between two set of hierarchies.
 * Used to convert global locations into local locations and vice versa.
 */
public interface ILocationTranslatorFactory {

	/**
	 * @return a new translator for a list of hierarchies
	 */
	ILocationTranslator createTranslator(List<? extends IHierarchy> hierarchies);

	/**
	 * @return an array that maps the indices of levels from the global to the local coordinate range
	 */
	int[][] getMappingFromGlobal();
}
