/*
 * Provides an IPartitioning type whose methods all throw UnsupportedOperationException, so it can
 * be passed where the interface is expected, but any query on it fails at the call instead of
 * returning a partition id, field list or set.
 */
package com.selsaren.distribution.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Holds no fields and defines no constructor, so every instance behaves identically.
 */
public class DistributedPartitioning implements IPartitioning {
    
    public int getCardinality() {
        throw new UnsupportedOperationException();
    }

    public boolean isImpliedBy(IPartitioning partitioning, TIntIntMap fieldMapping) {
        throw new UnsupportedOperationException();
    }

    /**
     * Both getPartitionId overloads throw alike, so lookups by record and by child partition both
     * fail.
     */
    public int getPartitionId(IPartitioning child, TIntIntMap inverseFieldMapping, int childPartitionId) {
        throw new UnsupportedOperationException();
    }

    public int getPartitionId(IRecordReader record) {
        throw new UnsupportedOperationException();
    }

    public int[] getPartitioningFields() {
        throw new UnsupportedOperationException();
    }

    public IntIntFunction[] getPartitioningFunctions() {
        throw new UnsupportedOperationException();
    }

    public int[] getPartialValues(int partitionId) {
        throw new UnsupportedOperationException();
    }

    public boolean canSkipPartitions(int[] fields) {
        throw new UnsupportedOperationException();
    }

    public boolean isPartitionedByValue(int field) {
        throw new UnsupportedOperationException();
    }

    /**
     * Callers that prune partitions by field values get the exception here, not an empty or full
     * set.
     */
    public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
        throw new UnsupportedOperationException();
    }

}
