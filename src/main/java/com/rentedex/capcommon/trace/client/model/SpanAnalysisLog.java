/*
 * Holds one span analysis log row keyed by uid and supplies the SQL and parameter binding to
 * create, insert, look up and update it. A new instance starts with status IN (0) and the current
 * time. insertPrepared fills the six insert placeholders. Later, checkExistByUIDSQL, then
 * updateStatusByUIDSQL with preparedUpdateStatus, record the outcome as SUCCESS (1) or FAIL (2).
 */
package com.rentedex.capcommon.trace.client.model;

import lombok.Data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Data
public class SpanAnalysisLog implements DBModel {
    private String uid;
    private int checkStatus = Status.IN.status;
    private Date time = new Date();
    private String traceIndex;
    private String spanUid;
    private String traceName;

    /**
     * The int codes, not the names, are what get stored in check_status.
     */
    private enum Status {
        IN(0), SUCCESS(1), FAIL(2);
        private int status;

        Status(int status) {
            this.status = status;
        }
    }

    @Override
    public String getInsertSQL() {
        return "insert into span_analysis_log(uid, trace_index, span_uid, check_status, time, trace_name) values(?,?,?,?,?,?)";
    }

    @Override
    public PreparedStatement insertPrepared(PreparedStatement ps) throws SQLException  {
        // Indexes follow the column order of getInsertSQL: uid, trace_index, span_uid,
        // check_status, time, trace_name.
        ps.setString(1, uid);
        ps.setString(2, traceIndex);
        ps.setString(3, spanUid);
        ps.setInt(4, checkStatus);
        // time must be non-null, since its millis are read to build the Timestamp.
        ps.setTimestamp(5, new Timestamp(time.getTime()));
        ps.setString(6, traceName);
        return ps;
    }

    @Override
    public String getTableName() {
        return "span_analysis_log";
    }

    @Override
    public String getCreateTableSQL() {
        return "create table span_analysis_log (" +
                "uid varchar(255), " +
                "trace_index varchar(255), " +
                "span_uid varchar(255), " +
                "check_status TINYINT(1), " +
                "time DATETIME, " +
                "trace_name varchar(255), " +
                "primary key (uid)) ";
    }

    @Override
    public boolean insertFlag() {
        return true;
    }

    @Override
    public String traceSQL() {
        return "select * from span_analysis_log where trace_name = ?";
    }

    @Override
    public void loadQuery(ResultSet rs) {

    }

    @Override
    public List<String> getIndexSQL() {
        // No secondary indexes are created, only the uid primary key.
        return new ArrayList<>();
    }

    @Override
    public boolean needCheckUpdateTable() {
        return false;
    }

    public String checkExistByUIDSQL() {
        // Because uid is the primary key, the count is 0 or 1.
        return "select count(uid) from span_analysis_log where uid = ?";
    }

    public String updateStatusByUIDSQL() {
        return "update span_analysis_log set check_status=? where uid=?";
    }

    public PreparedStatement preparedUpdateStatus(PreparedStatement ps, boolean success) throws Exception {
        // Status goes to placeholder 1 and uid to 2, matching updateStatusByUIDSQL; true binds 1,
        // false binds 2.
        ps.setInt(1, success ? Status.SUCCESS.status : Status.FAIL.status);
        ps.setString(2, uid);
        return ps;
    }

}
