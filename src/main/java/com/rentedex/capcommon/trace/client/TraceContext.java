/*
 * Holds the process-wide tracing settings in static state and decides whether a span or service
 * should be traced. TraceHandler's init passes the properties in, and only the first non-null
 * instance is kept. The turn-on, turn-off and white-list methods change that shared instance and
 * then hand it to every registered refresh listener, so caches and name lists pick up the new
 * values. Query and form-definition calls pass straight through to LocalWriteHandler.
 */
package com.rentedex.capcommon.trace.client;

import com.rentedex.capcommon.trace.client.local.LocalWriteHandler;
import com.rentedex.capcommon.trace.client.model.FormDefinition;
import com.rentedex.capcommon.trace.client.model.QueryPage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TraceContext {
    /**
     * Set once by init and never replaced. Every public method other than getQuery,
     * saveFormDefinition and addListener reads it, so init must run first.
     */
    private static TracingProperties propertiesInstance = null;
    private static final Set<TracePropertiesRefreshListener> refreshListeners = new HashSet<>();

    static void init(TracingProperties tracingProperties) {
        if(propertiesInstance==null){
            propertiesInstance = tracingProperties;
        }
    }

    /**
     * Reads the live flag, so a turnoffTrace or turnonTrace call takes effect on the next check.
     */
    public static boolean traceEnabled(){
        return propertiesInstance.isEnableTrace();
    }

    public static void turnoffTrace(){
        propertiesInstance.setEnableTrace(false);
        refreshListeners();
    }

    public static void turnonTrace(){
        propertiesInstance.setEnableTrace(true);
        refreshListeners();
    }

    public static void addWhiteSpanName(String spanName) {
        // Appends the name with its trailing comma, which isTracing matches, to the stored list
        // (none when unset), then notifies listeners so they see the widened span list.
        String includeSpans = propertiesInstance.getIncludeSpans();
        String s = (StringUtils.isEmpty(includeSpans) ? "" : StringUtils.appendIfMissing(includeSpans, ",")) + spanName + ",";
        propertiesInstance.setIncludeSpans(s);
        refreshListeners();
    }

    /**
     * Tracing is off entirely when disabled. Otherwise the trace (service) name and the span name
     * must each pass their exclude and include lists.
     */
    public static boolean isTracing(String spanName, String traceName) {
        if(!propertiesInstance.isEnableTrace()){
            return false;
        }
        return checkNameList(false, propertiesInstance.getExcludeServices(), traceName) &&
                checkNameList(true, propertiesInstance.getIncludeServices(), traceName) &&
                checkNameList(false, propertiesInstance.getExcludeSpans(), spanName) &&
                checkNameList(true, propertiesInstance.getIncludeSpans(), spanName);
    }

    // A blank list lets everything pass; otherwise an include list must name it and an exclude list must not.
    private static boolean checkNameList(boolean includeFlag, String str, String name) {
        if(StringUtils.isBlank(str)){
            return true;
        }
        if(includeFlag){
            // Matching is a substring test on name plus comma, so entries need a trailing comma.
            // For example, "a,b," includes "b", but "a,b" does not, and "xa," also matches "a".
            return str.contains(name+",");
        }
        return !str.contains(name+",");
    }

    public static void addListener(TracePropertiesRefreshListener tracePropertiesRefreshListener) {
        if(tracePropertiesRefreshListener!=null){
            refreshListeners.add(tracePropertiesRefreshListener);
        }
    }

    /**
     * Synchronized so that two toggles do not interleave their notifications. Each listener
     * receives the same shared properties object.
     */
    private static synchronized void refreshListeners(){
        for (TracePropertiesRefreshListener refreshListener : refreshListeners) {
            refreshListener.refresh(propertiesInstance);
        }
    }

    public static QueryPage getQuery(int limit,int offset,String triggerJobName, String applicationName, Long startTimeLong, Long endTimeLong){
        return LocalWriteHandler.query(limit,offset,triggerJobName,applicationName,startTimeLong,endTimeLong);
    }

    public static void saveFormDefinition(List<FormDefinition> formDefinitionList){
        LocalWriteHandler.saveFormDefinition(formDefinitionList);
    }
}
