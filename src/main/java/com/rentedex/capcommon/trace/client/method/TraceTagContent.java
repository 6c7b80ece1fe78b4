/*
 * Collects the tag values and row-level change details for one traced operation. The explicit
 * setters do not write to fields: they write into tagMap under TraceTag keys.
 * TraceMethodContext.putTag later reads that map and sends each non-blank value as a tag of the
 * current span. The tables and triggerConditionInfo fields are not in the map, so putTag does not
 * send them. The nested Table, Row and ColumnDetail classes describe which rows and columns
 * changed.
 */
package com.rentedex.capcommon.trace.client.method;

import com.rentedex.capcommon.trace.client.TraceTag;
import com.rentedex.capcommon.trace.client.model.DataSource;
import com.rentedex.capcommon.trace.client.model.TriggerJobType;
import com.rentedex.capcommon.trace.client.model.transform.DataTransformModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TraceTagContent implements Serializable {

    private List<Table> tables = new ArrayList<>();

    private String triggerConditionInfo;

    /**
     * Because it is final, Lombok generates only a getter, and that getter returns this live map.
     * Setting the same key again overwrites the earlier value.
     */
    private final Map<String, String> tagMap = new HashMap<>();

    public void setTriggerJobName(String triggerJobName) {
        this.tagMap.put(TraceTag.TRIGGER_JOB_NAME.getKey(), triggerJobName);
    }

    public void setTriggerJobType(TriggerJobType triggerJobType) {
        // Stores the enum constant's name, so passing a null type throws a NullPointerException
        // here.
        this.tagMap.put(TraceTag.TRIGGER_JOB_TYPE.getKey(), triggerJobType.name());
    }

    public void setTriggerOrigin(String triggerOrigin) {
        this.tagMap.put(TraceTag.TRIGGER_ORIGIN.getKey(), triggerOrigin);
    }

    public void setTriggerTarget(String triggerTarget) {
        this.tagMap.put(TraceTag.TRIGGER_TARGET.getKey(), triggerTarget);
    }

    public void setApplicationName(String applicationName) {
        this.tagMap.put(TraceTag.APPLICATION_NAME.getKey(), applicationName);
    }


    public void setTriggerId(String triggerId) {
        this.tagMap.put(TraceTag.TRIGGER_ID.getKey(), triggerId);
    }

    public void setContentOrigin(String contentOrigin) {
        this.tagMap.put(TraceTag.CONTENT_ORIGIN.getKey(), contentOrigin);
    }

    public void setContentBefore(String contentBeforeJson) {
        this.tagMap.put(TraceTag.CONTENT_BEFORE.getKey(), contentBeforeJson);
    }

    public void setContentAfter(String contentAfterJson) {
        this.tagMap.put(TraceTag.CONTENT_AFTER.getKey(), contentAfterJson);
    }

    /**
     * Adds a tag under any key the caller chooses, alongside the fixed TraceTag keys.
     */
    public void saveTag(String key, String content) {
        this.tagMap.put(key, content);
    }

    /**
     * Empties only the tag map so the instance can be filled again. The tables and
     * triggerConditionInfo fields keep their contents.
     */
    public void cleanMap() {
        this.tagMap.clear();
    }

    @Data
    public static class Table implements Serializable {
        // 每个表对应的数据的ROW变更详情
        private TableInfo tableInfo;
        private List<Row> rows = new ArrayList<>();
    }

    @Data
    public static class TableInfo implements Serializable {
        private String tableName;

        private String formName;

        List<ColumnInfo> columnInfoList = new ArrayList<>();
    }


    @Data
    public static class ColumnInfo implements Serializable {

        private String columnName;

        private String columnType;

        private String columnComment;
    }

    // 数据的ROW, 其中包含的变更的表的字段列表, 及对应的数据源等
    @Data
    public static class Row implements Serializable {

        // 行id
        private String rowId;

        private String rowIdValue;

        // 有变更的字段信息, 比如 name = 123
        private List<ColumnDetail> changeColumnDetails = new ArrayList<>();

        // 新增 | 更新
        private RowType rowType;

        private String contentBefore;
        private String contentAfter;
    }

    @Data
    public static class ColumnDetail implements Serializable {
        // 列名
        private String columnName;
        // 列值
        private String columnOriginValue;
        private String columnFinalValue;
        private DataTransformModel dataTransformModel;
        private List<DataSource> dataSourceList = new ArrayList<>();
    }


    public enum RowType implements Serializable {
        /**
         * NULL is an ordinary constant. It is distinct from a rowType field that is left as Java
         * null.
         */
        INSERT, UPDATE, NULL
    }

}
