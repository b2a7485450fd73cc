/*
 * A checked exception with a message only; no code or cause is attached.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgPartIsNotConfiguredException extends Exception {
    public CfgPartIsNotConfiguredException(String message) {
        super(message);
    }
}
