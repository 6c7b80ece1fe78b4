/*
 * Models one row of trace_span_column_unique_info, which holds per-column data for a span: its
 * type, invalid value, data source, relation, transform model, and insert and update row counts.
 * Each @Column field matches a snake_case column in the DDL from getCreateTableSQL, with id as the
 * primary key. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

@Data
public class TraceSpanColumnUniqueInfo extends AbstractConvertModel{
    @Column
    private long id;
    @Column
    private long spanInfoId;
    @Column
    private String columnName;
    @Column
    private String columnType;
    @Column
    private String invalidValue;
    @Column
    private String dataSource;
    @Column
    private String dataSourceRelation;
    @Column
    private String dataTransformModel;
    @Column
    private int insertRowCount;
    @Column
    private long traceId;
    @Column
    private int updateRowCount;
    @Column
    private long tableId;


    @Override
    public String getCreateTableSQL() {
        return "CREATE TABLE \"trace_span_column_unique_info\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"span_info_id\" INTEGER(20),\n" +
                "\"column_name\" TEXT,\n" +
                "\"column_type\" TEXT,\n" +
                "\"invalid_value\" TEXT,\n" +
                "\"data_source\" TEXT,\n" +
                "\"data_source_relation\" TEXT,\n" +
                "\"data_transform_model\" TEXT,\n" +
                "\"insert_row_count\" INTEGER(11),\n" +
                "\"trace_id\" INTEGER(20),\n" +
                "\"update_row_count\" INTEGER(11),\n" +
                "\"table_id\" INTEGER,\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";
    }
}
