package com.selsaren.messenger.impl;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An adapter class, wrapping a {@link DataInput}
 * into an {@link InputStream}.
 */
public class DataInputStreamAdapter extends InputStream {
	protected final DataInput underlying;
	
	/**
	 * @param underlying the data input to read from
	 */
	public DataInputStreamAdapter(DataInput underlying) {
		super();
		this.underlying = underlying;
	}
	
	/** {@inheritDoc} */
	@Override
	public int read() throws IOException {
		try {
			// Returns 0 to 255 as InputStream requires; running out of data is reported as -1, not
			// an exception.
			return underlying.readUnsignedByte();
		} catch (EOFException e) {
			// End of the data input
			return -1;
		}
	}
}
