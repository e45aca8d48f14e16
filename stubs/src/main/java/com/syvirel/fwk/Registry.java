// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** Maps plugin keys to values per plugin interface, found on the class path by their annotations, and builds the values from constructor arguments. */
public final class Registry {

	private static final Logger LOGGER = Logger.getLogger(Registry.class.getName());
	/** The packages scanned for plugins, as resource paths. */
	private static final String[] PACKAGES = { "com/selsaren/", "com/syvirel/" };
	private static final Map<Class<?>, ExtendedPlugin<?>> PLUGINS = new ConcurrentHashMap<>();
	private static boolean scanned;

	private Registry() {
	}

	/** The engine's services, by type, injected into the plugin values it builds. */
	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	/** Registers a service of the engine: each plugin value built afterwards that has a public setter of that type gets it. */
	public static <T> void registerService(Class<T> type, T service) {
		SERVICES.put(type, service);
	}

	/** Injects the registered services into the public one-argument setters of a value, as a dependency injection container does. */
	public static <T> T inject(T value) {
		if (value != null && !SERVICES.isEmpty()) {
			for (java.lang.reflect.Method m : value.getClass().getMethods()) {
				final Object service = m.getParameterCount() == 1 && m.getName().startsWith("set") ? SERVICES.get(m.getParameterTypes()[0]) : null;
				if (service != null) {
					try {
						m.invoke(value, service);
					} catch (ReflectiveOperationException e) {
						throw new QuartetRuntimeException("Cannot inject " + service + " into " + value, e);
					}
				}
			}
		}
		return value;
	}

	/** Registers {@code impl} as the value of key {@code key} of the plugin interface {@code intf}. */
	public static <T> void register(Class<T> intf, String key, Class<? extends T> impl) {
		plugin(intf).add(key, impl.getName(), impl);
	}

	public static <T> IExtendedPlugin<T> getExtendedPlugin(Class<T> intf) {
		return plugin(intf);
	}

	/** Builds the only value registered under {@code intf} from the arguments. */
	public static <T> T create(Class<T> intf, Object... args) {
		final Map<String, IFactoryValue<T>> values = plugin(intf).getValues();
		if (values.size() != 1) {
			throw new QuartetRuntimeException("Expected one plugin value for " + intf.getName() + ", found " + values.keySet());
		}
		return values.values().iterator().next().create(args);
	}

	/** Builds the value of key {@code key} of the plugin interface {@code intf} from the arguments. */
	public static <T> T createExtendedPluginValue(Class<T> intf, String key, Object... args) {
		final IFactoryValue<T> factory = plugin(intf).valueOf(key);
		if (factory == null) {
			throw new QuartetRuntimeException("No plugin value " + key + " for " + intf.getName());
		}
		return factory.create(args);
	}

	/** Builds {@code impl} with its first public constructor that accepts the arguments. */
	public static <T> T construct(Class<? extends T> impl, Object[] args) {
		for (Constructor<?> c : impl.getConstructors()) {
			if (accepts(c.getParameterTypes(), args)) {
				try {
					return impl.cast(c.newInstance(args));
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

	@SuppressWarnings("unchecked")
	private static <T> ExtendedPlugin<T> plugin(Class<T> intf) {
		scanOnce();
		return (ExtendedPlugin<T>) PLUGINS.computeIfAbsent(intf, k -> new ExtendedPlugin<>());
	}

	/** On first use, registers the plugins and plugin values of the scanned packages, found by their annotations. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static synchronized void scanOnce() {
		if (scanned) {
			return;
		}
		scanned = true;
		final ClassLoader loader = Registry.class.getClassLoader();
		for (String name : classNames(loader)) {
			try {
				final Class<?> c = Class.forName(name, false, loader);
				final QuartetExtendedPlugin plugin = c.getAnnotation(QuartetExtendedPlugin.class);
				if (plugin != null && ExtendedPlugin.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
					final ExtendedPlugin<?> found = (ExtendedPlugin<?>) c.getConstructor().newInstance();
					final ExtendedPlugin target = plugin(plugin.intf());
					found.getValues().forEach((key, factory) -> target.add(key, plugin.description(), (IFactoryValue) factory));
				}
				final QuartetExtendedPluginValue value = c.getAnnotation(QuartetExtendedPluginValue.class);
				if (value != null) {
					register((Class) value.intf(), value.key(), c);
				}
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Cannot register the plugins of " + name, e);
			}
		}
	}

	/** @return the names of the classes of the scanned packages, in class path directories and jar files */
	private static Set<String> classNames(ClassLoader loader) {
		final Set<String> paths = new TreeSet<>();
		for (String pkg : PACKAGES) {
			try {
				for (URL url : Collections.list(loader.getResources(pkg))) {
					if ("jar".equals(url.getProtocol())) {
						final JarURLConnection connection = (JarURLConnection) url.openConnection();
						connection.setUseCaches(false);
						try (JarFile jar = connection.getJarFile()) {
							jar.stream().map(JarEntry::getName).filter(n -> n.startsWith(pkg)).forEach(paths::add);
						}
					} else if ("file".equals(url.getProtocol())) {
						final Path root = Path.of(url.toURI());
						try (Stream<Path> files = Files.walk(root)) {
							files.forEach(f -> paths.add(pkg + root.relativize(f).toString().replace(File.separatorChar, '/')));
						}
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Cannot scan the class path for " + pkg, e);
			}
		}
		final Set<String> names = new TreeSet<>();
		paths.stream().filter(p -> p.endsWith(".class"))
				.forEach(p -> names.add(p.substring(0, p.length() - ".class".length()).replace('/', '.')));
		return names;
	}
}
