/*
 * Shared base for the model classes, giving them a helper that turns a JSON array into a list of
 * strings.
 */
package com.ralrenex.historyhero.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base model providing common helper methods
 */
public abstract class Model {

    /**
     * Copies elements in index order; an empty array gives an empty list, and any JSONException
     * from getString passes to the caller.
     */
    protected static ArrayList<String> stringListFromJSONArray(JSONArray json) throws JSONException {
        ArrayList<String> rval = new ArrayList<String>();
        for (int i = 0; i < json.length(); i++) {
            rval.add(json.getString(i));
        }
        return rval;
    }

}
