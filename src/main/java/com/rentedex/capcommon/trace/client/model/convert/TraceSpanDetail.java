/*
 * Models one row of trace_span_detail, which holds a span's init parameters, and carries its
 * TraceColumnDetail children in memory. Lombok's @Data supplies the accessors and equality.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class TraceSpanDetail extends AbstractConvertModel{
    @Column
    private long id;
    @Column
    private long spanInfoId;
    @Column
    private String initParams;
    @Column
    private long traceId;

    private List<TraceColumnDetail> traceColumnDetails = new ArrayList<>();

    @Override
    public String getCreateTableSQL() {
        return "CREATE TABLE \"trace_span_detail\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"span_info_id\" INTEGER(20),\n" +
                "\"init_params\" TEXT,\n" +
                "\"trace_id\" INTEGER(20),\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";
    }
}
