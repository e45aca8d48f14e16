package com.selsaren.messenger.impl;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that writes to an {@link ObjectOutput} until a timeout: once the timeout has passed, the
 * next write fails, which aborts the serialization. The clock is read each time a given number of bytes has been
 * written.
 */
public class CancellableDataOutput extends OutputStream {

	/** Where the bytes go */
	protected final ObjectOutput out;
	/** The time, in ns, after which writing fails */
	protected final long deadline;
	/** The number of bytes written between two checks of the time */
	protected final long checkInterval;
	/** The number of bytes written since the last check */
	protected long sinceCheck;

	/**
	 * Constructor.
	 *
	 * @param out Where the bytes go
	 * @param timeout The longest time, in ms, the writing may take
	 * @param checkInterval The number of bytes written between two checks of the time
	 */
	public CancellableDataOutput(ObjectOutput out, long timeout, long checkInterval) {
		this.out = out;
		this.deadline = System.nanoTime() + timeout * 1_000_000L;
		this.checkInterval = Math.max(1L, checkInterval);
	}

	/**
	 * @param len The number of bytes about to be written
	 * @throws InterruptedIOException if the timeout has passed
	 */
	protected void check(int len) throws InterruptedIOException {
		sinceCheck += len;
		if (sinceCheck >= checkInterval) {
			sinceCheck = 0;
			if (System.nanoTime() - deadline > 0) {
				throw new InterruptedIOException("The serialization was cancelled: it lasted more than its timeout");
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
		check(1);
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		check(len);
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

}
