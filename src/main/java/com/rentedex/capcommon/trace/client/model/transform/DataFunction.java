package com.rentedex.capcommon.trace.client.model.transform;

/**
 * 数据处理方法的顶级父类
 */
public interface DataFunction {
}
