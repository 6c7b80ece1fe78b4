/*
 * Maps one Param to one, and map writes the result back into the same slot.
 */
package com.rentedex.capcommon.trace.client.model.transform;

/**
 * 数据处理接口
 * 映射数据
 */
public interface DataTransformModelFunction extends DataFunction {
    Param apply(Param param);
}
