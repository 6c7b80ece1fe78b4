/*
 * Static facade that routes tag writes and span lookups to one TraceHandler held in a class-wide
 * field. init must run before any other method, because each one dereferences that handler. Tag
 * writes catch and log failures instead of passing them to the caller.
 */
package com.rentedex.capcommon.trace.client.method;

import com.rentedex.capcommon.trace.client.TraceException;
import com.rentedex.capcommon.trace.client.TraceHandler;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceMethodContext {

    private static final Logger logger = LoggerFactory.getLogger(TraceMethodContext.class);

    private static TraceHandler instance = null;


    /**
     * Keeps the first non-null handler. Once one is set, later calls are ignored.
     */
    public static void init(TraceHandler traceHandler) {
        if (instance == null) {
            instance = traceHandler;
        }
    }

    public static void startCurrentSpanManually() {
        instance.startSpan(instance.currentSpanId());
    }

    public static long spanId() {
        return instance.currentSpanId();
    }

    public static void error(Throwable throwable){
        try {
            // saveTagCurrentSpan takes the value first and the tag key second. If this first write
            // throws, the success flag below is not saved.
            instance.saveTagCurrentSpan(throwable.toString(), "error");
            instance.saveTagCurrentSpan("0", "success");
        } catch (TraceException e) {
            logger.error("error fail",e);
        }
    }


    public static void putTag(TraceTagContent traceTagContent) {
        try {
            for (Map.Entry<String, String> entry : traceTagContent.getTagMap().entrySet()) {
                // Null or blank values are skipped. An exception on any entry ends the loop, so
                // the entries after it are not saved.
                if (StringUtils.isNotBlank(entry.getValue())) {
                    instance.saveTagCurrentSpan(entry.getValue(), entry.getKey());
                }
            }

        } catch (Exception e) {
            logger.error("put fail",e);
        }
    }

    public static long getTraceId(long spanId){
        return instance.traceId(spanId);
    }
}
