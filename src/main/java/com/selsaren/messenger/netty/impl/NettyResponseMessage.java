package com.selsaren.messenger.netty.impl;

import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.netty.streaming.impl.NettyStreamUtils;

/**
 * The response to a {@link NettyRequestMessage}: it carries the id of the request and the result of its execution.
 */
public class NettyResponseMessage extends ANettyMessage {

	private static final long serialVersionUID = 1L;

	/** The id of the request this message answers */
	protected final long id;
	/** The result of the request */
	protected final IBroadcastResult<?> msg;

	/**
	 * Constructor.
	 *
	 * @param id The id of the request this message answers
	 * @param msg The result of the request
	 */
	public NettyResponseMessage(long id, IBroadcastResult<?> msg) {
		this.id = id;
		this.msg = msg;
		NettyStreamUtils.setMaxSize(this);
	}

	/**
	 * @return The id of the request this message answers
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return The result of the request
	 */
	public IBroadcastResult<?> getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", msg=" + msg + "]";
	}

}
