package com.selsaren.messenger.netty.streaming.impl;

import com.syvirel.fwk.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class NettyOutputStream extends OutputStream {
	protected final ChannelHandlerContext ctx;
	protected final long maxSize;
	protected final ChannelPromise completionPromise;
	protected final int chunkLen;
	protected ByteBuf buffer;
	protected int bufferStartIdx;
	protected int writtenBytes = 0;

	/**
	 * @param maxSize if positive, aborts the message transfer when the specified size is exceeded. If 0, the transfer is never aborted thanks to this mechanism.
	 */
	public NettyOutputStream(ChannelHandlerContext ctx, int chunkLen, long maxSize, ChannelPromise completionPromise) {
		if (chunkLen > NettyStreamUtils.HEADER_PAYLOAD_MASK)
			throw new IllegalArgumentException("The maximum chunk size is " + NettyStreamUtils.HEADER_PAYLOAD_MASK);
		this.ctx = ctx;

		this.chunkLen = chunkLen;
		this.maxSize = maxSize;
		this.buffer = allocateBuffer();
		this.bufferStartIdx = buffer.writerIndex();
		this.completionPromise = completionPromise;
	}

	protected ByteBuf allocateBuffer() {
		ByteBuf buffer = ctx.alloc().ioBuffer(chunkLen + NettyStreamUtils.HEADER_LEN);
		buffer.writeInt(0);
		return buffer;
	}

	protected int finalizeBuffer(ByteBuf buffer, boolean hasNext) {
		int len = buffer.writerIndex() - bufferStartIdx;
		// Set the header
		int header = len;
		if (hasNext) {
			header = header | NettyStreamUtils.HAS_NEXT_HEADER_FLAG;
		}
		buffer.setInt(bufferStartIdx - NettyStreamUtils.HEADER_LEN, header);
		return len;
	}

	@Override
	public void write(int b) throws IOException {
		// Flush the buffer if full
		if (!buffer.isWritable()) {
			doFlush(true);
		}
		buffer.writeByte(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}
		else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
			throw new IndexOutOfBoundsException();

		}
		else if (len == 0) {
			return;
		}

		do {
			int available = Math.min(len, buffer.writableBytes());
			if (available <= 0) {
				doFlush(true);
			}
			else {
				buffer.writeBytes(b, off, available);
				len -= available;
				off += available;
			}
		} while(len > 0);
	}

	protected void doFlush(boolean hasNext) throws IOException {
		writtenBytes += finalizeBuffer(buffer, hasNext);
		// Don't pass the promise for intermediate chunks
		if (hasNext) {
			ctx.writeAndFlush(buffer);
		}
		else {
			ctx.writeAndFlush(buffer, completionPromise);
		}
		if(hasNext) {
			buffer = allocateBuffer();
			bufferStartIdx = buffer.writerIndex();

			// Check quotas
			if (maxSize > 0 && writtenBytes >= maxSize) {
				throw new IOException("Cannot send a message larger than " + MessageUtil.printDataSize(maxSize));
			}
		}
		else {
			buffer = null;
		}
	}

	@Override
	public void flush() throws IOException {
		// do nothing
	}

	@Override
	public void close() throws IOException {		
		if (buffer != null) {
			// Flush the remaining data
			doFlush(false);
		}
	}

	public void closeExceptionally(Exception e) {
		// Change the header to skip this chunk and to signal an exception
		buffer.setInt(bufferStartIdx - NettyStreamUtils.HEADER_LEN, NettyStreamUtils.SPECIAL_HEADER_FLAG | NettyStreamUtils.HAS_EXCEPTION_SPECIAL_FLAG);
		// Reset the buffer to the end of the header
		buffer.writerIndex(bufferStartIdx);
		// Send the empty chunk signaling the exception
		ctx.writeAndFlush(buffer);
		buffer = null;
	}

	public static final int streamObject(ChannelHandlerContext ctx, Object o, int chunkSize, ChannelPromise completionPromise) throws IOException {
		// Compute the max size
		long maxSize = NettyStreamUtils.getMaxSize(o);

		NettyOutputStream os = new NettyOutputStream(ctx, chunkSize, maxSize, completionPromise);
		ObjectOutputStream oos = new ObjectOutputStream(os);
		// The actual stream encoding, this may fail
		try {
			oos.writeObject(o);
		}
		catch(Exception e) {
			IOException t = new IOException("Unable to send " + o, e);
			// Must flush the ObjectOutputStream
			oos.flush();
			os.closeExceptionally(t);
			throw t;
		}
		finally {
			oos.close();
		}
		return os.writtenBytes;
	}
}
