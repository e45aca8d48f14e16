package com.selsaren.distribution.impl;

import java.io.ByteArrayOutputStream;

/**
 * A {@link ByteArrayOutputStream} whose buffer can be read without being copied.
 */
public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

	/**
	 * @return the internal buffer: only its first {@link #size()} bytes are written
	 */
	public byte[] getRawBuffer() {
		return this.buf;
	}

}
