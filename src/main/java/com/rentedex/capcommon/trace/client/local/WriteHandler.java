/*
 * Reads and writes trace model rows in a SQLite store, using connections from a Writer. queryPage
 * runs a count query and then a paged query, both built by ZipkinSpans, into a QueryPage. read
 * maps every row of a query onto new instances of a DBModel class. write batches inserts per table
 * and commits once. Before a model is inserted, tableExistCheck creates its table and indexes when
 * missing, or adds missing columns, then records the table name so the check runs once per table
 * per instance.
 */
package com.rentedex.capcommon.trace.client.local;

import com.rentedex.capcommon.trace.client.model.DBModel;
import com.rentedex.capcommon.trace.client.model.QueryPage;
import com.rentedex.capcommon.trace.client.model.ZipkinSpans;
import com.rentedex.capcommon.trace.util.DBUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteHandler {

    /**
     * Source of every connection used here; write ends its work with an explicit commit on the
     * connection it uses.
     */
    private Writer writer = new SqliteWriter();
    /**
     * Table names this instance has already checked; only true is stored, and a name mapped to
     * true makes tableExistCheck return at once.
     */
    private final Map<String, Boolean> tableCheckMap = new HashMap<>();
    private final Logger logger = LoggerFactory.getLogger(WriteHandler.class);


    /**
     * Fills one page of trigger statistics: the count query sets maxCount and the page query fills
     * queries. On any failure the error is logged and the page is still returned with limit and
     * offset set, though maxCount and queries may be unset.
     */
    public QueryPage queryPage(int limit, int offset, String triggerJobName, String applicationName, Long startTimeLong, Long endTimeLong) {

        QueryPage queryPage = new QueryPage();
        queryPage.setLimit(limit);
        queryPage.setOffset(offset);

        try (
                Connection connection = writer.getManualConnection()
        ) {
            String countSql = ZipkinSpans.getCountQuerySQL(triggerJobName, applicationName, startTimeLong, endTimeLong);
            try (PreparedStatement countStatement = connection.prepareStatement(countSql)) {
                bindFilters(countStatement, triggerJobName, applicationName, startTimeLong, endTimeLong);
                try (ResultSet countResultSet = countStatement.executeQuery()) {
                    // The count query yields one row, and its first column is the total number of
                    // matches regardless of limit and offset.
                    countResultSet.next();
                    queryPage.setMaxCount(countResultSet.getInt(1));
                }
            }
            String sql = ZipkinSpans.getQuerySQL(true, triggerJobName, applicationName, startTimeLong, endTimeLong);
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // The page SQL built with true takes limit as its first bind parameter and offset
                // as its second, so the order of these two calls must match that SQL.
                ps.setInt(1, limit);
                ps.setInt(2, offset);
                bindFilters(ps, triggerJobName, applicationName, startTimeLong, endTimeLong);
                try (ResultSet rs = ps.executeQuery()) {
                    List<QueryPage.Query> queries = new ArrayList<>();
                    // The list is attached before rows are read, so a failure partway through
                    // leaves the rows read so far on the returned page.
                    queryPage.setQueries(queries);

                    while (rs.next()) {
                        QueryPage.Query query = new QueryPage.Query();
                        query.setTriggerId(rs.getString("triggerId"));
                        query.setApplicationName(rs.getString("applicationName"));

                        // These numeric columns are read as int and turned into strings, so a SQL
                        // NULL becomes "0".
                        query.setAverageTimeLong(rs.getInt("averageTimeLong") + "");
                        query.setInvokeTimeLong(rs.getInt("invokeTimeLong") + "");
                        query.setJobName(rs.getString("jobName"));
                        query.setJobType(rs.getString("jobType"));
                        query.setOrigin(rs.getString("origin"));

                        query.setTarget(rs.getString("target"));
                        query.setTriggerTimes(rs.getInt("triggerTimes") + "");

                        queries.add(query);
                    }
                }
            }

        } catch (Exception e) {
            logger.error("queryPage fail", e);
        }
        return queryPage;
    }

    /**
     * Binds each given filter to its number in the ZipkinSpans SQL, ?3 to ?6; a filter that is not
     * given is not in the SQL and is not bound.
     */
    private static void bindFilters(PreparedStatement ps, Object... filters) throws SQLException {
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] != null) {
                ps.setObject(i + 3, filters[i]);
            }
        }
    }

    /**
     * Maps every row of sql onto a new instance of readClass, built with its no-arg constructor
     * and filled by loadQuery. A null sql selects all rows of the table whose name DBUtil derives
     * from the class's simple name. Returns the list, empty when no rows match, or null when
     * anything fails; the error is logged.
     */
    public <T extends DBModel> List<T> read(Class<T> readClass, String sql) {

        String tableName = DBUtil.getTableLowCaseName(readClass.getSimpleName());
        if (sql == null) {
            sql = "select * from " + tableName;
        }
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        List<T> retList = new ArrayList<>();

        try {
            connection = writer.getManualConnection();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);

            while (resultSet.next()) {
                T t = readClass.newInstance();
                t.loadQuery(resultSet);
                retList.add(t);
            }
            return retList;
        } catch (Exception e) {
            logger.error("read fail", e);
        } finally {
            // Resources are closed in reverse order of opening, and each close is guarded so one
            // failure does not stop the others.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                }
            }
        }
        return null;
    }

    /**
     * Inserts every model whose insertFlag is true, batching rows per table name and committing
     * once at the end. A given conn is used and left open for the caller; otherwise a connection
     * is taken from the writer and closed here. A null or empty list returns before any connection
     * is opened, and a failure is logged, not thrown.
     */
    public void write(List<? extends DBModel> objectList, Connection conn) {


        if (objectList == null || objectList.isEmpty()) {
            return;
        }

        Connection connection = null;
        Map<String, PreparedStatement> stringPreparedStatementMap = new HashMap<>();

        try {
            if (conn == null) {
                connection = writer.getManualConnection();
            } else {
                connection = conn;
            }
            for (DBModel dbModel : objectList) {

                if (dbModel.insertFlag()) {
                    tableExistCheck(connection, dbModel);
                    // One statement per table name is prepared from the first model of that table
                    // and reused for later ones, so all models sharing a table name must share the
                    // same insert SQL.
                    PreparedStatement ps = stringPreparedStatementMap.get(dbModel.getTableName());
                    if (ps == null) {
                        ps = connection.prepareStatement(dbModel.getInsertSQL());
                        stringPreparedStatementMap.put(dbModel.getTableName(), ps);
                    }

                    // insertPrepared binds this model's values and returns the statement, which is
                    // then added to that table's batch.
                    ps = dbModel.insertPrepared(ps);
                    ps.addBatch();
                }
            }
            // Batches run only after all models are bound, and one commit follows them; an
            // exception in any batch skips the commit.
            for (String tableName : stringPreparedStatementMap.keySet()) {
                stringPreparedStatementMap.get(tableName).executeBatch();
            }
            connection.commit();
        } catch (Exception e) {
            logger.error("write fail", e);
        } finally {
            // Prepared statements are closed in every case, but the connection only when this
            // method opened it.
            for (String tableName : stringPreparedStatementMap.keySet()) {
                try {
                    stringPreparedStatementMap.get(tableName).close();
                } catch (SQLException e) {
                    logger.error("close fail", e);
                }
            }
            if (conn == null && connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.error("close fail", e);
                }
            }
        }

    }

    /**
     * Ensures the model's table exists and has a column for each declared field, then records the
     * table in tableCheckMap. Errors from the lookup or from table creation propagate to write,
     * which then skips the commit; a failure adding a single column is only logged.
     */
    public void tableExistCheck(Connection connection, DBModel dbModel) throws Exception {

        if (tableCheckMap.get(dbModel.getTableName()) != null && tableCheckMap.get(dbModel.getTableName())) {
            return;
        }

        // first find table if is exist
        Statement statement = null;
        ResultSet rs = null;
        try {
            boolean exist = true;
            statement = connection.createStatement();
            // A count of 1 means the table exists; any other count leads to creating the table and
            // its indexes.
            rs = statement.executeQuery("SELECT COUNT(*) FROM sqlite_master where type='table' and name='" + dbModel.getTableName() + "'");
            if (rs.next()) {
                exist = rs.getInt(1) == 1;
            }
            if (!exist) {
                String sql = dbModel.getCreateTableSQL();
                statement.executeUpdate(sql);

                // Indexes are created only together with a new table, never for an existing one.
                for (String s : dbModel.getIndexSQL()) {
                    statement.executeUpdate(s);
                }
            } else {
                if (dbModel.needCheckUpdateTable()) {
                    String addFieldSql = "ALTER TABLE zipkin_properties add COLUMN '?' string;";
                    String checkTableSql = "PRAGMA table_info(" + dbModel.getTableName() + ")";

                    // Expected column names come from the model class's own declared fields, not
                    // inherited ones, converted from camelCase to snake_case.
                    List<Field> fieldList = Arrays.asList(dbModel.getClass().getDeclaredFields());
                    Set<String> missingColumns = new ConcurrentSkipListSet<>();
                    fieldList.forEach(f -> {
                        f.setAccessible(true);
                        String fieldName = f.getName();
                        char[] chars = fieldName.toCharArray();
                        List<String> ss = new CopyOnWriteArrayList<>();

                        for (char aChar : chars) {
                            // Each ASCII uppercase letter is lowered by adding 32 and preceded by
                            // an underscore, so the field spanId becomes span_id and a leading
                            // capital, as in Name, gives _name.
                            if (aChar - 'A' >= 0 && aChar - 'Z' <= 0) {
                                aChar += 32;
                                ss.add("_");
                            }
                            ss.add(String.valueOf(aChar));
                        }

                        StringBuffer sb = new StringBuffer();
                        for (String s : ss) {
                            sb.append(s);
                        }
                        missingColumns.add(sb.toString());
                    });

                    try (
                            PreparedStatement ps = connection.prepareStatement(checkTableSql);
                            ResultSet tableInfoResultSet = ps.executeQuery()) {

                        while (tableInfoResultSet.next()) {
                            String name = tableInfoResultSet.getString("name");
                            missingColumns.remove(name);
                        }
                    }

                    // Each remaining name replaces the ? in the fixed add-column text, which names
                    // zipkin_properties as its table; a failing column is logged and the rest are
                    // still tried.
                    missingColumns.forEach(columnName -> {

                        try (PreparedStatement addFieldStatement = connection.prepareStatement(addFieldSql.replace("?", columnName))) {
                            addFieldStatement.executeUpdate();
                        } catch (SQLException sqlException) {
                            logger.error("addFieldSql fail", sqlException);
                        }
                    });

                }
            }
            // Reached only when creation or the column check completes, so a table whose check
            // failed is checked again on the next write.
            tableCheckMap.put(dbModel.getTableName(), true);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }


}
