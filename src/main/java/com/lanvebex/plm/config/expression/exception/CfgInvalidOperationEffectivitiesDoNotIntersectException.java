/*
 * A checked exception holding just a message; it has no error code or cause.
 */
package com.lanvebex.plm.config.expression.exception;

public class CfgInvalidOperationEffectivitiesDoNotIntersectException extends Exception {
    public CfgInvalidOperationEffectivitiesDoNotIntersectException(String message) {
        super(message);
    }
}
