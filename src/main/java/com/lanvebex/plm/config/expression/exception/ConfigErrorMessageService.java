package com.lanvebex.plm.config.expression.exception;

import java.util.Map;
import matrix.db.Context;

public class ConfigErrorMessageService {
    public static String getNLSErrorMessage(Context arg0, String arg1, String arg2, String arg3) { throw new UnsupportedOperationException(); }
    public static String getParameterizedNLSErrorMessage(Context arg0, String arg1, String arg2, String arg3, String arg4, Map<String,String> arg5) { throw new UnsupportedOperationException(); }
}
