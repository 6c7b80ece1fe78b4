/*
 * WriteHandler's own write and read on a fresh SQLite file: missing tables are created, a missing
 * column is added, and rows come back as models, with number and object columns too.
 */
package com.rentedex.capcommon.trace.client.local;

import com.rentedex.capcommon.trace.client.model.ZipkinProperties;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;
import com.rentedex.capcommon.trace.client.model.convert.TraceColumnDetail;
import com.rentedex.capcommon.trace.client.model.convert.TraceSpanTableInfo;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WriteHandlerTest {

    @Test
    void writeCreatesTablesAndReadsModelsBack(@TempDir Path dir) throws Exception {
        // Each test gets its own TempDir file, so zipkin_spans does not exist yet and write has to
        // create it.
        SqliteWriter.initDBPath(dir.resolve("models.db").toString());
        WriteHandler writeHandler = new WriteHandler();
        ZipkinSpans stored = new ZipkinSpans();
        stored.setUid("u1");
        stored.setTraceIdHigh("");
        stored.setTraceId("t1");
        stored.setSpanId("s1");
        stored.setParentId("");
        stored.setServiceName("orders");
        stored.setName("model");
        stored.setStartTime("5");
        stored.setDuration("7");
        try (Connection connection = new SqliteWriter().getManualConnection()) {
            // zipkin_properties exists without its error column, which write adds.
            connection.createStatement().executeUpdate("create table zipkin_properties (uid varchar(255), trace_id_high varchar(25), "
                    + "trace_id varchar(25), span_id varchar(25), application_name string, trigger_job_name string, trigger_job_type string, "
                    + "trigger_origin string, trigger_target string, trigger_id string, content_before string, content_after string, success string)");
            // Commits the create on this manual connection before write runs on the same
            // connection.
            connection.commit();
            ZipkinProperties properties = new ZipkinProperties();
            properties.setTraceIdHigh("");
            properties.setTraceId("t1");
            properties.setSpanId("s1");
            properties.setError("late column");
            // Both models go through the caller's connection in one call. The span needs a new
            // table; the properties row needs the error column added to the existing table.
            writeHandler.write(List.of(stored, properties), connection);
        }

        // A null query reads every row of the model's table. Comparing whole lists checks every
        // field of the span survived the round trip.
        assertEquals(List.of(stored), writeHandler.read(ZipkinSpans.class, null));
        assertEquals("late column", writeHandler.read(ZipkinProperties.class, null).get(0).getError());
        // With a SQL string, read runs that query instead; no match gives an empty list, not null.
        assertTrue(writeHandler.read(ZipkinSpans.class, "select * from zipkin_spans where name = 'none'").isEmpty());
    }

    @Test
    void numberAndObjectColumnsKeepTheirPlaces(@TempDir Path dir) {
        SqliteWriter.initDBPath(dir.resolve("models.db").toString());
        WriteHandler writeHandler = new WriteHandler();
        // dataTransformModel, an object column, comes before tableId.
        TraceColumnDetail column = new TraceColumnDetail();
        column.setId(1);
        column.setSpanDetailId(2);
        column.setColumnName("amount");
        column.setTraceId(3);
        column.setTableId(4);
        TraceSpanTableInfo table = new TraceSpanTableInfo();
        table.setId(5);
        table.setFormName("order");
        table.setTable_name("orders");
        table.setSpanInfoId(6);
        table.setModifyColumnsCount(2);
        table.setTotalColumnsCount(9);
        // A null connection is accepted here; the reads below show both rows were still stored.
        writeHandler.write(List.of(column, table), null);

        // List equality checks that each int field (id, spanDetailId, traceId, tableId) returns to
        // its own column.
        assertEquals(List.of(column), writeHandler.read(TraceColumnDetail.class, null));
        assertEquals(List.of(table), writeHandler.read(TraceSpanTableInfo.class, null));
    }
}
