/*
 * Analysis polling over a temporary SQLite store: stored spans of an included service reach the
 * caller's Sender once per run, their outcome is logged, and the runner stops when told.
 */
package com.rentedex.capcommon.trace.analysis;

import com.rentedex.capcommon.trace.analysis.sqlite.SQLiteReader;
import com.rentedex.capcommon.trace.api.Sender;
import com.rentedex.capcommon.trace.api.SenderCall;
import com.rentedex.capcommon.trace.api.TableModel;
import com.rentedex.capcommon.trace.client.NameList;
import com.rentedex.capcommon.trace.client.TracingProperties;
import com.rentedex.capcommon.trace.client.local.LocalWriteHandler;
import com.rentedex.capcommon.trace.client.local.SqliteWriter;
import com.rentedex.capcommon.trace.client.local.WriteHandler;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zipkin2.Endpoint;
import zipkin2.Span;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Every test here shares one SQLite file, whose path is set once before any span is written.
 */
class AnalysisRunnerTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void store() {
        SqliteWriter.initDBPath(dir.resolve("analysis.db").toString());
    }

    /**
     * Writes through LocalWriteHandler directly, so the row is in the store when this returns. The
     * 16-character trace id gives an empty high part, so the uid is trace id plus span id, for
     * example "00000000000000a1" + "00000000000000b1". A duration of 4000 µs is stored as 4 ms.
     */
    static void storeSpan(String id, String service) {
        LocalWriteHandler.write(List.of(Span.newBuilder().traceId("00000000000000a1").id(id).name("poll")
                .localEndpoint(Endpoint.newBuilder().serviceName(service).build())
                .timestamp(1_700_000_000_000_000L).duration(4000).build()));
    }

    /**
     * The log key is uid + "_" + scanId; -1 means no log row exists for that key.
     */
    static int logStatus(TableModel.Unique unique) throws Exception {
        try (Connection connection = new SqliteWriter().getManualConnection();
             PreparedStatement ps = connection.prepareStatement("select check_status from span_analysis_log where uid = ?")) {
            ps.setString(1, unique.getUid() + "_" + unique.getScanId());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    @Test
    void storedRowsAreHandedOncePerRunAndTheirOutcomeLogged() throws Exception {
        // Only the orders row should be handed over; billing is left out of the include list
        // below.
        storeSpan("00000000000000b1", "orders");
        storeSpan("00000000000000c1", "billing");
        TracingProperties properties = new TracingProperties();
        properties.setIncludeServices("orders");
        // init runs after the properties are set, so the list holds orders.
        NameList nameList = new NameList();
        nameList.setTracingProperties(properties);
        nameList.init();
        BlockingQueue<Object[]> handed = new LinkedBlockingQueue<>();
        // Queues each batch together with its callback, so the test thread decides when and how
        // each outcome is reported.
        Sender sender = (valueList, senderCall) -> handed.add(new Object[]{valueList, senderCall});
        AnalysisRunner runner = new AnalysisRunner(sender, new SQLiteReader(nameList, new SqliteWriter(), new WriteHandler()));
        runner.runAnalysis();

        Object[] first = handed.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        TableModel model = ((List<TableModel>) first[0]).get(0);
        assertEquals(1, ((List<?>) first[0]).size());
        Map<String, String> param = model.getParam();
        // An empty traceIdHigh, then trace id a1, then span id b1.
        assertEquals("00000000000000a100000000000000b1", param.get("uid"));
        assertEquals("orders", param.get("service_name"));
        // A span without a parent is stored with an empty parent_id, not null.
        assertEquals("", param.get("parent_id"));
        // 4000 µs / 1000 = 4 ms.
        assertEquals("4", param.get("duration"));
        assertEquals("zipkin_spans", model.getTableName());
        assertEquals(param.get("uid"), model.getUnique().getUid());
        // Status 0 is logged as soon as the row is handed over, before any outcome is reported.
        assertEquals(0, logStatus(model.getUnique()));
        ((SenderCall) first[1]).onError(List.of(model.getUnique()), new IllegalStateException("down"));
        // onError changes the log status to 2.
        assertEquals(2, logStatus(model.getUnique()));

        // The same row is not handed again in this run; a newer row of the service is.
        assertNull(handed.poll(2500, TimeUnit.MILLISECONDS));
        // A row stored while the run is going is handed over in a later poll of the same run.
        storeSpan("00000000000000b2", "orders");
        Object[] second = handed.poll(5, TimeUnit.SECONDS);
        assertNotNull(second);
        TableModel.Unique newer = ((List<TableModel>) second[0]).get(0).getUnique();
        assertEquals("00000000000000a100000000000000b2", newer.getUid());
        // Rows found later in the same run carry the same scan id.
        assertEquals(model.getUnique().getScanId(), newer.getScanId());
        ((SenderCall) second[1]).onSuccess(List.of(newer));
        // onSuccess logs status 1.
        assertEquals(1, logStatus(newer));

        // After the stop, a newly stored row is no longer handed over.
        runner.stopAnalysis();
        storeSpan("00000000000000b3", "orders");
        assertNull(handed.poll(2500, TimeUnit.MILLISECONDS));
    }
}
