/*
 * The local store in a temporary SQLite file: spans reported through LocalSender, trigger
 * statistics and form definitions.
 */
package com.rentedex.capcommon.trace.client.local;

import com.rentedex.capcommon.trace.StoreRows;
import com.rentedex.capcommon.trace.client.TraceContext;
import com.rentedex.capcommon.trace.client.TraceTag;
import com.rentedex.capcommon.trace.client.model.FormDefinition;
import com.rentedex.capcommon.trace.client.model.QueryPage;
import com.rentedex.capcommon.trace.client.model.ZipkinProperties;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zipkin2.Endpoint;
import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LocalStoreTest {

    static final String TRACE_ID = "0123456789abcdef00000000000000a1";

    /**
     * Start time in milliseconds. span() multiplies start and duration by 1000 because Zipkin
     * counts microseconds, and the store gives milliseconds back: T0 as start_time, and 12 for a
     * 12 ms span.
     */
    static final long T0 = 1_700_000_000_000L;

    @TempDir
    static Path dir;

    @BeforeAll
    static void store() {
        // Points SqliteWriter at the temporary file before any test runs, so every later write and
        // query in this class goes to it.
        SqliteWriter.initDBPath(dir.resolve("trace.db").toString());
    }

    /**
     * Tags come as alternating key, value pairs; an odd count would throw
     * ArrayIndexOutOfBoundsException at tags[i + 1].
     */
    static Span span(String id, String name, long startMillis, long durationMillis, String... tags) {
        Span.Builder builder = Span.newBuilder().traceId(TRACE_ID).id(id).name(name)
                .localEndpoint(Endpoint.newBuilder().serviceName("orders").build())
                .timestamp(startMillis * 1000).duration(durationMillis * 1000);
        for (int i = 0; i < tags.length; i += 2) {
            builder.putTag(tags[i], tags[i + 1]);
        }
        return builder.build();
    }

    /**
     * A span named "job" that carries all six trigger tags, which the statistics query reports
     * back per trigger id (job name, application, type "TRIGGER", origin "web", target "db").
     */
    static Span trigger(String id, String triggerId, String job, String app, long startMillis, long durationMillis) {
        return span(id, "job", startMillis, durationMillis, TraceTag.TRIGGER_ID.getKey(), triggerId,
                TraceTag.TRIGGER_JOB_NAME.getKey(), job, TraceTag.APPLICATION_NAME.getKey(), app,
                TraceTag.TRIGGER_JOB_TYPE.getKey(), "TRIGGER", TraceTag.TRIGGER_ORIGIN.getKey(), "web",
                TraceTag.TRIGGER_TARGET.getKey(), "db");
    }

    @Test
    void reportedSpansAreStoredWithTheirTags() throws Exception {
        // AsyncReporter queues reported spans and sends them in batches through LocalSender; the
        // flush below pushes the queue out before the store is read.
        AsyncReporter<Span> reporter = AsyncReporter.create(new LocalSender());
        reporter.report(span("00000000000000b1", "store.ok", T0, 12, TraceTag.TRIGGER_ID.getKey(), "S-1",
                TraceTag.CONTENT_BEFORE.getKey(), "{}", TraceTag.CONTENT_AFTER.getKey(), "{\"a\":1}"));
        // The second span is a child of the first and carries an "error" tag, which should turn
        // into success "0" and an error column.
        reporter.report(span("00000000000000b2", "store.fail", T0, 5, "error", "disk full").toBuilder()
                .parentId("00000000000000b1").build());
        reporter.flush();

        ZipkinSpans ok = StoreRows.await(ZipkinSpans.class, "select * from zipkin_spans where name = 'store.ok'").get(0);
        // The uid joins the high trace half, the low trace half and the span id:
        // "0123456789abcdef" + "00000000000000a1" + "00000000000000b1", 48 characters in all.
        assertEquals("0123456789abcdef" + "00000000000000a1" + "00000000000000b1", ok.getUid());
        assertEquals("0123456789abcdef", ok.getTraceIdHigh());
        assertEquals("00000000000000a1", ok.getTraceId());
        // A root span has no parent id; its row holds an empty string, not null.
        assertEquals("", ok.getParentId());
        assertEquals("orders", ok.getServiceName());
        assertEquals(String.valueOf(T0), ok.getStartTime());
        assertEquals("12", ok.getDuration());
        ZipkinProperties okTags = StoreRows.await(ZipkinProperties.class,
                "select * from zipkin_properties where uid = '" + ok.getUid() + "'").get(0);
        assertEquals("S-1", okTags.getTriggerId());
        assertEquals("{}", okTags.getContentBefore());
        assertEquals("{\"a\":1}", okTags.getContentAfter());
        // No error tag gives success "1"; the failing span below gives "0" and its error text is
        // copied into the error column.
        assertEquals("1", okTags.getSuccess());

        ZipkinSpans failed = StoreRows.await(ZipkinSpans.class, "select * from zipkin_spans where name = 'store.fail'").get(0);
        assertEquals("00000000000000b1", failed.getParentId());
        ZipkinProperties failedTags = StoreRows.await(ZipkinProperties.class,
                "select * from zipkin_properties where uid = '" + failed.getUid() + "'").get(0);
        assertEquals("0", failedTags.getSuccess());
        assertEquals("disk full", failedTags.getError());
    }

    @Test
    void triggerStatisticsHonourEachFilterAndPaging() {
        // Written straight through LocalWriteHandler, not the reporter. Two runs of Q-1 (10 and 30
        // ms), one of Q-2, and one span with no trigger tags, which the statistics leave out.
        LocalWriteHandler.write(List.of(
                trigger("00000000000000c1", "Q-1", "jobA", "shop", T0, 10),
                trigger("00000000000000c2", "Q-1", "jobA", "shop", T0 + 1000, 30),
                trigger("00000000000000c3", "Q-2", "jobB", "crm", T0 + 2000, 50),
                span("00000000000000c4", "untriggered", T0, 70)));

        // The arguments are limit, offset, job name, application name, a lower start bound and an
        // upper start bound; nulls apply no filter. For Q-1: (10 + 30) / 2 = 20 average, 40 total,
        // 2 runs.
        QueryPage all = TraceContext.getQuery(10, 0, null, null, null, null);
        assertEquals(2, all.getMaxCount());
        QueryPage.Query first = all.getQueries().get(0);
        assertEquals("Q-1", first.getTriggerId());
        assertEquals("shop", first.getApplicationName());
        assertEquals("20", first.getAverageTimeLong());
        assertEquals("40", first.getInvokeTimeLong());
        assertEquals("jobA", first.getJobName());
        assertEquals("TRIGGER", first.getJobType());
        assertEquals("web", first.getOrigin());
        assertEquals("db", first.getTarget());
        assertEquals("2", first.getTriggerTimes());
        assertEquals("Q-2", all.getQueries().get(1).getTriggerId());

        assertEquals("Q-2", only(TraceContext.getQuery(10, 0, "jobB", null, null, null)).getTriggerId());
        assertEquals("Q-1", only(TraceContext.getQuery(10, 0, null, "shop", null, null)).getTriggerId());
        // The upper bound T0 + 500 keeps only c1, which starts at T0. Q-1 has one run of 10 ms,
        // and Q-2 (T0 + 2000) drops out.
        QueryPage.Query early = only(TraceContext.getQuery(10, 0, null, null, null, T0 + 500));
        assertEquals("1", early.getTriggerTimes());
        assertEquals("10", early.getAverageTimeLong());
        // The lower bound T0 + 500 keeps c2 (30 ms) and c3, so both ids remain and Q-1 now
        // averages 30.
        QueryPage late = TraceContext.getQuery(10, 0, null, null, T0 + 500, null);
        assertEquals(2, late.getMaxCount());
        assertEquals("30", late.getQueries().get(0).getAverageTimeLong());
        // jobA runs only under "shop", so adding "crm" leaves nothing.
        assertEquals(0, TraceContext.getQuery(10, 0, "jobA", "crm", null, null).getMaxCount());

        // Limit 1 at offset 1 returns the second group; maxCount still counts all matching groups
        // (2), not the page size.
        QueryPage second = TraceContext.getQuery(1, 1, null, null, null, null);
        assertEquals(2, second.getMaxCount());
        assertEquals("Q-2", only(second).getTriggerId());
    }

    /**
     * Fails unless the page holds exactly one row, then returns that row.
     */
    static QueryPage.Query only(QueryPage page) {
        assertEquals(1, page.getQueries().size());
        return page.getQueries().get(0);
    }

    static FormDefinition form(String id, String name) {
        FormDefinition form = new FormDefinition();
        form.setId(id);
        form.setName(name);
        form.setFormType(1);
        form.setViewInfo("{}");
        return form;
    }

    @Test
    void formDefinitionsAreInsertedOrReplacedById() throws Exception {
        // f1 is saved twice; the second save replaces its name instead of adding a second f1 row.
        TraceContext.saveFormDefinition(List.of(form("f1", "order"), form("f2", "invoice")));
        TraceContext.saveFormDefinition(List.of(form("f1", "order v2")));

        List<String> rows = new ArrayList<>();
        // Reads form_definition directly over a JDBC connection from SqliteWriter;
        // try-with-resources closes the result set and the connection. Ordering by id makes the
        // list comparison deterministic.
        try (Connection connection = new SqliteWriter().getManualConnection();
             ResultSet rs = connection.createStatement().executeQuery("select id, name, form_type from form_definition order by id")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "=" + rs.getString(2) + "/" + rs.getInt(3));
            }
        }
        assertEquals(List.of("f1=order v2/1", "f2=invoice/1"), rows);
    }
}
