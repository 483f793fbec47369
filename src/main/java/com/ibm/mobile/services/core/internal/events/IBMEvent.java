/*
 * Events that IBMEventManager hands to its handlers expose a name and a time.
 */
package com.ibm.mobile.services.core.internal.events;

import java.util.Date;

public interface IBMEvent {
	public String getName();

	public Date getTime();
}
