package com.selsaren.distribution.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.impl.DistributedMessengerStatistics;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;

/**
 * Track the number of messages (and their sizes), waiting to be processed, per type of
 * message, per member.
 */
public class DistributedHierarchyManagerRecorder extends AbstractStatistics {
    private static final Logger LOGGER = MessagesDistribution.getLogger(DistributedHierarchyManagerRecorder.class);

    /** Number of received but unprocessed messages */
    public static final String COUNT_UNPROCESS_MESSAGES = "Number of unprocessed messages";

    /** Total size of received but unprocessed messages */
    public static final String TOTAL_SIZE_UNPROCESS_MESSAGES = "Total size of unprocessed messages";

    /** Holder of the statistics per message type per remote instance id*/
    protected final MessageCounterStatisticRecorder messageReceivedTracker = new MessageCounterStatisticRecorder();

    /**
     *  Default Constructor.
     */
    public DistributedHierarchyManagerRecorder() {
        super("DistributedHierarchyManagerRecorder");

        // Both statistics are registered without a stored value; getValue builds them on demand
        // from messageReceivedTracker.
        this.registerStandaloneStatistic(COUNT_UNPROCESS_MESSAGES);
        this.registerStandaloneStatistic(TOTAL_SIZE_UNPROCESS_MESSAGES);

        this.enableAll();
    }

    @Override
    protected Class<?> getType(String statisticName) {
        // Statistic names are matched ignoring case. Both statistics report Map because their
        // value is a nested map of address to message type to number.
        if (statisticName.equalsIgnoreCase(COUNT_UNPROCESS_MESSAGES)) {
            return Map.class;
        } else if (statisticName.equalsIgnoreCase(TOTAL_SIZE_UNPROCESS_MESSAGES)) {
            return Map.class;
        }
        return super.getType(statisticName);
    }

    /**
     * Each call builds a new map of [broadcasting address, [message simple class name, sum]], so
     * callers never hold the live LongAdders. LongAdder.sum is not an atomic snapshot, so a read
     * during concurrent updates may mix values from before and after an update.
     */
    protected Object getValue(String statisticName) throws Exception {
        if (statisticName.equalsIgnoreCase(COUNT_UNPROCESS_MESSAGES)) {

            Map<String, Map<String, Long>> map = new HashMap<>();

            for(Map.Entry<String, Map<String, IPair<LongAdder, LongAdder>>> e : this.messageReceivedTracker.getMessagesByTypeByRemoteInstance().entrySet()){
                Map<String, Long> countMap = new HashMap<>();

                for(Map.Entry<String, IPair<LongAdder, LongAdder>> ee : e.getValue().entrySet()){
                    // The left adder holds the message count.
                    countMap.put(ee.getKey(), ee.getValue().getLeft().sum());
                }

                map.put(e.getKey(), countMap);
            }

            return map;
        } else if (statisticName.equalsIgnoreCase(TOTAL_SIZE_UNPROCESS_MESSAGES)) {
            Map<String, Map<String, Long>> map = new HashMap<>();

            for(Map.Entry<String, Map<String, IPair<LongAdder, LongAdder>>> e : this.messageReceivedTracker.getMessagesByTypeByRemoteInstance().entrySet()){
                Map<String, Long> countMap = new HashMap<>();

                for(Map.Entry<String, IPair<LongAdder, LongAdder>> ee : e.getValue().entrySet()){
                    // The right adder holds the summed message sizes.
                    countMap.put(ee.getKey(), ee.getValue().getRight().sum());
                }

                map.put(e.getKey(), countMap);
            }

            return map;
        }

        return super.getValue(statisticName);
    }

    /**
     * Keep track of the message received.
     *
     * @param msg received message.
     */
    public void recordReceived(IBroadcastMessage<?, ?, ?, ?> msg) {
        // While disabled nothing is recorded, and no entry is created.
        if(this.isEnabled()){
            this.messageReceivedTracker.increment(msg.getBroadcastingAddress(),
                    msg.getClass().getSimpleName(),
                    msg.getSize());
        }
    }

    /**
     * Keep track of the message consumed.
     *
     * @param msg consumed message.
     */
    public void recordConsumed(IBroadcastMessage<?, ?, ?, ?> msg) {
        if(this.isEnabled()){
            // The matching decrement for recordReceived. It uses the same address, simple class
            // name and size, so the count and the size return to their earlier values.
            this.messageReceivedTracker.decrement(msg.getBroadcastingAddress(),
                    msg.getClass().getSimpleName(),
                    msg.getSize());
        }
    }

    @Override
    public void disableAll() {
        super.disableAll();
        // The counters are dropped after disabling, so that a later enableAll starts from an empty
        // tracker.
        this.messageReceivedTracker.clear();
    }



    /**
     *
     * This class holds a map such as [Instance id, [message type/name, item]]
     * where each item is a pair of LongAdders: the number of messages still to be
     * handled and their total size.
     */
    protected static class MessageCounterStatisticRecorder extends DistributedMessengerStatistics.MessageCounterStatisticHolder<IPair<LongAdder, LongAdder>>{

        /**
         * Increments the message count and adds the size for the given address and message type.
         * @param broadcastingAddress address of the sender
         * @param type message type
         * @param size message size
         */
        public void increment(String broadcastingAddress, String type, long size){
            // The entry for this address and type is created the first time a message of that pair
            // is received.
            IPair<LongAdder, LongAdder> item = this.getOrCreate(broadcastingAddress, type);
            item.getLeft().increment();
            item.getRight().add(size);
        }

        /**
         * Unknown addresses or types are ignored here, and no entry is created on decrement.
         */
        public void decrement(String broadcastingAddress, String type, long size){
            Map<String, IPair<LongAdder, LongAdder>> m =  this.messagesByTypeByRemoteInstance.get(broadcastingAddress);

            if(m!=null){
                IPair<LongAdder, LongAdder> item = m.get(type);

                if(item != null){
                    item.getLeft().decrement();
                    // LongAdder has no subtract, so the size is removed by adding its negation.
                    item.getRight().add(-size);
                }
            }

        }


        @Override
        protected IPair<LongAdder, LongAdder> createItem(String broadcastingAddress, String type) {
            // Both adders start at zero: left is the count, right is the total size. The address
            // and type arguments are not used.
            return new Pair<>(new LongAdder(), new LongAdder());
        }

        public Map<String, Map<String, IPair<LongAdder, LongAdder>>> getMessagesByTypeByRemoteInstance(){
            // This returns the holder's own map rather than a copy, so readers see concurrent
            // updates.
            return this.messagesByTypeByRemoteInstance;
        }
    }

}
