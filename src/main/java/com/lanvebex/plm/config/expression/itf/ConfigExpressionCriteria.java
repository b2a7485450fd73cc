package com.lanvebex.plm.config.expression.itf;

public class ConfigExpressionCriteria {
    public ConfigExpressionCriteria(String arg0, String arg1, String arg2, String arg3) { }
    public String getType() { throw new UnsupportedOperationException(); }
}
