// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.definitions;

/** An import of a description that is not resolved yet. */
public interface IUnresolvedImport {
}
