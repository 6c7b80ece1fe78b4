/*
 * Routes trace expressions to the first explainer whose regex pattern matches them, giving a count
 * (long) or a span name (String), and passes org-name expressions to a single org-name explainer.
 * The explainer lists are filled either by init(), which builds fixed explainer classes by
 * reflection, or by the three-argument constructor. One of the two must run before any lookup,
 * since the fields start null. List order decides the result, because explain returns on the first
 * match.
 */
package com.rentedex.capcommon.trace.client.method.explain;

import com.rentedex.capcommon.trace.client.TracingProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * 记录表达式的 处理器
 */
@Data
@Slf4j
public class TraceMethodExplainerHandler {

    private List<TraceMethodValueExplainer> explainerList;

    private List<TraceMethodSpanNameExplainer> spanNameExplainers;

    private TraceMethodOrgNameExplainer traceMethodOrgNameExplainer;

    private TracingProperties tracingProperties;

    public void init() {

        // 初始化表达式解析器
        this.explainerList = initExplainer(DefaultTraceMethodValueExplainer.class
                , ParameterTraceMethodValueExplainer.class);
        // Order sets precedence: the direct span-name explainer is tried before the default and
        // parameter ones.
        this.spanNameExplainers = initExplainer(DirectTraceMethodSpanNameExplainer.class
                , DefaultTraceMethodSpanNameExplainer.class
                , ParameterTraceMethodSpanNameExplainer.class);
        this.traceMethodOrgNameExplainer = new TraceMethodOrgNameExplainer();
    }

    /**
     * Builds each class through its no-arg constructor, in argument order. A class that fails is
     * logged and skipped, so the list can be shorter than the argument list, or even empty.
     */
    private <T> List<T> initExplainer(Class<? extends T>... classes) {

        List<T> retList = new ArrayList<>();
        for (Class<? extends T> clazz : classes) {
            try {
                retList.add(clazz.newInstance());
            } catch (Exception e) {
                log.error("initExplainer fail", e);
            }
        }
        return retList;
    }

    public TraceMethodExplainerHandler() {

    }

    public TraceMethodExplainerHandler(List<TraceMethodValueExplainer> explainers,
                                       List<TraceMethodSpanNameExplainer> spanNameExplainers,
                                       TraceMethodOrgNameExplainer traceMethodOrgNameExplainer) {

        this.explainerList = explainers;
        this.spanNameExplainers = spanNameExplainers;
        this.traceMethodOrgNameExplainer = traceMethodOrgNameExplainer;
    }

    /**
     * An expression that matches no value explainer gives 0L.
     */
    public long getTraceMethodValue(String value, ProceedingJoinPoint joinPoint, String cacheKey) throws Exception {
        return explain(0L, value, joinPoint, cacheKey, explainerList);
    }

    /**
     * An expression that matches no span-name explainer gives an empty string.
     */
    public String getTraceSpanNameValue(String value, ProceedingJoinPoint joinPoint, String cacheKey) throws Exception {
        return explain("", value, joinPoint, cacheKey, spanNameExplainers);
    }

    /**
     * Delegates to the org-name explainer, which must already have been set by init or the
     * constructor.
     */
    public String getOrgName(String orgNameValue, String cacheKey) throws Exception {
        return traceMethodOrgNameExplainer.getOrgName(orgNameValue, cacheKey);
    }

    /**
     * Each pattern() is tested against the whole value with String.matches, so value must not be
     * null. The explainer's result is cast to V without a check, so the default's type must agree
     * with what the list's explainers return.
     */
    private <V, T extends TraceMethodExplainer> V explain(V defaultRet, String value, ProceedingJoinPoint joinPoint, String cacheKey, List<T> explainers) throws Exception {
        /*
         * 循环表达式解析器
         */
        for (TraceMethodExplainer explainer : explainers) {
            // 使用表达式使用方式匹配
            if (value.matches(explainer.pattern())) {
                return (V) explainer.explain(value, joinPoint, cacheKey);
            }
        }
        // 都没有命中，返回默认值
        return defaultRet;
    }
}
