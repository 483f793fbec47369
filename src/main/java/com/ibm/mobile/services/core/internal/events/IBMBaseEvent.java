/*
 * Base event whose name is the runtime subclass's full class name and whose time is its creation.
 */
package com.ibm.mobile.services.core.internal.events;

import java.util.Date;

public abstract class IBMBaseEvent implements IBMEvent {
	private final Date date = new Date();

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public Date getTime() {
		return date;
	}

}
