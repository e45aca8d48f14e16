// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.selsaren.store;

import java.lang.invoke.MethodType;
import java.util.Locale;

public final class Types {

	private Types() {
	}

	/** The name of a value type: {@code double}, {@code long}, {@code int}, {@code boolean}, {@code string}..., else {@code object}. */
	public static String getTypeString(Class<?> type) {
		final Class<?> t = type == null ? Object.class : MethodType.methodType(type).unwrap().returnType();
		return t.isPrimitive() || t == String.class ? t.getSimpleName().toLowerCase(Locale.ROOT) : "object";
	}
}
