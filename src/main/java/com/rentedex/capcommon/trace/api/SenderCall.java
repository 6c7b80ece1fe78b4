/*
 * Callback a Sender uses to report which rows, by unique key, were sent or failed.
 */
package com.rentedex.capcommon.trace.api;

import java.util.List;

public interface SenderCall {
    void onSuccess(List<TableModel.Unique> uniques);

    void onError(List<TableModel.Unique> uniques, Throwable e);
}
