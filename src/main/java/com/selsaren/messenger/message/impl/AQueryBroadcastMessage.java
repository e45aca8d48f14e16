package com.selsaren.messenger.message.impl;

import com.selsaren.distribution.security.IAuthenticatedBroadcastMessage;
import com.selsaren.messenger.ICancellableResultMessage;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.ITransientContextValue;
import com.syvirel.biz.pivot.context.UserContextRestrictionException;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

import org.jgroups.Message;

/**
 * Generic implementation of IBroadcastMessage for remote query execution.
 * 
 *
 * @param <AnswerType>
 *            Type of the answers obtained by each peer Serializable
 * @param <OutputType>
 *            Type of the final result, resulting from the combination of the different answers
 */
public abstract class AQueryBroadcastMessage<AnswerType, OutputType> extends ABroadcastMessage<IActivePivotSession, AnswerType, OutputType, IMultiVersionActivePivot>
		implements
			ICancellableResultMessage,
			IAuthenticatedBroadcastMessage<IActivePivotSession, AnswerType, OutputType, IMultiVersionActivePivot> {
	/** Serial UID for serialization */
	private static final long serialVersionUID = 1L;

	/** Context to be set on the executing node */
	protected IContextSnapshot contextSnapshotToSet;

	/** Snapshot of context before updating local context */
	protected transient IContextSnapshot previousContextSnapshot;

	/** Name of the user behind this message */
	protected String userName;

	/** Manager of contexts for authentication purposes */
	protected transient IContextValueManager contextValueManager;

	/** Default constructor for externalization */
	public AQueryBroadcastMessage() {

	}

	/**
	 * Constructor
	 * 
	 * @param context Remote query context
	 * @param userName Name of the user executing the query
	 */
	public AQueryBroadcastMessage(IActivePivotContext context, String userName) {
		// Transient context values are taken out of the context before the snapshot so they are
		// not serialized. They are put back right after.
		Map<Class<? extends IContextValue>, IContextValue> savedValues = beforeSnapshot(context);

		// Computes the context snapshot to set
		this.contextSnapshotToSet = ContextUtils.buildSnapshotFromUserContext(context, getAdditionalContextValues());
		afterSnapshot(context, savedValues);

		// Store the user's name
		this.userName = userName;
	}

	/**
	 * @return The user name of this broadcast message.
	 */
	@Override
	public String getUserName() {
		return this.userName;
	}

	/**
	 * @param contextValueManager
	 *            Set manager of contexts for authentication purposes
	 */
	@Override
	public void setContextValueManager(IContextValueManager contextValueManager) {
		this.contextValueManager = contextValueManager;
	}

	/**
	 * Returns a list of additional {@link IContextValue}s to be added to the {@link IActivePivotContext} of the query.
	 * <p>
	 * By default, the list includes the {@link IQueriesTimeLimit}, indicating the maximum duration of the query on each
	 * node.
	 * 
	 * @return A list of the context values that should be serialized together with the message
	 */
	protected List<Class<? extends IContextValue>> getAdditionalContextValues() {
		List<Class<? extends IContextValue>> result = new ArrayList<>();
		result.add(IQueriesTimeLimit.class);
		return result;
	}

	/**
	 * Returns a {@link Map} containing any {@link ITransientContextValue} in the {@link IActivePivotContext} of the
	 * query. Also removes those values from the {@link IActivePivotContext}.
	 * 
	 * @param context The {@link IActivePivotContext}
	 * 
	 * @return a {@link Map} containing any {@link ITransientContextValue} in the {@link IActivePivotContext} of the
	 *         query.
	 */
	protected Map<Class<? extends IContextValue>, IContextValue> beforeSnapshot(IActivePivotContext context) {
		Map<Class<? extends IContextValue>, IContextValue> discardedValues = new HashMap<>();
		for (IContextValue contextValue : context.getAllUser().getContextValues().values()) {
			if (contextValue instanceof ITransientContextValue) {
				// Values are keyed by context interface, so a later value with the same interface
				// replaces an earlier one.
				discardedValues.put(contextValue.getContextInterface(), contextValue);
				context.set(contextValue.getContextInterface(), null);
			}
		}
		return discardedValues;
	}

	/**
	 * Resets any given {@link IContextValue} of the {@link IActivePivotContext} of the query.
	 * 
	 * @param context The {@link IActivePivotContext}
	 * @param contextValues values to restore
	 */
	protected void afterSnapshot(IActivePivotContext context, Map<Class<? extends IContextValue>, IContextValue> contextValues) {
		// A null map is accepted and leaves the context unchanged.
		if (contextValues != null) {
			for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry : contextValues.entrySet()) {
				context.set(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Sets provided context values on the session and computes the intersection of current candidates for context
	 * values.
	 */
	@Override
	protected void beforeExecution(IActivePivotSession session) {
		super.beforeExecution(session);

		// Intersect context to set with local context snapshot
		IContextSnapshot localContextSnapshot = this.contextValueManager.getContextValues(session.getActivePivot().getId());
		// setContextValueManager must be called before execution, otherwise this throws a
		// NullPointerException. The field is reassigned, so running the same instance again
		// intersects the already narrowed snapshot.
		contextSnapshotToSet = contextSnapshotToSet.intersect(localContextSnapshot);

		// The snapshot is applied before the time limit lookup, so a limit sent with the message
		// takes priority over the shared context and the default.
		IActivePivotContext contextToSet = session.getActivePivot().getContext();

		// Ensure the presence of the contexts in the session
		previousContextSnapshot = ContextUtils.ensureContext(contextToSet, contextSnapshotToSet);

		// Ensure every message has a query time limit
		ensureQueryTimesLimit(session);

		// Ensure that every query is executed with the latest AsOf Epoch
		ensureAsOfEpoch(session);

		// Ensure every message is executed from the master branch
		ensureMasterBranch(session);

	}

	protected final void ensureAsOfEpoch(IActivePivotSession session) {
		// Clearing any pinned epoch makes the query read the latest version.
		session.getActivePivot().getContext().set(IAsOfEpoch.class, null);
	}

	/* Currently, always enforce a master branch execution */
	protected final void ensureMasterBranch(IActivePivotSession session) {
		// A branch carried in the snapshot is overridden here, because this runs after the
		// snapshot is applied.
		session.getActivePivot().getContext().set(IBranch.class, Branch.masterBranch());
	}

	/**
	 * Ensures there is an {@link IQueriesTimeLimit} available in the session.
	 * 
	 * The limit used is selected in the following order:
	 * <ol>
	 * <li>limit from context value</li>
	 * <li>limit from cube shared context</li>
	 * <li>default query time limit (30 seconds)</li>
	 * </ol>
	 * 
	 * @param session The session that we want to set the query limit on
	 */
	protected void ensureQueryTimesLimit(IActivePivotSession session) {
		// The lookup order is the session context, then the first limit found in the shared
		// contexts, then a 30 second default.
		IQueriesTimeLimit timeLimit = tryGetContextValue(IQueriesTimeLimit.class, session);

		// Try to get from shared context values
		if (timeLimit == null) {
			List<IContextValue> sharedContexts = session.getActivePivot().getDescription().getSharedContexts().getValues();
			if (sharedContexts != null && !sharedContexts.isEmpty()) {
				for (int i = 0; i < sharedContexts.size(); i++) {
					IContextValue value = sharedContexts.get(i);
					if (value instanceof IQueriesTimeLimit) {
						timeLimit = (IQueriesTimeLimit) value;
						break;
					}
				}
			}
		}

		// If both options failed get a default time limit, if not already set
		if (timeLimit == null) {
			// If the value is not there use a default query time limit of 30 seconds
			timeLimit = Registry.create(IQueriesTimeLimit.class, new Object[]{30});
		}

		// The limit is always set explicitly, even when it was already in the context.
		session.getActivePivot().getContext().set(IQueriesTimeLimit.class, timeLimit);
	}

	/**
	 * Tries to get the requested {@link IContextValue} from the context of the session. Does as if it wasn't there if
	 * no associated value can be found.
	 *
	 * @param clazz the class of the {@link IContextValue} to be obtained
	 * @param session the session from which the context values are extracted
	 * @param <T> the type of the {@link IContextValue}
	 *
	 * @return the contextValue requested if present, null otherwise
	 */
	protected <T extends IContextValue> T tryGetContextValue(Class<T> clazz, IActivePivotSession session) {
		IActivePivotContext context = session.getActivePivot().getContext();
		T contextValue = null;
		try {
			// A restricted value is treated as absent, so the shared or default limit applies
			// instead.
			contextValue = context.get(clazz);
		} catch (UserContextRestrictionException e) {
			// do nothing
		}
		return contextValue;
	}

	/**
	 * Restores the context managed in the session
	 * 
	 * @param session
	 */
	protected void restoreContext(IActivePivotSession session) {
		// Replace context after it has been ensured
		if (previousContextSnapshot != null) {
			// previousContextSnapshot is reset after restoring, so repeated calls do nothing until
			// the next beforeExecution.
			ContextUtils.restoreContext(session.getActivePivot().getContext(), previousContextSnapshot);

			// Restored context
			previousContextSnapshot = null;
		}
	}

	@Override
	public CompletionStage<AnswerType> executeAsync(IActivePivotSession session) throws Exception {
		try {
			// The context is restored when executeAsync returns or throws, which can be before the
			// returned stage completes.
			return super.executeAsync(session);
		} finally {
			restoreContext(session);
		}
	}

	@Override
	protected CompletionStage<AnswerType> computeAsync(IActivePivotSession session) throws Exception {
		return ActivePivotSyncUtils.activePivotAsyncExec(session.getActivePivot(), new ActivePivotSyncUtils.AAbstractAction<AnswerType, Void>() {

			@Override
			public Future<AnswerType> execute(CountedCompleter<?> parent, IActivePivotSession session, Void argument) throws QuartetException {
				return AQueryBroadcastMessage.this.executeAsyncInQuery(parent, session);
			}
		}, null);
	}

	/**
	 * To be implemented by the query. Executes the query within the cube.
	 *
	 * @param parent
	 *            Parent completer of the execution
	 * @param session
	 *            Session on which to apply the query
	 * @return Result of the query
	 * @throws QuartetException Exception thrown by the query
	 */
	protected abstract Future<AnswerType> executeAsyncInQuery(CountedCompleter<?> parent, IActivePivotSession session) throws QuartetException;

	/**
	 * Returns the type of the local context of the message
	 */
	@Override
	public Class<IMultiVersionActivePivot> getContextType() {
		return IMultiVersionActivePivot.class;
	}

	@Override
	public short getFlags() {
		// The message is sent out-of-band, so JGroups may deliver it without ordering relative to
		// other messages from the same sender.
		return Message.Flag.OOB.value();
	}

	@SuppressWarnings("resource")
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order must mirror readExternal: superclass fields first, then the snapshot, then the
		// user name.
		super.writeExternal(out);
		out.writeObject(this.contextSnapshotToSet);
		out.writeObject(this.userName);
	}

	@SuppressWarnings("resource")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.contextSnapshotToSet = (IContextSnapshot) in.readObject();
		this.userName = (String) in.readObject();
	}

	@Override
	public AQueryBroadcastMessage<AnswerType, OutputType> clone() {
		// Shallow clone using super
		AQueryBroadcastMessage<AnswerType, OutputType> clone = (AQueryBroadcastMessage<AnswerType, OutputType>) super.clone();

		// Clone context requirements
		clone.contextSnapshotToSet = this.contextSnapshotToSet != null ? this.contextSnapshotToSet.clone() : null;

		// Only the snapshot is copied. The user name and the transient fields are shared with the
		// original.
		return clone;
	}

}
