package com.calnera.apps.domain.util;

import java.util.Locale;
import matrix.db.Context;

public class EnoviaResourceBundle {
    public static String getProperty(Context arg0, String arg1, Locale arg2, String arg3) { throw new UnsupportedOperationException(); }
}
