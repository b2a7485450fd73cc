/*
 * A plain checked exception that carries only its message text.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgPartDoesNotAttachChangeModels extends Exception {
    public CfgPartDoesNotAttachChangeModels(String message) {
        super(message);
    }
}
