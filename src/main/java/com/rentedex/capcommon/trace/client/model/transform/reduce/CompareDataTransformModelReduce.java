/*
 * Abstract base for reduce steps. The comparison descriptor is handed to the shared transform
 * base, and subclasses supply the reduce behaviour that the implemented interface requires.
 */
package com.rentedex.capcommon.trace.client.model.transform.reduce;

import com.rentedex.capcommon.trace.client.model.transform.AbstractTransformModelFunction;
import com.rentedex.capcommon.trace.client.model.transform.DataTransformModelReduce;
import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public abstract class CompareDataTransformModelReduce extends AbstractTransformModelFunction implements DataTransformModelReduce {

    private TransformModelDesc compareDesc;

    public CompareDataTransformModelReduce(TransformModelDesc compareDesc) {
        super(compareDesc);
    }


}
