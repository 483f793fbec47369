package com.ibm.mobile.services.data;

import android.util.Log;

import com.ibm.mobile.services.data.internal.DataServiceInternal;
import com.ibm.mobile.services.data.internal.DataServiceObjectInternal;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An application-specific object to be stored in the Object Store.
 */
public class IBMDataObject {
    // reference to logging tag
    private static String TAG = IBMDataObject.class.getSimpleName();

    /**
     * Create a new object from object json
     *
     * @param payload A payload that contains an object returned from the Object Store.
     * @return The object created from the json
     * @exception IBMDataException Thrown when the object cannot be created from the payload
     */
    public static IBMDataObject objectFromPayload(JSONObject payload) throws IBMDataException {
        // The payload alone supplies the object; no second argument is passed to the internal
        // factory.
        return DataServiceObjectInternal.objectFromPayload(payload, null);
    }

    /**
     * Register a specialization class with the Data Service
     *
     * @param clazz The specialization class
     */
    public static void registerSpecialization(Class<? extends IBMDataObject> clazz){
        // A throwaway instance is created only to read its class name. The class therefore needs
        // an accessible no-argument constructor and the IBMDataObjectSpecialization annotation.
        try {
            IBMDataObject obj = clazz.newInstance();
            DataServiceInternal.getSingleton().registerSpecializationClass(clazz, obj.getClassName());
        }
        catch (Exception e){
            // Any failure, such as a missing annotation or constructor, is only logged, and the
            // class stays unregistered.
            Log.e(TAG + ".registerSpecialization", String.format(Messages.errorRegisteringSpecialization, e));
        }
    }

    /**
     * Every accessor and operation delegates to this object, which both constructors set.
     */
    private DataServiceObjectInternal mInternal;

    /**
     * Creates a new object with the specified class name.
     * @param className The class name for the new object.
     */
    public IBMDataObject(String className) {
        mInternal = new DataServiceObjectInternal(className);
    }

    /**
     * Used to create an object when it is a new specialization of IBMDataObject
     */
    protected IBMDataObject(){
        // Try to get the class name from the annotation
        IBMDataObjectSpecialization annotation = this.getClass().getAnnotation(IBMDataObjectSpecialization.class);
        // A subclass without the annotation cannot be instantiated at all. This also makes
        // registerSpecialization and IBMQuery.queryForClass(Class) fail for it.
        if(annotation == null){
            throw new RuntimeException(Messages.errorSubclassMissingRequiredAnnotation);
        }
        String className = annotation.value();
        mInternal = new DataServiceObjectInternal(className);
    }

    /**
     * Get the object ID of this object or null if it's a new object that hasn't been saved to The Object Store.
     *
     * @return The object ID or null
     */
    public String getObjectId() {
        return this.mInternal.getObjectId();
    }

    /**
     * Get the version of this object or null if it's a new object that hasn't been saved to The Object Store.
     *
     * @return The object version or null
     */
    public String getVersion() {
        return this.mInternal.getVersion();
    }

    /**
     * Get the class name of this object.
     *
     * @return The class name
     */
    public String getClassName() {
        return this.mInternal.getClassName();
    }

    /**
     * Get all the keys for this object.
     *
     * @return A list of all the keys, or null on error
     */
    public List<String> allKeys() {
        // This shadows the class tag so that log entries name the method.
        final String TAG = IBMDataObject.TAG + ".allKeys";

        List<String> keys = null;
        // On failure the error is logged and null is returned, so callers must check for null
        // instead of catching an exception.
        try {
            keys = this.mInternal.allKeys();
        } catch (IBMDataException e) {
            String errorMessage = String.format(Messages.errorAllKeys, getObjectId());
            Log.e(TAG, errorMessage);
        }

        return keys;
    }

    /**
     * Get an object for a specificed key.
     *
     * @param key The key
     * @return The object or null if it could not be retrieved
     */
    public Object getObject(String key) {
        final String TAG = IBMDataObject.TAG + ".getObject";

        Object obj = null;
        try {
            // Any exception is swallowed here, so a null result means either no value or a failed
            // lookup.
            obj = this.mInternal.getObject(key);
        } catch (Exception error) {
            String errorMessage = String.format(Messages.errorGetObject, key);
            Log.e(TAG, errorMessage, error);
        }

        return obj;
    }

    /**
     * Set an object for a specificed key.
     *
     * @param key The key
     * @param obj The object
     */
    public void setObject(String key, Object obj) {
        final String TAG = IBMDataObject.TAG + ".setObject";

        try {
            // Failures are only logged, and the caller gets no signal that the value was not
            // stored.
            this.mInternal.setObject(key, obj);
        } catch (Exception error) {
            String errorMessage = String.format(Messages.errorSetObject, key);
            Log.e(TAG, errorMessage, error);
        }
    }

    /**
     * Register an {@link IBMDataObjectDelegate} to receive update messages when this object changes.
     *
     * @param delegate The delegate
     */
    public static void registerObjectDelegate(IBMDataObjectDelegate delegate) {
        // Registration is static and not tied to this instance.
        DataServiceObjectInternal.registerObjectDelegate(delegate);
    }

    /**
     * Unregister a {@link IBMDataObjectDelegate} from receiving  update messages with this object.
     *
     * @param delegate The delegate
     */
    public static void unregisterObjectDelegate(IBMDataObjectDelegate delegate) {
        DataServiceObjectInternal.unregisterObjectDelegate(delegate);
    }

    /**
     * Save the object, creating it if it doesn't exist in The Object Store.
     *
     * @param cb A callback method for success or failure<br>
     *  if success, callback gives completed object<br>
     *  if fails, callback is passed the error
     */
    public <U extends IBMDataObject> void saveInBackground(final IBMObjectResult<U> cb) {
        try {
            // Errors raised while starting the save reach the callback through onError, the same
            // path as later failures. With a null callback they are dropped.
            this.mInternal.saveInBackground(this, cb);
        } catch (IBMDataException error) {
            if (cb != null) {
                cb.onError(error);
            }
        }
    }

    /**
     * Saves an object to the Data Service with default save behavior
     */
    public void saveInBackground() {
        // The default callback only logs the outcome.
        this.saveInBackground(new DefaultCallback());
    }

    /**
     * Delete this object from The Object Store.
     *
     * @param cb This can be a simple empty callback, but it is also an object of type `IBMObjectResult` to get a callback notification when the operation is complete.
     *
     */
    public void deleteInBackground(IBMObjectResult<?> cb) {
        try {
            // Synchronous errors go to onError, as in saveInBackground.
            this.mInternal.deleteInBackground(this, cb);
        } catch (IBMDataException error) {
            if (cb != null) {
                cb.onError(error);
            }
        }
    }

    /**
     * Delete the object from Data Service with default save behavior
     */
    public void deleteInBackground() {
        this.deleteInBackground(new DefaultCallback());
    }

    /**
     * Reload this object from The Object Store and overwrites local data.
     *
     * @param cb A callback method for success or failure.<br>
     *  if success, callback gives completed object<br>
     *  if fails, callback is passed the error
     */
    public <U extends IBMDataObject> void refreshInBackground(final IBMObjectResult<U> cb) {
        try {
            this.mInternal.refreshInBackground(this, cb);
        } catch (IBMDataException error) {
            if (cb != null) {
                cb.onError(error);
            }
        }
    }

    /**
     * Refresh the object with default save behavior
     */
    public void refreshInBackground() {
        this.refreshInBackground(new DefaultCallback());
    }

    /**
     * Reapply any unsaved updates to this object.
     *
     * @param unsavedFields Unsaved fields to reapply
     * @param dirtyFields Dirty fields to reapply
     */
    public boolean reapplySaves(Map<String, Object> unsavedFields, Map<String, Object> dirtyFields) throws IBMDataException {
        // Unlike the other operations, failures here reach the caller as IBMDataException.
        return this.mInternal.reapplySaves(this, unsavedFields, dirtyFields);
    }

    /**
     * Returns an object of type {@link IBMQuery} that can create queries that are limited to this object. Used for relations.
     *
     * @return The relation query
     */
    public <U extends IBMDataObject> IBMQuery<U> getQuery() {
        return this.mInternal.getQuery();
    }

    /**
     * Internal method
     *
     * @return The internal implementation
     */
    public DataServiceObjectInternal getInternal(){ return this.mInternal; }

    /**
     * Indicates whether the object contains any data.
     * @return true if the object contains data.
     */
    public boolean isDataAvailable() {
        return this.mInternal.isDataAvailable();
    }

    /**
     *	Refreshes a document's data only if it does not contain data yet.
     *
     * @param cb A callback method for success or failure. If successful, callback provides the object containing the loaded data. If unable to fetch the data, then the callback is notified with an error.
     */
    public void fetchIfNecessaryInBackgroundWithCallback(final IBMObjectResult<IBMDataObject> cb) {
        try {
            // Synchronous errors go to onError; with a null callback they are dropped.
            this.mInternal.fetchIfNecessaryInBackgroundWithCallback(this, cb);
        } catch (IBMDataException error) {
            if (cb != null) {
                cb.onError(error);
            }
        }
    }

    /**
     * Call back the default methods indicating object creation
     */
    protected static class DefaultCallback implements IBMObjectResult<IBMDataObject> {
        // Reference to logging tag
        private static String TAG = DefaultCallback.class.getSimpleName();

        /**
         * @see com.ibm.mobile.services.data.IBMObjectResult#onResult
         */
        @Override
        public void onResult(IBMDataObject object) {
            // This callback serves save, delete and refresh alike, so every success logs this one
            // fixed message.
            Log.d(TAG + ".onResult", "Object created.");
        }

        /**
         * @see com.ibm.mobile.services.data.IBMObjectResult#onError
         */
        @Override
        public void onError(IBMDataException error) {
            Log.e(TAG + ".onError", error.getMessage(), error);
        }
    }
}
