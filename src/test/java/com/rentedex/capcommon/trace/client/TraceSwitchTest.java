/*
 * Starts a context that scans the client package with tracing off (trace.properties' default) and
 * turns it on and off through TraceContext, as an application's switch would.
 */
package com.rentedex.capcommon.trace.client;

import com.rentedex.capcommon.trace.StoreRows;
import com.rentedex.capcommon.trace.client.local.SqliteWriter;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tests run in order because each one depends on what the previous one left: tracing off, then
 * switched on and off, then the shared context closed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TraceSwitchTest {

    @TempDir
    static Path dir;

    /**
     * The context and handler are shared by all three tests and created once in start.
     */
    static AnnotationConfigApplicationContext context;

    static TraceHandler handler;

    @BeforeAll
    static void start() {
        // The store path is set before the context exists, so spans written after tracing is
        // switched on go to this file.
        SqliteWriter.initDBPath(dir.resolve("trace.db").toString());
        // This constructor scans and refreshes in one step; no trace property is set here, so
        // tracing starts off.
        context = new AnnotationConfigApplicationContext("com.rentedex.capcommon.trace.client");
        handler = context.getBean(TraceHandler.class);
    }

    /**
     * Waits first for the white span, the last one stored, so the earlier spans are already
     * written before all names are listed in name order.
     */
    static String storedNames() throws InterruptedException {
        StoreRows.await(ZipkinSpans.class, "select * from zipkin_spans where name = 'white'");
        StringBuilder names = new StringBuilder();
        StoreRows.await(ZipkinSpans.class, "select * from zipkin_spans order by name").forEach(s -> names.append(s.getName()).append(','));
        return names.toString();
    }

    @Test
    @Order(1)
    void handlerCallsDoNothingWhileTracingIsOff() {
        assertFalse(TraceContext.traceEnabled());
        // While tracing is off, every span call returns 0 in place of an id.
        assertEquals(0, handler.createNewSpan("orders", "off.root", true, "org"));
        assertEquals(0, handler.createChildSpan("off.child", true, "org"));
        assertEquals(0, handler.currentSpanId());
        assertEquals(0, handler.traceId(1));
        // The calls that return nothing must not throw while tracing is off, even though no span
        // exists.
        assertDoesNotThrow(() -> {
            handler.saveStartParameter("[]");
            handler.errorCurrent(new RuntimeException("off"));
            handler.finishCurrentSpan();
        });
    }

    @Test
    @Order(2)
    void switchesReachEveryListener() throws Exception {
        TraceHandlerAspect aspect = context.getBean(TraceHandlerAspect.class);
        NameList nameList = context.getBean(NameList.class);

        // The switch reaches the aspect as well as the context.
        TraceContext.turnonTrace();
        assertTrue(aspect.isEnableTrace());
        // A non-zero id shows that the span was created; before.white is stored because no white
        // list exists yet.
        assertNotEquals(0, handler.createNewSpan("orders", "before.white", true, "org"));
        handler.finishCurrentSpan();

        // The name reaches NameList's include list for span names.
        TraceContext.addWhiteSpanName("white");
        assertTrue(nameList.checkExist(NameListEnum.includeSpans, "white"));
        assertTrue(TraceContext.isTracing("white", "orders"));
        // other is not on the white list, so it is not stored; white is.
        handler.createNewSpan("orders", "other", true, "org");
        handler.finishCurrentSpan();
        handler.createNewSpan("orders", "white", true, "org");
        handler.finishCurrentSpan();
        // Once a white list exists, only the names on it are stored.
        assertEquals("before.white,white,", storedNames());

        // Turning tracing off reaches the aspect, and no name is traced afterwards.
        TraceContext.turnoffTrace();
        assertFalse(aspect.isEnableTrace());
        assertFalse(TraceContext.isTracing("before.white", "orders"));
        // Once off, a span is not created even if its name is on the white list.
        assertEquals(0, handler.createNewSpan("orders", "white", true, "org"));
    }

    @Test
    @Order(3)
    void closingTheContextClosesTheReporter() {
        // This runs last because it closes the context the other tests use.
        context.close();
        // After close, the reporter refuses to flush.
        assertThrows(IllegalStateException.class, () -> handler.getReporter().flush());
    }
}
