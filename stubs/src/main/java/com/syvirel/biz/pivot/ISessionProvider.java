// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.biz.pivot;

/** Gives the sessions in which messages run. */
public interface ISessionProvider<S> {

	S getSession();
}
