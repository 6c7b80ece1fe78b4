/*
 * Records how one column value changed within a traced data flow. It keeps the original and final
 * value, the row, the owning span detail, the trace and table ids, and the transform applied.
 * getCreateTableSQL gives the trace_column_detail DDL with id as the primary key.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import com.rentedex.capcommon.trace.client.model.transform.DataTransformModel;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 数据流列转转详情
 * </p>
 */
@Data
public class TraceColumnDetail extends AbstractConvertModel {
    @Column
    private long id;
    @Column
    private long spanDetailId;
    @Column
    private String columnName;
    @Column
    private String columnOriginValue;
    @Column
    private String columnFinalValue;
    @Column
    private String rowId;
    @Column
    private long traceId;
    /**
     * Holds a model object rather than a string, while its table column, data_transform_model, is
     * declared TEXT.
     */
    @Column
    private DataTransformModel dataTransformModel;
    @Column
    private long tableId;
    private List<TraceColumnDetailSourceInfo> traceColumnDetailSourceInfos = new ArrayList<>();

    @Override
    public String getCreateTableSQL(){
        // Each column name is the snake_case form of an annotated field, for example spanDetailId
        // becomes span_detail_id.
        return "CREATE TABLE \"trace_column_detail\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"span_detail_id\" INTEGER(20),\n" +
                "\"column_name\" TEXT,\n" +
                "\"column_origin_value\" TEXT,\n" +
                "\"column_final_value\" TEXT,\n" +
                "\"row_id\" TEXT,\n" +
                "\"trace_id\" INTEGER(20),\n" +
                "\"data_transform_model\" TEXT,\n" +
                "\"table_id\" INTEGER,\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";
    }

}
