/*
 * Holds one trace row (its id, first span start and last span finish times, first span id, trigger
 * condition and company name) and supplies the CREATE TABLE statement for the trace_trace table.
 * The six @Column fields line up with the six SQL columns, while traceSpanGroups has no @Column
 * and no column.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class TraceTrace extends AbstractConvertModel {
    @Column
    private long id;
    @Column
    private long firstSpanStartTime;
    @Column
    private long lastSpanFinishTime;
    @Column
    private long firstSpanId;
    @Column
    private String triggerCondition;
    @Column
    private String companyName;

    private List<TraceSpanGroup> traceSpanGroups = new ArrayList<>();

    @Override
    public String getCreateTableSQL() {
        // Column names are the snake_case forms of the @Column fields, and id, the primary key, is
        // the only NOT NULL column.
        return "CREATE TABLE \"trace_trace\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"first_span_start_time\" INTEGER(20),\n" +
                "\"last_span_finish_time\" INTEGER(20),\n" +
                "\"first_span_id\" INTEGER(20),\n" +
                "\"trigger_condition\" TEXT,\n" +
                "\"company_name\" TEXT(255),\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";
    }
}
