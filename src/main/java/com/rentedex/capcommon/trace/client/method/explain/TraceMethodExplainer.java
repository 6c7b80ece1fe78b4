package com.rentedex.capcommon.trace.client.method.explain;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Contract for turning a configured trace expression and the intercepted join point into a result
 * of type T; pattern() gives the regex for the expressions an implementation accepts.
 */
public interface TraceMethodExplainer<T> {
    /**
     * 解析配置的表达式
     *
     * @param traceMethodValue 配置的表达式
     * @param joinPoint        目标方法上下文
     * @param cacheKey         缓存key
     * @return 解析结果
     */
    T explain(String traceMethodValue, ProceedingJoinPoint joinPoint,String cacheKey) throws Exception;

    /**
     * 可接受的表达式的正则
     *
     */
    String pattern();
}
