/*
 * Query-side multiversion pivot of a distributed cluster. Initial discovery, remote commit and
 * member removal each fill a DistributedActivePivotTransaction and commit it inside a task run on
 * a shared fork-join pool, while the calling thread holds this pivot's monitor. Every commit takes
 * a fresh master-branch epoch from an internal epoch manager and ignores any epoch passed in. Each
 * version keeps the remote-pivot-id-by-address map and the view id of the transaction that built
 * it. On failure the three event methods wrap the cause in a MergeException, roll back, and pause
 * the pivot when the base's pause-on-failure flag is set. Most other methods forward to
 * DistributedActivePivotBase.
 */
package com.selsaren.pivot.impl;

import com.selsaren.distribution.IDistributedActivePivotContext;
import com.selsaren.distribution.IDistributedActivePivotTransaction;
import com.selsaren.distribution.IDistributedActivePivotVersion;
import com.selsaren.distribution.IMultiVersionDistributedActivePivot;
import com.selsaren.distribution.impl.CompositeActivePivotRemoteTransactionInfo;
import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotTransaction;
import com.syvirel.biz.pivot.ILocationExpanderFactory;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.RecursiveTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Distributed version of MultiVersionActivePivot.
 */
public class MultiVersionDistributedActivePivot extends MultiVersionActivePivot implements IMultiVersionDistributedActivePivot {

	/** SerialVersionUID */
	private static final long serialVersionUID = 1L;

	private static final Logger DIST_LOGGER = MessagesDistribution.getLogger(MultiVersionDistributedActivePivot.class);

	/**
	 * The internal {@link IAdvancedEpochManager}
	 */
	protected final IAdvancedEpochManager epochManager;

	/**
	 * Construct a pivot.
	 * 
	 * @param distributionDescription the distribution description
	 */
	public MultiVersionDistributedActivePivot(final IDistributedActivePivotInstanceDescription distributionDescription) {
		this(new DistributedActivePivotBase(distributionDescription));
	}

	/**
	 * Full access constructor.
	 * 
	 * @param base the pivot base
	 */
	public MultiVersionDistributedActivePivot(DistributedActivePivotBase base) {
		super(base);
		// The epoch manager belongs to this pivot rather than the base; commitTransaction draws
		// every new epoch from it.
		this.epochManager = new EpochManager(new KeepLastEpochPolicy());
	}

	@Override
	public boolean isDistributed() {
		return true;
	}

	@Override
	public CompositeActivePivotRemoteTransactionInfo createCompositeTransactionInfo() {
		return new CompositeActivePivotRemoteTransactionInfo(this);
	}

	public String getType() {
		return "ACTIVEPIVOT_DISTRIBUTED";
	}

	@Override
	public IAdvancedEpochManager getEpochManager() {
		return this.epochManager;
	}

	@Override
	protected DistributedActivePivotTransaction createNewTransaction() {
		final DistributedActivePivotBase base = getBase();
		// No transaction is created while the base has no cube. The new transaction starts from a
		// copy of the latest version's address map, so its changes do not alter the committed
		// version's map.
		return base.getCube() == null ? null : new DistributedActivePivotTransaction(
				base,
				new HashMap<>(getMostRecentVersion().getRemotePivotIdByAddress()));
	}

	@Override
	public DistributedActivePivotVersion createVersion(IEpoch epoch, IActivePivotTransaction transaction) {
		final IDistributedActivePivotTransaction t = (IDistributedActivePivotTransaction) transaction;
		// Without a transaction the version gets view id -1 and an empty address map; otherwise
		// both come from the transaction that produced it.
		final long viewId = t == null ? -1 : t.getTransactionInfo().getViewId();
		final Map<String, String> remotePivotIdByAddress = t == null ? Collections.<String, String>emptyMap() : t.getRemotePivotIdByAddress();
		return new DistributedActivePivotVersion(epoch, this, remotePivotIdByAddress, viewId);
	}

	@Override
	public DistributedActivePivotTransaction getTransaction() {
		return (DistributedActivePivotTransaction) super.getTransaction();
	}

	@Override
	public DistributedActivePivotTransaction getOrCreateTransaction() {
		return (DistributedActivePivotTransaction) super.getOrCreateTransaction();
	}

	@Override
	public DistributedActivePivotVersion getMostRecentVersion() {
		return (DistributedActivePivotVersion) super.getMostRecentVersion();
	}
	
	@Override
	public DistributedActivePivotVersion getHead() {
		return (DistributedActivePivotVersion) super.getHead();
	}
	
	@Override
	public DistributedActivePivotVersion getHead(String branch) throws UnknownBranchException {
		return (DistributedActivePivotVersion) super.getHead(branch);
	}

	@Override
	public DistributedActivePivotBase getBase() {
		return (DistributedActivePivotBase) base;
	}

	@Override
	public IDistributedActivePivotContext getContext() {
		return getBase().getContext();
	}

	/**
	 * Sets the given {@link DistributedActivePivotBase} and initialize a
	 * {@link DistributedActivePivotVersion}.<br>
	 * This method must not be called with an ongoing {@link IActivePivotTransaction}.
	 * 
	 * @param base the base to set
	 * @throws AgentException
	 */
	protected void setAndInitBase(DistributedActivePivotBase base) throws AgentException {
		// Swapping the base under an open transaction would leave that transaction bound to the
		// old base, so this case is refused.
		if (this.transaction != null) {
			throw new IllegalStateException("Cannot change the base when a transaction is happening");
		}

		// We set the base and initialize it
		this.base = base;
		// The value returned by doInit is installed as the latest version, so the pivot has a
		// version to build transactions on right after the swap.
		setLatest(base.doInit());
	}

	/**
	 * Not used by this distributed pivot, which always returns {@code null}; the method
	 * {@link #commit()} should be used instead.
	 */
	@Override
	@Deprecated
	public ActivePivotVersion commit(final IEpoch epoch) {
		return null;
	}

	/**
	 * Submits the active transaction.
	 * 
	 * @return the most recent version after the commit
	 */
	protected IDistributedActivePivotVersion commit() {
		// Null is passed as the epoch because commitTransaction ignores it and creates its own.
		return (IDistributedActivePivotVersion) super.commit(null);
	}

	protected void assertCanCommitTransaction(IEpoch epoch) {
		// No check is performed before committing
	}

	@Override
	protected void afterTransactionCommit(final ActivePivotVersion newLatest) {
		super.afterTransactionCommit(newLatest);
	}

	@Override
	protected ActivePivotVersion commitTransaction(final IEpoch unusedEpoch) {
		final IAdvancedEpochManager epochManager = getEpochManager();
		// A new master-branch epoch stamped with the current time is created for each commit,
		// replacing the unused argument.
		final IEpoch epoch = epochManager.createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false, System.currentTimeMillis());
		try {

			final ActivePivotVersion version = super.commitTransaction(epoch);

			if (DIST_LOGGER.isLoggable(Level.FINE)) {
				DIST_LOGGER.log(
						Level.FINE,
						MessageUtil.formMessage(
								"activepivot-distribution", //$NON-NLS-1$
								"NEW_VERSION_CREATED", //$NON-NLS-1$
								new Object[] {
										getMessenger().getAddressAsString(),
										version.getEpochId(),
										((IDistributedActivePivotVersion) version).getViewId() }));
			}
			return version;
		}
		catch (final Throwable t) {
			throw t;
		}
	}

	/**
	 * Synchronized on the pivot, so initial commits, remote commits and member removals on this
	 * instance are filled and committed one at a time. The caller waits in invoke while the work
	 * runs on the pool.
	 */
	@Override
	public synchronized IDistributedActivePivotVersion onInitialRemoteCommit(
			final List<? extends IDimension<? extends IHierarchy>> contributionsDelta,
			final IEpoch epoch,
			final long viewId,
			final String remoteAddress,
			final String applicationId,
			final String remotePivotId,
			final Properties properties) throws MergeException {

		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(
					Level.FINE,
					MessageUtil.formMessage(
							"activepivot-distribution", //$NON-NLS-1$
							"NEW_TRANSACTION_INITIAL_COMMIT", //$NON-NLS-1$
							new Object[] { getMessenger().getAddressAsString(), viewId }));
		}

		MergeException exception = null;
		try {
			// invoke blocks until the task ends. A MergeException passed to completeExceptionally
			// is not a runtime exception, so invoke surfaces it wrapped in a RuntimeException,
			// which the catch below wraps again.
			return QFSPools.commonPool()
					.invoke(new RecursiveTask<IDistributedActivePivotVersion>() {
						private static final long serialVersionUID = 1L;

						@Override
						protected IDistributedActivePivotVersion compute() {
							try {
								// The transaction is created on demand and filled on the pool
								// thread, so the commit just below commits exactly this
								// contribution.
								getOrCreateTransaction().onInitialRemoteCommit(
										contributionsDelta,
										epoch,
										viewId,
										remoteAddress,
										applicationId,
										remotePivotId,
										properties);
								return commit();
							}
							catch (final MergeException ex) {
								// Save the exception to throw it later
								completeExceptionally(ex);
								return null;
							}
						}
					});
		}
		catch (final Exception e) {
			// Any failure, whether from the merge or from elsewhere in the task, becomes a
			// MergeException naming this pivot, the remote address and the remote pivot id.
			final String message = MessageUtil.formMessage(
					"activepivot-distribution", //$NON-NLS-1$
					"EXC_INITIAL_DISCOVERY", //$NON-NLS-1$
					new Object[] { getId(), remoteAddress, remotePivotId });
			// The exception is stored before it is thrown so that the finally block can tell
			// failure from success; on a normal return it stays null and the finally block does
			// nothing.
			exception = new MergeException(
					message,
					e);
			throw exception;
		}
		finally {
			if (exception != null) {
				// The failed transaction is rolled back before any pause, so the next event starts
				// from a new transaction.
				rollback();

				// Stop the pivot if a problem occurred while updating the cube from remote partitions
				if (getPauseOnFailureValue()) {
					final String message = MessageUtil.formMessage(
							"activepivot-distribution", //$NON-NLS-1$
							"SHUTDOWN_ON_FAILURE", //$NON-NLS-1$
							new Object[] { getId() });
					DIST_LOGGER.log(Level.WARNING, message, exception);
					try {
						pause();
					} catch (final AgentException ex) {
						// An exception thrown here replaces the MergeException from the try block,
						// so the caller sees the pause failure instead.
						throw new QuartetRuntimeException(ex);
					}
				}
			}
		}
	}

	/**
	 * Same pattern as onInitialRemoteCommit, applying lists of contribution and removal deltas
	 * plus the factory for removed locations. The wrapping error message also includes the remote
	 * epoch.
	 */
	@Override
	public synchronized IDistributedActivePivotVersion onRemoteCommit(
			final List<List<? extends IDimension<? extends IHierarchy>>> contributionsDeltas,
			final List<List<? extends IDimension<? extends IHierarchy>>> removalDeltas,
			final ILocationExpanderFactory removedLocationsExpanderFactory,
			final IEpoch epoch,
			final long viewId,
			final String remoteAddress,
			final String remotePivotId,
			final Properties properties) throws MergeException {
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(
					Level.FINE,
					MessageUtil.formMessage(
							"activepivot-distribution", //$NON-NLS-1$
							"NEW_TRANSACTION_REMOTE_COMMIT", //$NON-NLS-1$
							new Object[] { getMessenger().getAddressAsString(), viewId }));
		}

		MergeException exception = null;
		try {
			return QFSPools.commonPool().invoke(new RecursiveTask<IDistributedActivePivotVersion>() {
				private static final long serialVersionUID = 1L;

				@Override
				protected IDistributedActivePivotVersion compute() {
					try {
						getOrCreateTransaction().onRemoteCommit(
								contributionsDeltas,
								removalDeltas,
								removedLocationsExpanderFactory,
								epoch,
								viewId,
								remoteAddress,
								remotePivotId,
								properties);
						return commit();
					} catch (final MergeException ex) {
						// Save the exception to throw it later
						completeExceptionally(ex);
						return null;
					}
				}
			});
		} catch (final Exception e) {
			final String message = MessageUtil.formMessage(
					"activepivot-distribution", //$NON-NLS-1$
					"EXC_REMOTE_COMMIT", //$NON-NLS-1$
					new Object[] { getId(), epoch, remoteAddress, remotePivotId });
			exception = new MergeException(message, e);
			throw exception;
		}
		finally {
			if (exception != null) {
				// Rollback runs only on failure, and the pause check below also requires a
				// failure.
				rollback();
			}

			// Stop the pivot if a problem occurred while updating the cube from
			// remote partitions
			if (getPauseOnFailureValue() && exception != null) {
				final String message = MessageUtil.formMessage(
						"activepivot-distribution", //$NON-NLS-1$
						"SHUTDOWN_ON_FAILURE", //$NON-NLS-1$
						new Object[] { getId() });
				DIST_LOGGER.log(Level.WARNING, message, exception);
				try {
					pause();
				} catch (final AgentException ex) {
					throw new QuartetRuntimeException(ex);
				}
			}

		}
	}

	/**
	 * Same synchronized, pooled pattern, removing the given members at the given view id; discard
	 * is passed unchanged to the transaction.
	 */
	@Override
	public synchronized IDistributedActivePivotVersion removeMembersFromCube(
			final Set<String> membersToRemove,
			final long viewId,
			final boolean discard) throws MergeException {
		if (DIST_LOGGER.isLoggable(Level.FINE)) {
			DIST_LOGGER.log(
					Level.FINE,
					MessageUtil.formMessage(
							"activepivot-distribution", //$NON-NLS-1$
							"NEW_TRANSACTION_REMOVE_MEMBERS", //$NON-NLS-1$ 
							new Object[] { getMessenger().getAddressAsString(), membersToRemove, viewId }));
		}

		MergeException exception = null;
		try {
			return QFSPools.commonPool().invoke(new RecursiveTask<IDistributedActivePivotVersion>() {
				private static final long serialVersionUID = 1L;

				@Override
				protected IDistributedActivePivotVersion compute() {
					try {
						// The removal and its commit run in the same task, so a failed removal
						// never reaches commit.
						getOrCreateTransaction().removeMembersFromCube(membersToRemove, viewId, discard);
						return commit();
					} catch (final MergeException ex) {
						// Save the exception to throw it later
						completeExceptionally(ex);
						return null;
					}
				}
			});
		} catch (final Exception e) {
			final String message = MessageUtil.formMessage(
					"activepivot-distribution", //$NON-NLS-1$
					"EXC_REMOVE_MEMBERS", //$NON-NLS-1$
					new Object[] { getId(), membersToRemove });
			exception = new MergeException(message, e);
			throw exception;
		}
		finally {
			if (exception != null) {
				rollback();
			}

			// Stop the pivot if a problem occurred while updating the cube from
			// remote partitions
			if (getPauseOnFailureValue() && exception != null) {
				final String message = MessageUtil.formMessage(
						"activepivot-distribution", //$NON-NLS-1$
						"SHUTDOWN_ON_FAILURE", //$NON-NLS-1$
						new Object[] { getId() });
				DIST_LOGGER.log(Level.WARNING, message, exception);
				try {
					pause();
				} catch (final AgentException ex) {
					throw new QuartetRuntimeException(ex);
				}
			}

		}
	}

	public void pause() throws AgentException {
		getBase().pause();
	}

	public void resume() throws AgentException {
		getBase().resume();
	}

	@Override
	public IDistributedMessenger<IActivePivotSession> getMessenger() {
		return getBase().getMessenger();
	}

	@Override
	public IDistributedHierarchyManager getDistributedHierarchyManager() {
		return getBase().getDistributedHierarchyManager();
	}

	/**
	 * @return the remote pivot id addresses of the most recent version
	 *
	 */
	@Override
	public Map<String, String> getRemotePivotIdAddresses() {
		// Reads from the most recent committed version, so changes still pending in an open
		// transaction are not visible here.
		return getMostRecentVersion().getRemotePivotIdByAddress();
	}

	/**
	 * @return whether the pivot is paused following a failure
	 */
	public boolean getPauseOnFailureValue() {
		return getBase().getPauseOnFailureValue();
	}

	/**
	 * @return the remote pivot id addresses of the most recent version
	 *
	 */
	public Map<String, String> getMembers() {
		// Returns the same map as getRemotePivotIdAddresses.
		return getMostRecentVersion().getRemotePivotIdByAddress();
	}

	/** List of attributes available in distributed ActivePivot objects. */
	protected static final List<IProperty> distributedAvailableAttributes = new ArrayList<>(availableAttributes);
	static {
		// The parent's attribute list is copied when the class is loaded, and one Members entry is
		// added to the copy, so the inherited list itself is not modified.
		distributedAvailableAttributes.add(new Property("Members present at the latest version", "Members"));
	}

	public List<IProperty> getAvailableAttributes() {
		return MultiVersionDistributedActivePivot.distributedAvailableAttributes;
	}

	@Override
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> monitoredChildren = super.getMonitoredChildren();
		// Fixed key, unlike the data pivot, whose messenger key includes the cluster id.
		monitoredChildren.put("DistributedMessenger", getMessenger());
		return monitoredChildren;
	}

	@Override
	public IDistributedActivePivotDescription getDescription() {
		return (IDistributedActivePivotDescription) super.getDescription();
	}

	@Override
	public boolean useApplicationMeasureGroups() {
		return getBase().useApplicationMeasureGroups();
	}

	@Override
	public boolean useApplicationMeasureNames() {
		return getBase().useApplicationMeasureNames();
	}

	@Override
	public boolean useApplicationMeasureGroupsSuffix() {
		return getBase().useApplicationMeasureGroupsSuffix();
	}

	@Override
	public Map<String, List<String>> getDistributedApplicationInformations() {
		return getBase().getDistributedApplicationInformations();
	}

}
