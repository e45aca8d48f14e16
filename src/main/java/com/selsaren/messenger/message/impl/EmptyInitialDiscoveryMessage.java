/*
 * Carries only a pivot's identity (pivot, application, epoch and view ids) as an initial discovery
 * broadcast with no dimensions, so it always reports itself as empty. On a receiving node, compute
 * looks up the local IDistributedHierarchyManager context and passes the message to its
 * applyInitialDiscoveryMessageAsync. No reply is expected, so processReplies returns null. The
 * four fields are serialized after the superclass state, and readExternal must read them back in
 * the same order.
 */
package com.selsaren.messenger.message.impl;

import com.selsaren.logging.MessagesDistribution;
import com.selsaren.messenger.IDistributedHierarchyManager;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.selsaren.messenger.message.IBroadcastResult;
import com.selsaren.messenger.message.IInitialDiscoveryMessage;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class EmptyInitialDiscoveryMessage extends
        ASyncBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> implements IInitialDiscoveryMessage {

    protected static final Logger LOGGER = MessagesDistribution.getLogger(EmptyInitialDiscoveryMessage.class);

    /** Must be not null */
    protected String pivotId;
    /** The application that handles the pivot that is replicated by this message */
    protected String applicationId;
    /** The epoch ID of the pivot replicated by this message */
    protected long epochId;
    /** The viewID of the pivot replicated by this message */
    protected long viewId;

    /** Needed for externalization */
    public EmptyInitialDiscoveryMessage() {
        // NOOP
    }

    public EmptyInitialDiscoveryMessage(long viewID, String pivotID, String applicationID, long epochID) {
        super();
        this.viewId = viewID;
        this.pivotId = pivotID;
        this.epochId = epochID;
        this.applicationId = applicationID;
    }

    @Override
    public IEpoch getEpoch() {
        // A new Epoch is built from the stored id on every call, so two calls return distinct
        // objects for the same epoch.
        return new Epoch(this.epochId);
    }

    @Override
    public String getPivotId() {
        return pivotId;
    }

    @Override
    public String getApplicationId() {
        return this.applicationId;
    }

    @Override
    public long getViewId() {
        return viewId;
    }

    @Override
    public List<? extends IDimension<? extends IHierarchy>> getDimensions() {
        // Always empty, which matches isEmtpy returning true.
        return Collections.emptyList();
    }

    @Override
    public Class<IDistributedHierarchyManager> getContextType() {
        return IDistributedHierarchyManager.class;
    }

    @Override
    protected Void compute(IActivePivotSession session) throws Exception {
        // The context type requested is the one given by getContextType.
        final IDistributedHierarchyManager manager = getLocalContext();
        if (manager != null) {

            // The sender address is inherited state and is checked only once a manager has been
            // found. A missing context is reported first, by the else branch.
            if (this.broadcastingAddress == null) {
                throw new QuartetRuntimeException("The address of the originating broadcasting instance is null!");
            }

            manager.applyInitialDiscoveryMessageAsync(this);

        } else {
            throw new QuartetRuntimeException("Could not find context of type " + IDistributedHierarchyManager.class);
        }

        // The result type is Void, so success always yields null.
        return null;
    }

    @Override
    public Void processReplies(Collection<IBroadcastResult<Void>> answers) throws Exception {
        // NOOP, we don't expect answers
        return null;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        super.writeExternal(out);

        // Written order is epoch, view, pivot, application. writeUTF throws NullPointerException
        // on a null pivotId, which is why pivotId must be non-null, and it rejects strings longer
        // than 65535 encoded bytes. applicationId goes through writeObject, so null is allowed.
        out.writeLong(this.epochId);
        out.writeLong(viewId);
        out.writeUTF(pivotId);
        out.writeObject(applicationId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Reads must mirror writeExternal exactly; swapping the two longs would silently exchange
        // epoch and view ids.
        this.epochId = in.readLong();
        viewId = in.readLong();
        pivotId = in.readUTF();
        // A null applicationId written by writeObject comes back as null, and the cast accepts it.
        applicationId = (String) in.readObject();
    }

    @Override
    public IBroadcastMessage<IActivePivotSession, Void, Void, IDistributedHierarchyManager> copyForRemoteExecution() {
        // Remote copies rely on the superclass clone, so the fields above travel with the copy as
        // that clone provides.
        return super.clone();
    }

    @Override
    public boolean isEmtpy() {
        return true;
    }

    @Override
    public boolean isSchemaDiscovery() {
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder str = new StringBuilder();
        str.append(this.getClass().getSimpleName()).append(" [");
        str.append("pivotId=").append(pivotId).append(", ");
        str.append("application=").append(applicationId).append(", ");
        // The epoch is printed through a freshly built Epoch rather than the raw long.
        str.append("epoch=").append(getEpoch()).append(", ");
        str.append("viewId=").append(viewId).append(", ");
        str.append("broadcastingAddress=").append(broadcastingAddress).append("]");
        return str.toString();
    }
}
