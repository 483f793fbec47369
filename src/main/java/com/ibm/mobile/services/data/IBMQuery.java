package com.ibm.mobile.services.data;

import com.ibm.mobile.services.data.internal.DataServiceQueryImpl;

import java.util.Map;

/**
 * A query for objects of a class, a single object, or objects related to an object.
 *
 */
public abstract class IBMQuery<T extends IBMDataObject> {
    /**
     * Create a query for the given class name.  Queries can be done for all objects of a class or can be done for specific objectIds.
     *
     * @param className The class name
     * @return The query
     */
    public static <U extends IBMDataObject> IBMQuery<U> queryForClass(String className) {
        // Only the class name is set. Object ID and relation key stay null, and getObjectId and
        // getRelation report those nulls.
        return new DataServiceQueryImpl<U>(className, null, null);
    }

    /**
     * Create a query for the given class name.  Queries can be done for all objects of a class or can be done for specific objectIds. Specializations use the "className" annotation.
     *
     * @param clazz The class type
     *
     * @return The query
     * @exception IBMDataException Thrown when the class cannot be instantiated
     */
    public static <U extends IBMDataObject> IBMQuery<U> queryForClass(Class<? extends U> clazz) throws IBMDataException {
        try {
            // An instance is built only to read its class name, so the class needs a no-argument
            // constructor and, for specializations, the annotation. Any failure, including the
            // RuntimeException for a missing annotation, is wrapped in IBMDataException.
            IBMDataObject obj = clazz.newInstance();
            String className = obj.getClassName();
            return IBMQuery.queryForClass(className);
        } catch (Exception error) {
            throw new IBMDataException(error);
        }
    }

    /**
     * Create a query for a specific object ID.  Queries can be done for all objects of a class or can be done for specific objectIds.
     *
     * @param objectId The object id for the query
     * @return The query
     */
    public static <U extends IBMDataObject> IBMQuery<U> queryForObjectId(String objectId) {
        // Class name and relation stay null, so the query targets this single object.
        return new DataServiceQueryImpl<U>(null, objectId, null);
    }

    /**
     * Create a new query that is a subquery of objects related to a certain object for the specified key path.
     *
     * @param key The key
     * @param objectId The object ID
     * @return The query
     */
    public static <U extends IBMDataObject> IBMQuery<U> queryForRelation(String key, String objectId) {
        // A relation query carries the source object's ID plus the key, with no class name.
        return new DataServiceQueryImpl<U>(null, objectId, key);
    }

    /**
     * Get the conditions for the query.  These identify the ways to filter the data through equality.
     *
     * @return The conditions for the query
     */
    public abstract Map<String, IBMQueryCondition> getKeyConditions();
    
    /**
     * Add a constraint that the value for the given key must be equal to the given object.
     *
     * @param key The key to check
     * @param object The object that it should be equal to
     */
    public abstract void whereKeyEqualsTo(String key, Object object);
    
    /**
     * Gets the relation key if this was a relation query, null otherwise
     *
     * @return The relation key or null
     */
    public abstract String getRelation();
    
    /**
     * Gets the object id if this was an object query, null otherwise
     *
     * @return The object id or null
     */
    public abstract String getObjectId();

    /**
     * Gets the domain class name if this was a class query, null otherwise.
     *
     * @return The domain class name or null
     */
    public abstract String getClassName();
    
    /**
     * Searches the server for objects of the type for this query. Results are passed to the {@link IBMQueryResult} method
     * asynchronously.
     *
     */
    public abstract void findObjectsInBackground(IBMQueryResult<T> callback);
}
