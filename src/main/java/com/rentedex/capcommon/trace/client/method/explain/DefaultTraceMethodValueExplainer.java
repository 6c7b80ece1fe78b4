package com.rentedex.capcommon.trace.client.method.explain;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Reads the configured expression as a literal decimal span id; pattern() admits digits only, and
 * Long.valueOf throws NumberFormatException beyond long range.
 */
public class DefaultTraceMethodValueExplainer implements TraceMethodValueExplainer {
    @Override
    public Long explain(String traceMethodValue, ProceedingJoinPoint joinPoint,String cacheKey) throws Exception {
        return Long.valueOf(traceMethodValue);
    }

    @Override
    public String pattern() {
        return "\\d+";
    }
}
