package com.selsaren.distribution;

import com.selsaren.messenger.message.impl.DistributedMessagesDescription;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.List;
import java.util.Set;

/**
 * Contributes on the creation of {@link ILocalityIdentifier} for a given initial SchemaDiscovery.
 * Notifies the existence of new applications.
 * Registers all hierarchies from incoming discovery.
 */
public interface ILocalityIdentifierFactory extends IExtendedPluginValue {

	/**
	 * Create an instance of {@link ILocalityIdentifier}
	 *
	 * @param viewId View ID
	 * @param cubeNames  full cube name (ie. cube + groups.group1.groups.group2 ...)
	 * @return a new {@link ILocalityIdentifier}
	 */
	ILocalityIdentifier createIdentifier(long viewId, Set<String> cubeNames);

	/**
	 * Adds a new application to the cube and registers the given HierarchyDescriptions.
	 *  @param hierarchies a {@link Iterable} of {@link IHierarchy}
	 * @param hierarchiesDescriptions a list of all known {@link DistributedMessagesDescription.HierarchyDescription}
	 * @param cubeName cube name
	 * @param application name of the new application
	 * @param viewId View ID
	 */
	void addNewDataCube(List<? extends IHierarchy> hierarchies, List<? extends DistributedMessagesDescription.HierarchyDescription> hierarchiesDescriptions, String cubeName, String application, long viewId);

	/**
	 * If all hierarchies matches with the local hierarchies, contribute to the manager otherwise, reject with an exception
	 *
	 * @param hierarchies local {@link IHierarchy} to be contributed
	 * @param hierarchiesWithRemoteApplication a {@link Iterable} of {@link IHierarchy} from the specified application
	 * @param applicationId ID of the application
	 * @param viewId View ID
	 */
	void validateAndContributeHierarchies(List<? extends IHierarchy> hierarchies, List<? extends IHierarchy> hierarchiesWithRemoteApplication, String applicationId, long viewId);

	/**
	 * Delete the members from the hierarchies and remove their aggregation items.
	 *
	 * @param membersToRemove    dimension, hierarchy, level and members to delete
	 * @param hierarchiesToQuery hierarchies to query for their members
	 * @param viewId View ID / application ID
	 * @param removeAllMembers If all members should be removed from the hierarchies.
	 */
	void removeMembersFromCube(Set<String> membersToRemove, List<? extends DistributedMessagesDescription.HierarchyDescription> hierarchiesToQuery, long viewId, boolean removeAllMembers);

	/**
	 * Defines if this measure is natively manage by the distribution module.
	 *
	 * @param measureName Measure name
	 * @return true if it is a native measure.
	 */
	boolean isNativeMeasure(String measureName);
}
