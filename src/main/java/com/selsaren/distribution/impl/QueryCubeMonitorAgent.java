package com.selsaren.distribution.impl;

import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IClusterView;
import com.selsaren.messenger.ICurrentInstanceAware;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.impl.ADistributedAgent;
import com.selsaren.messenger.impl.ADistributedMessenger;
import com.selsaren.messenger.impl.AJGroupsMessenger;
import com.selsaren.messenger.impl.CompletableFutureMessageAnswer;
import com.selsaren.messenger.impl.DistributedMessengerStatistics;
import com.selsaren.messenger.impl.HelloMessage;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.ASyncBroadcastMessage;
import com.selsaren.messenger.message.impl.CompositeDiscoveryMessage;
import com.selsaren.messenger.message.impl.EmptyInitialDiscoveryMessage;
import com.selsaren.messenger.message.impl.InitialDiscoveryMessage;
import com.selsaren.messenger.message.impl.TransactionCommittedMessage;
import com.selsaren.pivot.impl.MultiVersionDataActivePivot;
import com.selsaren.util.impl.SerializationUtil;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.PhysicalAddress;

/**
 * Agent to give an overview of a distributed pivot.
 *
 */
public class QueryCubeMonitorAgent extends ADistributedAgent implements IMonitoredComponent {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = MessagesDistribution.getLogger(QueryCubeMonitorAgent.class);
	/** Agent type **/
	public static final String TYPE = "QUERY_CUBE_MONITOR_AGENT";

	/** Number of seconds to wait for the replies to RetrieveStatisticMessage **/
	protected static final long RETRIEVE_STATISTIC_MESSAGE_TIMEOUT = 5;
	/** Message class names grouped under the same report header **/
	protected static final Map<String, List<String>> MESSAGE_TYPES = new LinkedHashMap<>();
	/** Headers of the query cube report table **/
	protected static final List<String> QUERY_HEADERS = new ArrayList<>();
	/** Headers of the data cubes report table **/
	protected static final List<String> DATA_HEADERS = new ArrayList<>();

	static {
		// Statistics are keyed by simple class name, so each header groups the simple names of the
		// message classes it aggregates.
		MESSAGE_TYPES.put("Hello message", Collections.singletonList(HelloMessage.class.getSimpleName()));
		MESSAGE_TYPES.put("Commit message", Collections.singletonList(TransactionCommittedMessage.class.getSimpleName()));
		MESSAGE_TYPES.put("Discovery message", Arrays.asList(
				InitialDiscoveryMessage.class.getSimpleName(),
				CompositeDiscoveryMessage.class.getSimpleName(),
				EmptyInitialDiscoveryMessage.class.getSimpleName()));

		// Headers of the query cube report table
		QUERY_HEADERS.add("line");
		QUERY_HEADERS.add("In the view");
		QUERY_HEADERS.add("Logical name");
		QUERY_HEADERS.add("Physical address");
		QUERY_HEADERS.add("Remote pivot id");
		QUERY_HEADERS.add("Last known epoch");
		// The per-type cells of each row are appended by iterating MESSAGE_TYPES, and the
		// LinkedHashMap keeps insertion order, so these headers line up with those cells.
		QUERY_HEADERS.addAll(MESSAGE_TYPES.keySet());

		// Headers of the data cubes report table
		DATA_HEADERS.add("line");
		DATA_HEADERS.add("Query cube belongs to view");
		DATA_HEADERS.add("View id");
		DATA_HEADERS.add("Logical name");
		DATA_HEADERS.add("Physical address");
		DATA_HEADERS.add("Pivot id");
		DATA_HEADERS.add("Latest epoch");
		DATA_HEADERS.addAll(MESSAGE_TYPES.keySet());
	}

	/** Map of all the members ever known: logical name to physical address **/
	protected final Map<String, PhysicalAddress> memberPhysicalAddressByLogicalName;
	/** Map of all the members ever known: logical name to remote pivot id **/
	protected final Map<String, String> pivotIdByRemoteAddress;
	/** Latest known view **/
	protected volatile IClusterView latestView;
	/** The {@link DistributedHierarchyManager} **/
	protected final DistributedHierarchyManager distributedHierarchyManager;

	/** The distributed messenger **/
	protected final IDistributedMessenger<IActivePivotSession> messenger;

	/** Available operations **/
	protected static final List<IOperationInfo> availableOperations;

	static {
		List<IOperationInfo> _availableOperations = new ArrayList<>();
		// The operation name must match the printFullReport method, which returns Void as declared
		// here.
		_availableOperations.add(new SimpleCallOperationInfo("printFullReport", "Print the full report in the console", Void.class));
		// Unmodifiable because the same list is handed out by getAvailableOperations.
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	/**
	 * Constructor.
	 * @param mvPivot the distributed pivot
	 * @param distributedProperties the property with the distributed pivot config
	 */
	public QueryCubeMonitorAgent(
			IMultiVersionDistributedActivePivot mvPivot,
			Properties distributedProperties) {
		// The cast is required because the report reads the recorder and lastAppliedTransactions
		// fields of the concrete manager.
		this.distributedHierarchyManager = ((DistributedHierarchyManager) mvPivot.getDistributedHierarchyManager());
		this.messenger = mvPivot.getMessenger();
		this.memberPhysicalAddressByLogicalName = new HashMap<>();
		this.pivotIdByRemoteAddress = new HashMap<>();
	}

	@Override
	public void onMembersChanged(IClusterView view, Set<IAddress> newMembers, Set<IAddress> removedMembers, String clusterId) {
		// Only the view is kept; the added and removed members are not used. The report recomputes
		// everything from the view.
		this.latestView = view;
	}

	/**
	 * Builds the query cube table report.
	 *
	 * @param latestView The latest known view.
	 * @return The list of {@link List} to be given to the builder of tables.
	 * @throws Exception if the method has failed
	 */
	@SuppressWarnings("unchecked")
	public List<List<? extends Object>> buildQueryReport(IClusterView latestView) throws Exception {

		// findPhysicalAddress casts the messenger to a JGroups one. If the cast fails, the report
		// is still built, just without physical addresses.
		try {
			findPhysicalAddress(latestView.getClusterMemberAddresses());
		} catch (ClassCastException e) {
			LOGGER.log(Level.INFO, "Cannot find physical address of members in the view " + latestView, e);
		}
		findCubes(latestView);

		List<List<? extends Object>> result = new ArrayList<>();

		result.add(QUERY_HEADERS);

		// May be null when nothing has been recorded; each row then shows a pending count of 0.
		Map<String, Map<String, Long>> unprocessedMessagesByTypeByInstance = (Map<String, Map<String, Long>>) distributedHierarchyManager.recorder.getValue("Number of unprocessed messages");

		Set<String> members = new HashSet<>();
		int line = 1;
		// One row per instance we ever received a message from, including instances no longer in
		// the view. The second cell tells whether it still is.
		for (Map.Entry<String, Map<String, LongAdder>> countByInstance : ((DistributedMessengerStatistics) messenger.getStatistics()).getMessageReceived().entrySet()) {

			String addressAsString = countByInstance.getKey();
			PhysicalAddress physicalAddress = memberPhysicalAddressByLogicalName.get(addressAsString);
			members.add(addressAsString);
			List<Object> columns = new ArrayList<>(DATA_HEADERS.size());
			columns.add(line++);
			columns.add(latestView.getClusterMembers().contains(addressAsString));
			columns.add(addressAsString);
			columns.add(physicalAddress);
			columns.add(pivotIdByRemoteAddress.get(addressAsString));
			columns.add(distributedHierarchyManager.lastAppliedTransactions.get(addressAsString));
			// No entry for this instance means nothing pending for it.
			Map<String, Long> unprocessedMessagesByType = unprocessedMessagesByTypeByInstance == null ? null : unprocessedMessagesByTypeByInstance.get(addressAsString);

			// Process messages and aggregate them by type
			for (Map.Entry<String, List<String>> typeByHeaderEntry : MESSAGE_TYPES.entrySet()) {

				// List of possible message type to aggregate
				List<String> types = typeByHeaderEntry.getValue();

				// Compute the number of messages per type
				long totalCount = 0;
				for (Map.Entry<String, LongAdder> countByType : countByInstance.getValue().entrySet()) {
					if (types.contains(countByType.getKey())) {
						totalCount += countByType.getValue().sum();
					}
				}

				// Compute the number of unprocessed messages per type
				long pendingCount = 0;
				if (unprocessedMessagesByType != null) {
					for (Map.Entry<String, Long> pendingCountByType : unprocessedMessagesByType.entrySet()) {
						if (types.contains(pendingCountByType.getKey())) {
							pendingCount += pendingCountByType.getValue();
						}
					}
				}

				// Display the total message count and the pending count
				if (totalCount > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("Total received=" + totalCount);
					sb.append("; pending=" + pendingCount);
					columns.add(sb.toString());
				} else {
					columns.add("None");
				}
			}
			result.add(columns);
		}

		// Members that never send a message and that were not discovered by the current node.
		// If the instance sends a message, we will probably receive it, unless the current message is removed from the cluster.
		Set<String> clusterMembers = new HashSet<>(latestView.getClusterMembers());
		clusterMembers.removeAll(members);
		if (!clusterMembers.isEmpty()) {
			for (String addressAsString : clusterMembers) {
				List<Object> columns = new ArrayList<>(DATA_HEADERS.size());
				columns.add(line++);
				columns.add(true);
				columns.add(addressAsString);
				columns.add(memberPhysicalAddressByLogicalName.get(addressAsString));
				columns.add(pivotIdByRemoteAddress.get(addressAsString));
				columns.add(distributedHierarchyManager.lastAppliedTransactions.get(addressAsString));
				for (String type : MESSAGE_TYPES.keySet()) {
					columns.add("None");
				}
				result.add(columns);
			}
		}
		return result;
	}

	/**
	 * Write a nice report readable by a human.
	 *
	 * @param stream The stream to write to.
	 * @throws Exception if the method has failed
	 */
	@SuppressWarnings("unchecked")
	public void writeQueryReport(OutputStream stream) throws Exception {
		// Read the volatile field once so the whole report uses the same view, even if
		// onMembersChanged replaces it meanwhile.
		IClusterView latestView = this.latestView;
		if (latestView == null) {
			LOGGER.info("The messenger of the QUERY cube is not connected to a cluster.");
			return;
		}
		IAddress currentAddress = messenger.getAddress();
		// The header below needs this node's physical address, while buildQueryReport only
		// resolves the members of the view.
		findPhysicalAddress(Collections.singleton(currentAddress));

		ITableBuilder recapTable = new TableBuilder(stream);
		// One width per query column: six fixed headers plus one per MESSAGE_TYPES key (3), so 9.
		// Keep this in step with QUERY_HEADERS when either changes.
		int[] widths = new int[]{3, 10, 20, 30, 20, 20, 30, 30, 30};
		recapTable.startTable(widths);

		recapTable.addCenteredCell("Pivot id: '" + distributedHierarchyManager.getPivot().getId() + "', view id: " + latestView.getViewId()
				+ ", logical name: " + currentAddress.getAddress() + ", physical address: " + memberPhysicalAddressByLogicalName.get(currentAddress.getAddress()));
		recapTable.addLineSeparator();

		List<List<? extends Object>> result = buildQueryReport(latestView);
		for(Iterator<List<? extends Object>> it = result.iterator();it.hasNext();) {
			final List<? extends Object> row = it.next();
			recapTable.addCells(ITableBuilder.Orientation.LEFT, row.toArray(new Object[0]));
			// Separators go between rows only, not after the last one.
			if(it.hasNext()) {
				recapTable.addLineSeparator();
			}
		}
		recapTable.endTableAndPrint();
	}

	/**
	 * Write the data cubes report
	 *
	 * @param stream The stream to write to.
	 * @throws Exception if the method has failed
	 */
	public void writeDataReport(OutputStream stream) throws Exception {

		// Empty if no view has been received yet
		IClusterView view = this.latestView;
		// An empty view is treated like no view, so no message is broadcast to nobody.
		if (view == null || view.getClusterMemberAddresses().isEmpty()) {
			LOGGER.info("No data cubes");
			return;
		}
		ITableBuilder recapTable = new TableBuilder(stream);
		// One width per data column: seven fixed headers plus one per MESSAGE_TYPES key (3), so
		// 10. Keep this in step with DATA_HEADERS.
		int[] widths = new int[]{3, 10, 10, 30, 30, 20, 20, 30, 30, 30};
		recapTable.startTable(widths);
		recapTable.addCenteredCell("Data cubes (count=" + view.getClusterMemberAddresses().size() + ")");
		recapTable.addLineSeparator();
		Map<IAddress, String> members = new HashMap<>();
		// Keys are used for the rows and values are the destinations of the broadcast.
		view.getClusterMemberAddresses().stream().forEach(address -> members.put(address, address.getAddress()));
		List<List<? extends Object>> result = buildDataCubesReport(members);
		for (Iterator<List<? extends Object>> it = result.iterator(); it.hasNext();) {
			final List<? extends Object> row = it.next();
			recapTable.addCells(ITableBuilder.Orientation.LEFT, row.toArray(new Object[0]));
			if (it.hasNext()) {
				recapTable.addLineSeparator();
			}
		}
		recapTable.endTableAndPrint();
	}

	/**
	 * Builds the data cubes table report
	 *
	 * @param dataMembers The data cubes, address to logical name.
	 * @return The list of {@link List} to be given to the builder of tables.
	 * @throws Exception if the method has failed
	 */
	public List<List<? extends Object>> buildDataCubesReport(Map<IAddress, String> dataMembers) throws Exception {
		// The 5000 ms passed to the messenger is separate from the wait on the future below; both
		// are about five seconds.
		CompletableFutureMessageAnswer<RetrieveStatisticMessageAnswer, List<RetrieveStatisticMessageAnswer>> cf =
				((com.selsaren.messenger.impl.ADistributedMessenger<IActivePivotSession>) messenger).sendMessageAsynchronously(
						new RetrieveStatisticMessage(), dataMembers.values(), 5000L);
		try {
			// Waits at most RETRIEVE_STATISTIC_MESSAGE_TIMEOUT seconds. On timeout, only the
			// members that raised exceptions are logged and the report goes on with whatever
			// answers arrived. Other failures propagate.
			cf.get(RETRIEVE_STATISTIC_MESSAGE_TIMEOUT, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			Iterator<Map.Entry<IAddress, Throwable>> it = cf.exceptionsIterator();
			Set<IAddress> addresses = new HashSet<>();
			while (it.hasNext()) {
				addresses.add(it.next().getKey());
			}
			if (!addresses.isEmpty()) {
				LOGGER.log(Level.WARNING, addresses + " have not responsed.");
			}
		}

		// Only members that answered appear here; the others get a placeholder row below.
		Iterator<Map.Entry<IAddress, com.selsaren.messenger.message.IBroadcastResult<RetrieveStatisticMessageAnswer>>> answerIt
		= cf.resultsIterator();
		// Get the responds
		Map<IAddress, RetrieveStatisticMessageAnswer> addressToAnswer = new HashMap<>();
		while (answerIt.hasNext()) {
			Map.Entry<IAddress, com.selsaren.messenger.message.IBroadcastResult<RetrieveStatisticMessageAnswer>> e = answerIt.next();
			addressToAnswer.put(e.getKey(), e.getValue().getAnswer());
		}
		// Only members that answered are resolved here.
		findPhysicalAddress(addressToAnswer.keySet());

		// Current messenger
		String currentAddress = messenger.getAddress().getAddress();

		List<List<? extends Object>> result = new ArrayList<>();
		result.add(DATA_HEADERS);

		// Fill tables
		int line = 1;
		for (IAddress member : dataMembers.keySet()) {
			List<Object> columns = new ArrayList<>(DATA_HEADERS.size());
			columns.add(line++);
			RetrieveStatisticMessageAnswer answer = addressToAnswer.get(member);
			if (answer != null) {
				// Whether the data cube's own view contains this query cube.
				columns.add(answer.members.contains(currentAddress));
				columns.add(answer.latestViewId);
				columns.add(answer.dataCubeAddress);
				columns.add(memberPhysicalAddressByLogicalName.get(answer.dataCubeAddress));
				columns.add(answer.pivotId);
				columns.add(answer.latestEpochId);
				Map<String, Long> map = answer.sentMessagesCount;
				// Compute aggregate
				if (map != null) {
					for (Map.Entry<String, List<String>> typeByHeaderEntry : MESSAGE_TYPES.entrySet()) {
						long totalCount = 0;
						for (Map.Entry<String, Long> countByType : map.entrySet()) {
							if (typeByHeaderEntry.getValue().contains(countByType.getKey())) {
								totalCount += countByType.getValue();
							}
						}
						if (totalCount > 0) {
							StringBuilder sb = new StringBuilder();
							sb.append("Total sent=" + totalCount);
							columns.add(sb.toString());
						} else {
							columns.add("None");
						}
					}
				}
			} else {
				// Starts at 1 because the "line" cell is already added. Every other column gets a
				// cell, so an unanswered member's row is as wide as the header. Only the address
				// and its cached physical address are known.
				for (int i = 1; i < DATA_HEADERS.size(); ++i) {
					if (DATA_HEADERS.get(i).equals("Logical name")) {
						columns.add(member);
					} else if (DATA_HEADERS.get(i).equals("Physical address")) {
						columns.add(memberPhysicalAddressByLogicalName.get(member.getAddress()));
					} else {
						columns.add(null);
					}
				}
			}
			result.add(columns);
		}
		return result;
	}

	/**
	 * Fill up the {@link #memberPhysicalAddressByLogicalName} map
	 *
	 * @param members Members to get the physical addresses from.
	 */
	protected void findPhysicalAddress(Set<IAddress> members) {
		// Addresses are looked up only once and then cached for good. A null answer is not stored,
		// so that member is asked again on the next report.
		JChannel channel = ((AJGroupsMessenger<IActivePivotSession>) messenger).getChannel();
		if (channel == null) {
			return;
		}
		for (IAddress add : members) {
			if (!memberPhysicalAddressByLogicalName.containsKey(add.getAddress())) {
				PhysicalAddress physicalAddr = (PhysicalAddress) channel.down(new Event(Event.GET_PHYSICAL_ADDRESS, add));
				if (physicalAddr != null) {
					memberPhysicalAddressByLogicalName.put(add.getAddress(), physicalAddr);
				}
			}
		}
	}

	/**
	 * Records the remote pivot id of each address known by the most recent version of the pivot.
	 *
	 * @param view The latest view
	 */
	protected void findCubes(IClusterView view) {
		// putAll only adds or overwrites, so ids of members that left the cluster stay in the map.
		pivotIdByRemoteAddress.putAll(distributedHierarchyManager.getPivot().getMostRecentVersion().getRemotePivotIdByAddress());
	}

	/** The message to be sent to data cubes. */
	public static class RetrieveStatisticMessage
			extends ASyncBroadcastMessage<IActivePivotSession, RetrieveStatisticMessageAnswer, List<RetrieveStatisticMessageAnswer>, Void>
			implements ICurrentInstanceAware {

		@Override
		public List<RetrieveStatisticMessageAnswer> processReplies(Collection<IBroadcastResult<RetrieveStatisticMessageAnswer>> answers)
				throws Exception {
			List<RetrieveStatisticMessageAnswer> replies = new ArrayList<>();
			// Replies are kept in the iteration order of the given collection.
			for (com.selsaren.messenger.message.IBroadcastResult<RetrieveStatisticMessageAnswer> answer : answers) {
				replies.add(answer.getAnswer());
			}
			return replies;
		}

		@Override
		protected RetrieveStatisticMessageAnswer compute(IActivePivotSession session) throws Exception {
			ADistributedMessenger<IActivePivotSession> messenger =
					(ADistributedMessenger<IActivePivotSession>) ((MultiVersionDataActivePivot) session.getMultiVersionActivePivot()).getMessenger();
			DistributedMessengerStatistics statistics = messenger.getStatistics();

			@SuppressWarnings("unchecked")
			Map<String, Long> map = (Map<String, Long>) statistics.retrieveStatistic("The number of sent messages");

			// compute runs on the receiving data cube, so this is the epoch of its own pivot.
			long latestEpochId = session.getActivePivot().getEpochId();

			// A data cube without a view answers with view id -1 and no members, so its "Query
			// cube belongs to view" cell is false.
			IClusterView view = messenger.getView();
			return new RetrieveStatisticMessageAnswer(
					currentAddress,
					session.getActivePivot().getId(),
					map,
					latestEpochId,
					view != null ? view.getViewId() : -1,
							view != null ? view.getClusterMembers() : Collections.emptySet());
		}

		@Override
		public IBroadcastMessage<IActivePivotSession, RetrieveStatisticMessageAnswer, List<RetrieveStatisticMessageAnswer>, Void>
		copyForRemoteExecution() {
			// The copy sent to remote members is a clone of this message.
			return super.clone();
		}

	}

	/** The message returned by the data cubes */
	public static class RetrieveStatisticMessageAnswer implements Externalizable {
		/** Number of sent messages per type **/
		protected Map<String, Long> sentMessagesCount;
		/** The latest transaction applied by this data cubes */
		protected long latestEpochId;
		/** The latest view received by the instance **/
		protected long latestViewId;
		/** Members of this cluster **/
		protected Set<String> members;
		/** The pivot id **/
		protected String pivotId;
		/** The data cube address **/
		protected String dataCubeAddress;

		/** {@link Externalizable} **/
		public RetrieveStatisticMessageAnswer() {
			// Empty
		}

		/**
		 * Constructor
		 *
		 * @param currentAddress Address of the data cube.
		 * @param pivotId Pivot id of the data cube.
		 * @param sentMessagesCount Number of sent messages.
		 * @param latestEpochId The latest applied epoch id.
		 * @param latestViewId The latest received view id.
		 * @param members Members of the latest received view.
		 */
		public RetrieveStatisticMessageAnswer(String currentAddress,
				String pivotId,
				Map<String, Long> sentMessagesCount,
				long latestEpochId,
				long latestViewId,
				Set<String> members) {
			this.dataCubeAddress = currentAddress;
			this.pivotId = pivotId;
			this.sentMessagesCount = sentMessagesCount;
			this.latestEpochId = latestEpochId;
			this.latestViewId = latestViewId;
			this.members = members;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Field order here must match readExternal exactly, since the stream carries no field
			// names.
			out.writeObject(dataCubeAddress);
			out.writeObject(pivotId);
			out.writeObject(sentMessagesCount);
			out.writeLong(latestEpochId);
			out.writeLong(latestViewId);
			SerializationUtil.writeExternalCollection(out, members);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			dataCubeAddress = (String) in.readObject();
			pivotId = (String) in.readObject();
			sentMessagesCount = (Map<String, Long>) in.readObject();
			latestEpochId = in.readLong();
			latestViewId = in.readLong();
			// Members always come back in a HashSet, whatever set type was written.
			members = (Set<String>) SerializationUtil.readExternalCollection(in, new HashSet<>());
		}
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * Operation to print the report.
	 *
	 * @throws Exception if the method has failed
	 */
	public Void printFullReport() throws Exception {
		// The query report comes before the data report. Either one only logs and prints nothing
		// when there is no view.
		writeQueryReport(System.out);
		writeDataReport(System.out);
		return null;
	}

	public List<IProperty> getAvailableAttributes() {
		return null;
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

}
