package com.selsaren.messenger.impl;

import com.selsaren.distribution.impl.MessengerUtil;
import com.selsaren.messenger.IAddress;
import com.selsaren.messenger.IDistributedMessenger;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.ISessionProvider;
import com.syvirel.biz.pivot.definitions.IClusterDefinition;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plug-in for the messengers.
 * <p>
 * Registers the {@link NettyMessenger} of each node type under the key that
 * {@link MessengerUtil#createMessenger(com.syvirel.biz.pivot.IMultiVersionActivePivot, IAddress.NodeType, IClusterDefinition)}
 * asks for, e.g. <code>NETTY[DATA]</code>. The messenger is created from the id of the cube, the cube (which provides
 * the sessions) and the cluster definition.
 */
@QuartetExtendedPlugin(
		intf = IDistributedMessenger.class,
		description = "")
public class DistributedMessengerExtendedPlugin extends ExtendedPlugin<IDistributedMessenger> {

	private static final long serialVersionUID = 1L;

	/* Class constructor */
	@SuppressWarnings("unchecked")
	public DistributedMessengerExtendedPlugin() {
		for (IAddress.NodeType nodeType : IAddress.NodeType.values()) {
			add(MessengerUtil.createMessengerVariablePluginKey(NettyMessenger.PLUGIN_KEY, nodeType),
					"Netty messenger of a " + nodeType + " node",
					args -> new NettyMessenger<>((String) args[0], (ISessionProvider<IActivePivotSession>) args[1], (IClusterDefinition) args[2], nodeType.name()));
		}
	}

}
