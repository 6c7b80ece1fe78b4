/*
 * Models one row of the trace_column_detail_source_detail table. Each @Column field matches a
 * snake_case column in the DDL that getCreateTableSQL returns, with id as the primary key, and
 * Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

@Data
public class TraceColumnDetailSourceDetail extends AbstractConvertModel{
    @Column
    private long id;
    @Column
    private long columnDetailSourceInfoId;
    @Column
    private String dataOriginValue;
    @Column
    private String dataFinalValue;
    @Column
    private long traceId;

    @Override
    public String getCreateTableSQL() {
        return "CREATE TABLE \"trace_column_detail_source_detail\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"column_detail_source_info_id\" INTEGER(20),\n" +
                "\"data_origin_value\" TEXT,\n" +
                "\"data_final_value\" TEXT,\n" +
                "\"trace_id\" INTEGER(20),\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";
    }


}
