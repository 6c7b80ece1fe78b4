/*
 * Map step that sets each parameter's value to a fixed string, under a format descriptor given by
 * the caller.
 */
package com.rentedex.capcommon.trace.client.model.transform.map;

import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public class FormatTransformFunction extends AbstractMapFunction {


    public FormatTransformFunction(TransformModelDesc formatDesc, String finalValue) {

        super(formatDesc,finalValue);
    }
}
