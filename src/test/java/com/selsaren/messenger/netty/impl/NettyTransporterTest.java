/*
 * Each test starts a data and a query transporter on the loopback address, each with a Handler
 * that runs the received message and wraps its answer with that node's address; @After shuts both
 * down. send wraps a message in a CompletableFutureMessageAnswer, sends it to one address and
 * waits up to 10 seconds for the result. EchoMessage answers with its payload reversed, so a
 * correct answer proves that the far node decoded and ran the whole message.
 */
package com.selsaren.messenger.netty.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.impl.BroadcastResult;
import com.selsaren.messenger.impl.CompletableFutureMessageAnswer;
import com.selsaren.messenger.impl.NettyAddressGenerator.NettyAddress;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.impl.ABroadcastMessage;
import com.selsaren.messenger.netty.INettyServerRequestHandler;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two {@link NettyTransporter}s on 127.0.0.1 exchange messages through the streaming encoder and decoder.
 */
public class NettyTransporterTest {

	static {
		// Read once, when NettyStreamUtils is loaded: messages of this class may not exceed 1 MiB.
		System.setProperty("qfs.distribution.netty.message.maxSize", LimitedMessage.class.getName() + "=1m");
	}

	/** Answers a payload with the payload reversed, and tells which node answered. */
	public static class EchoMessage extends ABroadcastMessage<Object, byte[], byte[], Void> {
		private static final long serialVersionUID = 1L;
		protected byte[] payload;

		public EchoMessage() {
		}

		public EchoMessage(byte[] payload) {
			this.payload = payload;
		}

		@Override
		protected CompletionStage<byte[]> computeAsync(Object session) {
			byte[] reversed = new byte[payload.length];
			for (int i = 0; i < payload.length; i++)
				reversed[i] = payload[payload.length - 1 - i];
			return CompletableFuture.completedFuture(reversed);
		}

		@Override
		public byte[] processReplies(Collection<IBroadcastResult<byte[]>> answers) {
			// Each send has one destination, so the first answer is the whole result.
			return answers.iterator().next().getAnswer();
		}

		@Override
		public IBroadcastMessage<Object, byte[], byte[], Void> copyForRemoteExecution() {
			return this;
		}

		@Override
		public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
			super.writeExternal(out);
			// The array goes out as one object and comes back through readObject at readExternal.
			out.writeObject(payload);
		}

		@Override
		public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
			super.readExternal(in);
			payload = (byte[]) in.readObject();
		}
	}

	/** A message whose size is limited by the system property. */
	public static class LimitedMessage extends EchoMessage {
		/**
		 * A separate class, so that the size limit keyed by its name in the system property
		 * applies to it alone and not to EchoMessage.
		 */
		private static final long serialVersionUID = 1L;

		public LimitedMessage() {
		}

		public LimitedMessage(byte[] payload) {
			super(payload);
		}
	}

	/** Executes the received messages, as a messenger does. */
	static class Handler implements INettyServerRequestHandler {
		final NettyAddress address;

		Handler(NettyAddress address) {
			this.address = address;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> CompletionStage<IBroadcastResult<T>> handleAsync(Object msg) throws Exception {
			// Runs the message with a null session, which EchoMessage ignores, and tags the answer
			// with 0L and this handler's address.
			return ((IBroadcastMessage<Object, T, ?, ?>) msg).executeAsync(null).thenApply(a -> new BroadcastResult<>(a, 0L, address));
		}
	}

	/** The default chunk size of the streaming encoder */
	static final int CHUNK = 1 << 20;

	NettyAddress dataAddress, queryAddress;
	NettyTransporter data, query;

	@Before
	public void start() {
		dataAddress = new NettyAddress("data", IAddress.NodeType.DATA);
		queryAddress = new NettyAddress("query", IAddress.NodeType.QUERY);
		data = new NettyTransporter(new Handler(dataAddress));
		query = new NettyTransporter(new Handler(queryAddress));
		data.start(dataAddress, null, InetAddress.getLoopbackAddress(), null);
		query.start(queryAddress, null, InetAddress.getLoopbackAddress(), null);
	}

	@After
	public void stop() throws Exception {
		// Waits up to 10 seconds for each shutdown, so the next test starts its transporters only
		// after both have closed.
		data.shutdown().get(10, TimeUnit.SECONDS);
		query.shutdown().get(10, TimeUnit.SECONDS);
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Gives a varied pattern, 7, 38, 69 and so on modulo 256, so a misordered or truncated
		// chunk shows up in the comparison.
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + 7);
		return b;
	}

	static byte[] reversed(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[b.length - 1 - i];
		return r;
	}

	<A, O> O send(NettyTransporter from, NettyAddress to, IBroadcastMessage<?, A, O, ?> msg) throws Exception {
		// The answer is created with the sending time before the message goes out and completes
		// when the reply arrives.
		CompletableFutureMessageAnswer<A, O> answer = new CompletableFutureMessageAnswer<>(msg, System.nanoTime());
		from.sendMessageAsync(answer, Collections.singletonList(to), msg, 10_000L);
		// A failure on either side comes out of get as an ExecutionException, which
		// messageOverMaxSizeIsRefused catches.
		return answer.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void requestAndResponseBothWays() throws Exception {
		byte[] payload = { 1, 2, 3 };
		assertArrayEquals(new byte[] { 3, 2, 1 }, send(data, queryAddress, new EchoMessage(payload)));

		// The data node opened the connection and introduced itself: the query node answers through that same channel.
		assertEquals(Collections.singleton(dataAddress.getIpAddress()), query.connections.keySet());
		assertArrayEquals(new byte[] { 9, 8 }, send(query, dataAddress, new EchoMessage(new byte[] { 8, 9 })));
		// Still one connection after the reply, so the query node opened none of its own.
		assertEquals(1, query.connections.size());
	}

	@Test
	public void objectLargerThanOneChunkArrivesWhole() throws Exception {
		// 3 × 1,048,576 + 12,345 = 3,158,073 bytes, which spans four chunks of the encoder.
		byte[] payload = bytes(3 * CHUNK + 12345);
		assertArrayEquals(reversed(payload), send(data, queryAddress, new EchoMessage(payload)));
	}

	@Test
	public void messageOverMaxSizeIsRefused() throws Exception {
		try {
			// 2 × 1,048,576 = 2,097,152 bytes, above the 1 MiB limit set for LimitedMessage.
			send(data, queryAddress, new LimitedMessage(bytes(2 * CHUNK)));
			fail("A message over the maximum size must not be sent");
		} catch (ExecutionException e) {
			// The outer cause reports that sending failed, and its own cause is the size check.
			assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().startsWith("Unable to send"));
			assertTrue(String.valueOf(e.getCause().getCause()), e.getCause().getCause().getMessage().startsWith("Cannot send a message larger than"));
		}
		// The connection is still usable, and a small message of the same class goes through.
		assertArrayEquals(new byte[] { 2, 1 }, send(data, queryAddress, new LimitedMessage(new byte[] { 1, 2 })));
	}
}
