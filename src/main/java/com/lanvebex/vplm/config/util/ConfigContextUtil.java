package com.lanvebex.vplm.config.util;

import matrix.db.Context;

public class ConfigContextUtil {
    public static String getLoggedInUsername(Context arg0) { throw new UnsupportedOperationException(); }
    public static ConfigContextUtil switchToUserAgent(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public void close() { }
}
