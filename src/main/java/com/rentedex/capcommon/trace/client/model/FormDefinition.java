/*
 * Maps a form definition record to a form_definition table row. Its twelve @Column fields supply
 * the columns, and getCreateTableSQL gives fixed DDL. getInsertSQL builds a parameterized insert
 * from the annotated fields through reflection, then reuses the cached string on later calls.
 */
package com.rentedex.capcommon.trace.client.model;

import com.rentedex.capcommon.trace.client.model.convert.Column;
import com.rentedex.capcommon.trace.util.DBUtil;
import lombok.Data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Data
public class FormDefinition extends AbstractConvertModel {
    @Column
    private String id;
    @Column
    private String name;
    @Column
    private int formType;
    @Column
    private String categoryId;
    @Column
    private int useFlag;
    @Column
    private int state;
    @Column
    private int deleteFlag;
    @Column
    private String viewInfo;
    @Column
    private String fieldInfo;
    @Column
    private String appbindInfo;
    @Column
    private String extentionsInfo;
    @Column
    private int publishFlag;


    @Override
    public String getCreateTableSQL() {
        return "create table form_definition (id varchar(50),name varchar(25),form_type integer, category_id varchar(50), " +
                "use_flag integer, state integer, delete_flag integer, publish_flag integer, view_info blob, field_info blob, " +
                "appbind_info blob, extentions_info blob, primary key (id)) ";
    }

    // Builds the insert statement from the @Column fields once per class and caches it
    @Override
    public String getInsertSQL() {
        Class clazz = this.getClass();
        // The key is the class's toString, so a subclass gets its own cache entry and column list.
        String key = clazz.toString();
        String insertSQL = insertSQLCache.get(key);
        if (insertSQL == null) {
            String tableName = DBUtil.getTableLowCaseName(clazz.getSimpleName());
            List<String> fieldList = new ArrayList<String>();
            List<Field> fields = getFieldList(clazz);
            for (Field field : fields) {
                // Only fields carrying @Column become columns, in the order getFieldList returns
                // them, so code binding values must follow that same order.
                if (field.getAnnotation(Column.class) != null) {
                    fieldList.add(DBUtil.getTableLowCaseName(field.getName()));
                }
            }
            StringBuilder sb = new StringBuilder();
            // INSERT OR REPLACE overwrites a row with the same primary key instead of failing on
            // the duplicate.
            sb.append("INSERT OR REPLACE into ");
            sb.append(tableName);
            sb.append("(");
            for (int i = 0; i < fieldList.size(); i++) {
                String name = fieldList.get(i);
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(name);
            }
            sb.append(") values (");
            // One placeholder per column: for columns a and b the result reads (a,b) values (?,?),
            // and with no annotated fields it would read () values ().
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
    public static void main(String[] args) {
        // Prints the reflected field list that getInsertSQL filters.
        System.out.println(new FormDefinition().getFieldList(FormDefinition.class));
    }
}
