// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

/** The description of the part of a datastore that the cubes of a schema read. */
public interface ISelectionDescription {
}
