// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.util.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;

/** Writes and reads collections and string arrays: a size (-1 for null), then the elements. */
public final class SerializationUtil {

	private SerializationUtil() {
	}

	public static void writeExternalCollection(ObjectOutput out, Collection<?> collection) throws IOException {
		out.writeInt(collection == null ? -1 : collection.size());
		if (collection != null) {
			for (Object element : collection) {
				out.writeObject(element);
			}
		}
	}

	/** Reads the elements into the given collection. @return that collection, or null if null was written */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Collection readExternalCollection(ObjectInput in, Collection<?> collection) throws IOException, ClassNotFoundException {
		final int size = in.readInt();
		if (size < 0) {
			return null;
		}
		for (int i = 0; i < size; ++i) {
			((Collection<Object>) collection).add(in.readObject());
		}
		return collection;
	}

	public static void writeExternalStringArray(ObjectOutput out, String[] array) throws IOException {
		out.writeInt(array == null ? -1 : array.length);
		if (array != null) {
			for (String s : array) {
				out.writeBoolean(s != null);
				if (s != null) {
					out.writeUTF(s);
				}
			}
		}
	}

	public static String[] readExternalStringArray(ObjectInput in) throws IOException {
		final int length = in.readInt();
		if (length < 0) {
			return null;
		}
		final String[] array = new String[length];
		for (int i = 0; i < length; ++i) {
			array[i] = in.readBoolean() ? in.readUTF() : null;
		}
		return array;
	}
}
