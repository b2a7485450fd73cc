package com.lanvebex.plm.config.expression.exception;

public class ConfigInvalidOperationException extends Exception {
    public ConfigInvalidOperationException(String arg0) {
        super(arg0);
    }
}
