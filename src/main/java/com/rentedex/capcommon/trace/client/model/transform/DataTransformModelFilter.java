package com.rentedex.capcommon.trace.client.model.transform;

/**
 * 过滤方法
 *
 */
public interface DataTransformModelFilter extends DataFunction{
    /**
     * 如果是true，那么就保留，如果是false ，那么就移除
     */
    boolean apply(Param param);
}
