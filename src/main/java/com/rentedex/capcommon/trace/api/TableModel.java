/*
 * One row handed to a Sender: the table it comes from, its columns by name, the name of its id
 * column, and the Unique key (row uid plus the scan id of the run) used to log its outcome.
 */
package com.rentedex.capcommon.trace.api;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class TableModel {
    private String tableName;
    private String idName;
    private Map<String, String> param;
    private boolean addToJobList;
    private Unique unique;

    @Data
    @AllArgsConstructor
    public static class Unique {
        private String uid;
        private String scanId;
    }
}
