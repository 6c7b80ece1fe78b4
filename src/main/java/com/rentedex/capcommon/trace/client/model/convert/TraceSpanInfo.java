/*
 * Carries one span of a trace: its time range, group, parent span, trigger detail, type,
 * description and inserted and updated row counts, plus child detail, table and column-unique
 * lists. Only the @Column fields have a column in the SQL returned by getCreateTableSQL, listed in
 * field order.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: traceSpan 信息
 * @ClassName: TraceSpanInfo
 */
@Data
public class TraceSpanInfo extends AbstractConvertModel {

    @Column
    private long id;

    @Column
    private long traceId;

    @Column
    private long startTime;

    @Column
    private long endTime;

    @Column
    private long spanGroupId;

    @Column
    private long parentSpanId;

    @Column
    private String triggerConditionDetail;

    @Column
    private int insertRowCount;

    @Column
    private String spanType;

    @Column
    private String spanDesc;

    @Column
    private int updateRowCount;

    /**
     * These child lists start empty rather than null and are not stored in trace_span_info.
     */
    private List<TraceSpanDetail> traceSpanDetails = new ArrayList<>();

    private List<TraceSpanTableInfo> traceSpanTableInfos = new ArrayList<>();

    private List<TraceSpanColumnUniqueInfo> traceSpanColumnUniqueInfos = new ArrayList<>();


    @Override
    public String getCreateTableSQL() {
        // Long fields map to INTEGER(20), int counts to INTEGER(11) and strings to TEXT; only id
        // is NOT NULL, as the primary key.
        return "CREATE TABLE \"trace_span_info\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"trace_id\" INTEGER(20),\n" +
                "\"start_time\" INTEGER(20),\n" +
                "\"end_time\" INTEGER(20),\n" +
                "\"span_group_id\" INTEGER(20),\n" +
                "\"parent_span_id\" INTEGER(20),\n" +
                "\"trigger_condition_detail\" TEXT,\n" +
                "\"insert_row_count\" INTEGER(11),\n" +
                "\"span_type\" TEXT,\n" +
                "\"span_desc\" TEXT,\n" +
                "\"update_row_count\" INTEGER(11),\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";
    }
}
