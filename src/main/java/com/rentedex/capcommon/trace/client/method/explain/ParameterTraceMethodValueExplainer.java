package com.rentedex.capcommon.trace.client.method.explain;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a parameter(...) expression to a long span id. The base class walks the path from the
 * intercepted arguments using the VALUE cache slot, and the resulting object's text must parse as
 * an integer.
 */
public class ParameterTraceMethodValueExplainer extends AbstractTraceMethodParameterAnalysis implements TraceMethodValueExplainer {
    private Logger logger = LoggerFactory.getLogger(ParameterTraceMethodValueExplainer.class);
    @Override
    public Long explain(String traceMethodValue, ProceedingJoinPoint joinPoint,String cacheKey) throws Exception {
        logger.info("getParentSpanId traceMethodValue {} cacheKey {}",traceMethodValue,cacheKey);
        return nativeHandle(traceMethodValue, joinPoint.getTarget(), joinPoint.getArgs(),cacheKey,true);
    }

    /**
     * 不对该方法的解析结果进行缓存
     * @param traceMethodValue
     * @param nextTarget
     * @param args
     * @param cacheKey
     * @return
     * @throws Exception
     */
    public long getParentSpanIdTest(String traceMethodValue, Object nextTarget, Object[] args,String cacheKey) throws Exception {
        // A list already cached under cacheKey by explain is still read here; only storing a new
        // one is skipped.
        return nativeHandle(traceMethodValue, nextTarget, args,cacheKey,false);
    }

    private long nativeHandle(String traceMethodValue, Object nextTarget, Object[] startArguments,String cacheKey,boolean cacheFlag) throws Exception {
        nextTarget = super.nativeHandle(traceMethodValue, nextTarget, startArguments,cacheKey,cacheFlag, ParameterEnum.VALUE);
        // The text must be minus signs followed by digits, such as -42; anything else, such as
        // 4.2, raises the error below, and values beyond long range fail in Long.valueOf.
        if (!(nextTarget.toString().matches("\\-*\\d+"))) {//必须为整数或负数
            throw new RuntimeException("error span id "+nextTarget.toString());
        }
        return Long.valueOf(nextTarget.toString());
    }

    @Override
    public String pattern() {
        return super.parameterPattern();
    }
}
