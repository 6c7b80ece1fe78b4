/*
 * Wraps annotated method calls in trace spans. invoke finds the TraceMethod annotation through
 * TraceMethodCache and resolves parent id, span name and org name through the explainer. It then
 * runs the method, optionally saving parameters, return value and exceptions, and finishes the
 * span at once or on SpanJob's executor. startTrace, error and endTrace offer the same steps to
 * callers that manage spans by hand; endTrace must receive startTrace's result so that only
 * started spans are finished.
 */
package com.rentedex.capcommon.trace.client.method;

import com.rentedex.capcommon.trace.client.TraceCache;
import com.rentedex.capcommon.trace.client.TraceContext;
import com.rentedex.capcommon.trace.client.TraceHandler;
import com.rentedex.capcommon.trace.client.TraceTag;
import com.rentedex.capcommon.trace.client.method.explain.TraceMethodExplainerHandler;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.ctp.util.json.model.JSONArray;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@Aspect
public class TraceMethodAspect {


    private static final Logger log = LoggerFactory.getLogger(TraceMethodAspect.class);
    private TraceMethodCache traceMethodCache;
    private TraceMethodExplainerHandler traceMethodValueHandler;
    private TraceHandler traceHandler;
    @Pointcut("@annotation(com.rentedex.capcommon.trace.client.method.TraceMethod)")
    public void aspect() {
    }


    /**
     * Returns false without touching the trace when any name is blank or tracing is disabled.
     * Otherwise it creates a new trace for parent id 0, or a child span for any other id, always
     * auto-started, and returns true.
     */
    public boolean startTrace(String spanName, String traceName, String orgName,long parentSpanId) {
        if (StringUtils.isBlank(spanName) || StringUtils.isBlank(traceName) || StringUtils.isBlank(orgName)) {
            return false;
        }

        if (!TraceContext.traceEnabled()) {
            return false;
        }

        if (TraceCache.NULL_SPAN_ID == parentSpanId) {
            // No parent span: start a new trace.
            traceHandler.createNewSpan(traceName, spanName, true, orgName);
        } else {
            traceHandler.createChildSpan(createSpanName(spanName), true, orgName);
        }

        return true;
    }

    /**
     * A null throwable is ignored; otherwise the current span is marked as failed.
     */
    public void error(Throwable e) {
        if (e != null) {
            traceHandler.errorCurrent(e);
        }
    }


    /**
     * Finishes the current span synchronously, and only when traceFlag is true and tracing is
     * still enabled.
     */
    public void endTrace(boolean traceFlag) {
        if (traceFlag && TraceContext.traceEnabled()) {
            finishSpan(false);
        }
    }

    /**
     * The intercepted call's result is returned and its exception rethrown unchanged. Tracing
     * failures before the call are logged and only disable tracing for this call.
     */
    @Around("aspect()")
    public Object invoke(ProceedingJoinPoint joinPoint) throws Throwable {
        String cacheKey = cacheKey(joinPoint);
        TraceMethod traceMethod = traceMethodCache.get(cacheKey, joinPoint);

        boolean traceFlag = false;
        boolean traceSuccess = true;
        // A method without the annotation, or whose value or spanName is blank, proceeds without
        // any span.
        if (traceMethod != null && StringUtils.isNotBlank(traceMethod.value()) && StringUtils.isNotBlank(traceMethod.spanName())) {
            traceFlag = true;
        }

        if (traceFlag) {

            try {
                // If resolving these values or creating the span throws, traceSuccess becomes
                // false, which prevents any tag save or finish on a span that may not exist.
                long parentSpanId = traceMethodValueHandler.getTraceMethodValue(traceMethod.value(), joinPoint, cacheKey);
                String spanName = traceMethodValueHandler.getTraceSpanNameValue(traceMethod.spanName(), joinPoint, cacheKey);

                String traceName = traceMethod.traceName();

                String orgName = traceMethodValueHandler.getOrgName(traceMethod.orgName(), cacheKey);

                // Parent id 0 starts a new trace under traceName; any other id creates a child
                // span.
                if (TraceCache.NULL_SPAN_ID == parentSpanId) {
                    // No parent span: start a new trace.
                    traceHandler.createNewSpan(traceName, spanName, traceMethod.autoStart(), orgName);
                } else {
                    traceHandler.createChildSpan(createSpanName(spanName), traceMethod.autoStart(), orgName);
                }

            } catch (Exception e) {
                log.error("create span fail", e);
                traceSuccess = false;
            }

            if (traceSuccess && traceMethod.traceMethodParameter()) {
                saveMethodParameter(joinPoint);
            }
        }


        try {
            Object o = joinPoint.proceed();
            if (traceFlag && traceSuccess && traceMethod.traceMethodReturn()) {
                saveMethodReturn(o);
            }
            return o;
        } catch (Exception e) {
            // Only Exception subclasses are marked on the span; other throwables skip this, but
            // the finally block still finishes the span.
            if (traceFlag && traceSuccess && traceMethod.errorTrace()) {
                traceHandler.errorCurrent(e);

            }
            throw e;
        } finally {
            // Runs after both success and failure, so a span opened above is finished,
            // asynchronously when the annotation asks.
            if (traceFlag && traceSuccess) {
                finishSpan(traceMethod.async());
            }
        }
    }

    private void saveMethodReturn(Object o) {
        try {
            traceHandler.saveTagCurrentSpan(JSONUtil.toJSONString(o), TraceTag.METHOD_RETURN.getKey());
        } catch (Exception e) {
            log.error("saveMethodReturn fail", e);
        }
    }

    /**
     * The key joins the runtime target class with the full signature text, so the same method
     * reached through different target classes is cached separately.
     */
    private String cacheKey(ProceedingJoinPoint joinPoint) {
        String className = joinPoint.getTarget().getClass().getName();
        String method = joinPoint.getSignature().toLongString();
        return className + "_" + method;
    }

    private void saveMethodParameter(ProceedingJoinPoint joinPoint) {
        try {


            Object[] os = joinPoint.getArgs();
            if (os != null) {
                JSONArray jsonArray = new JSONArray();


                // Each argument is serialized to JSON text and passed to the array, and the
                // array's text is then saved as the start parameter.
                for (Object o : os) {
                    jsonArray.setData(JSONUtil.toJSONString(o));
                }

                traceHandler.saveStartParameter(jsonArray.toString());
            }
        } catch (Exception e) {
            log.error("saveMethodParameter fail", e);
        }
    }

    /**
     * The synchronous path finishes the current span here. The async path reads the current span
     * id on this thread before handing it to SpanJob, which finishes that id later.
     */
    private void finishSpan(boolean asyncFlag) {
        if (!asyncFlag) {
            // just do simple finish current span
            log.info("finishSpan invoke {}",traceHandler.currentSpanId());
            traceHandler.finishCurrentSpan();
        } else {
            // get currentSpanId , and do logic.
            long spanId = traceHandler.currentSpanId();
            SpanJob.doFinish(spanId, traceHandler);
        }
    }

    private String createSpanName(String definiteName) {
        return definiteName;
    }

}
