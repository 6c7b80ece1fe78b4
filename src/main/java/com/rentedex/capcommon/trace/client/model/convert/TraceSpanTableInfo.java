/*
 * Carries one column change inside a trace: the column name, its origin and final value, the row
 * id, the span detail and trace it belongs to, and a data transform model string.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

/**
 * @ClassName: TraceSpanTableInfo
 */
@Data
public class TraceSpanTableInfo  extends AbstractConvertModel {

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

    @Column
    private String dataTransformModel;


    @Override
    public String getCreateTableSQL() {
        // The statement declares no primary key and leaves every column nullable, so this schema
        // alone accepts repeated or null ids.
        return "CREATE TABLE \"trace_span_table_info\" (\n" +
                "\"id\" INTEGER(20),\n" +
                "\"form_name\" TEXT(255),\n" +
                "\"table_name\" TEXT(255),\n" +
                "\"span_info_id\" INTEGER(20),\n" +
                "\"modify_columns_count\" INTEGER(11),\n" +
                "\"total_columns_count\" INTEGER(11)\n" +
                ");";
    }

}
