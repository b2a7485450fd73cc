package com.lanvebex.plm.config.expression.exception;

public class CfgPartIsNotConfiguredException extends Exception {
    public CfgPartIsNotConfiguredException(String arg0) {
        super(arg0);
    }
}
