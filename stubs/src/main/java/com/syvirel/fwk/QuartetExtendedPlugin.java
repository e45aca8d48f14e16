// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an extended plugin: the {@link Registry} instantiates it and registers its values under {@link #intf()}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QuartetExtendedPlugin {

	Class<?> intf();

	String description();
}
