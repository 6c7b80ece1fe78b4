/*
 * Kinds of function description, where each name's prefix matches a DataTransformModel step name
 * (map, flatMap or reduce) and none has a filter prefix.
 */
package com.rentedex.capcommon.trace.client.model.transform;

public enum FunctionDescEnum {
    /**
     * 创建一个表达式，MAP可以映射数据
     */
    MAP_NEW_INSTANCE,
    /**
     * 表达式描述
     */
    MAP_TRANSFORM,
    /**
     * 数据格式转化
     */
    MAP_FORMAT,

    /**
     * 类型转化
     */
    MAP_TYPE,

    /**
     * 查询
     */
    MAP_QUERY,
    /**
     * 获取子map
     */
    MAP_SUB_MAP,

    /**
     * 字符串分割
     */
    FLATMAP_STRING_SPLIT,


    /**
     * 比较
     */
    REDUCE_COMPARE,
    /**
     * 聚合
     */
    REDUCE_COMBINE,

    /**
     * 算法
     */
    REDUCE_MATH
}
