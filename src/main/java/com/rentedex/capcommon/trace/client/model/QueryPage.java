/*
 * One page of per-trigger statistics as WriteHandler.queryPage fills it: the paging asked for,
 * the total number of triggers that match, and one Query row per trigger.
 */
package com.rentedex.capcommon.trace.client.model;

import java.util.List;

import lombok.Data;

@Data
public class QueryPage {
    private int limit;
    private int offset;
    private int maxCount;
    private List<Query> queries;

    @Data
    public static class Query {
        private String triggerId;
        private String applicationName;
        private String averageTimeLong;
        private String invokeTimeLong;
        private String jobName;
        private String jobType;
        private String origin;
        private String target;
        private String triggerTimes;
    }
}
