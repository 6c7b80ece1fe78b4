/*
 * Keeps Brave Tracer and Span objects in two Guava caches keyed by a long id, and gives each
 * thread a deque used as a stack of "current" entries for each of the two types. The constructor
 * registers one CacheCollection per class, and every accessor finds its collection by that class,
 * so only Tracer and Span can be used. Entries are wrapped in ExpireObject. Lookups and stack
 * peeks pass stale or missing entries to the inherited expire and return null. The stack methods
 * push onto the head of the deque, and both stackOut and the current lookups read that same head.
 */
package com.rentedex.capcommon.trace.client.cache;

import brave.Span;
import brave.Tracer;
import brave.internal.Nullable;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.rentedex.capcommon.trace.client.AbstractTraceCache;
import com.rentedex.capcommon.trace.client.TracingProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description
 * Using guava's Cache.
 * Expire will do by every getXX  method
 *
 */
public class InMemoryCache extends AbstractTraceCache {
	private static final Logger log = LoggerFactory.getLogger(InMemoryCache.class);

	/**
	 * Filled only by the constructor, keyed by the exact Class object, and only read afterwards.
	 */
	private final HashMap<Class, CacheCollection> map = new HashMap<>();

	/**
	 * Returns null for any class not registered in the constructor, so getCacheMap and getStack
	 * would then throw NullPointerException.
	 */
	private <T> CacheCollection<T> getCollection(Class<T> tClass) {
		log.debug("get {} map", tClass);
		return map.get(tClass);
	}

	private <T> Cache<Long, ExpireObject<T>> getCacheMap(Class<T> tClass) {
		return getCollection(tClass).cacheMap;

	}

	private <T> ThreadLocal<LinkedBlockingDeque<ExpireObject<T>>> getStack(Class<T> tClass) {
		return getCollection(tClass).stack;
	}

	@Override
	public void refresh(TracingProperties tracingProperties) {

	}

	private class CacheCollection<T> {
		final Cache<Long, ExpireObject<T>> cacheMap;
		/**
		 * A plain ThreadLocal, so a thread started by another never shares its deque.
		 */
		ThreadLocal<LinkedBlockingDeque<ExpireObject<T>>> stack = new ThreadLocal<>();

		CacheCollection(long expireTime) {
			// Entries drop out a number of hours after their last access; for example, expireTime
			// 2 removes an entry two hours after it was last read or written.
			cacheMap = CacheBuilder.newBuilder().expireAfterAccess(expireTime, TimeUnit.HOURS).build();
		}
	}

	public InMemoryCache(long existTime, long tracerExistTime) {
		super(existTime, tracerExistTime);

		// The Tracer cache uses tracerExistTime and the Span cache uses existTime, each as hours
		// of expire-after-access.
		initMap(Tracer.class, tracerExistTime);
		initMap(Span.class, existTime);

	}

	@Override
	protected <T> void expireJob(@Nullable ExpireObject<T> expireObject) {
		if (expireObject != null) {
			// A span's runtime class is a subclass of Span, so the registered type is chosen by
			// instanceof rather than by getClass.
			Class<T> tClass = (Class<T>) (expireObject.getTarget() instanceof Span ? Span.class : Tracer.class);
			CacheCollection<T> cacheCollection = map.get(tClass);
			if(cacheCollection == null){
				return;
			}
			cacheCollection.cacheMap.invalidate(expireObject.getId());
			// Only the calling thread's deque is searched, and at most the first entry with a
			// matching id is removed.
			LinkedBlockingDeque<ExpireObject<T>> queue = cacheCollection.stack.get();
			if (queue == null)
				return;
			for (ExpireObject<T> tExpireObject : queue) {
				if (tExpireObject.getId() == expireObject.getId()) {
					queue.remove(tExpireObject);
					break;
				}
			}
		}

	}

	@Override
	protected <T> ExpireObject<T> getExpireObject(Class<T> tClass, long id) {
		return getExpireObject(getCacheMap(tClass), id);
	}

	@Override
	protected <T> List<ExpireObject<T>> clearStackList(Class<T> tClass) {
		// The copy keeps head-to-tail order, so the most recent push comes first, and then the
		// live deque is emptied.
		LinkedBlockingDeque<ExpireObject<T>> queue = getCurrentQueue(tClass);
		List<ExpireObject<T>> retList = new ArrayList<>(queue);
		queue.clear();
		return retList;
	}

	private <T> void initMap(Class<T> tClass, long expireTime) {
		map.put(tClass, new CacheCollection<>(expireTime));
	}

	@Override
	public Tracer getTracer(long traceId) {
		return getExpireObjectTarget(getCacheMap(Tracer.class), traceId);
	}

	@Override
	public boolean getTracerStartAble(long tracerId) {
		return getExpireObjectStartAble(getCacheMap(Tracer.class), tracerId);
	}

	@Override
	public boolean getSpanStartAble(long spanId) {
		return getExpireObjectStartAble(getCacheMap(Span.class), spanId);
	}

	@Override
	public void removeSpan(long spanId) {
		getCacheMap(Span.class).invalidate(spanId);
	}

	@Override
	public void saveTracer(Tracer tracer, long traceId, boolean startAble) {
		log.debug("saveTracer {} {}", tracer, traceId);
		putIntoCache(tracer, traceId, startAble, getCacheMap(Tracer.class));
	}

	@Override
	public void removeTracer(long traceId) {
		getCacheMap(Tracer.class).invalidate(traceId);
	}

	@Override
	public Span getSpan(long spanId) {
		return getExpireObjectTarget(getCacheMap(Span.class), spanId);
	}

	@Override
	public void saveSpan(Span span, boolean startAble) {
		log.debug("saveSpan {} {}", span, span.context().spanId());
		putIntoCache(span, span.context().spanId(), startAble, getCacheMap(Span.class));
	}

	@Override
	public Span getCurrentSpan() {
		return getCurrent(Span.class);
	}

	@Override
	public Tracer getCurrentTracer() {
		return getCurrent(Tracer.class);
	}

	@Override
	public long getCurrentTracerId() {
		return getCurrentId(Tracer.class);
	}

	@Override
	public void stackInTracer(Tracer tracer, long traceId, boolean startAble) {
		// The entry is pushed at the head with the configured tracer lifetime; unlike
		// putIntoCache, nothing is added to the Tracer cache.
		getCurrentQueue(Tracer.class).push(new ExpireObject<>(tracer, traceId, getTracerExistTime(), startAble));
	}

	@Override
	public void stackOutTracer() {
		stackOut(Tracer.class);
	}

	@Override
	public void stackInSpan(Span span, boolean startAble) {

		getCurrentQueue(Span.class).push(new ExpireObject<>(span, span.context().spanId(), getSpanExistTime(),
				startAble));
	}

	@Override
	public void stackOutSpan() {
		stackOut(Span.class);
	}

	@Override
	public void stackOutSpanAndTracer() {
		// Both deques are emptied completely, not just their top entries.
		getCurrentQueue(Tracer.class).clear();
		getCurrentQueue(Span.class).clear();
	}

	private <T> void stackOut(Class<T> tClass) {
		// Removes the most recently pushed entry; on an empty deque pollFirst returns null and
		// nothing happens.
		getCurrentQueue(tClass).pollFirst();
	}

	private <T> T getCurrent(Class<T> tClass) {
		ExpireObject<T> expireObject = getCurrentExpireObject(tClass);
		if (expireObject == null)
			return null;
		return expireObject.getTarget();

	}

	/**
	 * Returns 0 when the stack is empty or its head has expired.
	 */
	private <T> long getCurrentId(Class<T> tClass) {
		ExpireObject<T> expireObject = getCurrentExpireObject(tClass);
		if (expireObject == null)
			return 0;
		return expireObject.getId();

	}

	private <T> ExpireObject<T> getCurrentExpireObject(Class<T> tClass) {

		// Only the head is checked; after an expired head is handed to expire, the caller sees
		// null.
		ExpireObject<T> expireObject = getCurrentQueue(tClass).peek();
		if (expireObject == null)
			return null;
		if (expireObject.isExpired()) {
			expire(expireObject);
			return null;
		}
		return expireObject;
	}

	private <T> ExpireObject<T> getExpireObject(Cache<Long, ExpireObject<T>> map, Long id) {
		try {
			log.debug("getExpireObject {} {}", id, map);
			ExpireObject<T> expireObject = map.asMap().get(id);
			// A missing id also reaches expire, with a null argument. Any exception here is
			// printed and turned into a null result.
			if (expireObject == null || expireObject.isExpired()) {
				expire(expireObject);
				return null;
			}
			return expireObject;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private <T> boolean getExpireObjectStartAble(Cache<Long, ExpireObject<T>> map, long id) {
		ExpireObject<T> expireObject = getExpireObject(map, id);
		if (expireObject == null) {
			return false;
		}
		return expireObject.isStartAble();
	}

	private <T> T getExpireObjectTarget(Cache<Long, ExpireObject<T>> map, long id) {
		ExpireObject<T> expireObject = getExpireObject(map, id);
		if (expireObject == null) {
			return null;
		}
		return expireObject.getTarget();
	}

	private <T> void putIntoCache(T t, long id, boolean startAble, Cache<Long, ExpireObject<T>> map) {
		// Cached entries are built with a lifetime argument of 0, while stacked entries take the
		// configured exist times.
		ExpireObject<T> expireObject = new ExpireObject<>(t, id, 0, startAble);
		log.debug("putIntoCache {} {} {}", t, id, map);
		map.put(id, expireObject);
		log.debug("putIntoCache result {}", map.getIfPresent(id));
	}

	private <T> LinkedBlockingDeque<ExpireObject<T>> getCurrentQueue(Class<T> tClass) {
		ThreadLocal<LinkedBlockingDeque<ExpireObject<T>>> stack = getStack(tClass);
		LinkedBlockingDeque<ExpireObject<T>> queue = stack.get();
		if (queue == null) {
			// The deque is created lazily per thread. The lock is the shared ThreadLocal, so
			// creation is serialized across threads even though each thread only ever sees its own
			// value.
			synchronized (stack) {
				queue = stack.get();
				if (queue == null) {
					queue = new LinkedBlockingDeque<>();
					stack.set(queue);
				}
			}
		}
		return queue;
	}

}
