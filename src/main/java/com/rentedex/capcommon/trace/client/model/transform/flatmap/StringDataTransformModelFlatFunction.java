/*
 * Abstract base that joins the shared transform-function base, built from a descriptor, to the
 * flat-function interface. Subclasses supply whatever behaviour that interface requires.
 */
package com.rentedex.capcommon.trace.client.model.transform.flatmap;

import com.rentedex.capcommon.trace.client.model.transform.AbstractTransformModelFunction;
import com.rentedex.capcommon.trace.client.model.transform.DataTransformModelFlatFunction;
import com.rentedex.capcommon.trace.client.model.transform.TransformModelDesc;

public abstract class StringDataTransformModelFlatFunction extends AbstractTransformModelFunction implements DataTransformModelFlatFunction {

    /**
     * The descriptor goes straight to the shared base, and nothing else is stored here.
     */
    public StringDataTransformModelFlatFunction(TransformModelDesc splitDesc) {
        super(splitDesc);
    }
}
