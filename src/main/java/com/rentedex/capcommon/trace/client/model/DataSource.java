/*
 * Serializable description of where form initialization parameters come from. It holds a source
 * type and name in DataSourceDesc, plus a key/value relation list that starts empty rather than
 * null.
 */
package com.rentedex.capcommon.trace.client.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 表单初始化参数
 */
public class DataSource implements Serializable {

    /*
     * 数据源的描述信息
     */
    private DataSourceDesc dataSourceDesc;

    /**
     * 数据源跟参数的关联列表
     */
    private List<DataSourceRelation> relation = new ArrayList<>();

    @Data
    public static class DataSourceDesc implements Serializable {
        /**
         * 该数据源类型
         */
        private DataSourceType dataSource;

        /**
         * 该数据源的标识
         */
        private String dataSourceName;
    }

    /**
     * One parameter link of the data source, as a key/value pair of strings.
     */
    @Data
    public static class DataSourceRelation implements Serializable {
        /**
         * 该数据源的key
         */
        private String paramKey;

        /**
         * 该数据源的value
         */
        private String paramValue;
    }

    /**
     * 数据来源的类型
     */
    public enum DataSourceType implements Serializable {
        //initParams
        INIT_PARAMS,
        //V3V5表单模板主表
        CAP_FORM,
        //V5模块
        V5_MODULE,
        //DEE传递的参数
        DEE,
        //其他
        OTHER;

    }

    /**
     * Returns an empty string for every instance instead of listing its fields.
     */
    @Override
    public String toString() {
        return "";
    }
}
