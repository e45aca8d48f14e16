// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plugin value: the {@link Registry} registers the class under {@link #intf()} and {@link #key()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPluginValue {

	Class<?> intf();

	String key();
}
