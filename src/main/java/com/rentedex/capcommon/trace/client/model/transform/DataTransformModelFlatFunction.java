/*
 * Splits one Param into many, and flatMap concatenates the results in order.
 */
package com.rentedex.capcommon.trace.client.model.transform;

import java.util.List;

/**
 * 数据处理接口
 * 拍平数据
 */
public interface DataTransformModelFlatFunction extends DataFunction {
    List<Param> apply(Param param);
}
