/*
 * Fixed set of tag names for trace data, each constant carrying the string key that getKey
 * returns, so callers use these constants instead of free-form tag names.
 */
package com.rentedex.capcommon.trace.client;

/**
 * 链路追踪数据标签
 * 约束tag命名
 */
public enum TraceTag {
    TABLE_INFO("tableInfo"),
    ORG_NAME("orgName"),
    UNSTABLE_FINISH("unstableFinish"),
    METHOD_PARAMETER("methodParameter"),
    METHOD_RETURN("methodReturn"),
    CONTENT_BEFORE("contentBefore"),
    TRACE_CONTENT("traceContent"),
    TRIGGER_JOB_NAME("triggerJobName"),
    TRIGGER_JOB_TYPE("triggerJobType"),
    /**
     * 触发源标记
     */
    TRIGGER_ORIGIN("triggerOrigin"),
    /**
     * 被调用源标记
     */
    TRIGGER_TARGET("triggerTarget"),
    APPLICATION_NAME("applicationName"),
    TRIGGER_ID("triggerId"),
    CONTENT_ORIGIN("contentOrigin"),
    CONTENT_AFTER("contentAfter");

    private String key;

    private TraceTag(String key){
        this.key = key;
    }

    /**
     * Returns the key given in the constant's declaration, e.g. TRIGGER_ID gives "triggerId".
     */
    public String getKey(){
        return this.key;
    }
}
