/*
 * Keeps one data service per process that turns queued reads, saves, deletes and queries into JSON
 * messages for the IBMBaaSImpl singleton, and routes each reply back to callbacks and delegates.
 * Object work waits in mPendingObjects, where each object holds its own ordered list of requests;
 * queries wait separately in mPendingQueries. processPending sends at most the head request of
 * each queue, and every reply handler calls it again after removing its finished request, so
 * requests go out one at a time and in order. An id-keyed object cache, a delegate set and a
 * class-name map are kept beside the queues, and the pending objects can be written to local
 * storage and queued again from it.
 */
package com.ibm.mobile.services.data.internal;

import android.util.Log;

import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectDelegate;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.IBMQueryCondition;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has a private constructor, so instances come only from getSingleton, which registers the new
 * instance with IBMBaaSImpl as a local service.
 */
public final class DataServiceInternal implements DataServiceInstance {
	private static final String TAG = DataServiceInternal.class.getSimpleName();

	private static final int MAJOR = 0;
	private static final int MINOR = 0;
	/**
	 * Used both as the key for finding the registered service and as the service name on every
	 * outgoing message.
	 */
	private static final String SERVICE_NAME = "dataobject";

	private final int mMajor;
	private final int mMinor;
	private final String mServiceName;

	/**
	 * Delegates get saveSuccess after a successful save and saveConflict after a conflict or a
	 * server-side delete. Because this is a set, registering the same delegate again has no
	 * effect.
	 */
	private final Set<IBMDataObjectDelegate> mObjectDelegates = new HashSet<IBMDataObjectDelegate>();
	/**
	 * Maps object id to object. registerWithObjectCache refuses a second, different object under
	 * an id that is already held.
	 */
	private final Map<String, IBMDataObject> mObjectCacheById = new HashMap<String, IBMDataObject>();
	/**
	 * Queries in arrival order. Only the one at index 0 is ever sent, and QueryMessageCallback
	 * removes it on a result or on a final error.
	 */
	private final List<DataRequest> mPendingQueries = new ArrayList<DataRequest>();
	/**
	 * Objects that still have outstanding actions. addPendingObject adds an object only if the
	 * list does not already contain it, and only the head object's first action is sent.
	 */
	private final List<IBMDataObject> mPendingObjects = new ArrayList<IBMDataObject>();
	/**
	 * Maps a class name to the IBMDataObject subclass registered for it. Registering the same name
	 * again replaces the earlier class.
	 */
	private final Map<String, Class<? extends IBMDataObject>> mSpecializationClasses = new HashMap<String, Class<? extends IBMDataObject>>();

	/**
	 * Copies the fixed version numbers and service name into the instance fields that the
	 * DataServiceInstance getters return.
	 */
	private DataServiceInternal() {
		this.mMajor = DataServiceInternal.MAJOR;
		this.mMinor = DataServiceInternal.MINOR;
		this.mServiceName = DataServiceInternal.SERVICE_NAME;
	}

	/**
	 * Looks up the service registered under "dataobject" and creates and registers a new one only
	 * when none is found, so later calls return the registered instance. The cast requires that
	 * the service registered under that name is this class.
	 */
	public static DataServiceInternal getSingleton() {
		IBMBaaSImpl baas = IBMData.getSingleton();
		DataServiceInstance dataService = baas.serviceByName(DataServiceInternal.SERVICE_NAME);
		if (null == dataService) {
			dataService = new DataServiceInternal();
			baas.registerLocalService(dataService);
		}
		return (DataServiceInternal) dataService;
	}

	// --------------------------------------------
	// Overrides from DataServiceInstance
	// --------------------------------------------

	@Override
	public int getMajor() {
		return this.mMajor;
	}

	@Override
	public int getMinor() {
		return this.mMinor;
	}

	@Override
	public String getServiceName() {
		return this.mServiceName;
	}

	// --------------------------------------------
	// Extension to DataServiceInstance
	// --------------------------------------------

	/**
	 * Register a specialization class
	 * 
	 * @param clazz
	 *            a class derived from IBMDataObject
	 * @param className
	 *            name of the class
	 */
	public void registerSpecializationClass(Class<? extends IBMDataObject> clazz, String className) {
		// The key is the className argument, not clazz's own name, so one subclass can be
		// registered under several names.
		this.mSpecializationClasses.put(className, clazz);
	}

	/**
	 * Remove a specialization class
	 * 
	 * @param className
	 *            name of the class
	 * @return the class that was removed
	 */
	public Class<? extends IBMDataObject> unRegisterSpecializationClass(String className) {
		// Returns null when nothing was registered under className.
		return this.mSpecializationClasses.remove(className);
	}

	/**
	 * Return the specialization class for the specified class name
	 * 
	 * @param className
	 *            name of the class
	 * @return the class for the specified name
	 */
	public Class<? extends IBMDataObject> specializationFor(String className) {
		return this.mSpecializationClasses.get(className);
	}

	/**
	 * Register a delegate to be notified on IBMDataObject operations. This is
	 * not a public API.
	 * 
	 * @param delegate
	 */
	synchronized void registerObjectDelegate(IBMDataObjectDelegate delegate) {
		// Synchronized on this instance, the same lock the cache methods use.
		this.mObjectDelegates.add(delegate);
	}

	/**
	 * Remove a delegate. This is not a public API.
	 * 
	 * @param delegate
	 */
	synchronized void unregisterObjectDelegate(IBMDataObjectDelegate delegate) {
		this.mObjectDelegates.remove(delegate);
	}

	/**
	 * Register an object in the cache. This is not a public API.
	 * 
	 * @param obj
	 *            the data object to be added to cache
	 * @throws IBMDataException
	 *             if the object is not id'd
	 */
	synchronized void registerWithObjectCache(IBMDataObject obj) throws IBMDataException {
		// An id is required. Registering the object already cached under its id does nothing, and
		// a different object under the same id throws without changing the cache.
		String objId = obj.getObjectId();
		if (null == objId) {
			throw new IBMDataException(
					String.format(Messages.errorObjectNoId, "registerWithObjectCache")); //$NON-NLS-1$
		}
		IBMDataObject foundObj = this.mObjectCacheById.get(objId);
		if (null != foundObj) {
			if (foundObj != obj) {
				throw new IBMDataException(
						String.format(Messages.errorObjectDuplicateId, "registerWithObjectCache")); //$NON-NLS-1$
			}
		} else {
			this.mObjectCacheById.put(objId, obj);
		}
	}

	/**
	 * Unregister an object in the cache. This is not a public API.
	 * 
	 * @param obj
	 *            the data object to be removed from cache
	 * @throws IBMDataException
	 *             if the object was not found in cache
	 */
	synchronized void unregisterWithObjectCache(IBMDataObject obj) throws IBMDataException {
		String objId = obj.getObjectId();
		if (null == objId) {
			throw new IBMDataException(
					String.format(Messages.errorObjectNoId, "unregisterWithObjectCache")); //$NON-NLS-1$
		}
		// Removal is by id alone, so any object held under this id is removed. An id with no entry
		// throws errorObjectNotInCache.
		IBMDataObject foundObj = this.mObjectCacheById.remove(objId);
		if (null == foundObj) {
			throw new IBMDataException(
					String.format(Messages.errorObjectNotInCache, "unregisterWithObjectCache")); //$NON-NLS-1$
		}
	}

	/**
	 * Return an object in the cache. This is not a public API.
	 * 
	 * @param objId
	 *            the data object's id
	 * @return the data object found in cache
	 */
	synchronized IBMDataObject objectFromCache(String objId) {
		// Returns null for an id that is not cached.
		return this.mObjectCacheById.get(objId);
	}

	/**
	 * Find objects matching specified query in the background
	 * 
	 * @param qry
	 *            the query constraint object
	 * @param cb
	 *            callback to be notified upon completion
	 * @throws IllegalArgumentException
	 *             if qry is null
	 */
	<U extends IBMDataObject> void findObjectsInQuery(final IBMQuery<U> qry, Callback<U> cb) {
		// A null query throws before anything is queued.
		if (null == qry) {
			throw new IllegalArgumentException(Messages.errorQueryMissing);
		}
		// Builds a query request whose callback list holds only cb.
		DataRequest<U> req = DataRequest.request(DataRequest.DataRequestType.DataRequestType_Query, qry);
		req.mCallbacks = new ArrayList<>();
		req.mCallbacks.add(cb);
		// Appended at the tail, so it is sent only after every query ahead of it has completed or
		// failed.
		mPendingQueries.add(req);

		// Any IBMDataException from processPending, including one raised while sending a pending
		// object's action, is logged and handed to cb.
		try {
			processPending();
		} catch (IBMDataException error) {
			Log.e("DataServiceInternal.findObjectsInQuery", error.getMessage(), error);
			if (cb != null)
				cb.onError(error);
		}
	}

	// --------------------------------------------
	// Internal to DataService
	// --------------------------------------------

	/**
	 * Add a new object to pending list and process
	 */
	boolean addPendingObject(IBMDataObject obj) throws IBMDataException {
		// The contains test keeps an object from being queued twice. processPending still runs, so
		// an action just added to an already queued head object can go out now.
		if (!this.mPendingObjects.contains(obj)) {
			this.mPendingObjects.add(obj);
		}
		this.processPending();
		// Always true; failures arrive as exceptions from processPending.
		return true;
	}

	/**
	 * Process pending queries and objects
	 * 
	 * @throws IBMDataException
	 */
	private void processPending() throws IBMDataException {
		// Objects are handled before queries, and each call sends at most one object action and
		// one query.
		processPendingObjects();
		processPendingQueries();
	}

	/**
	 * Example: with queue [A with no actions, B with an unsent save], A is removed, the recursion
	 * reaches B, and B's save is built and sent. If the head's first action is already sent,
	 * nothing happens until its reply handler removes it, which keeps actions in order both within
	 * one object and across objects.
	 */
	private void processPendingObjects() throws IBMDataException {
		if (!this.mPendingObjects.isEmpty()) {
			IBMDataObject obj = this.mPendingObjects.get(0);
			if (obj.getInternal().mPendingActionArray.isEmpty()) {
				this.mPendingObjects.remove(obj);
				// the next object's work goes out now, not at the next call
				processPendingObjects();
			} else {
				DataRequest req = obj.getInternal().mPendingActionArray.get(0);
				// A request that is already sent and waiting for its reply is not sent again.
				if (!req.isSent()) {
					IBMBaaSImpl baas = IBMData.getSingleton();
					switch (req.getRequestType()) {
					case DataRequestType_Read:
						// Each create method returns null after reporting a payload failure to the
						// request's callbacks.
						req.setMessage(createReadMessage(req));
						break;
					case DataRequestType_Update:
						req.setMessage(createSaveMessage(req));
						break;
					case DataRequestType_Delete:
						req.setMessage(createDeleteMessage(req));
						break;
					// Any request type other than read, update or delete throws
					// errorUnknownRequest.
					default:
						throw new IBMDataException(
								String.format(Messages.errorUnknownRequest, "processPending", req.getRequestType())); //$NON-NLS-1$
					}
					// If the request still reports unsent after its message is set, nothing is
					// sent and errorActionCreateMessage goes to the caller.
					if (!req.isSent()) {
						throw new IBMDataException(Messages.errorActionCreateMessage);
					}
					baas.sendMessage(req.getMessage());
				}
			}
		}
	}

	private void processPendingQueries() throws IBMDataException {
		if (!mPendingQueries.isEmpty()) {
			DataRequest req = mPendingQueries.get(0);
			if (!req.isSent()) {
				IBMBaaSImpl baas = IBMData.getSingleton();
				// Only query requests may sit in the query queue. Any other type throws
				// errorInvalidRequest.
				if (req.getRequestType() != DataRequest.DataRequestType.DataRequestType_Query) {
					throw new IBMDataException(Messages.errorInvalidRequest);
				}
				req.setMessage(this.createQueryMessage(req));
				if (!req.isSent()) {
					throw new IBMDataException(Messages.errorActionCreateMessage);
				}
				baas.sendMessage(req.getMessage());
			}
		}
	}

	/**
	 * The read payload carries only the object id and goes out as a "query" operation. A
	 * JSONException is wrapped and reported to every callback, and null is returned so
	 * processPendingObjects raises its own error.
	 */
	private DataServiceMessage createReadMessage(DataRequest req) {

		IBMBaaSImpl baas = IBMData.getSingleton();

		JSONObject payload = new JSONObject();
		try {
			try {
				payload.put("objectId", req.getObject().getObjectId()); //$NON-NLS-1$
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			if (null != req.mCallbacks) {
				Iterator<Callback> it = req.mCallbacks.iterator();
				while (it.hasNext()) {
					it.next().onError(error);
				}
			}
			return null;
		}

		return baas.createMessage(DataServiceInternal.SERVICE_NAME, this, "query", payload, //$NON-NLS-1$
				new ReadMessageCallback(req, baas));
	}

	/**
	 * Handles the reply to a single-object read. It keeps the IBMBaaSImpl so that a timed-out
	 * message can be queued for retry.
	 */
	private final class ReadMessageCallback implements JSONCallback {

		private final String TAG = ReadMessageCallback.class.getSimpleName();
		private final DataRequest req;
		private final IBMBaaSImpl baas;

		private ReadMessageCallback(DataRequest req, IBMBaaSImpl baas) {
			this.req = req;
			this.baas = baas;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {
			// A reply without a status counts as success. Any other status is compared
			// case-insensitively.
			String status = json.optString("status", //$NON-NLS-1$
					"success"); //$NON-NLS-1$

			JSONArray array = json.optJSONArray("object");
			// Only the first element of the returned array is used, and a missing array gives null
			// to applyServerVersionFrom.
			JSONObject newObject = array == null ? null : array.optJSONObject(0);
			try {
				if (!"success".equalsIgnoreCase(status)) { //$NON-NLS-1$
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createSaveMessage", //$NON-NLS-1$  
							status));
				}
				// The object takes on the server's values before any callback sees it.
				req.getObject().getInternal().applyServerVersionFrom(newObject, req.mCallbacks);

				if (null != req.mCallbacks) {
					List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
					newObjects.add(req.getObject());
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onResult(newObjects);
					}
				}

				// The request is removed before processPending runs. Otherwise the head action
				// would still be marked sent and the queue would never advance. The object leaves
				// mPendingObjects once its last action is gone.
				req.getObject().getInternal().mPendingActionArray.remove(req);
				if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
					DataServiceInternal.this.mPendingObjects.remove(req.getObject());
				}
				DataServiceInternal.this.processPending();
			} catch (IBMDataException e) {
				if (null != req.mCallbacks) {
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onError(e);
					}
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {

			// A timeout hands the message to retryRequestLater with no retry limit, unlike
			// queries, and the request keeps its place. Any other error notifies the callbacks and
			// drops the request.
			switch (error.getCode()) {
			case IBMDataException.MBISTAT_REQUEST_TIMEOUT:
				baas.retryRequestLater(msg);
				break;
			default:
				if (null != req.mCallbacks) {
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onError(error);
					}
				}
				req.getObject().getInternal().mPendingActionArray.remove(req);
				break;
			}
			try {
				DataServiceInternal.this.processPending();
			} catch (IBMDataException e) {
				// Nothing called this handler directly, so a failure while advancing the queues
				// can only be logged.
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};

	/**
	 * Builds the "update" payload: the object id, the version, and the class name only for an
	 * object without a version. The increments, updates and relation updates are added only when
	 * the request carries them.
	 */
	private DataServiceMessage createSaveMessage(DataRequest req) {
		IBMBaaSImpl baas = IBMData.getSingleton();

		JSONObject payload = new JSONObject();
		IBMDataObject obj = req.getObject();
		String version = obj.getVersion();
		
		try {
			// A null version becomes the local string "null" so that the test below can spot a new
			// object.
			if(version == null) {
				version = "null";
			}
			
			try {
				payload.put("objectId", req.getObject().getObjectId()); //$NON-NLS-1$
				// This puts the object's own version, not the local string. With org.json a null
				// value removes the key, so a new object sends no "version" key. Example: version
				// null with class "Item" gives objectId and className "Item"; version "3" gives
				// objectId and version "3" without className.
				payload.put("version", obj.getVersion()); //$NON-NLS-1$
				
				if (version.equals("null")) {
					if(obj.getClassName() != null) {
						payload.put("className",obj.getClassName());
					}
				}
				
				if (null != req.mIncrements) {
					payload.put("increments", req.mIncrements); //$NON-NLS-1$
				}
				if (null != req.mUpdates) {
					payload.put("updates", req.mUpdates); //$NON-NLS-1$
				}
				if (null != req.mRelationUpdates) {
					payload.put("relationupdates", req.mRelationUpdates); //$NON-NLS-1$
				}
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			Iterator<Callback> it = req.mCallbacks.iterator();
			while (it.hasNext()) {
				it.next().onError(error);
			}
			return null;
		}

		return baas.createMessage(DataServiceInternal.SERVICE_NAME, this, "update", payload, //$NON-NLS-1$
				new SaveMessageCallback(req));
	}

	/**
	 * Handles the reply to a save. Besides success it accepts the server statuses "deleted" and
	 * "conflict", and reports both to delegates as conflicts.
	 */
	private final class SaveMessageCallback implements JSONCallback {

		private final String TAG = SaveMessageCallback.class.getSimpleName();
		private final DataRequest req;

		private SaveMessageCallback(DataRequest req) {
			this.req = req;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {

			String status = json.optString("status", //$NON-NLS-1$
					"success"); //$NON-NLS-1$
			JSONObject newObject = json.optJSONObject("object"); //$NON-NLS-1$
			try {
				// Any status other than success, deleted or conflict, compared case-insensitively,
				// becomes an error for the callbacks.
				if (!"success".equalsIgnoreCase(status) && //$NON-NLS-1$
						!"deleted".equalsIgnoreCase(status) && //$NON-NLS-1$
						!"conflict".equalsIgnoreCase(status)) { //$NON-NLS-1$
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createSaveMessage", //$NON-NLS-1$  
							status));
				}

				if ("success".equalsIgnoreCase(status)) { //$NON-NLS-1$
					// On success the object is updated from the returned object, then every
					// delegate gets saveSuccess, then every callback gets a one-element list.
					req.getObject().getInternal().applyServerVersionFrom(newObject, req.mCallbacks);

					for (IBMDataObjectDelegate delegate : DataServiceInternal.this.mObjectDelegates) {
						delegate.saveSuccess(req.getObject());
					}

					if (null != req.mCallbacks) {
						List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
						newObjects.add(req.getObject());
						Iterator<Callback> it = req.mCallbacks.iterator();
						while (it.hasNext()) {
							it.next().onResult(newObjects);
						}
					}
				} else {
					// A "conflict" reply maps to SAVE. A "deleted" reply marks the object deleted
					// and maps to DELETE.
					IBMDataObjectDelegate.DataConflictType conflictType;
					if ("conflict".equalsIgnoreCase(status)) { //$NON-NLS-1$
						conflictType = IBMDataObjectDelegate.DataConflictType.SAVE;
					} else {
						req.getObject().getInternal().setDeleted(true);
						conflictType = IBMDataObjectDelegate.DataConflictType.DELETE;
					}

					// The server's copy is applied only when the reply includes one.
					if (null != newObject) {
						req.getObject().getInternal().applyServerVersionFrom(newObject, req.mCallbacks);
					}

					// keep the local changes for the delegates, then reset them
					JSONObject dirtyValues = req.getObject().getInternal().mDirtyValues;
					// The references are taken before the fields are replaced with empty objects,
					// so delegates still see the local changes. Clearing the pending action array
					// also drops any later actions queued for this object.
					JSONObject savedValues = req.getObject().getInternal().mClientSavedValues;

					req.getObject().getInternal().mDirtyValues = new JSONObject();
					req.getObject().getInternal().mClientSavedValues = new JSONObject();
					req.getObject().getInternal().mPendingActionArray.clear();

					// The maps are built only when there are delegates. Each copies the JSON
					// entries key by key, and they are passed saved values first and dirty values
					// second.
					if (!DataServiceInternal.this.mObjectDelegates.isEmpty()) {
						Map<String, Object> dirtyMap = new HashMap<String, Object>();
						Iterator<String> dirtyKeys = dirtyValues.keys();
						while (dirtyKeys.hasNext()) {
							String key = dirtyKeys.next();
							dirtyMap.put(key, dirtyValues.opt(key));
						}
						Map<String, Object> savedMap = new HashMap<String, Object>();
						Iterator<String> savedKeys = savedValues.keys();
						while (savedKeys.hasNext()) {
							String key = savedKeys.next();
							savedMap.put(key, savedValues.opt(key));
						}
						for (IBMDataObjectDelegate delegate : DataServiceInternal.this.mObjectDelegates) {
							delegate.saveConflict(req.getObject(), conflictType, savedMap, dirtyMap);
						}
					}
					// Callbacks get onResult rather than onError even for a conflict or a delete.
					if (null != req.mCallbacks) {
						List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
						newObjects.add(req.getObject());
						Iterator<Callback> it = req.mCallbacks.iterator();
						while (it.hasNext()) {
							it.next().onResult(newObjects);
						}
					}
				}
				// After the conflict branch's clear this removal does nothing. The object is
				// dequeued once it has no actions left, and then the next request goes out.
				req.getObject().getInternal().mPendingActionArray.remove(req);
				req.getObject().getInternal().scanSaves();
				if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
					DataServiceInternal.this.mPendingObjects.remove(req.getObject());
				}

				DataServiceInternal.this.processPending();
			} catch (IBMDataException error) {
				Iterator<Callback> it = req.mCallbacks.iterator();
				while (it.hasNext()) {
					it.next().onError(error);
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {
			try {
				switch (error.getCode()) {
				// A timeout only clears the request's message and leaves it at the head of the
				// object's actions, so the processPending call below may build and send it again.
				// Any other error drops the request and notifies the callbacks.
				case IBMDataException.MBISTAT_REQUEST_TIMEOUT:
					req.clearMessage();
					break;
				default:
					req.getObject().getInternal().mPendingActionArray.remove(req);
					if (null != req.mCallbacks) {
						Iterator<Callback> it = req.mCallbacks.iterator();
						while (it.hasNext()) {
							it.next().onError(error);
						}
					}
					break;
				}
				DataServiceInternal.this.processPending();
			} catch (IBMDataException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};

	/**
	 * The delete payload carries only the object id and goes out as a "delete" operation. A
	 * payload failure is reported to the callbacks and gives null.
	 */
	private DataServiceMessage createDeleteMessage(DataRequest req) {

		IBMBaaSImpl baas = IBMData.getSingleton();

		JSONObject payload = new JSONObject();
		try {
			try {
				payload.put("objectId", req.getObject().getObjectId()); //$NON-NLS-1$
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			if (null != req.mCallbacks) {
				Iterator<Callback> it = req.mCallbacks.iterator();
				while (it.hasNext()) {
					it.next().onError(error);
				}
			}
			return null;
		}

		return baas.createMessage(DataServiceInternal.SERVICE_NAME, this, "delete", payload, //$NON-NLS-1$
				new DeleteMessageCallback(baas, req));
	}

	/**
	 * Handles the reply to a delete, with the same queue handling and timeout retry as
	 * ReadMessageCallback.
	 */
	private final class DeleteMessageCallback implements JSONCallback {

		private final String TAG = DeleteMessageCallback.class.getSimpleName();
		private final IBMBaaSImpl baas;
		private final DataRequest req;

		private DeleteMessageCallback(IBMBaaSImpl baas, DataRequest req) {
			this.baas = baas;
			this.req = req;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {

			String status = json.optString("status", //$NON-NLS-1$
					"success"); //$NON-NLS-1$
			try {
				// Only success is accepted here. The "deleted" and "conflict" statuses that the
				// save reply accepts count as errors.
				if (!"success".equalsIgnoreCase(status)) { //$NON-NLS-1$
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createDeleteMessage", //$NON-NLS-1$  
							status));
				}

				// send out notification
				if (null != req.mCallbacks) {
					List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>(1);
					newObjects.add(req.getObject());
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onResult(newObjects);
					}
				}

				// As in the other handlers, the request is removed before the queues advance.
				req.getObject().getInternal().mPendingActionArray.remove(req);
				if (req.getObject().getInternal().mPendingActionArray.isEmpty()) {
					DataServiceInternal.this.mPendingObjects.remove(req.getObject());
				}
				DataServiceInternal.this.processPending();
			} catch (IBMDataException error) {
				if (null != req.mCallbacks) {
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onError(error);
					}
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {

			// A timeout is retried with no limit. Any other error notifies the callbacks and drops
			// the request, and both paths then advance the queues.
			switch (error.getCode()) {
			case IBMDataException.MBISTAT_REQUEST_TIMEOUT:
				baas.retryRequestLater(msg);
				break;
			default:
				if (null != req.mCallbacks) {
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onError(error);
					}
				}

				req.getObject().getInternal().mPendingActionArray.remove(req);
				break;
			}

			try {
				DataServiceInternal.this.processPending();
			} catch (IBMDataException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};

	/**
	 * Builds the "query" payload from the query's object id, class name and relation, each only
	 * when set, and from its key conditions.
	 */
	private DataServiceMessage createQueryMessage(DataRequest req) {

		IBMBaaSImpl baas = IBMData.getSingleton();

		JSONObject payload = new JSONObject();
		try {
			try {
				if (req.getQuery().getObjectId() != null) {
					payload.put("objectId", req.getQuery().getObjectId());
				}
				if (req.getQuery().getClassName() != null) {
					payload.put("className", req.getQuery().getClassName());
				}
				if (req.getQuery().getRelation() != null) {
					payload.put("relation", req.getQuery().getRelation());
				}
				// The conditions come as a raw map, so each value is cast to IBMQueryCondition.
				Map keyc = req.getQuery().getKeyConditions();
				if (!keyc.isEmpty()) {
					Collection vals = keyc.values();
					Iterator iter = vals.iterator();
					while (iter.hasNext()) {
						IBMQueryCondition cond = (IBMQueryCondition) iter.next();
						// only equality conditions are sent to the server
						if("equals".equals(cond.getCondition()))
							payload.put("attributes."+cond.getKey(), cond.getValue());
					}
				}
			} catch (JSONException error) {
				throw new IBMDataException(error);
			}
		} catch (IBMDataException error) {
			if (null != req.mCallbacks) {
				Iterator<Callback> it = req.mCallbacks.iterator();
				while (it.hasNext()) {
					it.next().onError(error);
				}
			}
			return null;
		}
		return baas.createMessage(DataServiceInternal.SERVICE_NAME, this, "query", payload, //$NON-NLS-1$
				new QueryMessageCallback(req, baas));
	}

	/**
	 * Handles a query reply by turning each returned payload into an IBMDataObject, in the order
	 * received.
	 */
	private final class QueryMessageCallback implements JSONCallback {

		private final String TAG = QueryMessageCallback.class.getSimpleName();
		private final DataRequest req;

		private final IBMBaaSImpl baas;

		private QueryMessageCallback(DataRequest req, IBMBaaSImpl baas) {
			this.req = req;
			this.baas = baas;
		}

		@Override
		public void onResult(DataServiceMessage msg, JSONObject json) {

			String status = json.optString("status", //$NON-NLS-1$
					"success"); //$NON-NLS-1$
			JSONArray objectList = json.optJSONArray("object"); //$NON-NLS-1$
			try {
				if (!"success".equalsIgnoreCase(status)) { //$NON-NLS-1$
					throw new IBMDataException(String.format(Messages.errorNoUnknownStatus, "createQueryMessage", //$NON-NLS-1$  
							status));
				}
				// Every callback receives the same list. An empty array gives an empty list.
				List<IBMDataObject> newObjects = new ArrayList<IBMDataObject>();
				for (int i = 0; i < objectList.length(); ++i) {
					JSONObject rawObj = objectList.optJSONObject(i);
					IBMDataObject obj = IBMDataObject.objectFromPayload(rawObj);
					newObjects.add(obj);
				}

				Iterator<Callback> it = req.mCallbacks.iterator();
				while (it.hasNext()) {
					it.next().onResult(newObjects);
				}
				// The request's object, when there is one, has the request removed from its
				// pending actions.
				if (req.getObject() != null) {
					req.getObject().getInternal().mPendingActionArray.remove(req);
				}
				// The query leaves the queue before processPending runs, so the next query can go
				// out.
				DataServiceInternal.this.mPendingQueries.remove(req);
				DataServiceInternal.this.processPending();
			} catch (IBMDataException error) {
				if (null != req.mCallbacks) {
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onError(error);
					}
				}
			}
		}

		@Override
		public void onError(DataServiceMessage msg, IBMDataException error) {

			// While the message's retry count is below 5 a timeout is queued for retry. The break
			// sits inside the if, so once the count reaches 5 the case falls through to the
			// default handling.
			switch (error.getCode()) {
			case IBMDataException.MBISTAT_REQUEST_TIMEOUT:
				int retryCount = msg.getRetryCount();

				if (msg.getRetryCount() < 5) {

					Log.d(TAG, "Message failed to send due to timeout. Retry count: " + retryCount + "Max: 5");
					baas.retryRequestLater(msg);
					break;
				}
				// The fifth timeout is reported and the query dropped, as any other error.
			default:
				if (null != req.mCallbacks) {
					Iterator<Callback> it = req.mCallbacks.iterator();
					while (it.hasNext()) {
						it.next().onError(error);
					}
				}
				// Removing the failed query lets the one behind it be sent.
				DataServiceInternal.this.mPendingQueries.remove(req);
				break;
			}
			try {
				DataServiceInternal.this.processPending();
			} catch (IBMDataException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};

	// -----------------------------------------------------------------
	// Methods related to managing local storage of pending objects
	// -----------------------------------------------------------------

	/**
	 * Read all pending IBMDataObjects that were saved to disk into
	 * mPendingObjects
	 */
	public void readPendingObjectsFromLocalStore(IBMData mgr, boolean isAsync) {

		// In async mode a PendingObjectPersistenceHelper does the read. Otherwise the objects are
		// read on the calling thread and queued at once, and a null result queues nothing.
		if (isAsync) {
			DataServiceObjectInternal.PendingObjectPersistenceHelper helper = new DataServiceObjectInternal.PendingObjectPersistenceHelper();
			helper.execute(mgr, this, DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.READ_FROM_LS);
		} else {
			IBMDataObject[] result = DataServiceObjectInternal.PendingObjectPersistenceHelper.getArrayOfObjectsFromLS();
			if (result != null) {
				addToPendingObjectQueueFromLocalStore(result);
			}
		}
		Log.d(TAG, "readPendingObjectsFromLocalStore " + " isAync: " + isAsync);
	}

	/**
	 * Write out pending objects in mPendingObjects to disk.
	 */
	public void writePendingObjectsToLocalStore(IBMData mgr, boolean isAsync) {
		// The pending objects are copied into a new list, so the write uses the queue as it stands
		// now even if the queue changes later. The objects themselves are shared with the queue.
		ArrayList<IBMDataObject> tempList = new ArrayList<IBMDataObject>(mPendingObjects);
		if (isAsync) {
			DataServiceObjectInternal.PendingObjectPersistenceHelper helper = new DataServiceObjectInternal.PendingObjectPersistenceHelper();
			helper.execute(mgr, this, DataServiceObjectInternal.PendingObjectPersistenceHelper.OperationType.WRITE_TO_LS, tempList);
		} else {
			DataServiceObjectInternal.PendingObjectPersistenceHelper.writePendingObjectToLS(tempList);
		}
		Log.d(TAG, "readPendingObjectsFromLocalStore " + "(isAync): " + isAsync);
	}

	/**
	 * Queue a delete or re-save for each object read from local storage.
	 * 
	 * @param dataObjectArray
	 *            the objects read from local storage
	 */
	protected void addToPendingObjectQueueFromLocalStore(IBMDataObject[] dataObjectArray) {
		// Each deleted object is queued for deletion. Each other object is saved again only if it
		// has client saved values, and objects with neither are skipped. All of these calls pass a
		// null callback, and a failure for one object is logged before the loop goes on to the
		// next.
		for (int i = 0; i < dataObjectArray.length; i++) {
			IBMDataObject tempObj = dataObjectArray[i];
			DataServiceObjectInternal tempObjInternal = tempObj.getInternal();

			if (tempObjInternal.isDeleted()) {
				try {
					tempObjInternal.deleteInBackground(tempObj,null);
				} catch (IBMDataException e) {
					Log.d(TAG, "addToPendingObjectQueueFromLocalStore: " + e.getMessage());
				}
			} else {
				if (tempObjInternal.mClientSavedValues.length() > 0) {
					try {
						tempObjInternal.reSaveInBackground(tempObj, null);
					} catch (IBMDataException e) {
						Log.d(TAG, "addToPendingObjectQueueFromLocalStore: " + e.getMessage());
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------
	// End of Methods related to managing local storage of pending objects
	// -----------------------------------------------------------------

}
