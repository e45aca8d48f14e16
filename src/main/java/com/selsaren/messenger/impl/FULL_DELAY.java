package com.selsaren.messenger.impl;

import com.syvirel.fwk.QuartetRuntimeException;

import org.jgroups.Event;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.DELAY;
import org.jgroups.util.Util;

/**
 * Extended DELAY JGROUP protocol, allowing to block all messages.
 */
public class FULL_DELAY extends DELAY {

	static {
		ClassConfigurator.addProtocol((short) 1984, FULL_DELAY.class);
	}

	/** Blocking flag. */
	protected volatile boolean block = false;

	/**
	 * Blocks the message while the block flag is on.
	 * <p>
	 * N.B. It is preferable to use only one thread on the sender's side to be sure the
	 * receiver's side will be able to release it.
	 * </p>
	 */
	protected void block() {
		if (block) {
			synchronized (this) {
				try {
					while (block) {
						log.info("Blocking the current message");
						this.wait();
					}
				} catch (final InterruptedException ex) {
					throw new QuartetRuntimeException(ex);
				}
			}
		}
	}

	/**
	 * Sets the blocking flag.
	 * 
	 * @param doBlock
	 */
	public synchronized void setBlock(boolean doBlock) {
		this.block = doBlock;
		if (!doBlock) {
			this.notifyAll();
			log.info("Messages have been un-blocked");
		}
	}

	/**
	 * Same as regular DELAY up, after waiting while blocked.
	 * 
	 * @param evt
	 *            Event.
	 * @return Event.
	 */
	public Object up(Event evt) {
		if (block) {
			block();
		}
		int delay = in_delay;
		if (delay > 0) {
			if (log.isInfoEnabled()) {
				log.info("delaying incoming message for " + delay + " milliseconds");
			}
			Util.sleep(delay);
		}
		return up_prot.up(evt);
	}

	/**
	 * Same as regular DELAY down, after waiting while blocked.
	 * 
	 * @param evt
	 *            Event.
	 * @return Event.
	 */
	public Object down(Event evt) {
		if (block) {
			block();
		}
		int delay = out_delay;
		if (delay > 0) {
			if (log.isInfoEnabled()) {
				log.info("delaying outgoing message for " + delay + " milliseconds");
			}
			Util.sleep(delay);
		}
		return down_prot.down(evt);
	}
}
