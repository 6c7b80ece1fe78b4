/*
 * Lets components such as the handler aspect, the in-memory cache and the name list receive
 * changed trace settings.
 */
package com.rentedex.capcommon.trace.client;

/**
 * 提供调控参数，实现类用于接收参数修改
 */
public interface TracePropertiesRefreshListener {
    void refresh(TracingProperties tracingProperties);
}
