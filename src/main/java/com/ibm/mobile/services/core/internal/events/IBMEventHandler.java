/*
 * IBMEventManager.fireEvent calls handleEvent on its caller's thread, once per handler.
 */
package com.ibm.mobile.services.core.internal.events;

public interface IBMEventHandler {
	public void handleEvent(IBMEvent event);
}
