package com.rentedex.capcommon.trace.client.method.explain;

/**
 * 模块名称的表达式解析器
 */
public interface TraceMethodSpanNameExplainer extends TraceMethodExplainer<String> {
}
