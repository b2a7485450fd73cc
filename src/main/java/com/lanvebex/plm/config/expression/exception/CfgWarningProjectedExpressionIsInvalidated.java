/*
 * A checked exception that carries only a message, despite its warning name.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgWarningProjectedExpressionIsInvalidated extends Exception {
    public CfgWarningProjectedExpressionIsInvalidated(String message) {
        super(message);
    }
}
