package com.rentedex.capcommon.trace.client.method.explain;

/**
 * 记录次数的表达式解析器
 */
public interface TraceMethodValueExplainer extends TraceMethodExplainer<Long> {
}
