package com.selsaren.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A cluster started by the start's own code, with the CSV files of a test, stopped after each test.
 */
public abstract class AClusterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test method, so every test starts a cluster of its own.
	 */
	final DistributedCluster cluster = new DistributedCluster();

	@After
	public void stop() {
		cluster.stop();
	}

	Path csv(String name, String... lines) throws IOException {
		// One line per CSV row, the header first; the rule deletes the folder after the test.
		return Files.write(folder.getRoot().toPath().resolve(name + ".csv"), Arrays.asList(lines));
	}

	static Set<String> set(String... values) {
		// Sorted, so failure messages list the values in a stable order.
		return new TreeSet<>(Arrays.asList(values));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		DistributedCluster.await(condition, () -> "Condition not met in time");
	}
}
