/*
 * Finishes spans off the calling thread on one shared single-thread executor, so queued tasks run
 * one at a time in submit order. The second form saves each tag on the span before finishing it.
 */
package com.rentedex.capcommon.trace.client.method;

import com.rentedex.capcommon.trace.client.TraceHandler;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SpanJob {

    /**
     * Static, so every caller shares this one worker and its queue.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();


    static void doFinish(long spanId, TraceHandler traceHandler) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                traceHandler.finishSpan(spanId);
            }
        });
    }

    static void doFinish(long spanId, Map<String, String> tagMap, TraceHandler traceHandler) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {

                for (Map.Entry<String, String> entry : tagMap.entrySet()) {
                    // saveSpanTag takes the tag value before the key.
                    traceHandler.saveSpanTag(spanId, entry.getValue(), entry.getKey());
                }
                traceHandler.finishSpan(spanId);
            }
        });
    }
}
