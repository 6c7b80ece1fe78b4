/*
 * Abstract map base that only forwards its descriptor to the shared transform base. Unlike the
 * fixed-value map base, it holds no value and leaves apply to subclasses.
 */
package com.rentedex.capcommon.trace.client.model.transform.map;

import com.rentedex.capcommon.trace.client.model.transform.AbstractTransformModelFunction;
import com.rentedex.capcommon.trace.client.model.transform.DataTransformModelFunction;
import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public abstract class SubMapFunction extends AbstractTransformModelFunction implements DataTransformModelFunction {


    public SubMapFunction(TransformModelDesc desc) {
        super(desc);
    }
}
