package com.lanvebex.vplm.config.services;

import java.util.Map;
import matrix.db.Context;

public class ConfigExpressionXMLServices {
    public static String formatExpression(Context arg0, String arg1, Map<String,String> arg2) { throw new UnsupportedOperationException(); }
    public static String getXSDPath(Context arg0) { throw new UnsupportedOperationException(); }
}
