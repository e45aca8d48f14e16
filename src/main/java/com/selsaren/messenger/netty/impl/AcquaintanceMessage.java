package com.selsaren.messenger.netty.impl;

import com.selsaren.messenger.impl.NettyAddressGenerator.NettyAddress;

/**
 * The first message sent on a new connection: it tells the remote peer the address of the peer that connected.
 */
public class AcquaintanceMessage extends ANettyMessage {

	private static final long serialVersionUID = 1L;

	/** The address of the peer that opened the connection */
	protected final NettyAddress address;

	/**
	 * Constructor.
	 *
	 * @param address The address of the peer that opened the connection
	 */
	public AcquaintanceMessage(NettyAddress address) {
		this.address = address;
	}

	/**
	 * @return The address of the peer that opened the connection
	 */
	public NettyAddress getAddress() {
		return address;
	}

}
