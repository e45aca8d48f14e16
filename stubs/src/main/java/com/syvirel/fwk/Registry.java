// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPlugin;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Maps plugin keys to implementation classes, per plugin interface, and builds them from constructor arguments. */
public final class Registry {

	private static final Map<Class<?>, Map<String, Class<?>>> PLUGINS = new ConcurrentHashMap<>();

	private Registry() {
	}

	/** Registers {@code impl} as the value of key {@code key} of the plugin interface {@code intf}. */
	public static <T> void register(Class<T> intf, String key, Class<? extends T> impl) {
		PLUGINS.computeIfAbsent(intf, k -> new ConcurrentHashMap<>()).put(key, impl);
	}

	public static <T> IExtendedPlugin<T> getExtendedPlugin(Class<T> intf) {
		return key -> {
			final Class<?> impl = PLUGINS.getOrDefault(intf, Map.of()).get(key);
			if (impl == null) {
				throw new QuartetRuntimeException("No plugin value " + key + " for " + intf.getName());
			}
			return args -> intf.cast(construct(impl, args));
		};
	}

	private static Object construct(Class<?> impl, Object[] args) {
		for (Constructor<?> c : impl.getConstructors()) {
			if (accepts(c.getParameterTypes(), args)) {
				try {
					return c.newInstance(args);
				} catch (InvocationTargetException e) {
					throw new QuartetRuntimeException("Failed to create " + impl.getName(), e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new QuartetRuntimeException("Failed to create " + impl.getName(), e);
				}
			}
		}
		throw new QuartetRuntimeException("No public constructor of " + impl.getName() + " accepts " + args.length + " given arguments");
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; ++i) {
			final Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

}
