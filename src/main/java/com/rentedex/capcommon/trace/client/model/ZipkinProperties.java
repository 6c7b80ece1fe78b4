/*
 * Maps one row of the zipkin_properties table, holding the trace identifiers of a span with the
 * details of the job that triggered it and its before and after content. The overrides supply the
 * table DDL, one composite index and a fourteen-placeholder insert. A caller prepares
 * getInsertSQL() and passes the statement to insertPrepared, which fills parameters 1 to 14 in the
 * same order as the insert's column list. needCheckUpdateTable and insertFlag both return true.
 */
package com.rentedex.capcommon.trace.client.model;

import com.rentedex.capcommon.trace.client.model.convert.Column;
import lombok.Data;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * 属性
 * </p>
 */
@Data
public class ZipkinProperties extends AbstractConvertModel {
    @Column
    private String uid;
    @Column
    private String traceIdHigh;
    @Column
    private String traceId;
    @Column
    private String spanId;
    @Column
    private String applicationName;
    @Column
    private String triggerJobName;
    @Column
    private String triggerJobType;
    @Column
    private String triggerOrigin;
    @Column
    private String triggerTarget;
    @Column
    private String triggerId;
    @Column
    private String contentBefore;
    @Column
    private String contentAfter;
    /**
     * Defaults to "1", so a row is stored as successful unless this value is replaced before the
     * insert.
     */
    @Column
    private String success = "1";
    @Column
    private String error;
    @Override
    public boolean needCheckUpdateTable() {
        return true;
    }

    @Override
    public String getInsertSQL() {
        return "insert into zipkin_properties(uid, trace_id_high, trace_id, span_id, application_name, trigger_job_name, trigger_job_type, trigger_origin, trigger_target, trigger_id, content_before, content_after, success, error) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public List<String> getIndexSQL() {
        // Indexes the five listed columns in this order, with span_id as the leading column.
        return Arrays.asList("CREATE INDEX \"idx_triggerId_triggerOrigin_triggerJobName_applicationName\"\n" +
                "ON \"zipkin_properties\" (\n" +
                "  \"span_id\",\n" +
                "  \"trigger_id\" ASC,\n" +
                "  \"trigger_origin\" ASC,\n" +
                "  \"application_name\",\n" +
                "  \"trigger_job_type\"\n" +
                ");");
    }

    @Override
    public PreparedStatement insertPrepared(PreparedStatement ps) throws SQLException {
        // The uid key is not read from the uid field but built by joining the three trace
        // identifiers: "a", "b" and "c" give "abc". Java string concatenation turns any null part
        // into the text "null".
        ps.setString(1,traceIdHigh + traceId + spanId);
        ps.setString(2,traceIdHigh);
        ps.setString(3,traceId);
        ps.setString(4,spanId);
        ps.setString(5,applicationName);
        ps.setString(6,triggerJobName);
        ps.setString(7,triggerJobType);
        ps.setString(8,triggerOrigin);
        ps.setString(9,triggerTarget);
        ps.setString(10,triggerId);
        ps.setString(11,contentBefore);
        ps.setString(12,contentAfter);
        ps.setString(13,success);
        ps.setString(14,error);
        return ps;

    }

    @Override
    public String getCreateTableSQL() {
        // uid is the primary key, so two inserts with the same traceIdHigh, traceId and spanId
        // combination produce the same key.
        return "create table zipkin_properties (uid varchar(255),trace_id_high varchar(25),trace_id varchar(25), span_id varchar(25), application_name string, trigger_job_name string, trigger_job_type string, trigger_origin string, trigger_target string, trigger_id string, content_before string, content_after string, success string, error string, primary key (uid)) ";
    }

    @Override
    public boolean insertFlag() {
        return true;
    }

    @Override
    public String traceSQL(){
        return "";
    }
}
