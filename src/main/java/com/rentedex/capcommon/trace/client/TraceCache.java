/*
 * Contract for a cache of Brave tracers and spans looked up by id, with current entries pushed and
 * popped as a stack, start-able flags and finish marks.
 */
package com.rentedex.capcommon.trace.client;

import brave.Span;
import brave.Tracer;

import java.util.List;

public interface TraceCache {

    /**
     * Two days and seven days in milliseconds, 172,800,000 and 604,800,000; the trailing L makes
     * the final product a long.
     */
    long SPAN_MAX_EXIST_TIME = 1000 * 60 * 60 * 24 * 2L;
    long TRACER_MAX_EXIST_TIME = 1000 * 60 * 60 * 24 * 7L;
    long NULL_SPAN_ID = 0L;

    Tracer getTracer(long id);

    void saveTracer(Tracer tracer,long id,boolean inStack);

    void removeTracer(long id);

    Span getSpan(long id);

    void saveSpan(Span span,boolean inStack);

    Span getCurrentSpan();

    Tracer getCurrentTracer();

    long getCurrentTracerId();

    void stackInTracer(Tracer tracer,long id,boolean inStack);

    void stackOutTracer();

    void stackInSpan(Span span,boolean inStack);

    void stackOutSpan();

    boolean getTracerStartAble(long id);

    void stackOutSpanAndTracer();

    <T> List<T> clearStack(Class<T> tClass);

    boolean getSpanStartAble(long spanId);

    void removeSpan(long id);

    void finishSpan(long id);

    boolean isFinishSpan(long id);
}
