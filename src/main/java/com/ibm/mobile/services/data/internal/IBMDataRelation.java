/*
 * Records pending additions and removals of related objects, by object id, for one keyed relation
 * of a parent object. The expected cycle is: add or remove objects, check isDirty, snapshot the
 * changes with getUpdates, then clearUpdates.
 */
package com.ibm.mobile.services.data.internal;

import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;

import java.util.ArrayList;

import org.json.JSONException;

public class IBMDataRelation {

    private String key;
    private IBMDataObject parent;
    private ArrayList<String> addById;
    private ArrayList<String> removeById;

    public IBMDataRelation(String key, IBMDataObject obj) {

        this.key = key;
        this.parent = obj;
        this.addById = new ArrayList<String>();
        this.removeById = new ArrayList<String>();

    }

    public void addObject(IBMDataObject object) {

        String targetId = object.getObjectId();
        // Dropping the id from the opposite list first lets a later add cancel an earlier pending
        // remove, and the reverse.
        removeById.remove(targetId);
        addById.add(targetId);

    }

    public void removeObject(IBMDataObject object) {

        String targetId = object.getObjectId();
        removeById.add(targetId);
        addById.remove(targetId);

    }

    public <U extends IBMDataObject> IBMQuery<U> query() {

        return IBMQuery.queryForRelation(key, parent.getObjectId());

    }

    public boolean isDirty() {

        return !addById.isEmpty() || !removeById.isEmpty();

    }

    public RelationUpdates getUpdates() throws JSONException {

        // The clones keep the snapshot intact when clearUpdates later empties these lists.
        return new RelationUpdates((ArrayList<String>) addById.clone(), (ArrayList<String>) removeById.clone());

    }

    public void clearUpdates() {

        addById.clear();
        removeById.clear();

    }

}
