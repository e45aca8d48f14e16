// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.context.IContextValue;

/** The context value that restricts the part of the cube a user sees. */
public interface ISubCubeProperties extends IContextValue {
}
