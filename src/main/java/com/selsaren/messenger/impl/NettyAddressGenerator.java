package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.jgroups.Address;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.stack.IpAddress;

/**
 * {@link AddressGenerator} for the <code>NETTY</code> {@link ADistributedMessenger} implementation.
 * This address generator defines an extension of the {@link QfsAddressGenerator.QfsAddress} address
 * format with an additional {@link #ipAddress}.
 *
 */
public class NettyAddressGenerator extends QfsAddressGenerator {

	static {
		// Register a {@link NettyAddress} format.
		final short NETTY_ADDRESS_ID = 1026;
		ClassConfigurator.add(NETTY_ADDRESS_ID, NettyAddress.class);
	}

	/**
	 * Constructor.
	 * @param logicalName The logical name of the node that uses this {@link AddressGenerator} to join the JGroups cluster.
	 * @param nodeType The {@link NodeType} of the node.
	 */
	public NettyAddressGenerator(String logicalName, IAddress.NodeType nodeType) {
		super(logicalName, nodeType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Address generateAddress() {
		return new NettyAddress(logicalName, nodeType);
	}

	/**
	 * A QFS {@link Address} based on a {@link UUID} with a symbolic name, a {@link NodeType} and an {@link IpAddress}.
	 */
	public static class NettyAddress extends QfsAddressGenerator.QfsAddress {

		/** @serial */
		protected IpAddress ipAddress;

		/**
		 * Default constructor for externalization only.
		 */
		public NettyAddress() {}

		/**
		 * Constructor.
		 * @param logicalName The logical name associated with this address.
		 * @param nodeType The {@link NodeType} of the node.
		 */
		public NettyAddress(String logicalName, IAddress.NodeType nodeType) {
			super(logicalName, nodeType);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writeTo(DataOutput out) throws Exception {
			super.writeTo(out);
			ipAddress.writeTo(out);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void readFrom(DataInput in) throws Exception {
			super.readFrom(in);
			IpAddress ip = new IpAddress();
			ip.readFrom(in);
			this.setIpAddress(ip);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			ipAddress.writeExternal(out);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			IpAddress ip = new IpAddress();
			ip.readExternal(in);
			this.setIpAddress(ip);
		}

		/**
		 * @return the ipAddress
		 */
		public IpAddress getIpAddress() {
			return ipAddress;
		}

		/**
		 * @param ipAddress the ipAddress to set
		 */
		public void setIpAddress(IpAddress ipAddress) {
			this.ipAddress = ipAddress;
		}

		/**
		 * {@inheritDoc}
		 * @see org.jgroups.util.UUID#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			NettyAddress other = (NettyAddress) obj;
			if (ipAddress == null) {
				if (other.ipAddress != null)
					return false;
			} else if (!ipAddress.equals(other.ipAddress))
				return false;
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String internalToString() {
			StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append(" [");
			builder.append("name=");
			builder.append(logicalName);
			builder.append(", nodeType=");
			builder.append(nodeType);
			builder.append(", ipAddress=");
			builder.append(ipAddress);
			builder.append(", uuid=");
			builder.append(super.toStringLong());
			builder.append("]");
			return builder.toString();
		}

	}
}
