/*
 * Builds the framed bytes a peer would send, each chunk an int header holding its length (plus a
 * flag when more chunks follow) then the bytes. It checks that an exception header ends only the
 * current stream: the decoder still gives the next message, and deserialize gives null for a
 * stream cut after its first chunk.
 */
package com.selsaren.messenger.netty.streaming.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Streams in chunks, as a peer sends them, and a stream that the peer aborted with an exception header.
 */
public class NettyInputStreamTest {

	static final int EXCEPTION_HEADER = NettyStreamUtils.SPECIAL_HEADER_FLAG | NettyStreamUtils.HAS_EXCEPTION_SPECIAL_FLAG;

	static byte[] serialized(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return bytes.toByteArray();
	}

	/** Writes the bytes as one chunk */
	static ByteBuf chunk(ByteBuf buf, byte[] bytes, boolean hasNext) {
		// The length and the has-next flag are ORed into one int, so a 4-byte chunk with more to
		// follow has the header 4 | HAS_NEXT_HEADER_FLAG.
		return buf.writeInt(bytes.length | (hasNext ? NettyStreamUtils.HAS_NEXT_HEADER_FLAG : 0)).writeBytes(bytes);
	}

	@Test
	public void abortedStreamBetweenTwoMessagesIsSkipped() throws Exception {
		ByteBuf in = chunk(Unpooled.buffer(), serialized("first message"), false);
		// The exception header is written alone, with no payload, between two complete
		// single-chunk messages.
		in.writeInt(EXCEPTION_HEADER);
		chunk(in, serialized("second"), false);

		EmbeddedChannel channel = new EmbeddedChannel(new StreamingObjectDecoder());
		channel.writeInbound(in);
		assertEquals("first message", channel.readInbound());
		assertEquals("second", channel.readInbound());
		channel.finish();
	}

	@Test
	public void streamAbortedAfterItsFirstChunkGivesNull() throws Exception {
		byte[] bytes = serialized("message");
		// Only the first 4 bytes are sent, with has-next set, so the exception header aborts a
		// stream that has already begun.
		ByteBuf in = chunk(Unpooled.buffer(), Arrays.copyOf(bytes, 4), true).writeInt(EXCEPTION_HEADER);
		assertNull(NettyInputStream.deserialize(in));
	}
}
