/*
 * Map step that sets each parameter's value to a fixed string, with its descriptor derived from
 * the given Class.
 */
package com.rentedex.capcommon.trace.client.model.transform.map;

import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public class TypeFunction extends AbstractMapFunction {


    public TypeFunction(Class type,String finalValue) {

        super(getTypeDesc(type),finalValue);
    }

    /**
     * Static, so it can be called inside super(...).
     */
    private static TransformModelDesc getTypeDesc(Class type){

        return null;
    }
}
