package com.lanvebex.vplm.config.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import matrix.util.StringList;

public class ConfigUtil {
    public static boolean areAllNotNullAndNotEmpty(String arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static boolean isAnyNullOrEmpty(Object[] arg0) { throw new UnsupportedOperationException(); }
    public static boolean isNNullAndEqualsIgnoreCase(String arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static boolean isNotNullAndNotEmpty(String arg0) { throw new UnsupportedOperationException(); }
    public static boolean isNotNullAndNotEmpty(Collection<String> arg0) { throw new UnsupportedOperationException(); }
    public static boolean isNullOrEmpty(String arg0) { throw new UnsupportedOperationException(); }
    public static boolean isNullOrEmpty(StringList arg0) { throw new UnsupportedOperationException(); }
    public static boolean isNullOrEmpty(Map<String,Map<String,String>> arg0) { throw new UnsupportedOperationException(); }
    public static String joinList(Collection<String> arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static String preventNull(String arg0) { throw new UnsupportedOperationException(); }
    public static List<String> split(String arg0, String arg1) { throw new UnsupportedOperationException(); }
}
