/*
 * Starts a context that scans the client package, as an application does, with tracing on, the
 * service "orders" included and the span "secret" excluded, and the store in a temporary file.
 */
package com.rentedex.capcommon.trace.client;

import com.rentedex.capcommon.trace.StoreRows;
import com.rentedex.capcommon.trace.client.local.SqliteWriter;
import com.rentedex.capcommon.trace.client.method.TraceMethod;
import com.rentedex.capcommon.trace.client.method.TraceMethodAspect;
import com.rentedex.capcommon.trace.client.method.TraceMethodContext;
import com.rentedex.capcommon.trace.client.method.TraceTagContent;
import com.rentedex.capcommon.trace.client.method.explain.TraceMethodExplainerHandler;
import com.rentedex.capcommon.trace.client.model.TriggerJobType;
import com.rentedex.capcommon.trace.client.model.ZipkinProperties;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;

import java.nio.file.Path;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Each test uses its own span names or reads rows by uid, so the tests can share one context and
 * one store in any order.
 */
class TracingTest {

    /**
     * echo's orgName names this constant by its full path, and the echo test expects its value
     * acme to reach createNewSpan; renaming or moving it breaks that test.
     */
    public static final String ORG = "acme";

    @TempDir
    static Path dir;

    static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // The properties must be in place before refresh; they include only the service orders and
        // exclude only the span name secret.
        System.setProperty("trace.enable", "true");
        System.setProperty("trace.includeServices", "orders,");
        System.setProperty("trace.excludeSpans", "secret,");
        SqliteWriter.initDBPath(dir.resolve("trace.db").toString());
        context = new AnnotationConfigApplicationContext();
        context.scan("com.rentedex.capcommon.trace.client");
        // Both are registered so OrderJobs gets an advised StepJobs injected and both have their
        // @TraceMethod methods advised.
        context.registerBean(OrderJobs.class);
        context.registerBean(StepJobs.class);
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /**
     * The where text is appended as given; StoreRows.await retries for up to five seconds until a
     * row matches.
     */
    static List<ZipkinSpans> spans(String where) throws InterruptedException {
        return StoreRows.await(ZipkinSpans.class, "select * from zipkin_spans where " + where);
    }

    static ZipkinProperties properties(ZipkinSpans span) throws InterruptedException {
        // get(0) throws if no properties row for the uid shows up within the wait.
        return StoreRows.await(ZipkinProperties.class, "select * from zipkin_properties where uid = '" + span.getUid() + "'").get(0);
    }

    @Test
    void contextIsInitialisedFromProperties() {
        assertTrue(TraceContext.traceEnabled());
        assertTrue(TraceContext.isTracing("any", "orders"));
        assertFalse(TraceContext.isTracing("any", "billing"));
        assertTrue(context.getBean(TraceHandlerAspect.class).isEnableTrace());
        // Outside any traced method there is no current span, so the id is 0.
        assertEquals(0, TraceMethodContext.spanId());
    }

    @Test
    void annotatedCallsOpenATraceAndAChildSpanWithTags() throws Exception {
        // handle returns whatever step returns.
        assertEquals("ok:A-1", context.getBean(OrderJobs.class).handle("A-1"));

        ZipkinSpans root = spans("name = 'order.handle'").get(0);
        // parameter([1]) names the child after the order id; Zipkin lowers names.
        ZipkinSpans child = spans("name = 'a-1'").get(0);
        assertEquals("orders", root.getServiceName());
        // A root span is stored with an empty parent id.
        assertEquals("", root.getParentId());
        // handle passes its own span id as step's parameter([0]), which becomes the child's
        // parent.
        assertEquals(root.getSpanId(), child.getParentId());
        assertEquals(root.getTraceId(), child.getTraceId());

        ZipkinProperties tags = properties(root);
        assertEquals("A-1", tags.getTriggerId());
        assertEquals("orderJob", tags.getTriggerJobName());
        assertEquals("TRIGGER", tags.getTriggerJobType());
        assertEquals("web", tags.getTriggerOrigin());
        assertEquals("db", tags.getTriggerTarget());
        assertEquals("shop", tags.getApplicationName());
        // A span without an error tag is stored with success "1".
        assertEquals("1", tags.getSuccess());
    }

    @Test
    void exceptionIsRethrownUnchangedAndStoredAsError() throws Exception {
        OrderJobs jobs = context.getBean(OrderJobs.class);
        IllegalStateException thrown = assertThrows(IllegalStateException.class, jobs::fail);
        // The aspect rethrows the very same exception object, not a wrapper.
        assertSame(OrderJobs.FAILURE, thrown);

        ZipkinProperties tags = properties(spans("name = 'order.fail'").get(0));
        assertEquals("0", tags.getSuccess());
        // A thrown exception is stored as its message alone.
        assertEquals("boom", tags.getError());
    }

    @Test
    void contextErrorMarksTheCurrentSpan() throws Exception {
        context.getBean(OrderJobs.class).markError();

        ZipkinProperties tags = properties(spans("name = 'order.mark'").get(0));
        assertEquals("0", tags.getSuccess());
        // TraceMethodContext.error stores the exception's toString form, class name included,
        // unlike the thrown case above.
        assertEquals("java.lang.Exception: bad input", tags.getError());
    }

    @Test
    void parametersReturnValueAndOrgNameAreSavedWhenAsked() throws Exception {
        TraceMethodAspect aspect = context.getBean(TraceMethodAspect.class);
        TraceHandler proxied = aspect.getTraceHandler();
        // A spy around the real handler behind the advised one, so the calls the aspect makes can
        // be verified.
        TraceHandler handler = spy((TraceHandler) ((Advised) proxied).getTargetSource().getTarget());
        aspect.setTraceHandler(handler);
        try {
            assertEquals(7, context.getBean(OrderJobs.class).echo("B-2", 7));
        } finally {
            // Restored in finally so the other tests, which share the aspect, get the advised
            // handler back even if echo fails.
            aspect.setTraceHandler(proxied);
        }
        verify(handler).createNewSpan("orders", "order.echo", true, ORG);
        // With traceMethodParameter on, the arguments are saved as a JSON array.
        verify(handler).saveStartParameter("[\"B-2\",7]");
        // With traceMethodReturn on, the return value is saved as text under the METHOD_RETURN
        // tag.
        verify(handler).saveTagCurrentSpan("7", TraceTag.METHOD_RETURN.getKey());
    }

    @Test
    void asyncSpanIsFinishedOnTheJobThread() throws Exception {
        assertEquals("done", context.getBean(OrderJobs.class).later());
        // The async span is still stored exactly once.
        assertEquals(1, spans("name = 'order.later'").size());
    }

    @Test
    void defaultExplainerNamesTheSpanAfterClassAndMethod() throws Exception {
        // Only the target and the method name are stubbed, the two things the default explainer
        // reads here.
        ProceedingJoinPoint joinPoint = mock(ProceedingJoinPoint.class);
        Signature signature = mock(Signature.class);
        when(joinPoint.getTarget()).thenReturn(new OrderJobs());
        when(joinPoint.getSignature()).thenReturn(signature);
        when(signature.getName()).thenReturn("handle");

        TraceMethodExplainerHandler explainers = context.getBean(TraceMethodExplainerHandler.class);
        // A blank span name falls back to the target's class name, a dot and the method name.
        assertEquals(OrderJobs.class.getName() + ".handle", explainers.getTraceSpanNameValue(" ", joinPoint, "key"));
        // A value that is not a parent id yields 0.
        assertEquals(0L, explainers.getTraceMethodValue("not-an-id", joinPoint, "key"));
    }

    @Test
    void handlerCallsOnTheBeanBuildSpansByHand() throws Exception {
        TraceHandler handler = context.getBean(TraceHandler.class);
        // A root span, a child of it, and a span after the child whose third argument is false.
        long root = handler.createNewSpan("orders", "api.root", true, ORG);
        long child = handler.createChildSpan(root, "api.child", true, ORG);
        long next = handler.createNextSpan(child, "api.next", false, ORG);
        assertNotEquals(0, root);
        // The next span belongs to the root's trace.
        assertEquals(handler.traceId(root), handler.traceId(next));
        // Creating the child and next spans does not change the current span, which is still the
        // root.
        assertEquals(root, handler.currentSpanId());

        handler.startSpan(next);
        // A tag can be saved on any span by its id, not only on the current one.
        handler.saveSpanTag(child, "C-3", TraceTag.TRIGGER_ID.getKey());
        // Saved on the current span, the root, as the assertion on api.root below checks.
        handler.saveContentBeforeCurrent("before");
        handler.error(next, new IllegalArgumentException("next failed"));
        handler.finishSpan(child);
        handler.finishSpan(next);
        handler.finishCurrentSpan();

        String rootId = spans("name = 'api.root'").get(0).getSpanId();
        // The next span's parent is the root, the child's own parent, so next is a sibling of the
        // child.
        assertEquals(rootId, spans("name = 'api.next'").get(0).getParentId());
        assertEquals("C-3", properties(spans("name = 'api.child'").get(0)).getTriggerId());
        assertEquals("next failed", properties(spans("name = 'api.next'").get(0)).getError());
        assertEquals("before", properties(spans("name = 'api.root'").get(0)).getContentBefore());
        // Once the root is finished, no span is current.
        assertEquals(0, handler.currentSpanId());
    }

    @Test
    void aThreadStartedInsideASpanKeepsItsOwnStack() throws Exception {
        TraceHandler handler = context.getBean(TraceHandler.class);
        long root = handler.createNewSpan("orders", "outer.root", true, ORG);
        // handle runs on a new thread and opens its own trace there.
        Thread thread = new Thread(() -> context.getBean(OrderJobs.class).handle("T-5"));
        thread.start();
        thread.join();

        // The other thread's spans leave this thread's current span unchanged.
        assertEquals(root, handler.currentSpanId());
        handler.finishCurrentSpan();
        assertEquals(1, spans("name = 'outer.root'").size());
    }

    @Test
    void manualTraceOpensMarksAndFinishesASpan() throws Exception {
        TraceMethodAspect aspect = context.getBean(TraceMethodAspect.class);
        // A blank span name starts nothing and returns false.
        assertFalse(aspect.startTrace(" ", "orders", ORG, 0));

        boolean started = aspect.startTrace("manual.step", "orders", ORG, 0);
        aspect.error(new RuntimeException("manual failure"));
        // endTrace gets the flag startTrace returned.
        aspect.endTrace(started);

        assertTrue(started);
        assertEquals("manual failure", properties(spans("name = 'manual.step'").get(0)).getError());
    }

    @Test
    void nameListsDecideWhichSpansAreStored() throws Exception {
        OrderJobs jobs = context.getBean(OrderJobs.class);
        jobs.billing();
        jobs.secret();
        jobs.handle("C-4");

        // Only handle's child, named after the order id in lower case, appears; handle's root span
        // is named order.handle.
        assertEquals(1, spans("name = 'c-4'").size());
        // billing's service is not included and secret is an excluded span name, so neither is
        // stored.
        assertTrue(spans("service_name = 'billing' or name = 'secret'").isEmpty());
    }

    /**
     * Public and static so the context can create it by class, and the explainer test creates one
     * directly.
     */
    public static class OrderJobs {
        /**
         * Kept in a static field so the exception test can check that the same object is rethrown.
         */
        static final IllegalStateException FAILURE = new IllegalStateException("boom");

        @Autowired
        StepJobs steps;

        @TraceMethod(value = "0", spanName = "order.handle", traceName = "orders")
        public String handle(String orderId) {
            TraceTagContent content = new TraceTagContent();
            content.setTriggerId(orderId);
            content.setTriggerJobName("orderJob");
            content.setTriggerJobType(TriggerJobType.TRIGGER);
            content.setTriggerOrigin("web");
            content.setTriggerTarget("db");
            content.setApplicationName("shop");
            TraceMethodContext.putTag(content);
            // Passes this method's span id, which step's parameter([0]) uses as the parent.
            return steps.step(TraceMethodContext.spanId(), orderId);
        }

        @TraceMethod(value = "0", spanName = "order.fail", traceName = "orders")
        public void fail() {
            throw FAILURE;
        }

        @TraceMethod(value = "0", spanName = "order.mark", traceName = "orders")
        public void markError() {
            TraceMethodContext.error(new Exception("bad input"));
        }

        /**
         * orgName is the full name of the ORG constant above, whose value the echo test expects to
         * reach createNewSpan.
         */
        @TraceMethod(value = "0", spanName = "order.echo", traceName = "orders", traceMethodParameter = true,
                traceMethodReturn = true, orgName = "com.rentedex.capcommon.trace.client.TracingTest.ORG")
        public int echo(String orderId, int count) {
            return count;
        }

        @TraceMethod(value = "0", spanName = "order.later", traceName = "orders", async = true)
        public String later() {
            return "done";
        }

        /**
         * Traced under the service billing, which is not included, so nothing is stored.
         */
        @TraceMethod(value = "0", spanName = "billing.run", traceName = "billing")
        public void billing() {
        }

        /**
         * Its service is included, but secret is an excluded span name.
         */
        @TraceMethod(value = "0", spanName = "secret", traceName = "orders")
        public void secret() {
        }
    }

    public static class StepJobs {
        /**
         * The first argument is the parent span id and the second, the order id, names the span.
         */
        @TraceMethod(value = "parameter([0])", spanName = "parameter([1])")
        public String step(long parentSpanId, String orderId) {
            return "ok:" + orderId;
        }
    }
}
