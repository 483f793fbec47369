/*
 * Keeps the client-side state of one data object and queues its save, delete and read requests.
 * Each value sits in one of three layers: local edits not yet saved (mDirtyValues), values held by
 * queued update requests (mClientSavedValues) and the attributes last received from the server
 * (mServerVersion). Reads check the layers in that order, so the newest local value wins. Each
 * save, delete or refresh appends a DataRequest to mPendingActionArray and registers the object
 * with the DataServiceInternal singleton. Saves then call scanSaves, which merges unsent updates
 * and rebuilds the saved layer. The local-store methods and the AsyncTask helper write this state
 * to SQLite as JSON and read it back, so pending objects can be queued again.
 */
package com.ibm.mobile.services.data.internal;

import android.os.AsyncTask;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectDelegate;
import com.ibm.mobile.services.data.IBMObjectResult;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataServiceObjectInternal {

	/**
	 * Values set through setObject that no save has taken yet; setObject writes here and
	 * processSaves empties it.
	 */
	JSONObject mDirtyValues;
    /**
     * Union of the updates in every pending update request, rebuilt by scanSaves; it holds values
     * sent but not yet acknowledged.
     */
    JSONObject mClientSavedValues;

    /**
     * Maps a key to its IBMDataRelation, created on first use by getRelationForKey; processSaves
     * reads it for dirty relations.
     */
    JSONObject mRelations;
    /**
     * Merged RelationUpdates of the pending update requests, rebuilt by scanSaves; after a
     * local-store restore its values are plain JSON objects.
     */
    JSONObject mClientSavedRelations;

    /**
     * Deserialized attributes of the last server payload, replaced as a whole by
     * applyServerVersionFrom.
     */
    JSONObject mServerVersion;

    private String mClassName;
    private String mObjectId;
    private String mVersion;
    private Time mModifiedAt;
    private Time mCreatedAt;

    private boolean mDeleted;
    private boolean mIsDataAvailable;
    
    /**
     * Requests queued for this object in the order they were made; scanSaves may fold unsent
     * updates into an earlier one and remove them.
     */
    List<DataRequest> mPendingActionArray = new ArrayList<DataRequest>();
    
    /**
     * Creates a new local object with a random UUID as its id and data that can be read and
     * written at once.
     */
    public DataServiceObjectInternal (String className)
    {
    	mDirtyValues = new JSONObject();
        mClientSavedValues = new JSONObject();

        mRelations = new JSONObject();
        mClientSavedRelations = new JSONObject();

        mServerVersion = new JSONObject();
        mClassName = className;
        mObjectId = UUID.randomUUID().toString();
        mIsDataAvailable = true;
        // The text "null" is not a Java null: getQuery checks for it, and saves accept it because
        // they reject only a Java null.
        mVersion = "null"; // mark the instance not pushed to server
    }
    
    /**
     * Refers to an object known by id; mVersion stays null and mIsDataAvailable false, so reads
     * and writes throw, and saves throw until applyServerVersionFrom supplies a version.
     */
    public DataServiceObjectInternal(String className, String objectId)
    {
    	 mDirtyValues = new JSONObject();
         mClientSavedValues = new JSONObject();

         mRelations = new JSONObject();
         mClientSavedRelations = new JSONObject();
         mServerVersion = new JSONObject();
         mClassName = className;
         mObjectId = objectId;
    }
    
    
    /**
     * Register delegate to be notified of data changes
     * @param dataObjectDelegate delegate to notify
     */
    public static void registerObjectDelegate (IBMDataObjectDelegate dataObjectDelegate)
    {
        DataServiceInternal.getSingleton().registerObjectDelegate (dataObjectDelegate);
    }

    /**
     * Unregisters a delegate from receiving updates
     */
    public static void unregisterObjectDelegate (IBMDataObjectDelegate dataObjectDelegate)
    {
        DataServiceInternal.getSingleton().unregisterObjectDelegate (dataObjectDelegate);
    }
    
    
    /**
     * Turns a server payload into an object: it reuses the cached instance with the same objectId
     * if one exists, otherwise it builds one, then overwrites its server layer from the payload.
     */
    public static IBMDataObject objectFromPayload(JSONObject payload,
			ArrayList<Callback<IBMDataObject>> cb) throws IBMDataException {
    	
    	String className = payload.optString("className", null);
    	String objectId = payload.optString("objectId", null);
    	
    	// Only the class name is required here; a missing objectId skips the cache lookup, and
    	// applyServerVersionFrom then throws for the missing id.
    	if ( className == null )
		{
			throw new IBMDataException (String.format (Messages.errorObjectNoClassName, "objectFromPayload"));
		}
    	
    	 IBMDataObject obj = null;
    	 
    	 
    	    if ( objectId != null )
    	    {
    	        obj = DataServiceInternal.getSingleton().objectFromCache(objectId);
    	    }

    	    if ( obj == null )
    	    {
                // A class registered for this name is created through its no-argument constructor;
                // any reflection failure is wrapped in IBMDataException.
                Class specializationClass = DataServiceInternal.getSingleton().specializationFor(className);
                if ( specializationClass != null )
                {
                	try {
                		obj = (IBMDataObject) specializationClass.newInstance();
                	}
                	catch(Exception e)
                	{
                		throw new IBMDataException (e);
                	}
                }
                else
                {
                    obj = new IBMDataObject(className);
                }

    	    }

    	    // Runs for cached instances as well, so an object already in memory gets the newer
    	    // server attributes.
    	    obj.getInternal().applyServerVersionFrom(payload, cb);
    	    return obj;

	}

	/**
     * Getter function for the objectId
     */
    public String getObjectId ()
    {
    	return mObjectId;
    }

    public String getVersion ()
    {
        return mVersion;
    }

    /**
     * Getter function for the className
     */
    public String getClassName ()
    {
    	return mClassName;
    }

    /**
     * Getter function for the modification time
     */
    public Time getModifiedTime ()
    {
    	return mModifiedAt;
    }

    /**
     * Getter function for the creation time
     */
    public Time getCreatedTime ()
    {
    	return mCreatedAt;
    }

    /**
     * Getter function for the deleted flag
     */
    public boolean isDeleted ()
    {
    	return mDeleted;
    }

    public void setDeleted (boolean flag)
    {
        mDeleted = flag;
    }

    public boolean isDataAvailable ()
    {
    	return mIsDataAvailable;
    }

	@SuppressWarnings("unchecked")
	public <U extends IBMDataObject> IBMQuery<U> getQuery ()
	{
		// Returns null while the object has never been pushed, since there is then no server id to
		// query.
		return "null".equals(mVersion) ? null : (IBMQuery<U>)IBMQuery.queryForObjectId(mObjectId);
	}

	/**
	 * Creates the relation on first request and stores it, so later calls for the same key return
	 * the same instance and its pending changes are kept.
	 */
	public IBMDataRelation getRelationForKey(String key, IBMDataObject obj) throws IBMDataException 
	{
		IBMDataRelation ret = (IBMDataRelation)mRelations.opt(key);
	    if ( ret == null )
	    {
	        ret = new IBMDataRelation(key, obj);
	        try
	        {
	        	mRelations.put(key, ret);
	        }
	        catch (JSONException error)
	        {
	        	throw new IBMDataException(error);
	        }
	    }

	    return ret;
	}
	
	@SuppressWarnings("unchecked")
    public boolean reapplySaves (IBMDataObject object, Map<String, Object> unsavedJSONValues, Map<String, Object> dirtyValues) throws IBMDataException
    {
        boolean reapplied = false;
        if ( mDeleted == false )
        {
            // The dirty values go back to the dirty layer; the unsaved values become the body of a
            // new update request.
            mDirtyValues = new JSONObject(dirtyValues);

            DataRequest r = DataRequest.request(DataRequest.DataRequestType.DataRequestType_Update, object);
            // The check comes after the request is built but before it is queued, so a throw
            // leaves the queue unchanged.
            if ( mVersion == null )
            {
                throw new IBMDataException(String.format(Messages.errorSaveNoVersion, "reapplySaves"));
            }

            r.mUpdates = new JSONObject(unsavedJSONValues);
            r.mRelationUpdates = new JSONObject();
            // The request starts with no callbacks, so no caller is told when it finishes unless
            // scanSaves merges a later request's callbacks into it.
            r.mCallbacks = new ArrayList<Callback<IBMDataObject>>();
            mPendingActionArray.add(r);
            // Merges this request with any other unsent update and recomputes mClientSavedValues
            // before the object is registered as pending.
            scanSaves();
            DataServiceInternal.getSingleton().addPendingObject(object);
            reapplied = true;
        }

        return reapplied;
    }
	
	 /**
     * Asynchronously send the changes made to this IBMDataObject instance up to the server.
     * @param cb callback to invoke
     */
	public <U extends IBMDataObject> void saveInBackground(
			final IBMDataObject object, final IBMObjectResult<U> cb) throws IBMDataException {
		
		processSaves (object, cb, mDirtyValues, mRelations);
	}

	/**
	 * Builds one update request from the given value and relation maps, queues it and registers
	 * the object as pending. saveInBackground passes the dirty layer and reSaveInBackground passes
	 * the client-saved layer.
	 */
	private <U extends IBMDataObject> void processSaves(final IBMDataObject object,
			final IBMObjectResult<U> cb, JSONObject jsonDirtyObj, JSONObject jsonObjRels)
			throws IBMDataException {
		DataRequest<U> r = DataRequest.request(
				DataRequest.DataRequestType.DataRequestType_Update, object);
		r.mCallbacks = new ArrayList<Callback<U>>();
		// Adapts the list-based request callback to the single-object result interface by passing
		// on the first element of the list.
		r.mCallbacks.add(new Callback<U>() {
			@Override
			public void onResult(List<U> objects) {
				if (cb != null) {
					cb.onResult(objects.get(0));
				}
			}

			@Override
			public void onError(IBMDataException error) {
				if (cb != null) {
					cb.onError(error);
				}
			}
		});

		if (mVersion == null) {
			throw new IBMDataException(String.format(
					Messages.errorSaveNoVersion, "saveInBackgroundWithCallback"));
		}

		// Each value is converted with getJSONSerializedObject; the first value that cannot be
		// serialized aborts the whole save before anything is queued.
		r.mUpdates = new JSONObject();
		Iterator<?> keys = jsonDirtyObj.keys();
		try {
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object value = jsonDirtyObj.opt(key);
				Object serialized_value = getJSONSerializedObject(value);
				r.mUpdates.put(key, serialized_value);
			}
		} catch (JSONException error) {
			throw new IBMDataException(error);
		}

		// Dirty values are cleared only after every value serialized, and only when they are what
		// was sent (a re-save sends the client-saved values). If one fails, the method throws
		// first and the dirty values stay for a later save.
		if (jsonDirtyObj == mDirtyValues) {
			mDirtyValues = new JSONObject();
		}

		r.mRelationUpdates = new JSONObject();
		keys = jsonObjRels.keys();
		try {
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// Values in mRelations are normally IBMDataRelation instances; only dirty ones are
				// sent, and their pending changes are cleared once copied into the request.
				Object value = jsonObjRels.get(key);
				if (!(value instanceof IBMDataRelation)) {
					// Unsent relation changes restored from the local store are sent as they are.
					r.mRelationUpdates.put(key, RelationUpdates.fromJSON((JSONObject) value));
					continue;
				}
				IBMDataRelation rel = (IBMDataRelation) value;
				if (rel.isDirty()) {
					r.mRelationUpdates.put(key, rel.getUpdates());
					rel.clearUpdates();
				}
			}
		} catch (JSONException error) {
			throw new IBMDataException(error);
		}

		// Queue, merge, register: scanSaves must see this request in the queue to fold it into an
		// earlier unsent update and to count it in the saved layer.
		mPendingActionArray.add(r);
		scanSaves();
		DataServiceInternal.getSingleton().addPendingObject(object);
	}
	
	 /**
     * Fetch changes from the server for this IBMDataObject if its data is not available yet.
     * @param cb callback to invoke
     */
	public <U extends IBMDataObject> void fetchIfNecessaryInBackgroundWithCallback(final IBMDataObject object, final IBMObjectResult<IBMDataObject> cb) throws IBMDataException
	{
	    if ( mIsDataAvailable == false ) 
	    {
	    	 refreshInBackground(object, new IBMObjectResult<IBMDataObject>()
	 	    {
	 	        public void onResult (IBMDataObject obj)
	 	        {
	 	            // The flag is set on the object given to the callback, which is the object the
	 	            // read request returns.
	 	            obj.getInternal().mIsDataAvailable = true;
	 	            if ( cb != null )
	 	            {
	 	            	cb.onResult (obj);
	 	            }
	 	        }

	 	        public void onError (IBMDataException error)
	 	        {
	 	            if ( cb != null )
	 	            {
	 	            	cb.onError (error);
	 	            }
	 	        }

	 	    });
	    }

	    else
	    {
	    	if ( cb != null )
	    	{
	    		cb.onResult (object);
	    	}
	    }
	}
	
	 /**
	  * Returns a placeholder with only class and id set: a cached instance is returned unchanged,
	  * otherwise a new instance is marked as not loaded, so reads throw until a fetch fills it.
	  */
	 protected static IBMDataObject getSkeletalIBMDataObject (String className, String objectId) throws IBMDataException
	    {
	        IBMDataObject obj = null;

	        if ( objectId != null )
	        {
	            obj = DataServiceInternal.getSingleton().objectFromCache(objectId);
	            if ( obj != null )
	            {
	                return obj;
	            }
	        }

            Class<?> specializationClass = DataServiceInternal.getSingleton().specializationFor(className);
            if ( specializationClass != null )
            {
            	try {
            		obj = (IBMDataObject)specializationClass.newInstance();
            	}
            	catch(Exception e)
            	{
            		throw new IBMDataException (e);
            	}
            }
            else
            {
                obj = new IBMDataObject(className);
            }
	        

	        // Overwrites the random id and the "null" version marker from the no-argument
	        // constructor, so getQuery treats the placeholder as a server object.
	        obj.getInternal().mClassName = className;
	        obj.getInternal().mObjectId = objectId;
	        obj.getInternal().mIsDataAvailable = false;
	        return obj;
	    }
	
	 /**
	  * Converts one value to its JSON form through MBaasJSONSerialzation.
	  */
	 private Object getJSONSerializedObject(Object value) throws IBMDataException
	 {
		 Object serialized_value = MBaasJSONSerialzation.getJSONSerializableObject(value);
		 // A null result means the value's type cannot be serialized. The exception is thrown, and
		 // the caller reports it to the callback.
		 if(serialized_value == null) {
			 throw new IBMDataException(String.format(Messages.error_object_type_not_allowed, value));
		  }

		return serialized_value;
	}
	 
	/**
	 * Converts one payload attribute back to its client form. On failure it reports the same
	 * exception to every given callback and then throws it, so callers see both.
	 */
	private <U extends IBMDataObject> Object getJSONDeSerializedObject(Object serializable_object, ArrayList<Callback<U>> cb) throws IBMDataException
	 {
		Object deserialized_object = MBaasJSONSerialzation.getJSONDeSerializableObject(serializable_object);
		 if(deserialized_object == null) {
			String errorMessage = String.format(Messages.error_object_cannot_be_deserialized, serializable_object);
			IBMDataException errorExp = new IBMDataException(errorMessage);
			if ( cb != null )
			{
			      for(Callback<U> call:cb)
			      {
			    	  call.onError(errorExp); 
			      }
			}
			 throw errorExp;
		  }

		return deserialized_object;
	}
	
	 /**
     * Asynchronously delete the object on the server and the client's in-memory object.
     * @param cb callback to invoke
     */
	public <U extends IBMDataObject> void deleteInBackground(final IBMDataObject object, final IBMObjectResult<U> cb) throws IBMDataException { 

		mDeleted = true; 

		DataRequest<U> r = DataRequest.request(DataRequest.DataRequestType.DataRequestType_Delete, object);

		r.mCallbacks = new ArrayList<Callback<U>>();

		r.mCallbacks.add(new Callback<U>() {
            public void onResult (List<U> obj)
            {
                if ( cb != null )
                {
                    cb.onResult(obj.get(0));
                }
            }

            public void onError (IBMDataException error)
            {
                if ( cb != null )
                {
                    cb.onError(error);
                }
            }

        });

		mPendingActionArray.add(r);
		DataServiceInternal.getSingleton().addPendingObject(object);
	}
	
	/**
     * Asynchronously get the latest copy of the object from the 
     * server.
     * @param cb callback to invoke
     */
	public <U extends IBMDataObject> void refreshInBackground(final IBMDataObject object, final IBMObjectResult<U> cb) throws IBMDataException {
		 DataRequest<U> r = DataRequest.request(DataRequest.DataRequestType.DataRequestType_Read, object);
		    r.mCallbacks = new ArrayList<Callback<U>>();
		    r.mCallbacks.add(new Callback<U>() {
                public void onResult (List<U> obj)
                {
                    if ( cb != null )
                    {
                        cb.onResult(obj.get(0));
                    }
                }

                public void onError (IBMDataException error)
                {
                    if ( cb != null )
                    {
                        cb.onError(error);
                    }
                }

            });

		    mPendingActionArray.add(r);
		    DataServiceInternal.getSingleton().addPendingObject(object);
	}

	/**
     * Using a payload from the server, update an object so the client matches the server exactly
     */
    void applyServerVersionFrom (JSONObject json, ArrayList<Callback<IBMDataObject>> callbacks) throws IBMDataException
    {
        String className = json.optString("className", null);
        String objectId = json.optString("objectId", null);
        
        String version = json.optString("version", null);

        JSONObject attrs = json.optJSONObject("attributes");

        Time modifiedAt=null;
        Time createdAt=null;
        String timeStr;

         // A timestamp is read as RFC 3339 first; if that fails it is read as decimal epoch
         // milliseconds, so "1400000000000" sets the time by millisecond value. A string in
         // neither form throws NumberFormatException.
         timeStr = json.optString("modifiedAt", null);
        if(timeStr != null && !timeStr.equals(""))
        {
        	try
        	{
	        	modifiedAt = new Time();
	        	modifiedAt.parse3339(timeStr);
        	}
        	catch(TimeFormatException e)
        	{	
	        	modifiedAt = new Time();
	        	long datelong = Long.parseLong(timeStr, 10);
	        	modifiedAt.set(datelong);
        	}
        }

        timeStr = json.optString("createdAt", null);
        if(timeStr != null && !timeStr.equals(""))
        {
        	try
        	{
        		createdAt = new Time();
        		createdAt.parse3339(timeStr);
        	}
        	catch(TimeFormatException e)
        	{
        		createdAt=new Time();
        		long datelong = Long.parseLong(timeStr, 10);
        		createdAt.set(datelong); 
        	}
        }

        // All required fields are checked before any state changes, so a payload missing one
        // leaves the object untouched.
        if ( className == null )
        {
            throw new IBMDataException(String.format(Messages.errorObjectNoClassName, "applyServerVersionFrom"));
        }

        if ( objectId == null )
        {
            throw new IBMDataException(String.format(Messages.errorObjectNoId, "applyServerVersionFrom"));
        }

        if ( version == null )
        {
            throw new IBMDataException(String.format(Messages.errorSaveNoVersion, "applyServerVersionFrom"));
        }

        if ( attrs == null )
        {
            throw new IBMDataException(String.format(Messages.errorObjectNoAttributes, "applyServerVersionFrom"));
        }

        // An object never takes a different class name from the server; an instance with no class
        // name yet accepts any.
        if ( mClassName != null && mClassName.equals(className) == false )
        {
            throw new IBMDataException(String.format(Messages.errorObjectImmutableChange, mObjectId, objectId));
        }
      
        // The old server layer is dropped before the loop, so a failing attribute leaves a partial
        // server layer while the id, version and times keep their old values.
        mServerVersion = new JSONObject();

        Iterator<?> keys = attrs.keys();
        try{
        while ( keys.hasNext() )
        {
            String key = (String)keys.next();
            Object value = attrs.opt(key);
            Object deserialized_object = getJSONDeSerializedObject(value,callbacks);
            mServerVersion.put(key, deserialized_object);
        }
        }
        catch (JSONException error)
        {
        	throw new IBMDataException(error);
        }

        // The scalar fields are set only after every attribute has been deserialized.
        mClassName = className;
        mObjectId = objectId;
        mVersion = version;
        mModifiedAt = modifiedAt;
        mCreatedAt = createdAt;
    }

	@SuppressWarnings("unchecked")
	void scanSaves () throws IBMDataException
    {
        try
        {
	        {
	        // Iterates over a copy of the update requests, so removing merged requests from
	        // mPendingActionArray does not disturb the loop.
	        List<DataRequest> pendingUpdates = new ArrayList<DataRequest>();

	        for ( DataRequest r : mPendingActionArray )
	        {
	            if ( r.getRequestType() == DataRequest.DataRequestType.DataRequestType_Update )
	            {
	                pendingUpdates.add(r);
	            }
	        }

	        DataRequest req = null;

	        for ( DataRequest r : pendingUpdates )
	        {
	            // Sent requests are skipped here because their contents are already in flight and
	            // cannot be changed.
	            if ( r.isSent() == false )
	            {
	                if ( req == null )
	                {
	                    req = r;
	                }

	                else
	                {
	                    Iterator<?> keys = r.mUpdates.keys();
	                    while ( keys.hasNext() )
	                    {
	                        String key = (String)keys.next();
	                        // Because requests are merged in queue order, a key set in two saves
	                        // ends with the later value; for example a=1 then a=2 leaves a=2.
	                        req.mUpdates.put(key, r.mUpdates.opt(key));
	                    }

	                    keys = r.mRelationUpdates.keys();
	                    while ( keys.hasNext() )
	                    {
	                        String key = (String)keys.next();
	                        if ( req.mRelationUpdates.opt(key) == null )
	                        {
	                            req.mRelationUpdates.put(key, new RelationUpdates());
	                        }
	                        RelationUpdates u = (RelationUpdates)req.mRelationUpdates.get(key);
	                        u.merge((RelationUpdates)r.mRelationUpdates.opt(key));
	                    }

	                    req.mCallbacks.addAll(r.mCallbacks);
	                    r.mCallbacks.clear(); // prevent callbacks from being called twice
	                   // A merged request is taken out of the queue, so only the first unsent
	                   // update is sent, carrying all callbacks.
	                   mPendingActionArray.remove(r);
	                }
	            }
	        }
	    }
	    {
	        List<DataRequest> pendingUpdates = new ArrayList<DataRequest>();

	        for ( DataRequest r : mPendingActionArray )
	        {
	            if ( r.getRequestType() == DataRequest.DataRequestType.DataRequestType_Update )
	            {
	                pendingUpdates.add(r);
	            }
	        }

	        JSONObject newSavedValues = new JSONObject();
	        JSONObject newSavedRelations = new JSONObject();

	        for ( DataRequest r : pendingUpdates )
	        {
	            Iterator<?> keys = r.mUpdates.keys();
	            while ( keys.hasNext() )
	            {
	                String key = (String)keys.next();
	                // Requests later in the queue overwrite earlier ones per key, so the layer
	                // shows the newest pending value for each key.
	                newSavedValues.put(key, r.mUpdates.opt(key));
	            }

	            keys = r.mRelationUpdates.keys();
	            while ( keys.hasNext() )
	            {
	                String key = (String)keys.next();
	                if ( newSavedRelations.opt(key) == null )
	                {
	                    newSavedRelations.put(key, new RelationUpdates());
	                }
	                RelationUpdates u = (RelationUpdates)newSavedRelations.get(key);
	                u.merge((RelationUpdates)r.mRelationUpdates.opt(key));
	            }
	        }

	        // Replaced as whole maps, so keys from requests that have left the queue drop out of
	        // the saved layer.
	        mClientSavedValues = newSavedValues;
	        mClientSavedRelations = newSavedRelations;
	    }
        }
        catch (JSONException error)
        {
        	throw new IBMDataException(error);
        }
    }

	 /**
	  * Collects the key names of all three layers without duplicates: server keys first, then new
	  * client-saved keys, then new dirty keys.
	  */
	 public List<String> allKeys () throws IBMDataException
	    {
	        if ( !mIsDataAvailable ) {
	        	throw new IBMDataException(String.format(Messages.errorObjectNotFetched, "allKeys"));
	        }

	        if ( mDeleted ){
	        	throw new IBMDataException(String.format(Messages.errorObjectDeleted, "allKeys"));
	        }

	        List<String> list = new ArrayList<String>();

	        Iterator<?> iter = mServerVersion.keys();
	        if ( iter != null )
	        {
	            while ( iter.hasNext() )
	            {
	                list.add((String)iter.next());
	            }
	        }

	        iter = mClientSavedValues.keys();
	        if ( iter != null )
	        {
	            while ( iter.hasNext() )
	            {
	                String key = (String)iter.next();
	                if ( list.contains(key) == false )
	                {
	                    list.add(key);
	                }
	            }
	        }

	        iter = mDirtyValues.keys();
	        if ( iter != null )
	        {
	            while ( iter.hasNext() )
	            {
	                String key = (String)iter.next();
	                if ( list.contains(key) == false )
	                {
	                    list.add(key);
	                }
	            }
	        }

	        return list;
	    }
	 
	 /**
	  * Returns the value from the first layer that has the key: dirty, then client-saved, then
	  * server. It returns null if none has it.
	  */
	 public Object getObject (String key) throws IBMDataException
	    {
	        if ( !mIsDataAvailable ) {
	        	throw new IBMDataException(String.format(Messages.errorObjectNotFetched, "getObject"));
	        }

	        if ( mDeleted ) {
	        	throw new IBMDataException(String.format(Messages.errorObjectDeleted, "getObject"));
	        }

	        Object ret = mDirtyValues.opt(key);
	        if ( ret == null )
	        {
	            ret = mClientSavedValues.opt(key);
	        }

	        if ( ret == null )
	        {
	            ret = mServerVersion.opt(key);
	        }

	        return ret;
	    }
	 
	 /**
	     * Save a JSON compatible value
	     * @param key name to use when saving
	     * @param obj JSON compatible value
	     */
	    public void setObject (String key, Object obj) throws IBMDataException
	    {
	        if ( !mIsDataAvailable ) {
	        	throw new IBMDataException(String.format(Messages.errorObjectNotFetched, "setObject"));
	        }

	        if ( mDeleted ) {
	        	throw new IBMDataException(String.format(Messages.errorObjectDeleted, "setObject"));
	        }

	        // A Java null is stored as JSONObject.NULL because put with null would remove the key;
	        // the stored NULL then covers older layers in getObject.
	        Object o = ( obj == null ) ? JSONObject.NULL : obj;
	        try
	        {
	        	mDirtyValues.put(key, o);
	        }
	        catch (JSONException error)
	        {
	        	throw new IBMDataException(error);
	        }
	    }

	    public <U extends IBMDataObject> void reSaveInBackground(final IBMDataObject object,
				final IBMObjectResult<U> cb) throws IBMDataException {

		    processSaves (object, cb, mClientSavedValues, mClientSavedRelations); // resave anything pending that hasn't gotten back
	    }
	
	 /*******************************************************************************************************************************
     * Functions used for Persistence in Local Store
     *******************************************************************************************************************************
     */

	/**
	 * Convert this object to Json
	 * @return JSONObject
	 * @throws IBMDataException
	 */
	protected JSONObject toJSONForLocalStore () throws IBMDataException
	{
	    JSONObject sqlitePayload = new JSONObject();
	    try
	    {
	    	sqlitePayload.put("mServerVersion", mServerVersion);
	    	sqlitePayload.put("mClientSavedValues", mClientSavedValues);
	    	sqlitePayload.put("mClientSavedRelations", mClientSavedRelations);
	    	sqlitePayload.put("mDirtyValues", mDirtyValues);
	    	sqlitePayload.put("mClassName", mClassName);
	    	sqlitePayload.put("mObjectId", mObjectId);
	    	sqlitePayload.put("mVersion", (mVersion == null) ? JSONObject.NULL: mVersion);
	    	sqlitePayload.put("mIsDataAvailable", Boolean.valueOf(mIsDataAvailable));
	    	sqlitePayload.put("mDeleted", Boolean.valueOf(mDeleted));
	    	sqlitePayload.put("mModifiedAt", (mModifiedAt == null) ? JSONObject.NULL: mModifiedAt.toString());
	    	sqlitePayload.put("mCreatedAt", (mCreatedAt == null) ? JSONObject.NULL: mCreatedAt.toString());  
	    }
	    catch (JSONException error)
	    {
	    	throw new IBMDataException(error);
	    }
	    return sqlitePayload;
	}


	/**
	 * Populate the object instance given the contents of a JSONObject
	 * @param dsObject object to populate
	 * @param json local store payload
	 * @param className class name of the object
	 * @throws IBMDataException
	 */
	protected IBMDataObject populateInstanceFromLSJson(IBMDataObject dsObject, JSONObject json, String className) throws IBMDataException
	{
		
		 DataServiceObjectInternal dsInternal = dsObject.getInternal();
	    	dsInternal.mClassName = className;
	    	dsInternal.mObjectId = json.optString("mObjectId", null);
	    	// A stored JSON null reads back as the text "null", so an object with a null version
	    	// comes back marked as not pushed.
	    	dsInternal.mVersion = json.optString("mVersion", "null");
	    	String tempValue = json.optString("mIsDataAvailable");
	    	// The booleans were stored as Boolean values; optString turns them into "true" or
	    	// "false", and a missing key gives "", which parses as false.
	    	dsInternal.mIsDataAvailable = Boolean.parseBoolean(tempValue);
	    	tempValue = json.optString("mDeleted");
	    	dsInternal.mDeleted = Boolean.parseBoolean(tempValue);
	    	String ts = json.optString("mModifiedAt", null);
	    	// "null" is the text form of the JSONObject.NULL written for a missing time; any other
	    	// text goes to timeFromString.
	    	dsInternal.mModifiedAt = (ts.equals("null")) ? null: timeFromString(ts);
	    	
	    	ts = json.optString("mCreatedAt");
	    	dsInternal.mCreatedAt = (ts.equals("null")) ? null: timeFromString(ts);
	    	dsInternal.mDirtyValues = json.optJSONObject("mDirtyValues");
	    	dsInternal.mServerVersion = json.optJSONObject("mServerVersion");
	    	dsInternal.mClientSavedValues = json.optJSONObject("mClientSavedValues"); 
	    	dsInternal.mClientSavedRelations = json.optJSONObject("mClientSavedRelations"); 
	    	return dsObject;
	}

	/**
	 * Reads the text of Time.toString(), "YYYYMMDDTHHMMSS<time zone>(...)", back into a Time.
	 */
	private static Time timeFromString(String text) {
		// The first 15 characters hold the date and time, and the text between them and the first
		// '(' is the time zone name, which the Time is built with before the date and time are
		// parsed.
		Time time = new Time(text.substring(15, text.indexOf('(')));
		time.parse(text.substring(0, 15));
		return time;
	}


	/**
     * Persist this object locally
     * @throws IBMDataException
     */
	protected void persistLocal () throws IBMDataException
    {
        JSONObject jObj = toJSONForLocalStore();
 
        BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
     
        String id = this.getObjectId();
        String classType = this.getClassName();
        sqliteAdapter.insertOrReplaceIntoJSONCollection(id, classType, jObj);

    }
    
    
    /**
     * Gets the SQLite adapter from the IBMBaaSImpl singleton and throws if the local store is not
     * set up.
     */
    private static BaasSqliteClientAdpater getSqliteAdpater() throws IBMDataException
    {
        IBMBaaSImpl mgr = IBMBaaSImpl.getSingleton();
        BaasSqliteClientAdpater sqliteAdapter = mgr.getSQLiteAdapter();
        if (sqliteAdapter == null )
        {
            throw new IBMDataException(String.format(Messages.error_local_store_not_initialized, "getSqliteAdpater"));
        }
        
        return sqliteAdapter;
    }
    
    
    /**
     * Create a new object instance from a JSONObject
     * @param json local store payload
     * @return IBMDataObject
     * @throws IBMDataException
     */
    private static IBMDataObject createDSObjectFromLocalStoreJson(JSONObject json) throws IBMDataException
    {
    	String className = json.optString("mClassName", null);
        IBMDataObject dsObject = new IBMDataObject(className);
        DataServiceObjectInternal dsInternal = dsObject.getInternal();
        dsInternal.populateInstanceFromLSJson(dsObject, json, className);	
	    return dsObject;
    }


	/**
	 *  Get all of the objects in the local store, then clear the local store
	 *  @throws IBMDataException
	 */
	protected static IBMDataObject[] getAllObjectsFromLocalStore() throws IBMDataException
    {
       
        BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
        JSONArray jArr = sqliteAdapter.selectAllJSONObjectsFromCollection();
        int len = jArr.length();
        IBMDataObject[] dsArray = new IBMDataObject[len];
        
        for (int i = 0; i < len; ++i)
        {
            try {
				JSONObject jObj = jArr.getJSONObject(i);
				dsArray[i] = createDSObjectFromLocalStoreJson(jObj);
			} catch (JSONException e) {
				throw new IBMDataException(e);
			}
        }
        
        clearLocalPersistence();
        return dsArray;
    }
    
    
    /**
     * Clear the collection in the local store
     * @throws IBMDataException
     */
    public static void clearLocalPersistence() throws IBMDataException
    {
	
        BaasSqliteClientAdpater sqliteAdapter = getSqliteAdpater();
        sqliteAdapter.deleteAllFromJSONCollection();
    }
    

    /**
     * Runs local-store reads and writes off the main thread. Parameters are positional: the
     * IBMBaaSImpl manager, the DataServiceInternal, an OperationType and, for writes, the list of
     * objects.
     */
    static class PendingObjectPersistenceHelper extends AsyncTask {

        
    	public enum OperationType {
    		READ_FROM_LS,
    		WRITE_TO_LS,
    		UNKNOWN,
    	};
        
    	private static final String TAG = "PendingObjectPersistenceHelper:";
    	//############################################################
    	// INSTANCE VARIABLES
    	//############################################################
    	IBMBaaSImpl mMgr;
        DataServiceInternal mDsInternal;

    					
		//############################################################
		// CONSTRUCTORS
		//############################################################
		/**
		 * Constructor
		 */
		public PendingObjectPersistenceHelper() {
		
		}
		
		//############################################################
		// @OVERRIDEN METHODS
		//############################################################
		/*
		 * Performs a task in the background.
		 * @return IBMDataObject[] or null
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected Object doInBackground(Object... params) {
			
			IBMDataObject[] ibmDataObjectArray = null;
			
			if (isCancelled())
			{
				return ibmDataObjectArray;
			}
			
				
			// The service is kept in a field so onPostExecute can give it the loaded objects.
			this.mMgr = (IBMBaaSImpl) params[0];
			this.mDsInternal = (DataServiceInternal) params[1];
			
			if (params[2] == DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.READ_FROM_LS)
			{			
				ibmDataObjectArray = getArrayOfObjectsFromLS();
			
			}
			else if (params[2] == DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.WRITE_TO_LS)
			{
				ArrayList<IBMDataObject> tempList = (ArrayList<IBMDataObject>) params[3];
				writePendingObjectToLS(tempList);
			}
					
			return ibmDataObjectArray;
		}
	
		
	    /**
	     * Write list of pending objects to local store
	     */
		protected static void writePendingObjectToLS(ArrayList<IBMDataObject> tempList)
		{
			for (int i = 0; i < tempList.size(); i++)
			{
				IBMDataObject ibmObj = tempList.get(i);
				try {
					ibmObj.getInternal().persistLocal();
				} catch (IBMDataException e) {
					Log.d(TAG, e.getMessage());
				}
			}
		}

		/**
		 * Fetch all of the IBMDataObjects in a collection from local store
		 * @return an IBMDataObject array
		 */
		protected static IBMDataObject[] getArrayOfObjectsFromLS()
		{
			IBMDataObject[] ibmDataObjectArray = null;
			try {
				ibmDataObjectArray = DataServiceObjectInternal.getAllObjectsFromLocalStore();	
			} catch (IBMDataException e) {
				Log.d(TAG, e.getMessage());
			}
			return ibmDataObjectArray;
			
		}
			
		
		/**
		 * Call backs after doInBackground() is executed
		 */
	    @Override
	    protected void onPostExecute(Object result) 
	    { 
	    	// A null result from a write, a cancelled task or a failed read means no objects are
	    	// added to the pending queue.
	    	if (result != null)
	    	{
		    	super.onPostExecute(result);
		    	this.mDsInternal.addToPendingObjectQueueFromLocalStore((IBMDataObject[])result);
	    	}
	    } 
    }
}
