package com.rentedex.capcommon.trace.client.method.explain;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Uses the configured expression itself, trimmed, as the span name; the pattern admits letters,
 * digits, underscores and dots with surrounding whitespace.
 */
public class DirectTraceMethodSpanNameExplainer implements TraceMethodSpanNameExplainer {
    @Override
    public String explain(String traceMethodValue, ProceedingJoinPoint joinPoint,String cacheKey) throws Exception {
        return traceMethodValue.trim();
    }

    @Override
    public String pattern() {
        return "\\s*[a-zA-Z0-9_\\.]+\\s*";
    }
}
