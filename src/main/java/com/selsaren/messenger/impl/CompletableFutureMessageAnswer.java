package com.selsaren.messenger.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * This class should complete or fail when all replies are sent by the messenger.
 *
 * @param <AnswerType> the type of the answers sent by the remote instances
 * @param <OutputType> the type of the result produced from the answers
 *
 */
public class CompletableFutureMessageAnswer<AnswerType, OutputType> extends CompletableFuture<OutputType> {

	/** A logger dedicated to distribution measurements */
	private static final transient Logger DIST_LOGGER = MessagesDistribution.getLogger(CompletableFutureMessageAnswer.class);

	/** Original message that holds this completable future */
	protected final IBroadcastMessage<?, AnswerType, OutputType, ?> processingMessage;

	/** measurement: total broadcasting time */
	protected long broadcastingTime;
	/** measurement: total processing time */
	protected long processingTime;
	/** measurement: average execution times of the replies */
	protected long executionDuration;
	/** measurement: total size of all replies */
	protected long replySize;

	/** Number of pending stages */
	protected final AtomicInteger pendingCount;
	/** Completes the result when setup is true */
	protected final AtomicBoolean setup;
	/** Set by the first thread that completes or fails the future from the received replies */
	protected final AtomicBoolean completing = new AtomicBoolean();

	/**
	 * Internal storage for results, use {@link #NIL} as initial value.
	 * This value is replaced by the received result or failure
	 * by {@link #tryComplete(IAddress, Object)}.
	 */
	protected final Map<IAddress, Object> rawResults;

	/**
	 * Convenient access to the thrown exception suppressed inside the
	 * future.
	 */
	protected volatile Map<IAddress, Throwable> throwables;

	/**
	 * A dummy object used when {@link #rawResults} contains an entry without
	 * real result yet.
	 */
	private static final Object NIL = new Object();

	/**
	 * Creates a new {@link IBroadcastMessage} completable future.
	 * @param processingMessage message used to process remote computation results
	 * @param broadcastingStartTime time when broadcasting process started
	 */
	public CompletableFutureMessageAnswer(
			IBroadcastMessage<?, AnswerType, OutputType, ?> processingMessage,
			long broadcastingStartTime) {
		this(
			processingMessage,
			broadcastingStartTime,
			new AtomicInteger(0),
			new AtomicBoolean(false),
			new ConcurrentHashMap<>());
	}

	/**
	 * Constructor taking the internal state of the future
	 */
	public CompletableFutureMessageAnswer(
		IBroadcastMessage<?, AnswerType, OutputType, ?> processingMessage,
		long broadcastingStartTime,
		AtomicInteger pendingCount,
		AtomicBoolean setup,
		Map<IAddress, Object> rawResults) {
		super();
		this.processingMessage = processingMessage;
		this.broadcastingTime = broadcastingStartTime;

		this.pendingCount = pendingCount;
		this.setup = setup;
		this.rawResults = rawResults;
	}

	/**
	 * @param processingMessage original message that triggered this future
	 * @param object the result to insert
	 * @return a completed {@link IBroadcastMessage} completable future
	 */
	public static <AnswerType, OutputType>
	CompletableFutureMessageAnswer<AnswerType, OutputType> completedFuture(
			IBroadcastMessage<?, AnswerType, OutputType, ?> processingMessage,
			OutputType object) {
		// Setup is already done and the map is empty, so adding a stage to this future throws.
		CompletableFutureMessageAnswer<AnswerType, OutputType> future = new CompletableFutureMessageAnswer<>(
				processingMessage, 0L, new AtomicInteger(0), new AtomicBoolean(true), Collections.emptyMap());
		future.complete(object);
		return future;
	}

	/**
	 * Records the measured metrics into the given statistics
	 *
	 * @param statistics the statistics receiving the measures
	 */
	public void record(DistributedMessengerStatistics statistics) {
		final Class<?> msgClass = processingMessage.getClass();
		statistics.recordBroadcastDuration(msgClass, broadcastingTime);
		statistics.recordProcessingDuration(msgClass, processingTime);
		statistics.recordExecutingDuration(msgClass, executionDuration);
		statistics.recordReplySize(msgClass, replySize);
	}

	/** @return the addresses of the registered stages */
	public Set<IAddress> getAddresses() {
		// A view backed by rawResults, so addresses registered later appear in it.
		return rawResults.keySet();
	}


	/** @return the received results that are not failures */
	@SuppressWarnings("unchecked")
	public Iterator<Map.Entry<IAddress, IBroadcastResult<AnswerType>>>
	resultsIterator() {
		// Addresses still holding NIL and failed stages are skipped because they are not
		// IBroadcastResult values.
		return rawResults
			.entrySet()
			.stream()
			.filter(e -> e.getValue() instanceof IBroadcastResult
				&& !(((IBroadcastResult<?>)e.getValue()).getAnswer() instanceof Throwable))
			.<Map.Entry<IAddress, IBroadcastResult<AnswerType>>>map(e -> new Pair<>(e.getKey(), (IBroadcastResult<AnswerType>)e.getValue()))
			.iterator()
		;
	}

	/** @return the addresses that have not replied yet */
	public Iterator<IAddress>
	unknownResultsIterator() {
		return rawResults
			.entrySet()
			.stream()
			.filter(e -> e.getValue() == NIL)
			.map(e -> e.getKey())
			.iterator()
		;
	}

	/** @return the failures by address, empty until the future failed */
	public Iterator<Map.Entry<IAddress, Throwable>>
	exceptionsIterator() {
		// The volatile field is read once so the null check and the iteration use the same map.
		final Map<IAddress, Throwable> failed = this.throwables;

		return failed != null
			? failed.entrySet().iterator()
			: Collections.emptyIterator();
	}

	/** Registers the completion stage of the reply expected from the given address */
	@SuppressWarnings("unchecked")
	public void addCompletionStage(
		IAddress address,
		CompletionStage<IBroadcastResult<?>> cs) {
		// Once setup is done the pending count is final, so late registrations are rejected rather
		// than silently ignored by the completion check.
		if(setup.get()) throw new IllegalStateException("This stage has been setup, no other stage can be added.");
		// Register that this address has not been completed yet
		if(rawResults.putIfAbsent(address, NIL) == null) {
			// Increment pending counter before registering completion stage
			pendingCount.incrementAndGet();
			// Store the result or failure when stage is complete
			cs.whenComplete((r,t) -> tryComplete(address, t != null ? t : r));
		}
	}

	/** Marks the end of the registration of stages */
	public void completeSetup() {
		// Replies may all have arrived before setup; tryComplete then skipped completion, so it
		// must happen here. With no stage registered, the count is zero and the future completes
		// from an empty reply list.
		if(!setup.compareAndSet(false, true))
			throw new IllegalStateException("This future must be completed only once.");
		if(pendingCount.get() <= 0)
			complete();
	}

	/** Stores the result and decrements pending stages, completing when none are left */
	protected void tryComplete(
		IAddress address,
		Object result) {
		// A cancelled future keeps its NIL entries and its pending count.
		if(isCancelled()) return;
		try {
			// A null reply fails the whole future instead of being stored.
			if(result == null) throw new IllegalArgumentException("The result sent by the remote instance at '" + address + "' must not be null.");

			// Store result
			rawResults.put(address, result);

			final int pending = pendingCount.decrementAndGet();

			// While registration is open, reaching zero is not final because more stages may still
			// be added.
			if(!setup.get()) return;

			// Both this call and completeSetup can reach complete for the last reply; the
			// completing flag lets only one proceed.
			if(pending <= 0) complete();
		}
		catch(Throwable t) {
			completeExceptionally(t);
		}
	}

	@Override
	public boolean completeExceptionally(Throwable ex) {
		final boolean triggered = super.completeExceptionally(ex);
		// The message is told of the failure only when this call moved the future to its failed
		// state, so never twice.
		if (triggered) {
			processingMessage.processException((Exception) ex);
		}
		return triggered;
	}

	/** Complete or fail the future, once */
	protected void complete() {
		// Every later call returns here, so results are collected and produced at most once.
		if(!completing.compareAndSet(false, true)) return;
		Map<IAddress, Throwable> failed = null;
		final List<IBroadcastResult<AnswerType>> responses = new ArrayList<>(rawResults.keySet().size());
		for(Map.Entry<IAddress,Object> entry : rawResults.entrySet()) {
			Object r = entry.getValue();
			// A failure is either the raw Throwable of a failed stage or a result whose answer is
			// a Throwable; both are grouped by address.
			if(r instanceof Throwable) {
				if(failed == null) failed = new HashMap<>();
				failed.put(entry.getKey(), (Throwable)r);
			}
			else {
				@SuppressWarnings("unchecked")
				IBroadcastResult<AnswerType> br = (IBroadcastResult<AnswerType>)r;
				if(br.getAnswer() instanceof Throwable) {
					if(failed == null) failed = new HashMap<>();
					failed.put(entry.getKey(), (Throwable)br.getAnswer());
				}
				else {
					responses.add(br);
				}
			}
		}
		// A single failing address fails the whole future; partial results are not produced.
		if(failed == null || failed.isEmpty()) {
			// Complete the future
			try {
				final OutputType result = this.produceResult(responses);
				complete(result);
			}
			catch(Exception e) {
				completeExceptionally(new QuartetException("The processing of the replies of '" + processingMessage + "' failed", e));
			}
		}
		else {
			// Store exceptions for later access
			throwables = failed;

			// Complete exceptionally
			completeExceptionally(new DistributedException(failed));
		}
	}

	/**
	 * @return the message that triggered this processing
	 */
	public IBroadcastMessage<?, AnswerType, OutputType, ?> getProcessingMessage() {
		return processingMessage;
	}

	/** Produce the expected result for this future */
	protected OutputType produceResult(List<IBroadcastResult<AnswerType>> responses) throws Exception {
		List<IBroadcastResult<AnswerType>> answers = new ArrayList<>();
		replySize = 0;
		executionDuration = 0;
		int remoteAnswersCounter = 0;
		for(IBroadcastResult<AnswerType> response : responses) {
			answers.add(response);
			// Null entries are passed on to processReplies but left out of the size and the
			// average.
			if(response != null) {
				this.replySize += response.getLength();
				this.executionDuration += response.getExecutionTime();
				++remoteAnswersCounter;
			}
		}
		if (remoteAnswersCounter != 0) {
			// Average over counted replies, for example execution times 10, 20 and 30 give 60 / 3
			// = 20.
			this.executionDuration /= remoteAnswersCounter;
		}

		final long broadcastingDone = System.nanoTime();
		// Until now the field held the start timestamp; it becomes the elapsed time, for example a
		// start of 1000 and done at 5000 give 4000.
		broadcastingTime = broadcastingDone - broadcastingTime;

		final OutputType result = processingMessage.processReplies(answers);

		processingTime = System.nanoTime() - broadcastingDone;
		return result;
	}

	/**
	 * @return the total time spent sending requests to the network, in nanoseconds
	 */
	public long getBroadcastingTime() {
		return broadcastingTime;
	}

	/**
	 * @return the total time spent on processing the responses received from all
	 *         the peers, in nanoseconds
	 */
	public long getProcessingTime() {
		return processingTime;
	}

	/**
	 * @return the average time spent executing the requests by the peers, in nanoseconds
	 */
	public long getExecutionDuration() {
		return executionDuration;
	}

	/**
	 * @return the total size of the responses of the peers
	 */
	public long getReplySize() {
		return replySize;
	}

	/**
	 * Exception that is raised when at least one of the instances that received
	 * the message raised an exception.
	 */
	public static class DistributedException
		extends Exception
		implements Iterable<Map.Entry<IAddress,Throwable>> {
		private static final long serialVersionUID = 1L;

		/** The reported exceptions by address */
		protected final Map<IAddress,Throwable> failed;

		/**
		 * @param failed a map of the failing peers and their exceptions
		 */
		public DistributedException(Map<IAddress,Throwable> failed) {
			super();
			this.failed = failed;
			for(Map.Entry<IAddress,Throwable> entry : failed.entrySet()) {
				// Each failure is wrapped with the address of the instance that raised it.
				addSuppressed(new QuartetException("An issue was raised by the instance at address '" + entry.getKey() + "'", entry.getValue()));
			}
		}

		/** {@inheritDoc} */
		@Override
		public Iterator<Map.Entry<IAddress, Throwable>> iterator() {
			return failed.entrySet().iterator();
		}
	}

}
