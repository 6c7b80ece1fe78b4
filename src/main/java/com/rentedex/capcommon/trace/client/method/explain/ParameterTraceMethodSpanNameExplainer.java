package com.rentedex.capcommon.trace.client.method.explain;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Resolves a parameter(...) expression against the intercepted target and arguments, caching the
 * parsed path in the SPAN_NAME slot of the cache key, and uses the result's toString() as the span
 * name.
 */
public class ParameterTraceMethodSpanNameExplainer extends AbstractTraceMethodParameterAnalysis implements TraceMethodSpanNameExplainer{
    @Override
    public String explain(String traceMethodValue, ProceedingJoinPoint joinPoint,String cacheKey) throws Exception {
        Object target = super.nativeHandle(traceMethodValue, joinPoint.getTarget(), joinPoint.getArgs(),cacheKey,true, ParameterEnum.SPAN_NAME);
        // These asserts run only with JVM assertions enabled; otherwise a null result fails at
        // toString() with NullPointerException.
        assert target!=null;
        String s=target.toString();
        assert StringUtils.isNotBlank(s);
        return s;
    }

    @Override
    public String pattern() {
        return super.parameterPattern();
    }
}
