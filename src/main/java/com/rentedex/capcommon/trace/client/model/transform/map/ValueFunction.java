/*
 * Map step that replaces each parameter's value with a fixed string, under a descriptor supplied
 * by the caller.
 */
package com.rentedex.capcommon.trace.client.model.transform.map;

import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public class ValueFunction extends AbstractMapFunction {


    public ValueFunction(TransformModelDesc transformDesc, String finalValue) {
        super(transformDesc, finalValue);
    }
}
