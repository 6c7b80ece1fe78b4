/*
 * Creates Brave spans and tracers, keeps them in a TraceCache, and reports finished spans through
 * an AsyncReporter that writes to a LocalSender. A new trace builds its own Tracing, and later
 * spans of that trace find their tracer again by trace id. The filter decides whether a tracer or
 * span is start-able: start-able spans are finished and reported, the others are abandoned. Spans
 * created from the current context are pushed onto the cache's stacks, and the current-span
 * methods work from the top of those stacks. Setters must provide the properties and name list
 * before init runs.
 */
package com.rentedex.capcommon.trace.client;

import brave.Tracer;
import brave.Tracing;

import com.rentedex.capcommon.trace.client.cache.InMemoryCache;
import com.rentedex.capcommon.trace.client.local.LocalSender;
import com.rentedex.capcommon.trace.client.local.SqliteWriter;
import com.rentedex.capcommon.trace.client.method.TraceMethodContext;

import java.util.List;

import javax.annotation.PreDestroy;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin2.internal.Nullable;
import zipkin2.reporter.AsyncReporter;

@Data
public class TraceHandler {
    private static final Logger log = LoggerFactory.getLogger(TraceHandler.class);

    /**
     * A single reporter is shared by every Tracing that createNewTracer builds. It is flushed when
     * a root span finishes and closed in destroy.
     */
    private final AsyncReporter<zipkin2.Span> reporter;
    private TraceCache traceCache;
    private TraceFilterHandler traceFilterHandler;
    private final LocalSender localSender = new LocalSender();

    private TracingProperties tracingProperties;
    private NameList nameList;

    /**
     * Requires tracingProperties and nameList to be set beforehand. The cache and filter built
     * here replace any passed to the constructor. The assert only runs when assertions are
     * enabled.
     */
    public void init() {
        if (tracingProperties != null && tracingProperties.isEnableTrace()) {
            assert StringUtils.isNotBlank(tracingProperties.getCacheMode());
        }
        traceCache = traceCache(tracingProperties);
        traceFilterHandler = traceFilterHandler(tracingProperties, this.nameList);
        TraceMethodContext.init(this);
        TraceContext.init(tracingProperties);
        SqliteWriter.initDBPath(tracingProperties.getDbPath());
    }

    /**
     * The filter holds the same NameList instance that is registered as a refresh listener, so
     * property refreshes change its lists in place.
     */
    private TraceFilterHandler traceFilterHandler(TracingProperties tracingProperties, NameList nameList) {
        TraceContext.addListener(nameList);
        TraceFilterHandler traceFilterHandler = new TraceFilterHandler();
        traceFilterHandler.setNameList(nameList);
        return traceFilterHandler;
    }

    private TraceCache traceCache(TracingProperties tracingProperties) {
        String mode = tracingProperties.getCacheMode();
        long expireTime = tracingProperties.getCacheSpanExistTime();
        long tracerExistTime = tracingProperties.getCacheTracerExistTime();
        AbstractTraceCache traceCache = null;
        // A null mode or "InMemory" (after trimming) selects the in-memory cache, which also
        // listens for property refreshes. Any other mode returns null.
        if (mode == null || TracingProperties.Properties.InMemory.name().equals(mode.trim())) {
            traceCache = new InMemoryCache(expireTime, tracerExistTime);
            TraceContext.addListener(traceCache);
        }
        return traceCache;
    }

    public TraceHandler(TracingProperties tracingProperties, TraceCache traceCache, TraceFilterHandler traceFilterHandler) {
        this.reporter = AsyncReporter.create(localSender);
        this.traceCache = traceCache;
        this.traceFilterHandler = traceFilterHandler;
    }

    public TraceHandler() {
        this.reporter = AsyncReporter.create(localSender);
    }

    /**
     * The tracer is looked up by the parent's trace id, because a child must be created by the
     * Tracing that owns its trace.
     */
    private brave.Span createChild(brave.Span parentSpan, String name) throws TraceException {
        long traceId = parentSpan.context().traceId();
        Tracer tracer = traceCache.getTracer(traceId);
        if (tracer == null) {
            throw new TraceException("tracer not exist");
        }
        return tracer.newChild(parentSpan.context()).name(name).kind(brave.Span.Kind.CLIENT);
    }

    /**
     * Parent id 0 means the top of the current stack, and such spans are pushed onto the stack as
     * well.
     */
    public long createChildSpan(String name, boolean autoStartFlag, String orgName) {
        return createSpan(name, name, TraceCache.NULL_SPAN_ID, false, true, true, autoStartFlag, orgName);
    }

    public long createChildSpan(long parentSpanId, String name, boolean autoStartFlag, String orgName) {
        return createSpan(name, name, parentSpanId, false, true, false, autoStartFlag, orgName);
    }

    /**
     * A "next" span is a sibling: it becomes a child of the reference span's parent rather than of
     * the reference span.
     */
    public long createNextSpan(String name, boolean autoStartFlag, String orgName) {
        return createSpan(name, name, TraceCache.NULL_SPAN_ID, false, false, true, autoStartFlag, orgName);
    }

    public long createNextSpan(long spanId, String name, boolean autoStartFlag, String orgName) {
        return createSpan(name, name, spanId, false, false, false, autoStartFlag, orgName);
    }

    /**
     * Returns 0, the value used throughout for "none", when the span is not cached.
     */
    public long traceId(long spanId) {
        brave.Span span = traceCache.getSpan(spanId);
        if (span == null) {
            return 0;
        }
        return span.context().traceId();
    }

    public long currentSpanId() {
        brave.Span span = traceCache.getCurrentSpan();
        if (span == null) {
            return TraceCache.NULL_SPAN_ID;
        }
        return span.context().spanId();
    }

    public long createNewSpan(String serviceName, String name, boolean autoStartFlag, String orgName) {
        return createSpan(serviceName, name, TraceCache.NULL_SPAN_ID, true, false, true, autoStartFlag, orgName);
    }

    /**
     * An id of 0 takes the stack top, which may be null but throws if its trace differs from the
     * current tracer. Otherwise the span comes from the cache by id.
     */
    private brave.Span getParentSpan(long parentSpanId) throws TraceException {
        if (TraceCache.NULL_SPAN_ID == parentSpanId) {
            return getCurrentSpan(true, true);
        }
        return traceCache.getSpan(parentSpanId);
    }

    /**
     * Returns the new span id, or 0 if any step throws. For example, with stack top B whose parent
     * is A, createNextSpan yields a child of A. If B is a root or no parent is found, the code
     * falls back to a new trace. If A is no longer cached, createChild fails and 0 is returned.
     */
    public long createSpan(String serviceName, String name, long parentSpanId, boolean newTraceFlag,
                           boolean createChildFlag, boolean stackFlag, boolean autoStartFlag, String orgName) {
        try {
            brave.Span span = null;
            boolean createNewTraceFlag = true;
            if (!newTraceFlag) {
                brave.Span parentSpan = getParentSpan(parentSpanId);
                if (parentSpan != null) {
                    if (createChildFlag) {
                        span = this.createChild(parentSpan, name);
                        createNewTraceFlag = false;
                    } else {
                        long parentId = parentSpan.context().parentIdAsLong();
                        if (parentId != TraceCache.NULL_SPAN_ID) {
                            brave.Span parentParentSpan = traceCache.getSpan(parentId);
                            span = this.createChild(parentParentSpan, name);
                            createNewTraceFlag = false;
                        }
                    }
                }
            }
            // Before a new trace begins, spans left on the stack are finished with the unstable
            // tag, so they cannot act as parents in the new trace.
            if (newTraceFlag || createNewTraceFlag) {
                this.clearCurrentStack();
                span = this.createNewTracer(serviceName, name, stackFlag);
            }
            // The span is stored, with its start-able flag, before it is started, because
            // startSpan and finishing both read that flag.
            storeSpan(span, name, stackFlag);
            if (autoStartFlag) {
                span.start();
            }
            if (StringUtils.isNotBlank(orgName)) {
                span.tag(TraceTag.ORG_NAME.getKey(), orgName);
            }
            return span.context().spanId();
        } catch (Exception e) {
            log.error("createSpan fail", e);
        }
        return TraceCache.NULL_SPAN_ID;
    }

    /**
     * A span is start-able only when its tracer is start-able and its own name passes the span
     * lists.
     */
    private void storeSpan(brave.Span span, String name, boolean stackFlag) {
        boolean spanStartAble = true;
        boolean tracerStartAble = traceCache.getTracerStartAble(span.context().traceId());
        if(!tracerStartAble){
            spanStartAble = false;
        }else{
            if(!traceFilterHandler.checkCreateSpanLegal(name)){
                spanStartAble = false;
            }
        }

        this.cacheSpan(span,spanStartAble,stackFlag);
    }

    /**
     * Meant for spans created with autoStartFlag false. Unknown or non-start-able ids are ignored.
     */
    public void startSpan(long spanId) {
        brave.Span span = traceCache.getSpan(spanId);
        if(span!=null && traceCache.getSpanStartAble(spanId)){
            span.start();
        }
    }

    /**
     * Every span is saved by id, but only current-context spans go onto the stack.
     */
    private void cacheSpan(brave.Span span, boolean spanStartAble, boolean stackFlag) {
        if (stackFlag) {
            traceCache.stackInSpan(span, spanStartAble);
        }
        traceCache.saveSpan(span,spanStartAble);
    }

    /**
     * Uses 128-bit trace ids, but Brave's traceId() returns the low 64 bits, and that value is the
     * cache key.
     */
    private brave.Span createNewTracer(String serviceName, String name, boolean stackFlag) {
        Tracing tracing = Tracing.newBuilder().localServiceName(serviceName).traceId128Bit(true).spanReporter(reporter).build();
        Tracer tracer = tracing.tracer();
        brave.Span span = tracer.nextSpan().name(name).kind(brave.Span.Kind.CLIENT);
        long traceId = span.context().traceId();
        // The service lists are checked against the service name passed in.
        boolean startAble = traceFilterHandler.checkCreateTracerLegal(serviceName);
        this.cacheTracer(tracer,traceId,startAble,stackFlag);
        return span;
    }

    private void cacheTracer(Tracer tracer, long traceId, boolean startAble, boolean stackFlag) {
        if (stackFlag) {
            traceCache.stackInTracer(tracer, traceId, startAble);
        }
        traceCache.saveTracer(tracer,traceId,startAble);
    }

    private void clearCurrentStack() {
        traceCache.clearStack(Tracer.class);
        List<brave.Span> leftSpans = traceCache.clearStack(brave.Span.class);
        unstableFinishSpans(leftSpans);
    }

    /**
     * The tag marks spans that ended because a new trace replaced the stack, not because of a
     * normal finish.
     */
    private void unstableFinishSpans(List<brave.Span> leftSpans) {
        for (brave.Span leftSpan : leftSpans) {
            leftSpan.tag(TraceTag.UNSTABLE_FINISH.getKey(),"1");
            nativeFinishSpan(leftSpan.context().spanId(),leftSpan);
        }
    }

    public void saveStartParameter(long spanId, String jsonObjectString) {
        saveSpanTag(spanId,jsonObjectString,TraceTag.METHOD_PARAMETER.getKey());
    }

    public void saveContentBeforeCurrent(long spanId, String jsonObjectString) {
        saveSpanTag(spanId,jsonObjectString,TraceTag.CONTENT_BEFORE.getKey());
    }

    public void saveContentAfterCurrent(long spanId, String jsonObjectString) {
        saveSpanTag(spanId,jsonObjectString,TraceTag.CONTENT_AFTER.getKey());
    }

    public void finishSpan(long spanId) {
        this.nativeFinishSpan(spanId,null);
    }

    public void error(long spanId,Throwable e) {
        brave.Span span = traceCache.getSpan(spanId);
        if(span!=null){
            span.error(e);
        }
    }

    /**
     * Spans that are not in the cache are silently skipped. The same applies to error and the
     * other id-based save methods.
     */
    public void saveSpanTag(long spanId, String jsonObjectString,String tag) {
        brave.Span span = traceCache.getSpan(spanId);
        if(span!=null){
            span.tag(tag,jsonObjectString);
        }
    }

    public void saveStartParameter(String jsonArrayContent) throws TraceException {
        this.saveTagCurrentSpan(jsonArrayContent,TraceTag.METHOD_PARAMETER.getKey());
    }

    public void saveContentBeforeCurrent(String jsonContent) throws TraceException {
        this.saveTagCurrentSpan(jsonContent,TraceTag.CONTENT_BEFORE.getKey());
    }

    /**
     * Unlike the other current-span save methods, this one logs failures instead of throwing.
     */
    public void saveContentAfterCurrent(String jsonContent) {
        try {
            this.saveTagCurrentSpan(jsonContent, TraceTag.CONTENT_AFTER.getKey());
        } catch (Exception e) {
            log.error("saveContentAfterCurrent fail", e);
        }
    }

    /**
     * For a root span (parent id 0), the reporter is flushed and both the span and the tracer are
     * popped. For any other span only the span is popped. The pop happens before finishing, so a
     * failure leaves the stack already adjusted.
     */
    public void finishCurrentSpan() {
        try {
            brave.Span span = this.getCurrentSpan(false,true);
            if (isRootSpan(span)) {
                this.finishCurrentService(span.context().traceId());
                traceCache.stackOutSpanAndTracer();
            } else {
                traceCache.stackOutSpan();
            }
            this.nativeFinishSpan(span.context().spanId(),span);
        } catch (Exception e) {
            log.error("finishCurrentSpan fail", e);
        }
    }

    /**
     * A span that is passed in skips the cache lookup. A start-able span is finished and reported;
     * otherwise it is abandoned and never reported. The cache entry is always removed.
     */
    private void nativeFinishSpan(long spanId, @Nullable brave.Span span) {
        if(span==null){
            span = traceCache.getSpan(spanId);
        }
        if(span!=null){
            if(traceCache.getSpanStartAble(spanId)){
                span.finish();
            }else {
                span.abandon();
            }
        }
        traceCache.finishSpan(spanId);
    }

    private boolean isRootSpan(brave.Span span) {
        return span.context().parentIdAsLong() == TraceCache.NULL_SPAN_ID;
    }

    public void errorCurrent(Throwable error) {
        try {
            this.getCurrentSpan(false,true).error(error);
        } catch (Exception e) {
            log.error("errorCurrent fail", e);
        }
    }

    private void finishCurrentService(long tracerId) {
        // Flushing sends the queued spans to LocalSender now instead of waiting for the reporter's
        // background interval.
        this.reporter.flush();
    }

    public void saveTagCurrentSpan(String value, String key) throws TraceException {
        brave.Span span = this.getCurrentSpan(false,true);
        span.tag(key,value);
    }

    /**
     * With checkCurrencyFlag set, a missing current span throws even when nullable is true,
     * because the span lookup passes false.
     */
    private Tracer getCurrentTracer(boolean nullable,boolean checkCurrencyFlag) throws TraceException {
        Tracer tracer = traceCache.getCurrentTracer();
        if (tracer==null&&!nullable) {
            throw new TraceException("current tracer not exist");
        }
        if (checkCurrencyFlag) {
            checkCurrency(this.getCurrentSpan(false,false), traceCache.getCurrentTracerId());
        }
        return tracer;
    }

    /**
     * nullable only controls whether a missing span throws. A span that is present is still
     * checked against the current tracer id when requested.
     */
    private brave.Span getCurrentSpan(boolean nullable, boolean checkCurrencyFlag) throws TraceException {
        brave.Span span = traceCache.getCurrentSpan();
        if (span==null&&!nullable) {
            throw new TraceException("current span not exist");
        }
        if (checkCurrencyFlag && span != null) {
            checkCurrency(span, traceCache.getCurrentTracerId());
        }
        return span;
    }

    private void checkCurrency(brave.Span span, long tracerId) throws TraceException {
        if (!checkSpanAndTracer(span, tracerId)) {
            throw new TraceException("span and tracer is not in the same scope");
        }
    }

    private boolean checkSpanAndTracer(brave.Span span, long tracerId){
        // Compares the low 64-bit trace id with the id that the cache recorded for the current
        // tracer.
        return tracerId==span.context().traceId();
    }

    @PreDestroy
    public void destroy() {
        // Closing the reporter flushes its pending spans before the sender is checked.
        reporter.close();
        localSender.check();
    }


}
