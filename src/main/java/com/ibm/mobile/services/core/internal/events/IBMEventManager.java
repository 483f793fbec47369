package com.ibm.mobile.services.core.internal.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered handler, on the caller's thread. A handler may register
 * another while an event is handed out; the new one gets the next events.
 */
public final class IBMEventManager {

	private static final IBMEventManager instance = new IBMEventManager();

	private final List<IBMEventHandler> handlers = new CopyOnWriteArrayList<IBMEventHandler>();

	private IBMEventManager() {
	}

	public static IBMEventManager getInstance() {
		return instance;
	}

	public void registerEventHandler(IBMEventHandler handler) {
		handlers.add(handler);
	}

	public void fireEvent(IBMEvent event) {
		for (IBMEventHandler handler : handlers) {
			handler.handleEvent(event);
		}
	}
}
