/*
 * Keeps the include and exclude sets of service and span names from TracingProperties, each stored
 * under its NameListEnum name. init loads them from the held properties and refresh reloads them
 * from new ones. Lookups answer membership or emptiness, or return a copy of a set.
 */
package com.rentedex.capcommon.trace.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class NameList implements TracePropertiesRefreshListener {
    private final HashMap<String,HashSet<String>> nameListMap = new HashMap<>();
    private TracingProperties tracingProperties;

    /**
     * tracingProperties must be set before this call.
     */
    public void init() {
        addList(NameListEnum.excludeServices,this.tracingProperties.getExcludeServices());
        addList(NameListEnum.excludeSpans,this.tracingProperties.getExcludeSpans());
        addList(NameListEnum.includeServices,this.tracingProperties.getIncludeServices());
        addList(NameListEnum.includeSpans,this.tracingProperties.getIncludeSpans());
    }
    void addList(NameListEnum nameListEnum, String nameList) {
        // A blank value leaves any existing set for that key in place, so a refresh with a blank
        // property does not clear a list.
        if (nameListEnum == null || StringUtils.isBlank(nameList)) {
            return;
        }
        // Names are not trimmed: "a, b,a" gives the set {"a", " b"}.
        String[] names = nameList.split(",");
        HashSet<String> strings = new HashSet<>(Arrays.asList(names));
        nameListMap.put(nameListEnum.name(),strings);
    }

    List<String> getNameList(NameListEnum nameListEnum) {
        // Returns a new list each time; its order follows HashSet iteration and is not fixed.
        return nameListMap.get(nameListEnum.name())==null?new ArrayList<>():
                new ArrayList<>(nameListMap.get(nameListEnum.name()));
    }

    public List<String> getTraceNameList() {
        return getNameList(NameListEnum.includeServices);
    }

    boolean checkExist(NameListEnum nameListEnum, String name) {
        if (nameListMap.isEmpty()) {
            return false;
        }
        HashSet<String> strings = nameListMap.get(nameListEnum.name());
        if (strings == null) {
            return false;
        }
        return strings.contains(name);
    }

    /**
     * True when the list was never loaded or holds no names; a value of "," splits into nothing
     * and stores an empty set.
     */
    boolean checkEmptyNameList(NameListEnum nameListEnum){
        if (nameListMap.isEmpty()) {
            return true;
        }
        HashSet<String> strings = nameListMap.get(nameListEnum.name());
        if (strings == null) {
            return true;
        }
        return strings.isEmpty();
    }

    @Override
    public void refresh(TracingProperties tracingProperties) {

        addList(NameListEnum.excludeServices,tracingProperties.getExcludeServices());
        addList(NameListEnum.excludeSpans,tracingProperties.getExcludeSpans());
        addList(NameListEnum.includeServices,tracingProperties.getIncludeServices());
        addList(NameListEnum.includeSpans,tracingProperties.getIncludeSpans());
    }

}
