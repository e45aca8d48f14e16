/*
 * Collects per-message-type statistics for the distributed messenger. Callers record broadcast,
 * processing and execution durations, reply sizes, and sent and received message sizes, each into
 * a monitor keyed by a class's simple name. The constructor registers each monitor indicator under
 * a readable statistic name. The three combined lifecycle statistics are registered standalone and
 * computed on demand in getValue by adding processing and broadcasting figures per type. Received
 * messages that carry a broadcasting address are also counted per remote address and per type, and
 * clear resets every monitor and that counter.
 */
package com.selsaren.messenger.impl;

import com.selsaren.messenger.message.IBroadcastMessage;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.MultiSourcesQuantityMonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class DistributedMessengerStatistics extends AbstractStatistics {
	/**
	 * These string values are the statistic names registered with the base class and matched in
	 * getType and getValue, so editing one renames the exposed statistic.
	 */
	public static final String AVG_DURATION_MESSAGES = "Average duration of messages lifecycle (ms)";
	public static final String LATEST_DURATION_MESSAGES = "Latest duration of messages lifecycle (ms)";
	public static final String MAX_DURATION_MESSAGES = "Maximum duration of messages lifecycle (ms)";
	public static final String AVG_BROADCAST_DURATION = "Average duration of messages broadcasting (ms)";
	public static final String AVG_PROCESS_DURATION = "Average duration of messages processing (ms)";
	public static final String AVG_EXECUTE_DURATION = "Average duration of messages execution (ms)";
	public static final String AVG_REPLY_SIZE = "Average size of messages answers (byte)";
	public static final String LATEST_BROADCAST_DURATION = "Latest duration of messages broadcasting (ms)";
	public static final String LATEST_EXECUTE_DURATION = "Latest duration of messages execution (ms)";
	public static final String LATEST_PROCESS_DURATION = "Latest duration of messages processing (ms)";
	public static final String LATEST_REPLY_SIZE = "Latest size of messages answers (byte)";
	public static final String MAX_BROADCAST_DURATION = "Maximum duration of messages broadcasting (ms)";
	public static final String MAX_EXECUTE_DURATION = "Maximum duration of messages execution (ms)";
	public static final String MAX_PROCESS_DURATION = "Maximum duration of messages processing (ms)";
	public static final String MAX_REPLY_SIZE = "Maximum size of messages answers (byte)";
	public static final String COUNT_SENT_MESSAGES = "The number of sent messages";
	public static final String AVG_SENT_MESSAGE_SIZE = "Average size of sent messages (byte)";
	public static final String LATEST_SENT_MESSAGE_SIZE = "Latest size of sent messages (byte)";
	public static final String MAX_SENT_MESSAGE_SIZE = "Maximum size of sent messages (byte)";
	public static final String COUNT_RECEIVED_MESSAGES = "The number of received messages";
	public static final String COUNT_RECEIVED_MESSAGES_BY_INSTANCES = "The number of received messages by instances";
	public static final String AVG_RECEIVED_MESSAGE_SIZE = "Average size of received messages (byte)";
	public static final String LATEST_RECEIVED_MESSAGE_SIZE = "Latest size of received messages (byte)";
	public static final String MAX_RECEIVED_MESSAGE_SIZE = "Maximum size of received messages (byte)";

	/**
	 * Each monitor keeps values per source name; its indicators are read back by the keys "AVG",
	 * "LATEST", "MAX" and "COUNT" used in the constructor.
	 */
	protected final MultiSourcesQuantityMonitor broadcastMonitor = new MultiSourcesQuantityMonitor("Broadcast Monitor");
	protected final MultiSourcesQuantityMonitor processMonitor = new MultiSourcesQuantityMonitor("Process Monitor");
	protected final MultiSourcesQuantityMonitor executeMonitor = new MultiSourcesQuantityMonitor("Execute Monitor");
	protected final MultiSourcesQuantityMonitor replySizeMonitor = new MultiSourcesQuantityMonitor("Reply size Monitor");
	protected final MultiSourcesQuantityMonitor sentMessageSizeMonitor = new MultiSourcesQuantityMonitor("Sent message size Monitor");
	protected final MultiSourcesQuantityMonitor receivedMessageSizeMonitor = new MultiSourcesQuantityMonitor("Received messages Monitor");
	/**
	 * Counts received messages keyed first by broadcasting address, then by message class simple
	 * name.
	 */
	protected final MessageCounterStatistic messageReceivedTracker = new MessageCounterStatistic();

	/** Constructor. */
	public DistributedMessengerStatistics() {
		super("Distributed messenger statistics");
		// No monitor backs these three names; their values come only from the getValue override.
		registerStandaloneStatistic(AVG_DURATION_MESSAGES);
		registerStandaloneStatistic(LATEST_DURATION_MESSAGES);
		registerStandaloneStatistic(MAX_DURATION_MESSAGES);

		registerMonitoredStatistic(broadcastMonitor, "AVG", AVG_BROADCAST_DURATION);
		registerMonitoredStatistic(broadcastMonitor, "LATEST", LATEST_BROADCAST_DURATION);
		registerMonitoredStatistic(broadcastMonitor, "MAX", MAX_BROADCAST_DURATION);

		registerMonitoredStatistic(processMonitor, "AVG", AVG_PROCESS_DURATION);
		registerMonitoredStatistic(processMonitor, "LATEST", LATEST_PROCESS_DURATION);
		registerMonitoredStatistic(processMonitor, "MAX", MAX_PROCESS_DURATION);

		registerMonitoredStatistic(executeMonitor, "AVG", AVG_EXECUTE_DURATION);
		registerMonitoredStatistic(executeMonitor, "LATEST", LATEST_EXECUTE_DURATION);
		registerMonitoredStatistic(executeMonitor, "MAX", MAX_EXECUTE_DURATION);

		registerMonitoredStatistic(replySizeMonitor, "AVG", AVG_REPLY_SIZE);
		registerMonitoredStatistic(replySizeMonitor, "LATEST", LATEST_REPLY_SIZE);
		registerMonitoredStatistic(replySizeMonitor, "MAX", MAX_REPLY_SIZE);

		registerMonitoredStatistic(sentMessageSizeMonitor, "AVG", AVG_SENT_MESSAGE_SIZE);
		registerMonitoredStatistic(sentMessageSizeMonitor, "LATEST", LATEST_SENT_MESSAGE_SIZE);
		registerMonitoredStatistic(sentMessageSizeMonitor, "MAX", MAX_SENT_MESSAGE_SIZE);
		// Only the sent and received size monitors also expose a COUNT indicator.
		registerMonitoredStatistic(sentMessageSizeMonitor, "COUNT", COUNT_SENT_MESSAGES);

		registerMonitoredStatistic(receivedMessageSizeMonitor, "COUNT", COUNT_RECEIVED_MESSAGES);
		registerMonitoredStatistic(receivedMessageSizeMonitor, "AVG", AVG_RECEIVED_MESSAGE_SIZE);
		registerMonitoredStatistic(receivedMessageSizeMonitor, "LATEST", LATEST_RECEIVED_MESSAGE_SIZE);
		registerMonitoredStatistic(receivedMessageSizeMonitor, "MAX", MAX_RECEIVED_MESSAGE_SIZE);

		// Runs after all registrations so every statistic registered above starts enabled.
		enableAll();
	}

	@Override
	public Class<?> getType(String statisticName) {
		// The combined statistics are declared as String[]; every other name falls back to the
		// type the base class holds for it.
		if (statisticName.equals(AVG_DURATION_MESSAGES) || statisticName.equals(MAX_DURATION_MESSAGES) || statisticName.equals(LATEST_DURATION_MESSAGES)) {
			return String[].class;
		}
		return getStatisticType(statisticName);
	}
	
	/**
	 * Handles only the three combined names and returns null for any other; the unchecked casts
	 * assume the indicators are maps from source name to value.
	 */
	protected Object getValue(String statisticName) throws Exception {
		if (statisticName.equals(AVG_DURATION_MESSAGES)) {
			final Map<String, Double> mapProcess = (Map<String, Double>) processMonitor.getIndicator("AVG");
			final Map<String, Double> mapBroadcast = (Map<String, Double>) broadcastMonitor.getIndicator("AVG");

			final Map<String, Double> result = new HashMap<>();
			// Keys come from the processing map only, and a missing broadcast entry counts as 0:
			// process 12.5 plus broadcast 3.0 for one type gives 15.5, while a type seen only in
			// broadcasting is left out.
			for (final Map.Entry<String, Double> entry : mapProcess.entrySet()) {
				final String key = entry.getKey();
				final Double average = entry.getValue() + mapBroadcast.getOrDefault(key, 0d);
				result.put(key, average);
			}
			return convertResults(result);
		} else if (statisticName.equals(LATEST_DURATION_MESSAGES)) {
			final Map<String, Long> mapProcess = (Map<String, Long>) processMonitor.getIndicator("LATEST");
			final Map<String, Long> mapBroadcast = (Map<String, Long>) broadcastMonitor.getIndicator("LATEST");

			final Map<String, Long> result = new HashMap<>();
			for (final Map.Entry<String, Long> entry : mapProcess.entrySet()) {
				final String key = entry.getKey();
				final Long latestDuration = entry.getValue() + mapBroadcast.getOrDefault(key, 0L);
				result.put(key, latestDuration);
			}
			return convertResults(result);
		} else if (statisticName.equals(MAX_DURATION_MESSAGES)) {
			// Summing two maxima, such as 40 and 25 into 65, gives an upper bound, since the two
			// maxima can come from different messages.
			final Map<String, Long> mapProcess = (Map<String, Long>) processMonitor.getIndicator("MAX");
			final Map<String, Long> mapBroadcast = (Map<String, Long>) broadcastMonitor.getIndicator("MAX");

			final Map<String, Long> result = new HashMap<>();
			for (final Map.Entry<String, Long> entry : mapProcess.entrySet()) {
				final String key = entry.getKey();
				final Long maxDuration = entry.getValue() + mapBroadcast.getOrDefault(key, 0L);
				result.put(key, maxDuration);
			}
			return convertResults(result);
		}
		return null;
	}

	public void recordBroadcastDuration(Class<?> type, final Long duration) {
		// Dividing by one million matches the (ms) statistic names; integer division truncates, so
		// 2,999,999 becomes 2. A null duration throws when unboxed.
		broadcastMonitor.record(type.getSimpleName(), duration / 1000000);
	}

	public void recordProcessingDuration(Class<?> type, final Long duration) {
		processMonitor.record(type.getSimpleName(), duration / 1000000);
	}

	/**
	 * Takes a primitive long, unlike the two methods above, so no unboxing is involved.
	 */
	public void recordExecutingDuration(Class<?> type, final long duration) {
		executeMonitor.record(type.getSimpleName(), duration / 1000000);
	}

	public void recordReplySize(Class<?> type, final long size) {
		// Sizes are recorded as given, with no unit conversion.
		replySizeMonitor.record(type.getSimpleName(), size);
	}

	public void recordMessageSent(IBroadcastMessage<?, ?, ?, ?> msg) {
		// Uses the runtime class, so each concrete message subclass is tracked as its own source.
		final String sourceName = msg.getClass().getSimpleName();
		
		sentMessageSizeMonitor.record(sourceName, msg.getSize());
	}

	public void recordMessageReceived(IBroadcastMessage<?, ?, ?, ?> msg) {
		final String sourceName = msg.getClass().getSimpleName();
		
		receivedMessageSizeMonitor.record(sourceName, msg.getSize());
		final String broadcastingAddress = msg.getBroadcastingAddress();
		// Messages without an address still count in the received size monitor but not in the
		// per-instance tracker; the check also keeps a null key out of the ConcurrentHashMap,
		// which rejects nulls.
		if (broadcastingAddress != null) {
			messageReceivedTracker.increment(broadcastingAddress, sourceName);
		}
	}
	
	public Map<String, Map<String, LongAdder>> getMessageReceived() {
		// Only the outer map is read-only; the inner maps and LongAdders are the live objects, so
		// the view reflects later increments.
		return Collections.unmodifiableMap(messageReceivedTracker.messagesByTypeByRemoteInstance);
	}
	
	/** Resets the monitors. */
	public void clear() {
		broadcastMonitor.reset();
		processMonitor.reset();
		executeMonitor.reset();
		replySizeMonitor.reset();
		sentMessageSizeMonitor.reset();
		receivedMessageSizeMonitor.reset();
		// Empties the tracker's outer map, so a view returned earlier by getMessageReceived
		// becomes empty as well.
		messageReceivedTracker.clear();
	}
	
	/**
	 * Lazily creates one item per pair of broadcasting address and message type in a two-level
	 * concurrent map; subclasses decide what the item is.
	 */
	public static abstract class MessageCounterStatisticHolder<T> {
		/** Stores all counters */
		protected Map<String, Map<String, T>> messagesByTypeByRemoteInstance = new ConcurrentHashMap<>();
		
		protected abstract T createItem(String broadcastingAddress, String type);
		
		public T getOrCreate(String broadcastingAddress, String type) {
			// computeIfAbsent on a ConcurrentHashMap is atomic, so two threads reaching a new pair
			// at once share a single item and no increment is lost.
			return messagesByTypeByRemoteInstance
				.computeIfAbsent(broadcastingAddress, k -> new ConcurrentHashMap<>())
				.computeIfAbsent(type, t -> createItem(broadcastingAddress, type));
		}
		
		public void clear() {
			// Clears only the outer map; inner maps are dropped with it.
			messagesByTypeByRemoteInstance.clear();
		}
	}
	
	public static class MessageCounterStatistic extends MessageCounterStatisticHolder<LongAdder> {
		@Override
		protected LongAdder createItem(String broadcastingAddress, String type) {
			return new LongAdder();
		}
		
		public void increment(String broadcastingAddress, String type) {
			// LongAdder keeps concurrent increments cheap under contention; read totals with
			// sum().
			getOrCreate(broadcastingAddress, type).increment();
		}
	}
}
