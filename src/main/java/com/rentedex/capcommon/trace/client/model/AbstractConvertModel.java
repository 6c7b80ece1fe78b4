/*
 * Base for DBModel classes that map their @Column-annotated declared fields to a table named from
 * the class's simple name. Reflection work is done lazily on first use and kept in static maps per
 * class: the field list, the insert statement, the type codes for binding, and the ResultSet
 * getters per Java type. getInsertSQL, insertPrepared and loadQuery all walk the same cached field
 * list. So placeholder i+1 and result column i+1 both belong to the i-th annotated field, in
 * getDeclaredFields order. Subclasses still supply getCreateTableSQL.
 */
package com.rentedex.capcommon.trace.client.model;

import com.rentedex.capcommon.trace.client.model.convert.Column;
import com.rentedex.capcommon.trace.util.DBUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 给模型插入的时候自动转换插入sql
 */
public abstract class AbstractConvertModel implements DBModel {

    /**
     * Keyed by Class.toString(), which is "class pkg.Name", while the other caches use getName().
     */
    protected static Map<String, String> insertSQLCache = new HashMap<>();

    //字段类型的缓存列表 key为该模型的class名
    private static Map<String, List<Integer>> fieldTypeCache = new HashMap<>();

    private static Map<String, List<Field>> fieldListCache = new HashMap<>();

    private static Logger logger = LoggerFactory.getLogger(AbstractConvertModel.class);

    /**
     * Type codes stored per class in fieldTypeCache and switched on in insertPrepared.
     */
    private static final int INT = 0;

    private static final int LONG = 1;

    private static final int STRING = 2;

    private static final int OBJECT = 3;

    @Override
    public List<String> getIndexSQL() {

        // No indexes by default; a new empty list is returned on each call.
        return new ArrayList<>();
    }

    /**
     * 所有需要插入的，都自动插入
     */
    @Override
    public boolean insertFlag() {
        // Every subclass is inserted automatically unless it overrides this.
        return true;
    }

    @Override
    public String traceSQL() {
        return "";
    }

    @Override
    public String getInsertSQL() {
        // For a class with two @Column fields, the result has the form "insert into
        // <table>(<c1>,<c2>) values (?,?)". The table and column names come from
        // DBUtil.getTableLowCaseName.
        Class clazz = getClass();
        String key = clazz.toString();
        String insertSQL = insertSQLCache.get(key);
        if (insertSQL == null) {
            String tableName = DBUtil.getTableLowCaseName(clazz.getSimpleName());
            List<String> fieldList = new ArrayList<>();
            List<Field> fields = getFieldList(clazz);
            for (Field field : fields) {
                if (field.getAnnotation(Column.class) != null) {
                    fieldList.add(DBUtil.getTableLowCaseName(field.getName()));
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("insert into ");
            sb.append(tableName);
            sb.append("(");
            // A comma goes before every name but the first. With no annotated fields the statement
            // becomes "insert into <table>() values ()".
            for (int i = 0; i < fieldList.size(); i++) {
                String name = fieldList.get(i);
                if (i != 0) {
                    sb.append(",");
                }

                sb.append(name);
            }
            sb.append(") values (");
            for (int i = 0; i < fieldList.size(); i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");
            insertSQL = sb.toString();
            insertSQLCache.put(key, insertSQL);
        }

        return insertSQL;
    }

    @Override
    public PreparedStatement insertPrepared(PreparedStatement ps) throws SQLException {
        Class clazz = getClass();
        List<Integer> typeCodes = fieldTypeCache.get(clazz.getName());
        List<Field> fields = getFieldList(clazz);
        // Every field gets a code, so code i always belongs to field i; a field that is not int,
        // long or String is bound with setObject.
        if (typeCodes == null) {
            typeCodes = new ArrayList<>();
            for (Field field : fields) {
                Class fieldType = field.getType();

                if (fieldType.equals(int.class)) {
                    typeCodes.add(INT);
                } else if (fieldType.equals(long.class)) {
                    typeCodes.add(LONG);
                } else if (fieldType.equals(String.class)) {
                    typeCodes.add(STRING);
                } else {
                    typeCodes.add(OBJECT);
                }
            }
            fieldTypeCache.put(clazz.getName(), typeCodes);
        }

        try {
            // JDBC parameter indexes start at 1, hence i + 1. The casts unbox the value that
            // Field.get returns.
            for (int i = 0; i < typeCodes.size(); i++) {
                switch (typeCodes.get(i)) {
                    case INT:
                        ps.setInt(i + 1, (int) fields.get(i).get(this));
                        break;
                    case LONG:
                        ps.setLong(i + 1, (long) fields.get(i).get(this));
                        break;
                    case STRING:
                        ps.setString(i + 1, (String) fields.get(i).get(this));
                        break;
                    case OBJECT:
                        ps.setObject(i + 1, fields.get(i).get(this));
                        break;
                }
            }
        } catch (IllegalAccessException e) {
            logger.error("get field fail", e);
        }

        return ps;
    }

    /**
     * getDeclaredFields covers only fields declared on the class itself, not those inherited from
     * superclasses.
     */
    protected List<Field> getFieldList(Class clazz) {
        List<Field> fields = fieldListCache.get(clazz.getName());
        if (fields == null) {
            fields = new ArrayList<>();
            Field[] declaredFields = clazz.getDeclaredFields();
            for (Field field : declaredFields) {
                if (field.getAnnotation(Column.class) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            fieldListCache.put(clazz.getName(), fields);
        }
        return fields;
    }

    @Override
    public String getTableName() {
        return DBUtil.getTableLowCaseName(getClass().getSimpleName());
    }

    @Override
    public void loadQuery(ResultSet rs) {
        List<Field> fields = getFieldList(getClass());

        // Field i is filled from result column i + 1, so the query must select columns in the same
        // order as the fields.
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Class c = field.getType();
            try {
                // 结果集的列下标从1开始
                field.set(this, this.getValue(c, rs, i + 1));
            } catch (IllegalAccessException e) {
                logger.error("loadQuery fail", e);
            }
        }
    }

    /**
     * Returns null when there is no getter for the type or the call fails. A Blob is read whole
     * into a byte array, from position 1 to its length cast to int.
     */
    private <T> Object getValue(Class<T> c, ResultSet rs, int fieldIndex) {
        Method method = getRsMethod(c, rs);
        if (method == null) {
            return null;
        }
        try {
            Object value = method.invoke(rs, fieldIndex);
            if (value instanceof Blob) {
                final Blob blob = (Blob) value;
                int size = (int) blob.length();
                return blob.getBytes(1, size);
            } else {
                return value;
            }
        } catch (Exception e) {
            logger.error("getValue fail", e);
        }

        return null;
    }

    private static final ConcurrentHashMap<Class, Method> rsMethodCache = new ConcurrentHashMap<>();

    /**
     * Maps String, byte[], long or Long and int or Integer to getString, getBlob, getLong and
     * getInt by column index. The method is cached per field type, taken from the runtime class of
     * the first ResultSet seen. Other types return null without being cached, so they are looked
     * up again on each call.
     */
    private static Method getRsMethod(Class c, ResultSet rs) {
        Method method = rsMethodCache.get(c);
        if (method == null) {
            Class rsClass = rs.getClass();
            try {
                if (c.equals(String.class)) {
                    method = rsClass.getMethod("getString", int.class);
                } else if (c.equals(byte[].class)) {
                    method = rsClass.getMethod("getBlob", int.class);
                } else if (c.equals(Long.class) || c.equals(long.class)) {
                    method = rsClass.getMethod("getLong", int.class);
                } else if (c.equals(Integer.class) || c.equals(int.class)) {
                    method = rsClass.getMethod("getInt", int.class);
                } else {
                    return null;
                }
                method.setAccessible(true);
                rsMethodCache.put(c, method);
            } catch (Exception e) {
                logger.error("getRsMethod fail", e);
            }
        }

        return method;
    }

    @Override
    public boolean needCheckUpdateTable() {
        // By default the table structure is not checked or changed.
        return false;
    }
}
