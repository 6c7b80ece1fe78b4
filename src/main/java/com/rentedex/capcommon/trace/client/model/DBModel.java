/*
 * Contract for trace models written to a database table. A model supplies its table name, the SQL
 * to create the table and its indexes, and an insert SQL with placeholders. It also binds its
 * values to a prepared statement and can load itself back from a ResultSet.
 */
package com.rentedex.capcommon.trace.client.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * 将数据写入到数据库表的模型
 */
public interface DBModel {
    /**
     * 插入sql
     */
    String getInsertSQL();

    /**
     * Binds this model's values into pstmt, which was prepared from getInsertSQL, and returns it.
     */
    PreparedStatement insertPrepared(PreparedStatement pstmt) throws SQLException;

    /**
     * 表名
     */
    String getTableName();

    /**
     * SQL that creates the table named by getTableName.
     */
    String getCreateTableSQL();

    /**
     * 是否需要自动插入表中
     */
    boolean insertFlag();

    /**
     * 一般用于修改该表
     */
    String traceSQL();

    /**
     * 从一个结果集加载信息，一般用于后续分析
     */
    void loadQuery(ResultSet rs);

    /**
     * 获取索引的创建sql
     */
    List<String> getIndexSQL();

    /**
     * 是否需要检查并修改表结构
     */
    boolean needCheckUpdateTable();
}
