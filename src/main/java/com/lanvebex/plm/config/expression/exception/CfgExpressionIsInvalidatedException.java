/*
 * A checked exception that carries only a message, with no code or cause.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgExpressionIsInvalidatedException extends Exception {
    public CfgExpressionIsInvalidatedException(String message) {
        super(message);
    }
}
