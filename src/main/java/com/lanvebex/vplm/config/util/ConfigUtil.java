package com.lanvebex.vplm.config.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import matrix.util.StringList;

/** Null-safe string and collection helpers of the configuration services. */
public class ConfigUtil {

    public static boolean areAllNotNullAndNotEmpty(String first, String second) {
        return isNotNullAndNotEmpty(first) && isNotNullAndNotEmpty(second);
    }

    /** Whether any value is null or empty (an empty string, collection, map or array). */
    public static boolean isAnyNullOrEmpty(Object[] values) {
        for (Object value : values) {
            if (value == null
                    || value instanceof String s && s.isEmpty()
                    || value instanceof Collection<?> c && c.isEmpty()
                    || value instanceof Map<?, ?> m && m.isEmpty()
                    || value instanceof Object[] a && a.length == 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the value is not null and equals the other one, ignoring case. */
    public static boolean isNNullAndEqualsIgnoreCase(String value, String other) {
        return value != null && value.equalsIgnoreCase(other);
    }

    public static boolean isNotNullAndNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isNotNullAndNotEmpty(Collection<String> values) {
        return values != null && !values.isEmpty();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(StringList values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<String, Map<String, String>> map) {
        return map == null || map.isEmpty();
    }

    /** The values joined by the separator ("" for none); null values are left out. */
    public static String joinList(Collection<String> values, String separator) {
        List<String> kept = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                if (value != null) kept.add(value);
            }
        }
        return String.join(separator, kept);
    }

    public static String preventNull(String value) {
        return value == null ? "" : value;
    }

    /** The non-empty trimmed items of a delimited string (empty for a null or empty string). */
    public static List<String> split(String values, String separator) {
        List<String> items = new ArrayList<>();
        if (isNullOrEmpty(values)) return items;
        for (String item : values.split(Pattern.quote(separator))) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) items.add(trimmed);
        }
        return items;
    }
}
