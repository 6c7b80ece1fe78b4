/*
 * Caches TraceMethod annotations by key so TraceMethodAspect reflects on a target method only
 * until its annotation is found. A lookup first checks the map, then searches the declared methods
 * of the target's runtime class. It matches by exact parameter types when a Spring
 * MethodInvocationProceedingJoinPoint with a MethodSignature supplies them, and by name otherwise.
 */
package com.rentedex.capcommon.trace.client.method;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;

public class TraceMethodCache {

    private static final Logger log = LoggerFactory.getLogger(TraceMethodCache.class);

    private ConcurrentHashMap<String, TraceMethod> traceMethodConcurrentHashMap;

    public TraceMethodCache() {
        traceMethodConcurrentHashMap = new ConcurrentHashMap<>();
    }

    void add(String key, TraceMethod traceMethod) {
        traceMethodConcurrentHashMap.put(key, traceMethod);
    }

    TraceMethod get(String key) {
        return traceMethodConcurrentHashMap.get(key);
    }


    /**
     * Returns the cached annotation, or resolves and caches it; returns null when the method has
     * no annotation or reflection fails. Null results are not stored, so such methods are resolved
     * again on every call.
     */
    TraceMethod get(String key, ProceedingJoinPoint joinPoint) {
        TraceMethod traceMethod = get(key);
        if (traceMethod != null) {
            return traceMethod;
        }


        try {
            String methodName = joinPoint.getSignature().getName();
            Class<?>[] types = null;
            if (joinPoint instanceof MethodInvocationProceedingJoinPoint) {
                Signature signature = joinPoint.getSignature();
                if (signature instanceof MethodSignature) {
                    types = ((MethodSignature) signature).getParameterTypes();
                }
            }

            // getDeclaredMethod searches only the target class itself, so a method declared only
            // in a superclass throws, is logged, and yields null.
            if (types != null) {
                Method method = joinPoint.getTarget().getClass().getDeclaredMethod(methodName, types);
                return testAndSave(method, key);
            } else {
                Method[] methods = joinPoint.getTarget().getClass().getDeclaredMethods();

                // Without parameter types, overloads are told apart only by the annotation: the
                // first same-named method carrying it, in getDeclaredMethods order, is used.
                for (Method method : methods) {
                    if (method.getName().equals(methodName)) {
                        TraceMethod foundTraceMethod = testAndSave(method, key);
                        if (foundTraceMethod != null) {
                            return foundTraceMethod;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("get trace annotation fail", e);
        }

        return null;
    }

    /**
     * Caches and returns the method's TraceMethod annotation, or returns null and caches nothing.
     */
    private TraceMethod testAndSave(Method method, String key) {
        TraceMethod annotatedTraceMethod = method.getAnnotation(TraceMethod.class);
        if (annotatedTraceMethod != null) {
            add(key, annotatedTraceMethod);
            return annotatedTraceMethod;
        }
        return null;
    }
}
