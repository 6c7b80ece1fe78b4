/*
 * Applies the NameList include and exclude lists to service and span names. An excluded name
 * always fails, even if it is also included. An empty include list admits every name that is not
 * excluded.
 */
package com.rentedex.capcommon.trace.client;

import lombok.Data;

@Data
class TraceFilterHandler {
    private NameList nameList;

    boolean checkCreateTracerLegal(String name) {
        return checkCreateLegal(name, NameListEnum.includeServices, NameListEnum.excludeServices);
    }

    boolean checkCreateSpanLegal(String name) {
        return checkCreateLegal(name, NameListEnum.includeSpans, NameListEnum.excludeSpans);
    }

    private boolean checkCreateLegal(String name, NameListEnum include, NameListEnum exclude) {
        if (nameList.checkExist(exclude, name)) {
            return false;
        }
        if (nameList.checkEmptyNameList(include)) {
            return true;
        }
        return nameList.checkExist(include, name);
    }
}
