// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/** An agent whose state changes atomically: it is TRANSIENT while a hook runs, and a failed hook restores the previous state. */
public abstract class AAtomicAgent implements IAgent {

	protected Properties properties;
	protected final AtomicState state = new AtomicState();

	/** Holds the state of an agent. */
	protected static class AtomicState extends AtomicReference<IAgent.State> {

		private static final long serialVersionUID = 1L;

		protected AtomicState() {
			super(IAgent.State.NONE);
		}

		public IAgent.State getState() {
			return get();
		}
	}

	/** A life-cycle hook, given the state the agent leaves. */
	private interface Hook {
		void run(IAgent.State previous) throws AgentException;
	}

	@Override
	public IAgent.State getStatus() {
		return state.getState();
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void init(Properties properties) throws AgentException {
		move("init", IAgent.State.INIT, previous -> doInit(previous, properties), IAgent.State.NONE);
	}

	@Override
	public void start() throws AgentException {
		if (state.getState() == IAgent.State.NONE) {
			init(properties);
		}
		move("start", IAgent.State.STARTED, this::doStart, IAgent.State.INIT);
	}

	@Override
	public void pause() throws AgentException {
		move("pause", IAgent.State.PAUSED, this::doPause, IAgent.State.STARTED);
	}

	@Override
	public void resume() throws AgentException {
		move("resume", IAgent.State.STARTED, this::doResume, IAgent.State.PAUSED);
	}

	@Override
	public void stop() throws AgentException {
		move("stop", IAgent.State.STOPPED, this::doStop, IAgent.State.NONE, IAgent.State.INIT, IAgent.State.STARTED, IAgent.State.PAUSED);
	}

	private void move(String operation, IAgent.State target, Hook hook, IAgent.State... from) throws AgentException {
		IAgent.State previous;
		do {
			previous = state.getState();
			if (!List.of(from).contains(previous)) {
				throw new AgentException(this + " cannot " + operation + " in state " + previous);
			}
		} while (!state.compareAndSet(previous, IAgent.State.TRANSIENT));
		boolean done = false;
		try {
			hook.run(previous);
			done = true;
		} finally {
			state.set(done ? target : previous);
		}
	}

	protected void doInit(IAgent.State previousState, Properties properties) throws AgentException {
		this.properties = properties;
	}

	protected void doStart(IAgent.State previousState) throws AgentException {
	}

	protected void doPause(IAgent.State previousState) throws AgentException {
	}

	protected void doResume(IAgent.State previousState) throws AgentException {
	}

	protected void doStop(IAgent.State previousState) throws AgentException {
	}
}
