package com.ibm.mobile.services.core.internal.plugins;

import com.ibm.mobile.services.core.internal.events.IBMEventManager;
import com.ibm.mobile.services.core.internal.events.IBMPluginRegisteredEvent;
import com.ibm.mobile.services.core.plugins.security.IBMSecurityProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered plugins in registration order. Where one plugin of a type is asked for,
 * the last registered one wins, so a later registration overrides a default.
 */
public final class IBMPluginManager {

	private static final IBMPluginManager instance = new IBMPluginManager();

	private final List<IBMBaaSPlugin> plugins = new CopyOnWriteArrayList<IBMBaaSPlugin>();

	private IBMPluginManager() {
	}

	public static IBMPluginManager getInstance() {
		return instance;
	}

	/**
	 * Registers the plugin, then tells the event handlers with an IBMPluginRegisteredEvent.
	 */
	public void registerPlugin(IBMBaaSPlugin plugin) {
		plugins.add(plugin);
		IBMEventManager.getInstance().fireEvent(new IBMPluginRegisteredEvent(plugin));
	}

	/**
	 * @return the last registered plugin of this type, or null when there is none.
	 */
	public <T> T getPluginByClass(Class<T> type) {
		List<T> found = getPluginsByClass(type);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/**
	 * @return every plugin of this type in registration order; empty when there is none.
	 */
	public <T> List<T> getPluginsByClass(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (IBMBaaSPlugin plugin : plugins) {
			if (type.isInstance(plugin)) {
				found.add(type.cast(plugin));
			}
		}
		return found;
	}

	public IBMSecurityProvider getSecurityProvider() {
		return getPluginByClass(IBMSecurityProvider.class);
	}
}
