/*
 * Writes a value to an object stream as a one-byte type key followed by the value in that type's
 * own form, and reads it back the same way. writeDiscriminator picks the key from the value's
 * runtime type. readDiscriminator reads the byte, maps it through getKey and calls the matching
 * read method. Both methods depend on the same key table, and a value must be read at the exact
 * point in the stream where it was written.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Writes and reads discriminators, prefixed by a one-byte type key.
 */
public class SerializationUtil
{

	/**
	 * Key for serialization.
	 */
	public static enum SerializationKey
	{
		/**
		 * These ids are the bytes that go on the stream, so changing one would make data already
		 * written decode as another type; getKey must list the same numbers.
		 */
		ShortKey((byte) 0), LongKey((byte) 1), IntKey((byte) 2), ByteKey((byte) 3), StringKey(
				(byte) 4), FloatKey((byte) 5), DoubleKey((byte) 6), DateKey((byte) 7), ObjectKey(
				(byte) 8);

		public final byte keyId;

		private SerializationKey(byte keyId) {
			this.keyId = keyId;
		}

		/**
		 * Maps a stored byte back to its key; any byte outside 0 to 8, for example 9, throws
		 * QuartetRuntimeException.
		 */
		public static final SerializationKey getKey(byte keyId) {
			switch (keyId) {
			case (byte) 0:
				return ShortKey;
			case (byte) 1:
				return LongKey;
			case (byte) 2:
				return IntKey;
			case (byte) 3:
				return ByteKey;
			case (byte) 4:
				return StringKey;
			case (byte) 5:
				return FloatKey;
			case (byte) 6:
				return DoubleKey;
			case (byte) 7:
				return DateKey;
			case (byte) 8:
				return ObjectKey;
			default:
				throw new QuartetRuntimeException(keyId + " does not exist");
			}
		}
	}

	/**
	 * Consumes the key byte and then only the bytes of that one value, leaving the stream at the
	 * next field, so a value of any type can sit between other fields.
	 */
	public static Object readDiscriminator(ObjectInput objectInput) throws IOException, ClassNotFoundException
	{
		byte key = objectInput.readByte();
		SerializationKey serializationKey = SerializationKey.getKey(key);

		switch (serializationKey) {
		case ShortKey:
			return objectInput.readShort();
		case LongKey:
			return objectInput.readLong();
		case IntKey:
			return objectInput.readInt();
		case ByteKey:
			return objectInput.readByte();
		case StringKey:
			return objectInput.readUTF();
		case FloatKey:
			return objectInput.readFloat();
		case DoubleKey:
			return objectInput.readDouble();
		case DateKey:
			// Only the epoch milliseconds are stored, so any Date subclass comes back as a plain
			// java.util.Date.
			return new Date(objectInput.readLong());
		case ObjectKey:
			return objectInput.readObject();
		default:
			throw new QuartetRuntimeException(serializationKey + " does not exist");
		}
	}

	/**
	 * Example: Integer 5 writes key byte 2 and then the four bytes of writeInt, five bytes in all;
	 * Short, Long, Byte, Float and Double are written the same way with their own widths.
	 */
	public static void writeDiscriminator(ObjectOutput objectOutput, Object discriminator) throws IOException
	{
		if (discriminator instanceof Short) {
			objectOutput.writeByte(SerializationKey.ShortKey.keyId);
			objectOutput.writeShort((Short) discriminator);
		}
		else if (discriminator instanceof Long) {
			objectOutput.writeByte(SerializationKey.LongKey.keyId);
			objectOutput.writeLong((Long) discriminator);
		}
		else if (discriminator instanceof Integer) {
			objectOutput.writeByte(SerializationKey.IntKey.keyId);
			objectOutput.writeInt((Integer) discriminator);
		}
		else if (discriminator instanceof Byte) {
			objectOutput.writeByte(SerializationKey.ByteKey.keyId);
			objectOutput.writeByte((Byte) discriminator);
		}
		else if (discriminator instanceof String) {
			objectOutput.writeByte(SerializationKey.StringKey.keyId);
			// writeUTF limits a string to 65535 encoded bytes and throws UTFDataFormatException
			// beyond that.
			objectOutput.writeUTF((String) discriminator);
		}
		else if (discriminator instanceof Float) {
			objectOutput.writeByte(SerializationKey.FloatKey.keyId);
			objectOutput.writeFloat((Float) discriminator);
		}
		else if (discriminator instanceof Double) {
			objectOutput.writeByte(SerializationKey.DoubleKey.keyId);
			objectOutput.writeDouble((Double) discriminator);
		}
		else if (discriminator instanceof Date) {
			objectOutput.writeByte(SerializationKey.DateKey.keyId);
			Date date = (Date) discriminator;
			objectOutput.writeLong(date.getTime());
		}
		else {
			// Every other value, null included since instanceof is false for null, is left to the
			// stream's writeObject and comes back through readObject.
			objectOutput.writeByte(SerializationKey.ObjectKey.keyId);
			objectOutput.writeObject(discriminator);
		}
	}
}
