/*
 * Models one row of trace_column_detail_source_info and also carries, in memory, a list of
 * TraceColumnDetailSourceDetail objects. Fields marked @Column line up with the columns in the DDL
 * from getCreateTableSQL, where id is the primary key. Lombok's @Data supplies the accessors,
 * equals, hashCode and toString.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class TraceColumnDetailSourceInfo extends AbstractConvertModel{
    @Column
    private long id;
    @Column
    private long columnDetailId;
    @Column
    private String dataSource;
    @Column
    private String dataSourceRelation;
    @Column
    private String dataTransformModel;
    @Column
    private long spanInfoId;
    @Column
    private String columnName;
    @Column
    private long traceId;
    @Column
    private long tableId;

    private List<TraceColumnDetailSourceDetail> traceColumnDetailSourceDetails = new ArrayList<>();

    @Override
    public String getCreateTableSQL() {
        return "CREATE TABLE \"trace_column_detail_source_info\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"column_detail_id\" INTEGER(20),\n" +
                "\"data_source\" TEXT,\n" +
                "\"data_source_relation\" TEXT,\n" +
                "\"data_transform_model\" TEXT,\n" +
                "\"span_info_id\" INTEGER(20),\n" +
                "\"column_name\" TEXT(255),\n" +
                "\"trace_id\" INTEGER(20),\n" +
                "\"table_id\" INTEGER(20),\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";

    }
}
