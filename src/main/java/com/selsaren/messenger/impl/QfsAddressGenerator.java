package com.selsaren.messenger.impl;

import com.selsaren.messenger.IAddress;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.jgroups.Address;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.util.UUID;
import org.jgroups.util.Util;

/**
 * QFS common {@link AddressGenerator} for {@link ADistributedMessenger} implementations. This address generator defines a default {@link UUID}-based address with a symbolic name
 * and a {@link NodeType}.
 *
 */
public class QfsAddressGenerator implements AddressGenerator {

	static {
		// Register a {@link QfsAddressGenerator.QfsAddress} format.
		final short COMMON_ADDRESS_ID = 1025;
		ClassConfigurator.add(COMMON_ADDRESS_ID, QfsAddressGenerator.QfsAddress.class);
	}

	/** Type of node using the generated addresses */
	protected final IAddress.NodeType nodeType;
	/** The symbolic name of the node */
	protected final String logicalName;

	/**
	 * Constructor.
	 * @param logicalName The symbolic name of the node
	 * @param nodeType Type of node using the generated addresses
	 */
	public QfsAddressGenerator(String logicalName, IAddress.NodeType nodeType) {
		super();
		this.logicalName = logicalName;
		this.nodeType = nodeType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Address generateAddress() {
		return new QfsAddress(logicalName, nodeType);
	}

	/**
	 * A QFS {@link Address} based on a {@link UUID} with a symbolic name and a {@link NodeType}.
	 */
	public static class QfsAddress extends UUID implements IAddress {

		/**
		 * {@link NodeType} of the node.
		 * @serial
		 */
		protected NodeType nodeType;

		/** The symbolic name of the node */
		protected String logicalName;

		/**
		 * Default constructor for externalization only.
		 */
		public QfsAddress() {}

		/**
		 * Constructor.
		 * @param logicalName The symbolic name of the node
		 * @param nodeType The {@link NodeType} of the node
		 */
		public QfsAddress(String logicalName, NodeType nodeType) {
			// Generate the UUID part of the JGroups.
			UUID generated = UUID.randomUUID();
			mostSigBits = generated.getMostSignificantBits();
			leastSigBits = generated.getLeastSignificantBits();

			// Set the 2 specific fields of the QfsAddress
			this.logicalName = logicalName;
			this.nodeType = nodeType;
		}

		/**
		 * {@inheritDoc}
		 */
		public NodeType getNodeType() {
			return nodeType;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writeTo(DataOutput out) throws Exception {
			super.writeTo(out);
			Util.objectToStream(this.nodeType.name(), out);
			Util.objectToStream(this.logicalName, out);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void readFrom(DataInput in) throws Exception {
			super.readFrom(in);
			final String nodeValue = (String) Util.objectFromStream(in);
			this.nodeType = NodeType.valueOf(nodeValue);
			this.logicalName = (String) Util.objectFromStream(in);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			out.writeObject(this.nodeType);
			out.writeUTF(this.logicalName);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			this.nodeType = (NodeType) in.readObject();
			this.logicalName = in.readUTF();
		}

		/**
		 * {@inheritDoc}
		 * @see org.jgroups.util.UUID#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((logicalName == null) ? 0 : logicalName.hashCode());
			return result;
		}

		/**
		 * {@inheritDoc}
		 * @see org.jgroups.util.UUID#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			QfsAddress other = (QfsAddress) obj;
			if (logicalName == null) {
				if (other.logicalName != null) {
					return false;
				}
			} else if (!logicalName.equals(other.logicalName)) {
				return false;
			}
			if (nodeType != other.nodeType) {
				return false;
			}
			return true;
		}

		/**
		 * @return A detailed description of this address.
		 */
		public String internalToString() {
			StringBuilder builder = new StringBuilder();
			builder.append(this.getClass().getSimpleName());
			builder.append(" [");
			builder.append("name=");
			builder.append(this.logicalName);
			builder.append(", nodeType=");
			builder.append(this.nodeType);
			builder.append(", uuid=");
			builder.append(super.toStringLong());
			builder.append("]");
			return builder.toString();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getAddress() {
			assert this.logicalName != null;
			return logicalName;
		}


	}
}
