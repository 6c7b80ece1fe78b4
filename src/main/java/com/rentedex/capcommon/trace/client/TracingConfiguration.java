/*
 * Builds the tracing beans from TracingProperties, whose values come from trace.properties. The
 * cache, the name list and the handler aspect are registered with TraceContext as refresh
 * listeners so that later setting changes reach them. tracerHandler combines the cache and a
 * name-list filter into a TraceHandler, then initialises TraceMethodContext with that handler and
 * TraceContext with the properties. The method aspect is wired with that handler, the method cache
 * and an explainer handler whose explainers are created by reflection.
 */
package com.rentedex.capcommon.trace.client;

import com.rentedex.capcommon.trace.client.cache.InMemoryCache;
import com.rentedex.capcommon.trace.client.method.TraceMethodAspect;
import com.rentedex.capcommon.trace.client.method.TraceMethodCache;
import com.rentedex.capcommon.trace.client.method.TraceMethodContext;
import com.rentedex.capcommon.trace.client.method.explain.DefaultTraceMethodSpanNameExplainer;
import com.rentedex.capcommon.trace.client.method.explain.DefaultTraceMethodValueExplainer;
import com.rentedex.capcommon.trace.client.method.explain.DirectTraceMethodSpanNameExplainer;
import com.rentedex.capcommon.trace.client.method.explain.ParameterTraceMethodSpanNameExplainer;
import com.rentedex.capcommon.trace.client.method.explain.ParameterTraceMethodValueExplainer;
import com.rentedex.capcommon.trace.client.method.explain.TraceMethodExplainerHandler;
import com.rentedex.capcommon.trace.client.method.explain.TraceMethodOrgNameExplainer;
import com.rentedex.capcommon.trace.client.method.explain.TraceMethodSpanNameExplainer;
import com.rentedex.capcommon.trace.client.method.explain.TraceMethodValueExplainer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@EnableAspectJAutoProxy
@PropertySource("classpath:trace.properties")
public class TracingConfiguration {

    private static final Logger log = LoggerFactory.getLogger(TracingConfiguration.class);

    @Bean
    public PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    /**
     * Only a null mode or "InMemory" builds a cache; any other mode, such as "Redis", returns
     * null, and that null is passed into TraceHandler.
     */
    private TraceCache traceCache(TracingProperties tracingProperties){
        String mode = tracingProperties.getCacheMode();
        long expireTime = tracingProperties.getCacheSpanExistTime();
        long tracerExistTime = tracingProperties.getCacheTracerExistTime();
        AbstractTraceCache traceCache = null;

        // trim lets a value such as " InMemory " still match the enum name.
        if( mode == null || TracingProperties.Properties.InMemory.name().equals(mode.trim())){
            traceCache = new InMemoryCache(expireTime,tracerExistTime);
            // Registered so the cache receives refreshed settings through TraceContext.
            TraceContext.addListener(traceCache);
        }
        return traceCache;
    }

    @Bean
    public TraceHandler tracerHandler(TracingProperties tracingProperties, NameList nameList){
        // This check runs only when the JVM has assertions enabled; otherwise a blank cache mode
        // passes unnoticed.
        if(tracingProperties != null && tracingProperties.isEnableTrace()){
            assert StringUtils.isNotBlank(tracingProperties.getCacheMode());
        }

        // traceCache and traceFilterHandler are plain methods, not beans, so this call is where
        // the cache and filter are created and their listeners registered.
        TraceHandler traceHandler = new TraceHandler(tracingProperties,traceCache(tracingProperties),traceFilterHandler(tracingProperties,nameList));

        // Both contexts are initialised only after the handler exists, so TraceMethodContext never
        // receives a partly built handler.
        TraceMethodContext.init(traceHandler);

        TraceContext.init(tracingProperties);

        return traceHandler;
    }

    /**
     * The filter uses the same NameList instance that is registered for refresh, so list changes
     * reach filtering without rebuilding the filter.
     */
    private TraceFilterHandler traceFilterHandler(TracingProperties tracingProperties, NameList nameList) {
        // 添加名单为监听器
        TraceContext.addListener(nameList);

        TraceFilterHandler traceFilterHandler = new TraceFilterHandler();
        traceFilterHandler.setNameList(nameList);
        return traceFilterHandler;
    }

    /**
     * Fills the four include and exclude lists from the raw property strings, which default to
     * empty when the keys are unset.
     */
    @Bean
    public NameList nameList(TracingProperties tracingProperties) {
        NameList nameList = new NameList();
        nameList.addList(NameListEnum.excludeServices, tracingProperties.getExcludeServices());
        nameList.addList(NameListEnum.excludeSpans, tracingProperties.getExcludeSpans());
        nameList.addList(NameListEnum.includeServices, tracingProperties.getIncludeServices());
        nameList.addList(NameListEnum.includeSpans, tracingProperties.getIncludeSpans());
        return nameList;
    }


    /**
     * Repeats the steps of TraceHandlerAspect.init, so the bean is usable without init being
     * called.
     */
    @Bean
    public TraceHandlerAspect traceHandlerAspect(TracingProperties tracingProperties){
        TraceHandlerAspect traceHandlerAspect = new TraceHandlerAspect();

        traceHandlerAspect.setEnableTrace(tracingProperties.isEnableTrace());
        TraceContext.addListener(traceHandlerAspect);
        return traceHandlerAspect;
    }

    @Bean
    public TraceMethodExplainerHandler traceMethodValueHandler(final TracingProperties tracingProperties){
        // Each list keeps the order in which its classes are given here.
        List<TraceMethodValueExplainer> valueExplainers = initExplainer(DefaultTraceMethodValueExplainer.class, ParameterTraceMethodValueExplainer.class);
        List<TraceMethodSpanNameExplainer> spanNameExplainers = initExplainer(DirectTraceMethodSpanNameExplainer.class, DefaultTraceMethodSpanNameExplainer.class, ParameterTraceMethodSpanNameExplainer.class);
        TraceMethodOrgNameExplainer traceMethodOrgNameExplainer = new TraceMethodOrgNameExplainer();
        return new TraceMethodExplainerHandler(valueExplainers,spanNameExplainers,traceMethodOrgNameExplainer);
    }

    /**
     * Instantiates each class through its no-argument constructor; a class that fails is logged
     * and skipped, so the list can come out shorter or even empty.
     */
    private <T> List<T> initExplainer(Class<? extends T>...ts){
        List<T> retList = new ArrayList<T>();
        for(Class<? extends T> t:ts){
            try {
                retList.add(t.newInstance());
            } catch (Exception e){
                log.error("initExplainer fail",e);
            }
        }
        return retList;
    }


    /**
     * Takes its three dependencies as beans, so the handler here is the same one that
     * tracerHandler gave to TraceMethodContext.
     */
    @Bean
    public TraceMethodAspect traceMethodAspect(TraceMethodCache traceMethodCache,
                                               TraceMethodExplainerHandler traceMethodValueHandler,
                                               TraceHandler traceHandler){
        TraceMethodAspect traceMethodAspect = new TraceMethodAspect();
        traceMethodAspect.setTraceHandler(traceHandler);
        traceMethodAspect.setTraceMethodCache(traceMethodCache);
        traceMethodAspect.setTraceMethodValueHandler(traceMethodValueHandler);
        return traceMethodAspect;
    }

    @Bean
    public TraceMethodCache traceMethodCache(){
        return new TraceMethodCache();
    }
}
