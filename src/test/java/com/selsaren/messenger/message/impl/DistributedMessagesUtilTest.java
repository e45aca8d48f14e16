package com.selsaren.messenger.message.impl;

import static org.junit.Assert.assertEquals;

import com.syvirel.biz.pivot.cube.dimension.axis.impl.AxisDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;

import java.util.Collections;

import org.junit.Test;

/**
 * The dimension info that a data cube sends names the measure groups of its measures.
 */
public class DistributedMessagesUtilTest {

	@Test
	public void dimensionGroupsTakeTheApplicationSuffixAsTheMeasureGroupsDo() {
		// A dimension in the single group "risk".
		AxisDimension dimension = new AxisDimension(Collections.emptyList(), new DimensionInfo("Desk", null, 1, Collections.singleton("risk"), true, null), null);
		// Like a measure group, the group takes the application as suffix: "risk" of "app" becomes
		// "risk.app".
		assertEquals(Collections.singleton("risk.app"), DistributedMessagesUtil.computeDimensionInfo("app", dimension, false, true).getGroups());
	}
}
