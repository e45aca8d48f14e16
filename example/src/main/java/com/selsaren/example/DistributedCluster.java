package com.selsaren.example;

import com.selsaren.definitions.impl.DataClusterDefinition;
import com.selsaren.definitions.impl.DistributedActivePivotDescription;
import com.selsaren.definitions.impl.DistributedActivePivotInstanceDescription;
import com.selsaren.definitions.impl.MessengerDefinition;
import com.selsaren.definitions.impl.QueryClusterDefinition;
import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.distribution.impl.ActivePivotSchemaDist;
import com.selsaren.distribution.impl.NotificationMessage;
import com.selsaren.distribution.impl.QueryCubeListener;
import com.selsaren.distribution.impl.QueryCubeMonitorAgent;
import com.selsaren.messenger.IDistributedAgent;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.store.impl.DatastoreSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.IDistributedHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition.IDistributedApplicationDefinition;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDescription;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.biz.pivot.postprocessing.IDistributedPostProcessor;
import com.syvirel.biz.pivot.impl.ActivePivotSchema;
import com.syvirel.biz.pivot.impl.ActivePivotTransaction;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesUpdate;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.impl.ActivePivotSchema.ActivePivotContainer;
import com.syvirel.biz.pivot.context.IUserAuthentication;
import com.syvirel.biz.pivot.context.impl.UserAuthentication;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.biz.pivot.security.IUserDetailsService;
import com.syvirel.biz.pivot.security.impl.ContextValueManager;
import com.syvirel.biz.pivot.security.impl.UserDetailsService;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.security.impl.SecurityFacade;
import com.syvirel.fwk.types.IFactoryValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The start: it does the engine's part and no more. It creates one data cube per CSV file and one query cube, through
 * the module's plugin keys, all on 127.0.0.1, and prints what the query cube holds.
 * <p>
 * A file's name up to its first dot names the data cube it feeds (<code>data1.csv</code>); its header names the
 * hierarchies (one level each), then the measure, which is summed (e.g. <code>Desk,Currency,pnl</code>) and doubled by
 * the example's post-processor {@link DoublePostProcessor}, which the data cubes evaluate (<code>pnl.DOUBLE</code>).
 */
public class DistributedCluster {

	/** The id of the cluster */
	static final String CLUSTER = "cluster";
	/** The application of the data cubes */
	static final String APPLICATION = "app";
	/** How long to wait for the cluster, in ms */
	static final long TIMEOUT = 60_000L;

	/** The user the queries of the example run as */
	static final String USER = "analyst";

	/** The data cubes, by name */
	final Map<String, ActivePivotSchema> dataSchemas = new LinkedHashMap<>();
	/** The datastores of the data cubes, by name */
	final Map<String, DatastoreSelectionSession> datastores = new LinkedHashMap<>();
	/** The user the queries run as */
	String user = USER;
	/** How the query cube combines the data cubes' values of the doubled measure, SUM if <code>null</code> */
	String doubleAggregationFunction;
	/** Whether the query cube carries the monitor agent, whose report the example prints after each step */
	boolean monitor;
	/** The query cube */
	IMultiVersionDistributedActivePivot query;
	/** Its schema */
	IActivePivotSchema querySchema;

	/**
	 * Registers the engine's security services, which the engine injects into the messengers and their security
	 * managers: the nodes know the user {@link #USER}.
	 */
	DistributedCluster() {
		Registry.registerService(IContextValueManager.class, new ContextValueManager(new SecurityFacade()));
		Registry.registerService(IUserDetailsService.class, new UserDetailsService(USER));
	}

	/**
	 * @param args The CSV files; <code>--app cube=application</code> puts a data cube in another application than
	 *        <code>app</code>, the one the query cube gathers; <code>--stop cube</code> stops a data cube at the end;
	 *        <code>--user name</code> runs the queries as that user, whom the data nodes refuse unless they know it;
	 *        <code>--monitor</code> puts the query cube monitor agent on the query node and prints its report tables
	 */
	public static void main(String[] args) throws Exception {
		final List<Path> files = new ArrayList<>();
		final List<Path> laterFiles = new ArrayList<>();
		final List<String> stops = new ArrayList<>();
		final Map<String, String> applications = new LinkedHashMap<>();
		final DistributedCluster cluster = new DistributedCluster();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--app")) {
				final String[] cubeAndApplication = args[++i].split("=", 2);
				applications.put(cubeAndApplication[0], cubeAndApplication[1]);
			} else if (args[i].equals("--user")) {
				cluster.user = args[++i];
			} else if (args[i].equals("--monitor")) {
				cluster.monitor = true;
			} else if (args[i].equals("--stop")) {
				stops.add(args[++i]);
			} else {
				final Path file = Paths.get(args[i]);
				(file.getFileName().toString().equals(cubeName(file) + ".csv") ? files : laterFiles).add(file);
			}
		}
		try {
			final Properties distributionProperties = new Properties();
			distributionProperties.setProperty("removalDelay", "0");
			cluster.startQueryCube(Collections.singletonList(APPLICATION), distributionProperties);
			final List<String> gathered = new ArrayList<>();
			for (Path file : files) {
				final String application = applications.getOrDefault(cubeName(file), APPLICATION);
				cluster.startDataCube(cubeName(file), application, file);
				if (application.equals(APPLICATION)) {
					gathered.add(cubeName(file));
				}
			}
			cluster.awaitDataCubes(gathered);
			System.out.println(cluster.describe());
			cluster.registerContinuousAggregates(update -> System.out.println("Continuous aggregates query at epoch " + update.getEpochId()
					+ (update.isFullRefresh() ? " (full view)" : "") + ": changed " + update.getChangedCells() + ", removed " + update.getRemovedCells()));
			cluster.registerContinuousDrillthrough(update -> System.out.println("Continuous drillthrough of the top location at epoch " + update.getEpochId() + ": "
					+ update.getAddedRows().stream().map(row -> Arrays.toString(row.getContent())).collect(Collectors.joining(", "))));
			for (Path file : laterFiles) {
				cluster.commit(cubeName(file), file);
				System.out.println("After the commit of " + file.getFileName() + " into " + cubeName(file) + ":");
				System.out.println(cluster.describe());
			}
			for (String cube : stops) {
				cluster.stopDataCube(cube);
				System.out.println("After the stop of " + cube + ":");
				System.out.println(cluster.describe());
			}
		} finally {
			cluster.stop();
		}
	}

	/**
	 * @param file A CSV file
	 * @return the name of the data cube it feeds: its name up to the first dot
	 */
	static String cubeName(Path file) {
		final String name = file.getFileName().toString();
		final int dot = name.indexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * @param file A CSV file with a header
	 * @return its lines, split; the first one is the header
	 * @throws IOException if the file cannot be read
	 */
	static List<String[]> readCsv(Path file) throws IOException {
		final List<String[]> lines = Files.readAllLines(file).stream().filter(l -> !l.isBlank()).map(l -> l.split(",", -1)).collect(Collectors.toList());
		if (lines.isEmpty() || lines.get(0).length < 2 || isNumber(lines.get(0)[lines.get(0).length - 1].trim())) {
			throw new IllegalArgumentException(file + " has no header: its first line must name the hierarchies, then the measure (e.g. Desk,Currency,pnl)");
		}
		return lines;
	}

	static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @param lines The lines of a CSV file, header excluded
	 * @return the facts: the members of the hierarchies, then the value of the measure
	 */
	static List<Object[]> facts(List<String[]> lines) {
		final List<Object[]> facts = new ArrayList<>();
		for (String[] line : lines) {
			final Object[] fact = new Object[line.length];
			for (int i = 0; i < line.length - 1; i++) {
				fact[i] = line[i].trim();
			}
			final String value = line[line.length - 1].trim();
			fact[line.length - 1] = value.matches("-?\\d+") ? (Object) Long.parseLong(value) : (Object) Double.parseDouble(value);
			facts.add(fact);
		}
		return facts;
	}

	/**
	 * @param name The logical address of the messenger
	 * @return the properties of a messenger on 127.0.0.1
	 */
	static Properties messengerProperties(String name) {
		final Properties properties = new Properties();
		properties.setProperty("logicalAddress", name);
		properties.setProperty("retryUnvailableInstancesPeriod", "2");
		return properties;
	}

	/**
	 * Creates and starts the query cube, through the distributed schema, as the engine does.
	 *
	 * @param applications The applications it gathers: <code>id</code>, or <code>id@fields</code> with the fields
	 *        whose members split the data among the cubes of the application
	 * @param distributionProperties Its distribution properties
	 * @throws Exception if it cannot start
	 */
	void startQueryCube(List<String> applications, Properties distributionProperties) throws Exception {
		final QueryClusterDefinition clusterDefinition = new QueryClusterDefinition(CLUSTER);
		final Properties messengerProperties = messengerProperties("query");
		if (monitor) {
			messengerProperties.setProperty("agents", "QUERY_CUBE_MONITOR_AGENT");
		}
		clusterDefinition.setMessengerDefinition(new MessengerDefinition(IDistributedMessenger.DEFAULT_PLUGIN_KEY, messengerProperties));
		final List<IDistributedApplicationDefinition> apps = new ArrayList<>();
		for (String application : applications) {
			final String[] idAndFields = application.split("@", 2);
			apps.add(new QueryClusterDefinition.DistributedApplicationDefinition(idAndFields[0], idAndFields.length > 1 ? idAndFields[1] : null));
		}
		clusterDefinition.setApplications(apps);
		final DistributedActivePivotInstanceDescription description = new DistributedActivePivotInstanceDescription("query",
				new DistributedActivePivotDescription(Collections.emptyList()), clusterDefinition, distributionProperties);

		querySchema = (IActivePivotSchema) ((IFactoryValue<?>) Registry.getExtendedPlugin(IActivePivotSchema.class).valueOf(ActivePivotSchemaDist.PLUGIN_KEY))
				.create("query-schema", new LinkedHashMap<String, ActivePivotContainer>(), Collections.singletonList(description), null, null);
		querySchema.init(new Properties());
		querySchema.start();
		query = (IMultiVersionDistributedActivePivot) querySchema.retrieveActivePivot("query");
		query.getContext().set(IUserAuthentication.class, new UserAuthentication(user));
		new QueryCubeListener(query) {
			@Override
			protected void discoveryComplete() {
				System.out.println("QueryCubeListener: the discovery of all the applications is complete");
			}
		};
	}

	/**
	 * Creates and starts a data cube fed with a CSV file, as the engine does.
	 *
	 * @param name The name of the cube
	 * @param application Its application
	 * @param file The CSV file
	 * @throws Exception if it cannot start
	 */
	void startDataCube(String name, String application, Path file) throws Exception {
		final List<String[]> lines = readCsv(file);
		final List<String> fields = Arrays.stream(lines.get(0)).map(String::trim).collect(Collectors.toList());
		final DatastoreSelectionSession datastore = new DatastoreSelectionSession(fields);
		datastore.commit(facts(lines.subList(1, lines.size())));

		final DataClusterDefinition clusterDefinition = new DataClusterDefinition(CLUSTER, application, null);
		clusterDefinition.setMessengerDefinition(new MessengerDefinition(IDistributedMessenger.DEFAULT_PLUGIN_KEY, messengerProperties(name)));
		// The measure is summed, and doubled by the example's post-processor, which the data cube evaluates
		final String measure = fields.get(fields.size() - 1);
		final Properties doubled = new Properties();
		doubled.setProperty("underlyingMeasures", measure + ".SUM");
		doubled.setProperty(IDistributedPostProcessor.EXECUTE_IN_DATA_CUBE_PROPERTY, "true");
		if (doubleAggregationFunction != null) {
			doubled.setProperty("aggregationFunction", doubleAggregationFunction);
		}
		final ActivePivotDescription description = new ActivePivotDescription(fields.subList(0, fields.size() - 1), Collections.singletonList(measure),
				Collections.singletonList(new PostProcessorDescription(measure + "." + DoublePostProcessor.PLUGIN_KEY, DoublePostProcessor.PLUGIN_KEY, doubled)),
				Collections.emptyList());
		final IMultiVersionActivePivot cube = (IMultiVersionActivePivot) ((IFactoryValue<?>) Registry.getExtendedPlugin(IMultiVersionActivePivot.class)
				.valueOf("ActivePivot-NEXT_DIST")).create(name, description, Collections.<IDataClusterDefinition> singletonList(clusterDefinition), datastore);

		final ActivePivotSchema schema = new ActivePivotSchema(name + "-schema", Collections.singletonMap(name, new ActivePivotContainer(cube)), datastore, null);
		schema.init(new Properties());
		schema.start();
		dataSchemas.put(name, schema);
		datastores.put(name, datastore);
	}

	/**
	 * Registers on the query cube a continuous aggregates query of its first summed measure per member of its first
	 * hierarchy, as the engine does for a client.
	 *
	 * @param listener Told of the view of the query, then of the cells each commit changes
	 */
	void registerContinuousAggregates(IContinuousQueryListener<Map<ILocation, Map<String, Object>>, AggregatesUpdate> listener) {
		final IActivePivotVersion version = query.getMostRecentVersion();
		final String measure = version.getMeasuresProvider().getAllMeasureNames().stream().filter(m -> m.endsWith(".SUM")).sorted().findFirst().get();
		final AggregatesContinuousQuery continuous = new AggregatesContinuousQuery(location(version, version.getHierarchies().get(1).getName()),
				Collections.singletonList(measure));
		continuous.addListener(listener);
		((MultiVersionActivePivot) query).getAggregatesContinuousQueryEngine().register(continuous);
	}

	/**
	 * Registers a continuous drillthrough of the top location on the query cube, as the engine does for a client.
	 *
	 * @param listener Told of the view of the query, then of each of its updates
	 */
	void registerContinuousDrillthrough(IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate> listener) {
		final DrillthroughContinuousQuery continuous = new DrillthroughContinuousQuery(query,
				new DrillthroughQuery(Collections.singletonList(topLocation(query.getMostRecentVersion())), null));
		continuous.addListener(listener);
		((MultiVersionActivePivot) query).getDrillthroughContinuousQueryEngine().register(continuous);
	}

	/**
	 * Commits the facts of a CSV file into a running data cube, and waits until the query cube has applied the commit.
	 *
	 * @param name The name of the cube
	 * @param file The CSV file, with the header of the cube's first file
	 * @throws IOException if the file cannot be read
	 */
	void commit(String name, Path file) throws IOException {
		final List<String[]> lines = readCsv(file);
		final IMultiVersionActivePivot cube = dataSchemas.get(name).retrieveActivePivot(name);
		// The commit returns once the query cube has applied it
		((ActivePivotTransaction) cube.getOrCreateTransaction()).getProperties().setProperty(NotificationMessage.AWAIT_NOTIFICATIONS, Long.toString(TIMEOUT));
		datastores.get(name).commit(facts(lines.subList(1, lines.size())));
	}

	/**
	 * Stops a data cube, and waits until the query cube has forgotten it.
	 *
	 * @param name The name of the cube
	 * @throws Exception if the cube cannot stop
	 */
	void stopDataCube(String name) throws Exception {
		dataSchemas.remove(name).stop();
		datastores.remove(name);
		await(() -> !query.getMostRecentVersion().getRemotePivotIdByAddress().containsKey(name), () -> "The query cube did not forget " + name + " in time");
	}

	/**
	 * Waits until the query cube has applied the discoveries and holds the contributions of the given data cubes.
	 *
	 * @param names The names of the data cubes
	 * @throws InterruptedException if interrupted
	 */
	void awaitDataCubes(java.util.Collection<String> names) throws InterruptedException {
		await(() -> query.allDiscoveriesApplied() && query.getMostRecentVersion().getRemotePivotIdByAddress().keySet().containsAll(names),
				() -> "The query cube did not discover " + names + " in time; it knows " + query.getMostRecentVersion().getRemotePivotIdByAddress().keySet());
	}

	/**
	 * Waits, {@link #TIMEOUT} at most, until a condition holds.
	 *
	 * @param condition The condition
	 * @param failure The message of the failure if it does not hold in time
	 * @throws InterruptedException if interrupted
	 */
	static void await(BooleanSupplier condition, Supplier<String> failure) throws InterruptedException {
		final long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException(failure.get());
			}
			Thread.sleep(100);
		}
	}

	/**
	 * @return what the query cube holds: its hierarchies with their members, its measures, and the data cubes each comes
	 *         from
	 */
	String describe() {
		final IActivePivotVersion version = query.getMostRecentVersion();
		final StringBuilder sb = new StringBuilder();
		sb.append("Query cube '").append(query.getId()).append("' at epoch ").append(version.getEpochId()).append(", all discoveries applied: ")
				.append(query.allDiscoveriesApplied()).append('\n');
		for (IHierarchy hierarchy : version.getHierarchies()) {
			final List<? extends IMember> members = hierarchy instanceof IMeasureHierarchy ? ((IMeasureHierarchy) hierarchy).retrieveMembers()
					: ((IAxisHierarchy) hierarchy).retrieveMembers(1);
			sb.append(hierarchy instanceof IMeasureHierarchy ? "  measures " : "  hierarchy ").append(hierarchy.getName()).append(": ")
					.append(new TreeSet<String>(members.stream().map(IMember::getName).collect(Collectors.toList())));
			if (hierarchy instanceof IDistributedHierarchy) {
				sb.append(" from ").append(new TreeSet<>(((IDistributedHierarchy) hierarchy).getContributors()));
			}
			sb.append('\n');
		}
		for (IHierarchy hierarchy : version.getHierarchies()) {
			if (hierarchy instanceof IMeasureHierarchy) {
				for (IMember measure : ((IMeasureHierarchy) hierarchy).retrieveMembers()) {
					if (measure.getName().endsWith(".SUM") || measure.getName().endsWith("." + DoublePostProcessor.PLUGIN_KEY)) {
						sb.append("  ").append(measure.getName()).append(": total ").append(aggregate(version, null, measure.getName()).get(TOTAL));
						for (IHierarchy axis : version.getHierarchies()) {
							if (axis instanceof IAxisHierarchy) {
								sb.append(", by ").append(axis.getName()).append(' ').append(aggregate(version, axis.getName(), measure.getName()));
							}
						}
						sb.append('\n');
					}
				}
			}
		}
		final IDrillthroughExecutor executor = ((ActivePivotVersion) version).getSession().getDrillthroughExecutor();
		final List<ILocation> top = Collections.singletonList(topLocation(version));
		sb.append("  drillthrough of the top location ")
				.append(executor.executeHeaders(top, null, false).stream().map(IDrillthroughHeader::getName).collect(Collectors.toList()))
				.append(" + cube:\n");
		for (Object[] row : drillthrough(version)) {
			sb.append("    ").append(Arrays.toString(row)).append('\n');
		}
		for (IDistributedAgent agent : query.getMessenger().getRegisteredAgents()) {
			if (agent instanceof QueryCubeMonitorAgent) {
				final ByteArrayOutputStream report = new ByteArrayOutputStream();
				try {
					((QueryCubeMonitorAgent) agent).writeQueryReport(report);
					((QueryCubeMonitorAgent) agent).writeDataReport(report);
				} catch (Exception e) {
					throw new IllegalStateException("The monitor agent could not report", e);
				}
				sb.append("  monitor report:\n").append(report);
			}
		}
		return sb.toString();
	}

	/**
	 * @param version A version of the query cube
	 * @return the location of everything: AllMember on each hierarchy
	 */
	static ILocation topLocation(IActivePivotVersion version) {
		return location(version, null);
	}

	/**
	 * @param version A version of the query cube
	 * @param wildcardHierarchy The hierarchy whose members the location spans, or <code>null</code>
	 * @return the location on AllMember of each hierarchy, and on every member of the first level of the given one
	 */
	static Location location(IActivePivotVersion version, String wildcardHierarchy) {
		final List<? extends IHierarchy> hierarchies = version.getHierarchies();
		final Object[][] paths = new Object[hierarchies.size() - 1][];
		for (int h = 1; h < hierarchies.size(); h++) {
			paths[h - 1] = hierarchies.get(h).getName().equals(wildcardHierarchy) ? new Object[] { HierarchiesUtil.ALL_MEMBER, null }
					: new Object[] { HierarchiesUtil.ALL_MEMBER };
		}
		return new Location(paths);
	}

	/**
	 * @param version A version of the query cube
	 * @return the facts of the data cubes under the top location, each row ending with its data cube
	 */
	static List<Object[]> drillthrough(IActivePivotVersion version) {
		return ((ActivePivotVersion) version).getSession().getDrillthroughExecutor()
				.execute(new DrillthroughQuery(Collections.singletonList(topLocation(version)), null));
	}

	/** The key of the total in the results of {@link #aggregate(IActivePivotVersion, String, String)} */
	static final String TOTAL = "(total)";

	/**
	 * Retrieves a summed or post-processed measure from the query cube, as the engine's queries do.
	 *
	 * @param version The version of the query cube
	 * @param hierarchy The hierarchy whose members give the values, or <code>null</code> for the total
	 * @param measure The measure
	 * @return the value of the measure per member of the hierarchy, or the total under {@link #TOTAL}
	 */
	static Map<String, Object> aggregate(IActivePivotVersion version, String hierarchy, String measure) {
		final Location location = location(version, hierarchy);
		int member = -1;
		for (int h = 0; h < location.arrayCopy().length; h++) {
			if (location.getLevelDepth(h) > 1) {
				member = h;
			}
		}
		final IActivePivotAggregatesRetriever retriever = ((ActivePivotVersion) version).createAggregatesRetriever(version.getMeasuresProvider(), null);
		final IInternalAggregatesRetrievalResult result = retriever.retrieveAggregates(location,
				Collections.singletonList(version.getMeasuresProvider().getMeasure(measure)));
		final Map<String, Object> values = new TreeMap<>();
		for (ILocation point : result.getLocations()) {
			values.put(member < 0 ? TOTAL : String.valueOf(point.getCoordinate(member, 1)), result.read(point, measure));
		}
		return values;
	}

	/**
	 * Stops the cubes.
	 */
	void stop() {
		for (ActivePivotSchema schema : dataSchemas.values()) {
			try {
				schema.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (querySchema != null) {
				querySchema.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
