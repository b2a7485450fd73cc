package com.calnera.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
    public static String getSchemaProperty(String arg0) { throw new UnsupportedOperationException(); }
    public static String getSchemaProperty(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static void setRPEValue(Context arg0, String arg1, String arg2, boolean arg3) { }
}
