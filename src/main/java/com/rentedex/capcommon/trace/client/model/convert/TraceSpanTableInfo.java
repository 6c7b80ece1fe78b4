/*
 * Carries one table touched by a span: the form and table name, the span info it belongs to, and
 * how many of the table's columns the span modified out of its total.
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
    private String formName;

    /**
     * Named as its column, as in BasisTableDetail, so that no getter hides getTableName.
     */
    @Column
    private String table_name;

    @Column
    private long spanInfoId;

    @Column
    private int modifyColumnsCount;

    @Column
    private int totalColumnsCount;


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
