// Stand-in for the OLAP engine that this module plugs into: only what the module calls.
package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/** An agent whose state changes atomically: it is TRANSIENT while a hook runs, and a failed hook restores the previous state. */
public abstract class AAtomicAgent implements IAgent {

	protected Properties properties;
	protected final AtomicState state = new AtomicState();

	/** Holds the state of an agent: it is TRANSIENT while a transition runs, and a failed transition restores the previous state. */
	public static class AtomicState extends AtomicReference<IAgent.State> {

		private static final long serialVersionUID = 1L;

		public AtomicState() {
			super(IAgent.State.NONE);
		}

		public IAgent.State getState() {
			return get();
		}

		public void setState(IAgent.State state) {
			set(state);
		}

		/** Runs the transition from one of the {@code from} states to {@code to}. */
		public void transitionState(IAgent.ITransition transition, IAgent.State to, IAgent.State... from) throws AgentException {
			IAgent.State previous;
			do {
				previous = get();
				if (!List.of(from).contains(previous)) {
					throw new AgentException("Cannot move to " + to + " from " + previous);
				}
			} while (!compareAndSet(previous, IAgent.State.TRANSIENT));
			boolean done = false;
			try {
				transition.run(previous, to);
				done = true;
			} finally {
				set(done ? to : previous);
			}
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

	/** @return the type of the agent, as monitored */
	public String getType() {
		return getClass().getSimpleName();
	}

	/** @return the monitored attributes, named after their getters: the status */
	public List<IProperty> getAvailableAttributes() {
		return List.of(new Property("Status"));
	}

	/** @return the operations that monitoring may call: none */
	public List<IOperationInfo> getAvailableOperations() {
		return List.of();
	}

	/** @return the monitored sub-components, by name: none */
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return Map.of();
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
		final IAgent.State current = state.getState();
		if (!List.of(from).contains(current)) {
			throw new AgentException(this + " cannot " + operation + " in state " + current);
		}
		state.transitionState((previous, to) -> hook.run(previous), target, from);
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
