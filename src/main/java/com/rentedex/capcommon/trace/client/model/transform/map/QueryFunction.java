/*
 * Map step that replaces each parameter's value with a fixed string, using a descriptor
 * constructed with the flag true.
 */
package com.rentedex.capcommon.trace.client.model.transform.map;

import com.rentedex.capcommon.trace.client.model.DataSource;
import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public class QueryFunction extends AbstractMapFunction {


    public QueryFunction(DataSource dataSource, String finalValue) {
        super(new TransformModelDesc(true), finalValue);

    }
}
