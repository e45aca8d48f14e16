/*
 * Records one processing duration for the String message class, with no broadcasting, and reads
 * back the average, latest and maximum statistics.
 */
package com.selsaren.messenger.impl;

import static com.selsaren.messenger.impl.DistributedMessengerStatistics.AVG_DURATION_MESSAGES;
import static com.selsaren.messenger.impl.DistributedMessengerStatistics.LATEST_DURATION_MESSAGES;
import static com.selsaren.messenger.impl.DistributedMessengerStatistics.MAX_DURATION_MESSAGES;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The durations of the messages' lifecycle add up their broadcasting and their processing.
 */
public class DistributedMessengerStatisticsTest {

	@Test
	public void durationsOfAMessageProcessedButNotBroadcast() throws Exception {
		DistributedMessengerStatistics statistics = new DistributedMessengerStatistics();
		// 3,000,000 divided by 1,000,000 gives 3: with a single sample the average reads "3.0" and
		// the latest and maximum read "3", prefixed by the class's simple name.
		statistics.recordProcessingDuration(String.class, 3_000_000L);
		assertArrayEquals(new String[] { "String: 3.0" }, (String[]) statistics.retrieveStatistic(AVG_DURATION_MESSAGES));
		assertArrayEquals(new String[] { "String: 3" }, (String[]) statistics.retrieveStatistic(LATEST_DURATION_MESSAGES));
		assertArrayEquals(new String[] { "String: 3" }, (String[]) statistics.retrieveStatistic(MAX_DURATION_MESSAGES));
	}
}
