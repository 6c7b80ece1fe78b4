/*
 * Collects trace rows from the local SQLite store for each included service name and records which
 * rows it has handed out, so a row already logged for a scan id is not returned again. read opens
 * one manual-commit connection and builds a TableModel for each name. It checks the span analysis
 * log for that model's key, writes a log row when the key is absent and returns the model. All of
 * these writes commit together at the end, and logSuccess and logError later set the status of
 * those log rows in one batch.
 */
package com.rentedex.capcommon.trace.analysis.sqlite;

import com.rentedex.capcommon.trace.analysis.Reader;
import com.rentedex.capcommon.trace.api.TableModel;
import com.rentedex.capcommon.trace.client.NameList;
import com.rentedex.capcommon.trace.client.local.WriteHandler;
import com.rentedex.capcommon.trace.client.local.Writer;
import com.rentedex.capcommon.trace.client.model.DBModel;
import com.rentedex.capcommon.trace.client.model.SpanAnalysisLog;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLiteReader implements Reader {
    private static final Logger log = LoggerFactory.getLogger(SQLiteReader.class);

    private NameList nameList;
    private Writer writer;
    private WriteHandler writeHandler;

    public SQLiteReader(NameList nameList,Writer writer,WriteHandler writeHandler) {
        this.nameList = nameList;
        this.writer = writer;
        this.writeHandler = writeHandler;
    }


    @Override
    public List<TableModel> read(String scanId) {
        // Errors are logged and nothing is returned, since the log rows of what was collected are
        // not committed; an empty list means either nothing new or a failure.
        List<TableModel> retList = new ArrayList<>();
        Connection connection = null;
        try {
            connection = writer.getManualConnection();
            // The log table must exist before checkExistFilter first queries it.
            writeHandler.tableExistCheck(connection, new SpanAnalysisLog());
            List<String> traceNameList = nameList.getTraceNameList();
            for (String traceName : traceNameList) {
                addList(retList, new ZipkinSpans(), connection, traceName, scanId);
            }
            // The log rows written by logModel use this same connection and are committed here
            // together.
            connection.commit();
        } catch (Exception e) {
            log.error("read fail", e);
            retList.clear();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.error("close fail",e);
                }
            }
        }
        return retList;
    }

    private void addList(List<TableModel> retList, DBModel dbModel, Connection connection,String traceName, String index) throws Exception {
        TableModel tableModel = read(dbModel,connection,traceName, index);
        // A model whose uid_scanId key is already logged is skipped, so repeated polls with the
        // same scan id don't return it twice.
        if (!checkExistFilter(tableModel.getUnique(), connection)) {
            logModel(tableModel,traceName, connection);
            retList.add(read(dbModel,connection,traceName,index));
        }
    }

    private void logModel(TableModel tableModel,String traceName, Connection connection) throws Exception{
        SpanAnalysisLog spanAnalysisLog = new SpanAnalysisLog();
        spanAnalysisLog.setSpanUid(tableModel.getUnique().getUid());
        spanAnalysisLog.setTraceIndex(tableModel.getUnique().getScanId());
        spanAnalysisLog.setTraceName(traceName);
        // The log row's uid joins the span uid and the scan id, the same key that checkExistFilter
        // and log look up.
        spanAnalysisLog.setUid(logId(tableModel.getUnique()));
        writeHandler.write(Collections.singletonList(spanAnalysisLog),connection);
    }

    private String logId(TableModel.Unique unique) {
        // For example, uid "a1" and scan id "s9" give "a1_s9".
        return unique.getUid()+"_"+unique.getScanId();
    }

    private boolean checkExistFilter(TableModel.Unique unique, Connection connection) throws Exception{
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            SpanAnalysisLog spanAnalysisLog = new SpanAnalysisLog();
            String sql = spanAnalysisLog.checkExistByUIDSQL();
            ps = connection.prepareStatement(sql);
            ps.setString(1,logId(unique));
            rs = ps.executeQuery();
            // Treats the first column of the first row as a flag: true only when it equals 1, and
            // false for any other value or when no row comes back.
            if (rs.next()) {
                return rs.getInt(1) == 1;
            }
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }

    }

    /**
     * The query is filtered only by trace name; indexId is not bound to it and only becomes the
     * scan id of the returned Unique.
     */
    private TableModel read(DBModel dbModel, Connection connection,String traceName,String indexId) throws Exception{
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            Map<String, String> param = new HashMap<>();
            String sql = dbModel.traceSQL();
            ps = connection.prepareStatement(sql);
            ps.setString(1,traceName);
            rs = ps.executeQuery();

            // Every row writes into the same map, so when several rows come back each column keeps
            // the last row's value; with no rows the map stays empty and the uid is null.
            while (rs.next()) {
                ResultSetMetaData resultSetMetaData = rs.getMetaData();
                int count = resultSetMetaData.getColumnCount();
                // JDBC column indexes start at 1
                for (int j = 1; j <= count; j++) {
                    param.put(resultSetMetaData.getColumnName(j),rs.getObject(j).toString());
                }
            }
            TableModel tableModel = new TableModel();
            // The id column is fixed as uid, which also supplies the Unique key below.
            tableModel.setAddToJobList(false);
            tableModel.setIdName("uid");
            tableModel.setParam(param);
            tableModel.setTableName(dbModel.getTableName());
            tableModel.setUnique(new TableModel.Unique(param.get("uid"),indexId));
            return tableModel;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }

        }
    }

    @Override
    public void logSuccess(List<TableModel.Unique> uniques) {
        log(uniques, true);
    }

    /**
     * Shared by logSuccess and logError. One statement is prepared from the first entry and
     * reused, and each entry gets a SpanAnalysisLog with its uid_scanId key whose
     * preparedUpdateStatus fills the statement before it is batched. A single commit ends the
     * work. An empty list prepares nothing, runs no batch and only commits.
     */
    private void log(List<TableModel.Unique> uniques, boolean success) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = writer.getManualConnection();
            for (TableModel.Unique unique : uniques) {
                SpanAnalysisLog spanAnalysisLog = new SpanAnalysisLog();
                spanAnalysisLog.setUid(logId(unique));
                if (preparedStatement == null) {
                    preparedStatement = connection.prepareStatement(spanAnalysisLog.updateStatusByUIDSQL());
                }
                preparedStatement = spanAnalysisLog.preparedUpdateStatus(preparedStatement,success);
                preparedStatement.addBatch();
            }
            if (preparedStatement != null) {
                preparedStatement.executeBatch();
            }
            connection.commit();
        } catch (Exception e) {
            // A failure on either the success or the error path is logged here and skips the
            // commit.
            log.error("logSuccess fail", e);
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    log.error("close fail", e);
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    log.error("close fail", e);
                }
            }
        }
    }

    @Override
    public void logError(List<TableModel.Unique> uniques) {
        log(uniques, false);
    }
}
