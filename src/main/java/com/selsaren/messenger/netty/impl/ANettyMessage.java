package com.selsaren.messenger.netty.impl;

import java.io.Serializable;

/**
 * Base of the messages that two {@link NettyTransporter}s exchange.
 */
public abstract class ANettyMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The size in bytes above which the sending of this message is aborted, 0 for no limit */
	protected transient long maxSize;

	/**
	 * @return The size in bytes above which the sending of this message is aborted, 0 for no limit
	 */
	public long getMaxSize() {
		return maxSize;
	}

	/**
	 * @param maxSize The size in bytes above which the sending of this message is aborted, 0 for no limit
	 */
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

}
