/*
 * Turns a camelCase field name or a class's simple name into the lower snake case used for table
 * and column names: ZipkinSpans gives zipkin_spans and appbindInfo gives appbind_info.
 */
package com.rentedex.capcommon.trace.util;

public class DBUtil {

    public static String getTableLowCaseName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore before a leading capital, so a class name starts with a letter.
                if (i > 0) {
                    sb.append('_');
                }
                c = Character.toLowerCase(c);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
