/*
 * Wraps calls so that a disabled or failing traced method hands back a harmless default instead of
 * running or throwing. When tracing is off, the call is never proceeded; when on, it proceeds and
 * any Exception is logged and replaced by the same default. The enable flag is set at startup and
 * later updated through refresh, once the instance is registered with TraceContext as a settings
 * listener. Defaults are chosen from the method name and remembered per name in a concurrent map.
 */
package com.rentedex.capcommon.trace.client;

import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Aspect
public class TraceHandlerAspect implements TracePropertiesRefreshListener {
    private static final Logger log = LoggerFactory.getLogger(TraceHandlerAspect.class);

    private volatile boolean enableTrace;

    private TracingProperties tracingProperties;

    private static final Integer LONG_TYPE = 1;
    private static final Integer VOID_TYPE = 2;
    /**
     * Remembers, per method name, whether the default was 0L (LONG_TYPE) or null (VOID_TYPE), so
     * the name prefix is checked only once per name.
     */
    private ConcurrentHashMap<String,Integer> map = new ConcurrentHashMap<>();

    /**
     * Copies the flag and registers for refresh; TracingConfiguration performs these same two
     * steps itself when it builds the bean.
     */
    public void init(){
        this.setEnableTrace(tracingProperties.isEnableTrace());
        TraceContext.addListener(this);
    }

    /**
     * The TraceHandler calls whose defaults fit their return type: void ones take null and create*
     * take 0L. currentSpanId and traceId return a primitive long and are left out.
     */
    @Pointcut("execution(public void com.rentedex.capcommon.trace.client.TraceHandler.*(..))"
            + " || execution(public long com.rentedex.capcommon.trace.client.TraceHandler.create*(..))")
    public void aspect(){}

    @Around("aspect()")
    public Object around(final ProceedingJoinPoint joinPoint) throws Throwable {
        if(!enableTrace){
            return defaultReturn(joinPoint);
        }

        try {
            return joinPoint.proceed();
        } catch (Exception e){
            String methodName = joinPoint.getSignature().getName();
            log.error("TraceHandler " +methodName + " fail",e);
            return defaultReturn(joinPoint);
        }
    }

    /**
     * A name starting with "create", e.g. createFoo, yields 0L and is stored as LONG_TYPE; any
     * other name yields null; later calls read the stored kind from the map.
     */
    private Object defaultReturn(final ProceedingJoinPoint joinPoint){
        String methodName = joinPoint.getSignature().getName();
        Integer returnType = map.get(methodName);
        if(returnType == null){
            if(methodName.startsWith("create")){
                returnType = LONG_TYPE;
                map.put(methodName,returnType);
                return TraceCache.NULL_SPAN_ID;
            } else{
                returnType = VOID_TYPE;
                map.put(methodName,returnType);
                return null;
            }
        } else{
            if(LONG_TYPE.equals(returnType)){
                return TraceCache.NULL_SPAN_ID;
            } else {
                return null;
            }
        }
    }

    @Override
    public void refresh(TracingProperties tracingProperties) {
        this.enableTrace = tracingProperties.isEnableTrace();
    }
}
