/*
 * IBMPluginManager.registerPlugin fires this right after adding the plugin, so handlers can read
 * the plugin back through getPlugin.
 */
package com.ibm.mobile.services.core.internal.events;

import com.ibm.mobile.services.core.internal.plugins.IBMBaaSPlugin;

/**
 * Fired when a plugin has been registered.
 */
public class IBMPluginRegisteredEvent extends IBMBaseEvent {

	private final IBMBaaSPlugin plugin;

	public IBMPluginRegisteredEvent(IBMBaaSPlugin plugin) {
		this.plugin = plugin;
	}

	public IBMBaaSPlugin getPlugin() {
		return plugin;
	}
}
