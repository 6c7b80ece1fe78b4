/*
 * Resolves an org-name expression written as a fully qualified static member, "pkg.Class.FIELD" or
 * "pkg.Class.method()", by reflection. The resulting string is cached per caller-supplied
 * cacheKey. A key whose resolution threw is cached with a marker, so it is not tried again and
 * keeps yielding "".
 */
package com.rentedex.capcommon.trace.client.method.explain;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 对orgName 的解析器
 */
public class TraceMethodOrgNameExplainer {

    /**
     * Keyed by cacheKey, not by the expression, so a later call with the same key but another
     * expression gets the first result.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    /**
     * Marker for keys whose resolution failed; getOrgName turns it back into "".
     */
    private final String cached = "cached";

    String getOrgName(String orgNameValue, String cacheKey) throws Exception {

        // A blank expression returns before the cache is read, and nothing is stored.
        if (StringUtils.isBlank(orgNameValue)) {
            return "";
        }

        String orgName = cache.get(cacheKey);
        if (StringUtils.isNotBlank(orgName) || this.cached.equals(orgName)) {
            // 已缓存的解析失败标记不作为名称返回
            return this.cached.equals(orgName) ? "" : orgName;
        }
        orgNameValue = orgNameValue.trim();
        boolean invokeMethodFlag = false;
        // A trailing "()" switches to a no-arg method call and is cut off before splitting.
        if (orgNameValue.endsWith("()")) {
            invokeMethodFlag = true;
            orgNameValue = orgNameValue.substring(0, orgNameValue.length() - 2);
        }

        // Everything before the last segment is rejoined with dots as the class name, and the last
        // segment is the member. For example, "a.b.Org.NAME" gives class "a.b.Org" and field
        // "NAME". An expression with no dot leaves the class name empty, so Class.forName fails
        // and the marker is cached.
        String[] parts = splitValue(orgNameValue);
        String className = "";
        int size = parts.length - 1;
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                className += ".";
            }
            className += parts[i];
        }
        String lastField = parts[parts.length - 1];
        try {
            Class clazz = Class.forName(className);
            Object value;
            if (invokeMethodFlag) {
                Method invokeMethod = clazz.getDeclaredMethod(lastField);
                invokeMethod.setAccessible(true);
                // Passing null as the target reaches only static members; an instance member
                // throws and ends in the catch.
                value = invokeMethod.invoke(null);
            } else {
                Field field = clazz.getDeclaredField(lastField);
                field.setAccessible(true);
                value = field.get(null);
            }
            assert value != null;
            orgName = value.toString();
            assert StringUtils.isNotBlank(orgName);
            cache.put(cacheKey, orgName);
        } catch (Throwable ignore) {
            cache.put(cacheKey, this.cached);
            orgName = "";
        }
        return orgName;
    }

    private String[] splitValue(String orgNameValue) {

        return orgNameValue.split("\\.");
    }
}
