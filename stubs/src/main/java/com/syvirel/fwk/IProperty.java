// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

public interface IProperty {

	String getName();
}
