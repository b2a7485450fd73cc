package com.calnera.apps.domain.util;

import matrix.db.Context;

public class MqlUtil {
    public static String mqlCommand(Context arg0, String arg1, String[] arg2) { throw new UnsupportedOperationException(); }
    public static String mqlCommand(Context arg0, String arg1, String arg2) { throw new UnsupportedOperationException(); }
    public static String mqlCommand(Context arg0, String arg1, boolean arg2, String[] arg3) { throw new UnsupportedOperationException(); }
}
