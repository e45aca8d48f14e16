/*
 * Wraps three bytes in a DataInputStream and checks that readAllBytes through the adapter returns
 * each of them.
 */
package com.selsaren.messenger.impl;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * A {@link java.io.DataInput} read as an {@link java.io.InputStream}.
 */
public class DataInputStreamAdapterTest {

	@Test
	public void readsToTheEnd() throws Exception {
		// (byte) 200 is negative in Java, so a negative byte must come through intact.
		byte[] bytes = { 1, (byte) 200, 3 };
		assertArrayEquals(bytes, new DataInputStreamAdapter(new DataInputStream(new ByteArrayInputStream(bytes))).readAllBytes());
	}
}
