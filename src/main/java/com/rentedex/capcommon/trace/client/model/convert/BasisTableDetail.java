/*
 * Describes one row of basis_table_detail, with each @Column field matching one of the table's six
 * columns. getCreateTableSQL supplies the quoted DDL with id as the primary key, and all other
 * behaviour is inherited from AbstractConvertModel.
 */
package com.rentedex.capcommon.trace.client.model.convert;

import com.rentedex.capcommon.trace.client.model.AbstractConvertModel;
import lombok.Data;

@Data
public class BasisTableDetail extends AbstractConvertModel {
    @Column
    private long id;
    @Column
    private String table_name;
    @Column
    private String meta_data;
    @Column
    private String idx_data;
    @Column
    private String form_name;
    @Column
    private String company_name;

    @Override
    public String getCreateTableSQL(){
        // The double-quoted column names match the snake_case field names one to one.
        return "CREATE TABLE \"basis_table_detail\" (\n" +
                "\"id\" INTEGER(20) NOT NULL,\n" +
                "\"table_name\" TEXT,\n" +
                "\"meta_data\" TEXT,\n" +
                "\"idx_data\" TEXT,\n" +
                "\"form_name\" TEXT,\n" +
                "\"company_name\" TEXT,\n" +
               "PRIMARY KEY (\"id\") \n" +
                ");";

    }

}
