/*
 * Test helper: flushes LocalBuffer and reads rows back through WriteHandler until the query gives
 * some or five seconds have passed, since spans reach the buffer on other threads.
 */
package com.rentedex.capcommon.trace;

import com.rentedex.capcommon.trace.client.local.LocalBuffer;
import com.rentedex.capcommon.trace.client.local.WriteHandler;
import com.rentedex.capcommon.trace.client.model.DBModel;

import java.util.List;

public class StoreRows {

    public static <T extends DBModel> List<T> await(Class<T> type, String sql) throws InterruptedException {
        List<T> rows = null;
        for (int i = 0; i < 50 && (rows == null || rows.isEmpty()); i++) {
            Thread.sleep(100);
            LocalBuffer.flush();
            rows = new WriteHandler().read(type, sql);
        }
        return rows == null ? List.of() : rows;
    }
}
