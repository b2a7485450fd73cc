package com.calnera.apps.domain.util;

import matrix.db.Context;

public class ContextUtil {
    public static void popContext(Context arg0) { }
    public static void pushContext(Context arg0, String arg1, String arg2, String arg3) { }
}
