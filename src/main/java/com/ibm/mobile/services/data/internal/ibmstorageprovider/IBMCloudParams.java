/*
 * Holds a required user id plus optional validation and OAuth-style credential strings for a cloud
 * storage connection, and converts them from and to a string-keyed map. fromDictionary rejects a
 * missing or empty "userid", then copies the seven other keys as they are, so an absent key sets
 * its field to null. toDictionary writes back only the non-null fields under the same keys. Every
 * accessor and both conversions synchronize on the instance, so a reader on another thread never
 * sees a partly applied fromDictionary.
 */
package com.ibm.mobile.services.data.internal.ibmstorageprovider;

import com.ibm.mobile.services.data.IBMDataConnectionParams;
import com.ibm.mobile.services.data.IBMDataFileException;
import com.ibm.mobile.services.data.internal.nls.ResBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@link IBMCloudParams} is a class that manages cloud storage connection parameters.
 */
final class IBMCloudParams implements IBMDataConnectionParams {

	/** The userid */
	private String mUserId;

	/** The WLValidateURL */
	private String mWLValidateURL;
	
	/** The WLValidateAdapter */
	private String mWLValidateAdapter;

	/** The WLValidateToken userId */
	private String mWLUserId;

	/** The mWLValidateToken */
	private String mWLValidateToken;
	
	/** The mTWOauthUserId */
	private String mTWOauthUserId;
	
	/** The mTWOauthToken */
	private String mTWOauthToken;
	
	/** The mTWOauthSecret */
	private String mTWOauthSecret;


	synchronized String getUserId() {
		return mUserId;
	}
	
	synchronized String getWLValidateURL() {
		return mWLValidateURL;
	}
	
	synchronized String getWLValidateAdapter() {
		return mWLValidateAdapter;
	}
	
	synchronized String getWLValidateUserId() {
		return mWLUserId;
	}
	
	synchronized String getWLValidateToken() {
		return mWLValidateToken;
	}
	
	synchronized String getTWOauthUserId() {
		return mTWOauthUserId;
	}
	
	synchronized String getTWOauthToken() {
		return mTWOauthToken;
	}
	
	synchronized String getTWOauthSecret() {
		return mTWOauthSecret;
	}

	synchronized void fromDictionary(Map<String, Object> parameters) throws IBMDataFileException {

		if (parameters == null) {
			throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
		}
		// A value that is not a String under any of these keys makes the cast throw
		// ClassCastException, not IBMDataFileException.
		final String userId = (String) parameters.get("userid");
		if (userId == null || userId.isEmpty()) {
			throw new IBMDataFileException("com.ibm.cloud.storage", ResBundle.getString(4));
		}
		
		// No field is assigned until the user id has passed its check, so a rejected map leaves
		// every earlier value in place.
		mUserId = userId;		
		
		// The optional keys replace the old values even when absent: a second call without
		// "wlvalidateurl" clears a URL set by the first.
		mWLValidateURL = (String) parameters.get("wlvalidateurl");
		mWLValidateAdapter = (String) parameters.get("wlvalidateadapter");
		mWLUserId = (String) parameters.get("wluserid");
		mWLValidateToken = (String) parameters.get("wlvalidatetoken");
		mTWOauthUserId = (String) parameters.get("twoauthuserid");
		mTWOauthToken = (String) parameters.get("twoauthtoken");
		mTWOauthSecret = (String) parameters.get("twoauthtokensecret");
		
	}
	/**
	 * @see com.ibm.mobile.services.data.IBMDataConnectionParams#toDictionary()
	 */
	@Override
	public synchronized Map<String, Object> toDictionary() {
		// A new map is built on each call, so a caller that edits the result does not change this
		// object.
		final Map<String, Object> dict = new HashMap<String, Object>();

		// Only parameters that are set are added.
		if (getUserId() != null) {
			dict.put("userid", getUserId());
		}
		if (getWLValidateURL() != null) {
			dict.put("wlvalidateurl", getWLValidateURL());
		}
		if (getWLValidateAdapter() != null) {
			dict.put("wlvalidateadapter", getWLValidateAdapter());
		}
		if(getWLValidateUserId() != null){
			dict.put("wluserid", getWLValidateUserId());
		}
		if(getWLValidateToken() != null){
			dict.put("wlvalidatetoken", getWLValidateToken());
		}
		if(getTWOauthUserId() != null){
			dict.put("twoauthuserid", getTWOauthUserId());
		}
		if(getTWOauthToken() != null){
			dict.put("twoauthtoken", getTWOauthToken());
		}
		if(getTWOauthSecret() != null){
			// The key "twoauthtokensecret" is the one fromDictionary reads, so a map from
			// toDictionary can be fed back into fromDictionary unchanged.
			dict.put("twoauthtokensecret", getTWOauthSecret());
		}
		return dict;
	}
}
