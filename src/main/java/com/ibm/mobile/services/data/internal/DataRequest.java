package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Built only through a factory, and holds either an object or a query, whichever factory was used.
 * The other field stays null.
 */
final public class DataRequest<T extends IBMDataObject> {

    // The query for a query request
    private IBMQuery<T> mQuery;

    // Type of request represented by this object
    private DataRequestType mRequestType;

    // The object for an object request, (null if the request isn't object based)
    private IBMDataObject mObject;

    // The callbacks for an object based request
    ArrayList<Callback<T>> mCallbacks;

    // A JSONObject representing attributes to update on an object
    JSONObject mUpdates;

    // A JSONObject representing relations to update in an object
    JSONObject mRelationUpdates;

    // A JSONObject representing the attributes that need incrementing
    JSONObject mIncrements;

    // The message associated with this request, if any
    private DataServiceMessage mMessage;

    private boolean sent;

    static <U extends IBMDataObject> DataRequest<U> request(DataRequestType rType, IBMDataObject object) {
        DataRequest<U> req = new DataRequest<U>();
        req.mObject = object;
        req.mRequestType = rType;
        req.sent = false;
        return req;
    }

    static <U extends IBMDataObject> DataRequest<U> request(DataRequestType rType, IBMQuery<U> qry) {
        DataRequest<U> req = new DataRequest<U>();
        req.mQuery = qry;
        req.mRequestType = rType;
        req.sent = false;
        return req;
    }

    private DataRequest() {

    }

    DataRequestType getRequestType() {
        return mRequestType;
    }

    IBMQuery<T> getQuery() {
        return mQuery;
    }

    IBMDataObject getObject() {
        return mObject;
    }

    /**
     * isSent follows setMessage and clearMessage, not whether a message is non-null.
     * setMessage(null) still marks the request as sent.
     */
    public void setMessage(DataServiceMessage message) {
        this.mMessage = message;
        this.sent = true;
    }

    public DataServiceMessage getMessage() {
        return mMessage;
    }

    /**
     * Resets the request to unsent, which lets it be given a new message.
     */
    public void clearMessage() {
        this.mMessage = null;
        this.sent = false;
    }

    public boolean isSent() {
        return this.sent;
    }

    enum DataRequestType {
        DataRequestType_Read, DataRequestType_Update, DataRequestType_Delete, DataRequestType_Query
    }

}
