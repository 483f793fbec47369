package com.ibm.mobile.services.data.internal;

import android.util.Log;

import com.ibm.mobile.services.data.IBMDataException;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.IBMQueryCondition;
import com.ibm.mobile.services.data.IBMQueryResult;
import com.ibm.mobile.services.data.internal.utils.Messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>DataServiceQueryImpl</code> represents a query that may be sent to the server.
 * 
 *
 * @param <T>
 *            specifies the type of data returned from main query.
 */
public final class DataServiceQueryImpl<T extends IBMDataObject> extends IBMQuery<T> {
    private final static String TAG = DataServiceQueryImpl.class.getSimpleName();

    /** Class name. */
    private final String mClassName;

    /** Object id. */
    private final String mObjectId;

    /** Relation. */
    private final String mRelation;

    /** An internal map from String key to QueryCondition. */
    private final Map<String, IBMQueryCondition> mKeyConditions = new HashMap<String, IBMQueryCondition>();

    /**
     * Constructor.
     * 
     * @param className
     *            - the class name.
     * @param objId
     *            - the object id
     * @param relation
     *            - the name of the local table (relation)
     */
    public DataServiceQueryImpl(String className, String objId, String relation) {
        mClassName = className;
        mObjectId = objId;
        mRelation = relation;
    }

    @Override
    public String getClassName() {
        return mClassName;
    }

    @Override
    public String getObjectId() {
        return mObjectId;
    }

    @Override
    public String getRelation() {
        return mRelation;
    }

    /**
     * Returns the map of QueryCondition objects.
     * 
     * @return Map from key to QueryCondition.
     */
    @Override
    public Map<String, IBMQueryCondition> getKeyConditions() {
        // Returns the live map, so changes made by the caller alter this query.
        return mKeyConditions;
    }

    /**
     * Adds an equality QueryCondition to the query.
     * 
     * @param key
     *            - the key to compare.
     * @param value
     *            - the value the key must equal.
     */
    @Override
    public void whereKeyEqualsTo(String key, Object value) {
        // The condition is stored under the key it reports, not under the key argument.
        IBMQueryCondition qc = IBMQueryCondition.condition(key, "equals", value);
        addCondition(qc.getKey(), qc);
    }

    @Override
    public void findObjectsInBackground(final IBMQueryResult<T> result) {
        // A null result is allowed, and the outcome is then discarded.
        DataServiceInternal.getSingleton().findObjectsInQuery(this, new Callback<T>() {
            @Override
            public void onResult(List<T> objects) {
                if (result != null) {
                    result.onResult(objects);
                }
            }

            @Override
            public void onError(IBMDataException error) {
                if (result != null) {
                    result.onError(error);
                }
            }
        });
    };

    /**
     * Adds query condition.
     * 
     * @param key
     *            - the key of {@link IBMQueryCondition} object.
     * @param qc
     *            - the {@link IBMQueryCondition} object.
     */
    private void addCondition(String key, IBMQueryCondition qc) {
        final String TAG = DataServiceQueryImpl.TAG + ".addCondition";
        // A repeated key only logs a warning. The exception is built and caught here, never
        // reaching the caller.
        if (mKeyConditions.containsKey(key)) {
            try {
                throw new IBMDataException(String.format(Messages.errorOneCondition, key));
            } catch (IBMDataException error) {
                Log.w(TAG, error.getMessage(), error);
            }
        }
        // One condition per key: a later condition on the same key replaces the earlier one.
        mKeyConditions.put(key, qc);
    }
}
