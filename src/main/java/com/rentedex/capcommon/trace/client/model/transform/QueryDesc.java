/*
 * A TransformModelDesc subtype whose eq, and and or calls return the same instance so they can be
 * chained.
 */
package com.rentedex.capcommon.trace.client.model.transform;

/**
 * 查询描述
 *
 */
public class QueryDesc extends TransformModelDesc {

    public QueryDesc eq(String columnName, String value) {
        return this;
    }

    public QueryDesc and() {
        return this;
    }

    public QueryDesc or() {
        return this;
    }

}
