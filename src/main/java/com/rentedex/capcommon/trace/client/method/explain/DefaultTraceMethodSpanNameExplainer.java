package com.rentedex.capcommon.trace.client.method.explain;

import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Builds the span name from the target's runtime class name, a dot and the intercepted method's
 * name, ignoring the configured expression; pattern() accepts blank expressions. Names are
 * memoized per cache key, so the first join point seen for a key fixes its name.
 */
public class DefaultTraceMethodSpanNameExplainer implements TraceMethodSpanNameExplainer {
    /**
     * explainer需要被频繁调用，这里做一些缓存
     */
    private final ConcurrentHashMap<String, String> nameMap = new ConcurrentHashMap<>();

    /**
     * 当没有指定span名称时，这里使用默认的名称 ${className.methodName}
     * @param joinPoint
     * @return
     */
    private String getName(ProceedingJoinPoint joinPoint,String cacheKey) {
        String name = nameMap.get(cacheKey);
        if (name == null) {
            name = joinPoint.getTarget().getClass().getName() + "." + joinPoint.getSignature().getName();
            nameMap.put(cacheKey, name);
        }
        return name;
    }

    @Override
    public String explain(String traceMethodValue, ProceedingJoinPoint joinPoint,String cacheKey) throws Exception {
        return getName(joinPoint,cacheKey);
    }

    @Override
    public String pattern() {
        return "\\s*";
    }
}
