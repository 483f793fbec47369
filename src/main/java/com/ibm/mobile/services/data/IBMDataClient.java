package com.ibm.mobile.services.data;

import android.content.Context;

import com.ibm.mobile.services.data.internal.CLClientManager;

/**
 * This class provides access to the managers for the client data.
 */
public final class IBMDataClient {

	/**
	 * Key for userid value for client data
	 * 
	 */
	public static final String CL_USERID_KEY = "userid";

	/**
	 * Key for live sync enabled value for client data
	 * 
	 */
	public static final String CL_LIVE_SYNC_ENABLE_KEY = "livesync";

	/**
	 * Hard-coded public userid value
	 * 
	 */
	public static final String HARD_CODE_PUBLIC_USERID = "publicuser";

	/**
	 * Returns the client data manager associated with the given context
	 * 
	 * @param ctx
	 *            the application context
	 * @return The client data manager for the given context
	 */
	public static IBMDataClientManager getManager(Context ctx) {
		// Delegates to CLClientManager. The userid and livesync keys above name entries in the
		// options map passed to connect.
		return CLClientManager.getManager(ctx);
	}

	// Since this is a static-only class, private empty constructor prevents instantiation
	private IBMDataClient() {

	}
}
