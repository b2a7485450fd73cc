package com.lanvebex.plm.config.expression.exception;

/** A configured operation that is not allowed on its input. */
public class ConfigInvalidOperationException extends CfgException {
    public ConfigInvalidOperationException(String message) {
        super(EnumCfgException.ErrorOperationNotAllowed, message);
    }
}
