/*
 * Joins the list's strings with the separator between each pair, through String.join.
 */
package com.dalrerel.core.util;

import java.util.List;

public class StringUtils {
    public static String join(List<String> list, String separator) {
        return String.join(separator, list);
    }
}
