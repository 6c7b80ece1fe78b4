/*
 * Carries one span group of a trace, its trigger condition text, parent group id and member spans,
 * and returns the SQL creating its table; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: span 分组
 * @ClassName: TraceSpanGroup
 */
@Data
public class TraceSpanGroup extends AbstractConvertModel {

    @Column
    private long id;

    @Column
    private long traceId;

    @Column
    private String triggerConditionInfo;

    @Column
    private long parentSpanGroupId;

    private List<TraceSpanInfo> traceSpanInfos = new ArrayList<>();


    @Override
    public String getCreateTableSQL() {
        return "CREATE TABLE \"trace_span_group\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"trace_id\" INTEGER(20),\n" +
                "\"trigger_condition_info\" TEXT,\n" +
                "\"parent_span_group_id\" INTEGER(20),\n" +
                "PRIMARY KEY (\"id\") \n" +
                ");";
    }
}
