package com.rentedex.capcommon.trace.client.model.transform;

/**
 * 聚合方法
 */
public interface DataTransformModelReduce extends DataFunction{
    /**
     * @return param2合并到param1里并返回
     */
    Param apply(Param param1,Param param2);
}
