/*
 * Marks a method for tracing by TraceMethodAspect, which reads the annotation at runtime and opens
 * a new or child span around the call. A span is created only when value and spanName are both
 * non-blank, so with the empty default spanName an annotated method is not traced.
 */
package com.rentedex.capcommon.trace.client.method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TraceMethod {

    /**
     * Whether the span is started automatically.
     */
    boolean autoStart() default true;

    /**
     * Define SPAN name.
     */
    String spanName() default "";

    /**
     * Define parentSpanId. How to get parentSpanId.
     */
    String value() default "0";

    /**
     *  Protect monitor exception in method, and mark it in SPAN method Result. Otherwise , mark it success SPAN.
     */
    boolean errorTrace() default true;

    /**
     * trace method parameter , will store in tag database.Hint: Maybe will lead large data to store.
     * <p>
     * default false.
     */
    boolean traceMethodParameter() default false;

    /**
     *  trace method return value,will store in tag database.Hint: Maybe will lead large data to store.
     *  <p>
     *  default false.
     */
    boolean traceMethodReturn() default false;

    /**
     * Finish this span asynchronously.
     * <p>
     * default value false.
     */
    boolean async() default false;

    /**
     * Text passed to the explainer's getOrgName to resolve the organisation name given to the
     * span.
     */
    String orgName() default "com.rentedex.ctp.common.AppContext.currentUserLoginName()";

    /**
     * Passed on only when a new trace starts, that is when the parent span id resolves to 0.
     */
    String traceName() default "";


    TraceTagContent.RowType rowType() default TraceTagContent.RowType.NULL;
}
