/*
 * Holds the trace settings bound from trace.* keys. When a key is absent, tracing is off, the
 * service and span lists are empty, the cache mode is InMemory, and the span and tracer lifetimes
 * are 48 and 168. The explicit setters accept any object, parse it as a long, and on null or
 * unparsable input fall back to two and seven days in milliseconds.
 */
package com.rentedex.capcommon.trace.client;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class TracingProperties {

    @Value("${trace.enable:false}")
    private boolean enableTrace =false;

    @Value("${trace.includeServices:}")
    private String includeServices;

    @Value("${trace.excludeServices:}")
    private String excludeServices;

    @Value("${trace.includeSpans:}")
    private String includeSpans;

    @Value("${trace.excludeSpans:}")
    private String excludeSpans;

    @Value("${trace.cache.mode:InMemory}")
    private String cacheMode;

    @Value("${trace.cache.span.expire.time:48}")
    private Long cacheSpanExistTime;

    @Value("${trace.cache.tracer.expire.time:168}")
    private Long cacheTracerExistTime;

    @Value("${trace.analysis.type:1}")
    private int analysisType;

    private String dbPath;

    public void setCacheTracerExistTime(Object o) {
        setLongDefault(o,TraceCache.TRACER_MAX_EXIST_TIME,0);
    }

    public void setCacheSpanExistTime(Object o) {
        setLongDefault(o,TraceCache.SPAN_MAX_EXIST_TIME,1);
    }

    /**
     * target 0 writes the tracer time and 1 the span time; other values change nothing. For
     * example, "abc" for the span time fails to parse and leaves 172800000.
     */
    private void setLongDefault(Object o,Long defaultValue,int target){
        boolean setDefault = false;
        long tmpValue = 0;
        if(o == null){
            setDefault = true;
        } else {
            try {
                tmpValue = Long.valueOf(o.toString());
            } catch (Exception e){
                setDefault = true;
            }
        }
        switch (target){
            case 0:
                if(setDefault){
                    cacheTracerExistTime = defaultValue;
                } else {
                    cacheTracerExistTime = tmpValue;
                }
                break;
            case 1:
                if(setDefault){
                    cacheSpanExistTime = defaultValue;
                } else {
                    cacheSpanExistTime = tmpValue;
                }
                break;
        }
    }

    /**
     * TracingConfiguration compares cacheMode with these names; only InMemory leads to a cache
     * being built.
     */
    public enum Properties{
        InMemory, Redis
    }
}
