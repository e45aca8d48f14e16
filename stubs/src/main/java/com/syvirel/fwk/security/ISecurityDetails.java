// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.security;

/** What the engine knows of an authenticated user. */
public interface ISecurityDetails {
}
