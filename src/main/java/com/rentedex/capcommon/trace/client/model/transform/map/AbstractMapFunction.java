/*
 * Base for map steps that replace a parameter's value with a fixed string chosen at construction,
 * while keeping the parameter's key.
 */
package com.rentedex.capcommon.trace.client.model.transform.map;

import com.rentedex.capcommon.trace.client.model.transform.AbstractTransformModelFunction;
import com.rentedex.capcommon.trace.client.model.transform.DataTransformModelFunction;
import com.rentedex.capcommon.trace.client.model.transform.Param;
import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public abstract class AbstractMapFunction extends AbstractTransformModelFunction implements DataTransformModelFunction {

    /**
     * Set once in the constructor and returned for every input, whatever that input's value.
     */
    private String finalValue;


    protected AbstractMapFunction(TransformModelDesc desc, String finalValue) {
        super(desc);

        this.finalValue = finalValue;
    }


    @Override
    public Param apply(Param param) {
        // A new Param is built instead of changing the input, so key "a" with any value becomes a
        // fresh Param with key "a" and finalValue.
        Param mapped =new Param();
        mapped.setParamValue(finalValue);
        mapped.setParamKey(param.getParamKey());
        return mapped;
    }
}
