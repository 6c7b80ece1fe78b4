/*
 * Base class for transform functions that carry a TransformModelDesc, which
 * DataTransformModelStream reads when it records each step.
 */
package com.rentedex.capcommon.trace.client.model.transform;

public abstract class AbstractTransformModelFunction {
    private TransformModelDesc desc;

    public AbstractTransformModelFunction(TransformModelDesc desc) {
        this.desc = desc;
    }

    public TransformModelDesc getDesc() {
        return desc;
    }
}
