package com.selsaren.distribution.impl;

import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IDistributedMessenger;
import com.selsaren.messenger.IInstanceDistributionManager;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.biz.pivot.definitions.IMessengerDefinition;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.jgroups.util.Util;

public class MessengerUtil {

	/**
	 * Plugin key for {@link IInstanceDistributionManager} (see {@link IMessengerDefinition#getProperties()}). Not mandatory.
	 */
	public static final String INSTANCE_DISTRIBUTION_MANAGER_PLUGIN_KEY = "instanceDistributionManagerPluginKey";

	/**
	 * Plugin key for {@link IDistributedMessenger} (see {@link IMessengerDefinition#getPluginKey()}). See also
	 * {@link #createMessengerVariablePluginKey(String, IAddress.NodeType)}
	 */
	public static final String MESSENGER_KEY = "messengerPluginKey";

	public static final String SECURITY_MESSENGER_KEY = "securityMessengerPluginKey";

	/** Plugin key variable start. */
	protected static final String VARIABLE_START = "[";

	/** Plugin key variable end. */
	protected static final String VARIABLE_END = "]";

	public static final String WILDCARD_ADDRESS = new InetSocketAddress(0).getAddress().getHostAddress();

	public static final char ADDRESS_SEPARATOR = '_';

	/**
	 * Create a {@link IDistributedMessenger}.
	 *
	 * @param mvPivot the {@link IMultiVersionActivePivot}
	 * @param nodeType the {@link IAddress.NodeType}
	 * @param clusterDefinition the cluster definition (see : {@link IClusterDefinition#getMessengerDefinition()}
	 * @return the {@link IDistributedMessenger}
	 */
	public static IDistributedMessenger<IActivePivotSession> createMessenger(final IMultiVersionActivePivot mvPivot, final IAddress.NodeType nodeType, final IClusterDefinition clusterDefinition) {
		final IExtendedPlugin<IDistributedMessenger> plugin = Registry.getExtendedPlugin(IDistributedMessenger.class);
		final IMessengerDefinition messengerDefinition = clusterDefinition.getMessengerDefinition();

		final String messengerKey = messengerDefinition.getPluginKey();
		return (IDistributedMessenger<IActivePivotSession>) ((IFactoryValue) plugin.valueOf(createMessengerVariablePluginKey(messengerKey, nodeType))).create(mvPivot.getId(), mvPivot, clusterDefinition);
	}

	/**
	 * Create the {@link IInstanceDistributionManager} for data nodes.
	 *
	 * @param pivot the {@link IMultiVersionActivePivot}
	 * @param nodeType the {@link IAddress.NodeType}
	 * @param clusterDefinition the cluster definition (see : {@link IClusterDefinition#getMessengerDefinition()}
	 * @return the created {@link IInstanceDistributionManager}
	 */
	public static IInstanceDistributionManager createInstanceDistributionManager(final IMultiVersionActivePivot pivot, final IAddress.NodeType nodeType,
			final IClusterDefinition clusterDefinition) {
		if (nodeType == IAddress.NodeType.QUERY) {
			return null; // null means no automatic data distribution.
		}

		final IExtendedPlugin<IInstanceDistributionManager> plugin = Registry.getExtendedPlugin(IInstanceDistributionManager.class);
		final String distributionManagerKey = getPropertyValue(clusterDefinition.getMessengerDefinition(), INSTANCE_DISTRIBUTION_MANAGER_PLUGIN_KEY,
				"DATA_DISTRIBUTION_MANAGER");
		return (IInstanceDistributionManager) ((IFactoryValue) plugin.valueOf(distributionManagerKey)).create(pivot, clusterDefinition);
	}

	/**
	 * Creates a plugin key for {@link IDistributedMessenger} that has a variable for the {@link IAddress.NodeType}.
	 *
	 * @param pluginKey the plugin key (see: {@link IMessengerDefinition#getPluginKey()})
	 * @param nodeType the {@link IAddress.NodeType}
	 * @return new plugin key for {@link IDistributedMessenger}
	 */
	public static String createMessengerVariablePluginKey(final String pluginKey, final IAddress.NodeType nodeType) {
		final StringBuilder sb = new StringBuilder();
		sb.append(pluginKey).append(VARIABLE_START).append(nodeType.name()).append(VARIABLE_END);
		return sb.toString();
	}

	/* Helpers. */

	public static String getPropertyValue(final IMessengerDefinition messengerDefinition, final String propertyKey, final String defaultValue) {
		final Properties props = messengerDefinition.getProperties();
		if (props != null) {
			final String v = props.getProperty(propertyKey);
			if (v != null) {
				return v;
			}
		}
		return defaultValue;
	}

	public static boolean getPropertyValue(final IMessengerDefinition messengerDefinition, final String propertyKey, final boolean defaultValue) {
		final Properties props = messengerDefinition.getProperties();
		if (props != null) {
			final String v = props.getProperty(propertyKey);
			if (v != null) {
				return Boolean.parseBoolean(v);
			}
		}
		return defaultValue;
	}

	public static String generateLocalName(final String prefix) {
		String retval = null;

		try {
			retval = Util.shortName(InetAddress.getLocalHost().getHostName());
		} catch (final Throwable t) {
		}

		if (retval == null) {
			try {
				retval = Util.shortName(InetAddress.getByName(null).getHostName());
			} catch (final Throwable t) {
				retval = "localhost";
			}

		}

		final long counter = Util.random(Short.MAX_VALUE * 2);

		if ((prefix == null) || prefix.isEmpty()) {
			return new StringBuilder().append(retval).append(ADDRESS_SEPARATOR).append(counter).toString();
		} else {
			return new StringBuilder().append(retval).append(ADDRESS_SEPARATOR).append(prefix).append(ADDRESS_SEPARATOR).append(counter).toString();
		}
	}
}
