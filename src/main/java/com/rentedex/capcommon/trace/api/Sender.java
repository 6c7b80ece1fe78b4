/*
 * Receives the rows that AnalysisRunner reads from the store. The library's caller implements it
 * and reports each batch's outcome through the given SenderCall, which AnalysisRunner passes back
 * to its Reader.
 */
package com.rentedex.capcommon.trace.api;

import java.util.List;

public interface Sender {
    void send(List<TableModel> valueList, SenderCall senderCall);
}
