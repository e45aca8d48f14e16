// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk;

import java.util.Properties;

/** A component that moves through the states of its life cycle. */
public interface IAgent {

	/** TRANSIENT while the agent moves from one state to another. */
	enum State { NONE, INIT, STARTED, PAUSED, STOPPED, TRANSIENT }

	/** The work done while an agent moves from one state to another. */
	interface ITransition {
		void run(State from, State to) throws AgentException;
	}

	State getStatus();

	Properties getProperties();

	void init(Properties properties) throws AgentException;

	void start() throws AgentException;

	void pause() throws AgentException;

	void resume() throws AgentException;

	void stop() throws AgentException;
}
