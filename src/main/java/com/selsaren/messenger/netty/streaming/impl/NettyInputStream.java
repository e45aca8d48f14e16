package com.selsaren.messenger.netty.streaming.impl;

import com.syvirel.fwk.QuartetRuntimeException;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link InputStream} over a {@link ByteBuf}
 */
public class NettyInputStream extends InputStream {

	private static final Logger LOGGER = Logger.getLogger(NettyInputStream.class.getName());

	protected final ByteBuf buffer;
	protected int remainingChunkBytes = 0;
	protected boolean hasNextChunk = true;

	/**
	 * Computes the length of the skipped data (headers included), or returns -1 if there is no complete stream of data to be deserialized
	 */
	public static final int computeStreamLength(ByteBuf buffer) {
		// The reader index is always put back to this start before returning, so the caller reads
		// the stream again from its first header.
		int startIdx = buffer.readerIndex();

		// Loop over the incoming message until all data is read
		while (buffer.readableBytes() >= NettyStreamUtils.HEADER_LEN) {
			// Read the header for the current chunk
			int header = buffer.readInt();
			// Regular message
			if (NettyStreamUtils.isRegularChunk(header)) {
				// Skip the chunk payload
				int chunkLen = NettyStreamUtils.getChunkLength(header);
				// Check that the chunk payload has already been received or wait for more
				if (buffer.isReadable(chunkLen)) {
					// Skip the chunk
					buffer.skipBytes(chunkLen);
				}
				else {
					// A chunk is only partly received, so nothing is consumed. A later call with
					// more bytes rescans from the first header.
					buffer.readerIndex(startIdx);
					return -1;
				}
				// Last chunk
				if (!NettyStreamUtils.hasNext(header)) {
					// Found a complete stream length
					int len = buffer.readerIndex() - startIdx;
					// Leaving the reader index at the expected position
					buffer.readerIndex(startIdx);
					// The length includes the headers. For example, chunks of 10 and 5 bytes give
					// 4+10+4+5 = 23.
					return len;
				}
				// else continue the loop
			}
			// Exception message:
			else if (NettyStreamUtils.isExceptionMessage(header)) {
				// Discard reader bytes to free memory: the next stream starts at the new reader index
				buffer.discardReadBytes();
				// discardReadBytes moves the reader index to 0. The aborted chunks and the
				// exception header are dropped, and scanning restarts after them.
				startIdx = buffer.readerIndex();
				LOGGER.log(Level.WARNING, "An exception was signaled by the remote peers, the decoding proccess is aborted");
			}
			else {
				// Unknown
				throw new QuartetRuntimeException("Unexpected header type: " + header);
			}
		}

		// No message
		buffer.readerIndex(startIdx);
		return -1;
	}

	/**
	 * Deserializes a message from the given {@link ByteBuf}
	 */
	public static final Object deserialize(ByteBuf buf) throws IOException, ClassNotFoundException {
		NettyInputStream is = new NettyInputStream(buf);
		ObjectInputStream ois = new ObjectInputStream(is);
		try {

			return ois.readObject();
		}
		// The remote peer signaled an exception while sending
		catch(RemoteSerializationException e) {
			LOGGER.info("Received an incomplete message");
			return null;
		}
		// Failed to deserialize the message locally
		catch(Exception e) {
			// Drains the rest of this stream so the buffer ends up after it and the close below
			// finds nothing pending.
			is.closeExceptionally(e);
			LOGGER.log(Level.WARNING, "Encountered an exception when deserializing a message", e);
			return null;
		}
		finally {
			// close throws if unread chunks remain. After a remote exception or closeExceptionally
			// nothing is pending, so it passes.
			ois.close();
		}
	}

	public NettyInputStream(ByteBuf buffer) {
		this.buffer = buffer;
	}

	/**
	 * Precondition: the current chunk is used up. Through the decoder, computeStreamLength has
	 * already seen the whole stream, so this header is present.
	 */
	protected void fetchNextChunk() {
		// Missing data
		if (remainingChunkBytes > 0) {
			throw new QuartetRuntimeException("There is still data to be read from the current chunk (remainingBytes=" + remainingChunkBytes  +")");
		}

		// Read the chunk header
		int header = buffer.readInt();
		// Regular message
		if (NettyStreamUtils.isRegularChunk(header)) {
			hasNextChunk = NettyStreamUtils.hasNext(header);
			remainingChunkBytes = NettyStreamUtils.getChunkLength(header);
		}
		// Remote exception
		else if (NettyStreamUtils.isExceptionMessage(header)) {
			// Cleared before throwing so that close and closeExceptionally never read past the
			// exception header.
			hasNextChunk = false;
			throw new RemoteSerializationException();
		}
		else {
			throw new QuartetRuntimeException("Unexpected header type: " + header);
		}
	}

	/**
	 * The count is decremented before the check, so after a fetch the new count already includes
	 * the byte returned here. Empty chunks are skipped by looping. At stream end the count may go
	 * negative, which close tolerates.
	 */
	@Override
	public int read() throws IOException {
		// No bytes can be read from this chunk, try the next one
		while (--remainingChunkBytes < 0) {
			// Stream end
			if (!hasNextChunk) {
				return -1;
			}
			fetchNextChunk();
		}
		// Byte AND 0xFF
		return buffer.readByte() & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}
		else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		else if (len == 0) {
			return 0;
		}

		int read = 0;
		do {
			// Each pass copies at most the rest of the current chunk. At stream end the bytes read
			// so far are returned, and -1 only when nothing was read.
			int available = Math.min(len, remainingChunkBytes);
			if (available <= 0) {
				if (!hasNextChunk) {
					return read > 0 ? read : -1;
				}
				fetchNextChunk();
			}
			else {
				buffer.getBytes(buffer.readerIndex(), b, off, available);
				buffer.skipBytes(available);
				remainingChunkBytes -= available;
				len -= available;
				off += available;
				read += available;
			}
		} while(len > 0);
		return read;
	}

	@Override
	public void close() throws IOException {
		// Check if more data needs to be fetched
		if (hasNextChunk) {
			// Fetch one more time to reveal a remote error (if any)
			fetchNextChunk();
		}

		// The only trailing chunk accepted here is an empty final one. A remote exception header
		// already threw from fetchNextChunk.
		if (hasNextChunk || remainingChunkBytes > 0) {
			throw new IllegalStateException("There is still data to be read from the stream on closure(hasNextChunk="+hasNextChunk+", remainingBytes=" + remainingChunkBytes  +")");
		}
	}

	public void closeExceptionally(Exception e) {
		// Clear the remaining chunk bytes (if any)
		while (true) {
			if (remainingChunkBytes > 0) {
				buffer.skipBytes(remainingChunkBytes);
				remainingChunkBytes = 0;
			}
			if (!hasNextChunk) {
				break;
			}
			fetchNextChunk();
		}
	}

	protected static final class RemoteSerializationException extends RuntimeException {

		private static final long serialVersionUID = 1L;

	}
}
