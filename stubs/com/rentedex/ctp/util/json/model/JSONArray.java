/*
 * Stand-in for the maker's JSON array model, which cannot be had here (see README, stubs/): only
 * the members the library calls. setData appends one element given as JSON text, and toString
 * gives the array's JSON text, built through Jackson.
 */
package com.rentedex.ctp.util.json.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.util.RawValue;

public class JSONArray {

    private final ArrayNode array = JsonNodeFactory.instance.arrayNode();

    public void setData(Object data) {
        array.addRawValue(new RawValue(String.valueOf(data)));
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
