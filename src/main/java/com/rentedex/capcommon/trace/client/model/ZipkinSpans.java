/*
 * Maps one finished span to a zipkin_spans row, keyed by uid (traceIdHigh + traceId + spanId, the
 * key ZipkinProperties gives the same span's tags). Start time and duration are stored in
 * milliseconds. traceSQL reads the rows of one service for SQLiteReader; the query SQL builds the
 * per-trigger statistics of WriteHandler.queryPage by joining zipkin_properties on uid, with limit
 * as ?1, offset as ?2, and the filters that are given as ?3 to ?6.
 */
package com.rentedex.capcommon.trace.client.model;

import com.rentedex.capcommon.trace.client.model.convert.Column;
import lombok.Data;

@Data
public class ZipkinSpans extends AbstractConvertModel {
    @Column
    private String uid;
    @Column
    private String traceIdHigh;
    @Column
    private String traceId;
    @Column
    private String spanId;
    @Column
    private String parentId;
    @Column
    private String serviceName;
    @Column
    private String name;
    @Column
    private String startTime;
    @Column
    private String duration;

    @Override
    public String getCreateTableSQL() {
        // Columns follow the field order, so loadQuery can fill a row read with select *.
        return "create table zipkin_spans (uid varchar(255), trace_id_high varchar(25), trace_id varchar(25), " +
                "span_id varchar(25), parent_id varchar(25), service_name varchar(255), name varchar(255), " +
                "start_time integer, duration integer, primary key (uid))";
    }

    /**
     * Zipkin stores service names in lower case, so the bound name is lowered too.
     */
    @Override
    public String traceSQL() {
        return "select * from zipkin_spans where service_name = lower(?)";
    }

    public static String getCountQuerySQL(String triggerJobName, String applicationName, Long startTimeLong, Long endTimeLong) {
        return "select count(*) from (select p.trigger_id" + fromSQL(triggerJobName, applicationName, startTimeLong, endTimeLong) + ")";
    }

    public static String getQuerySQL(boolean page, String triggerJobName, String applicationName, Long startTimeLong, Long endTimeLong) {
        return "select p.trigger_id as triggerId, p.application_name as applicationName, " +
                "avg(s.duration) as averageTimeLong, sum(s.duration) as invokeTimeLong, p.trigger_job_name as jobName, " +
                "p.trigger_job_type as jobType, p.trigger_origin as origin, p.trigger_target as target, count(*) as triggerTimes" +
                fromSQL(triggerJobName, applicationName, startTimeLong, endTimeLong) +
                " order by p.trigger_id" + (page ? " limit ?1 offset ?2" : "");
    }

    /**
     * Spans that carry a trigger id, grouped by it; each filter is added only when it is given.
     */
    private static String fromSQL(String triggerJobName, String applicationName, Long startTimeLong, Long endTimeLong) {
        return " from zipkin_spans s join zipkin_properties p on s.uid = p.uid where p.trigger_id is not null" +
                (triggerJobName != null ? " and p.trigger_job_name = ?3" : "") +
                (applicationName != null ? " and p.application_name = ?4" : "") +
                (startTimeLong != null ? " and s.start_time >= ?5" : "") +
                (endTimeLong != null ? " and s.start_time <= ?6" : "") +
                " group by p.trigger_id";
    }
}
