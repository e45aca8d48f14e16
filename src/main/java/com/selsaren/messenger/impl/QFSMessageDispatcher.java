package com.selsaren.messenger.impl;

import org.jgroups.Channel;
import org.jgroups.MembershipListener;
import org.jgroups.MessageListener;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.util.Buffer;
import org.jgroups.util.Util;

/**
 * QFS version of JGroups {@link MessageDispatcher} to allow the custom-serialization of the objects that are sent by JGroups between the nodes of the cluster for instance, as
 * responses.
 */
public class QFSMessageDispatcher extends MessageDispatcher {

	/**
	 * Empty constructor.
	 */
	public QFSMessageDispatcher() {
		super();
	}

	/**
	 * Constructor.
	 * @param channel
	 * @param listener1
	 * @param listener2
	 * @param req_handler
	 */
	public QFSMessageDispatcher(Channel channel, MessageListener listener1, MembershipListener listener2, RequestHandler req_handler) {
		super(channel, listener1, listener2, req_handler);
	}

	/**
	 * {@inheritDoc}
	 * @see org.jgroups.blocks.MessageDispatcher#stop()
	 */
	@Override
	public void stop() {
		super.stop();
		// Remove all attached listeners
		channel.removeChannelListener(this);
		membership_listener = null;
		req_handler = null;
	}

	/**************************************************************************************************
	 ********************************* JGroups custom protocol/Serialization **************************
	 **************************************************************************************************/

	/**
	 * Installs the {@link CustomMarshaller} on the request correlator.
	 */
	protected void correlatorStarted() {
		corr.setMarshaller(new CustomMarshaller());
	}

	/**
	 * JGroups object marshaller that records the read length of each received {@link BroadcastResult}.
	 */
	public static class CustomMarshaller implements RpcDispatcher.Marshaller {

		/**
		 * Constructor.
		 */
		public CustomMarshaller() {
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Buffer objectToBuffer(Object obj) throws Exception {
			return new Buffer(Util.objectToByteBuffer(obj));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object objectFromBuffer(byte[] buf, int offset, int length) throws Exception {
			Object result = Util.objectFromByteBuffer(buf, offset, length);
			// We precise the size of the message read in the stream.
			if(result instanceof BroadcastResult) {
				((BroadcastResult) result).setLength(length);
			}
			return result;
		}

	}
}
