// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IFilteredDatastoreSelectionSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Holds the fact records of a datastore: each commit appends records, makes a new version and tells the listeners. */
public class DatastoreSelectionSession implements IFilteredDatastoreSelectionSession {

	protected final List<String> fields;
	protected volatile IDatastoreVersion latest = new DatastoreVersion(0, Collections.emptyList());
	protected final List<Consumer<IDatastoreVersion>> listeners = new CopyOnWriteArrayList<>();

	public DatastoreSelectionSession(List<String> fields) {
		this.fields = List.copyOf(fields);
	}

	@Override
	public List<String> getFields() {
		return fields;
	}

	@Override
	public IDatastoreVersion getMostRecentVersion() {
		return latest;
	}

	/** Adds a listener told of each new version. */
	public void addListener(Consumer<IDatastoreVersion> listener) {
		listeners.add(listener);
	}

	public void removeListener(Consumer<IDatastoreVersion> listener) {
		listeners.remove(listener);
	}

	/** Appends the records, each one value per field, tells the listeners of the new version and returns it. */
	public synchronized IDatastoreVersion commit(Collection<Object[]> records) {
		final List<Object[]> all = new ArrayList<>(latest.getRecords());
		for (Object[] record : records) {
			if (record.length != fields.size()) {
				throw new IllegalArgumentException("A record has " + record.length + " values for the fields " + fields);
			}
			all.add(record.clone());
		}
		final IDatastoreVersion version = new DatastoreVersion(latest.getEpochId() + 1, Collections.unmodifiableList(all));
		latest = version;
		for (Consumer<IDatastoreVersion> listener : listeners) {
			listener.accept(version);
		}
		return version;
	}

	@Override
	public String toString() {
		return "DatastoreSelectionSession" + fields + "[" + latest.getRecords().size() + " records, epoch " + latest.getEpochId() + "]";
	}

	/** The records as of one commit. */
	protected static class DatastoreVersion implements IDatastoreVersion {

		protected final long epochId;
		protected final List<Object[]> records;

		protected DatastoreVersion(long epochId, List<Object[]> records) {
			this.epochId = epochId;
			this.records = records;
		}

		@Override
		public long getEpochId() {
			return epochId;
		}

		@Override
		public List<Object[]> getRecords() {
			return records;
		}
	}
}
