package com.selsaren.messenger;

/**
 * Marker interface to tell that a message can be cancelled.
 * This means that the broadcast message will be completed exceptionally as soon as the Netty Future fails.
 * 
 * The difference between this interface and {@link ICancellableResultMessage} is that onSuccess and onFailure methods
 * of the broadcast message will be invoked only when all node have responded (successfully or not)
 * or failed to send the message (for this node).
 * 
 *
 */
public interface ICancellableMessage { }
