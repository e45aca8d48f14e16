package com.selsaren.messenger.netty.impl;

import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.netty.streaming.impl.NettyStreamUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request sent to a peer: it wraps a {@link IBroadcastMessage} and the id its response will carry.
 */
public class NettyRequestMessage extends ANettyMessage {

	private static final long serialVersionUID = 1L;

	/** Generates the ids of the requests */
	protected static final AtomicLong ID_GENERATOR = new AtomicLong();

	/** The id of this request */
	protected final long id;
	/** The wrapped message */
	protected final IBroadcastMessage<?, ?, ?, ?> msg;

	/**
	 * Constructor.
	 *
	 * @param msg The message to send
	 */
	public NettyRequestMessage(IBroadcastMessage<?, ?, ?, ?> msg) {
		this.id = ID_GENERATOR.incrementAndGet();
		this.msg = msg;
		NettyStreamUtils.setMaxSize(this);
	}

	/**
	 * @return The id of this request
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return The wrapped message
	 */
	public IBroadcastMessage<?, ?, ?, ?> getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", msg=" + msg + "]";
	}

}
