/*
 * Base for trace caches that hold Brave spans and tracers wrapped in ExpireObject entries, each
 * carrying an id, an absolute expiry time, a start-able flag and a finish mark. Subclasses supply
 * the storage through getExpireObject and clearStackList. This class turns lifetimes into
 * deadlines, drains stacks into their targets and tracks span finishing by id.
 */
package com.rentedex.capcommon.trace.client;

import brave.Span;
import brave.internal.Nullable;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTraceCache implements TraceCache, TracePropertiesRefreshListener {
    private long spanExistTime;
    private final long tracerExistTime;

    public AbstractTraceCache(long existTime, long tracerExistTime) {
        this.spanExistTime = existTime;
        this.tracerExistTime = tracerExistTime;
    }

    /**
     * Returns an absolute deadline, not a duration: a lifetime of 5,000 ms read at time 100,000
     * gives 105,000.
     */
    protected long getSpanExistTime() {
        return System.currentTimeMillis() + spanExistTime;
    }

    protected long getTracerExistTime() {
        return System.currentTimeMillis() + tracerExistTime;
    }

    protected <T> void expire(ExpireObject<T> expireObject) {
    }

    protected abstract <T> void expireJob(@Nullable ExpireObject<T> expireObject);

    @Override
    public <T> List<T> clearStack(Class<T> tClass) {
        // A null list from the subclass yields an empty result; otherwise each entry passes
        // through expire before its target is collected, in list order.
        List<ExpireObject<T>> expireObjects = clearStackList(tClass);
        List<T> retList = new ArrayList<>();
        if (expireObjects != null) {
            for (ExpireObject<T> tExpireObject : expireObjects) {
                expire(tExpireObject);
                retList.add(tExpireObject.target);
            }
        }
        return retList;
    }


    protected abstract <T> ExpireObject<T> getExpireObject(Class<T> tClass, long id);

    protected abstract <T> List<ExpireObject<T>> clearStackList(Class<T> tClass);


    @Override
    public void finishSpan(long spanId) {
        ExpireObject<Span> expireObject = getExpireObject(Span.class, spanId);
        // An unknown span id is ignored, and isFinishSpan then reports false for it.
        if (expireObject != null) {
            expireObject.setFinishFlag(true);
        }
    }

    @Override
    public boolean isFinishSpan(long spanId) {
        ExpireObject<Span> expireObject = getExpireObject(Span.class, spanId);
        if (expireObject != null) {
            return expireObject.isFinishFlag();
        }
        return false;
    }

    @Data
    public static class ExpireObject<T> {
        private T target;

        private long expireTime;
        private long id;

        private boolean startAble;


        private boolean finishFlag = false;

        public ExpireObject(T t, long id, long expireTime, boolean startAble) {
            this.target = t;
            this.expireTime = expireTime;
            this.id = id;
            this.startAble = startAble;
        }
        
        public boolean isExpired() {
            return false;
        }
    }
}
