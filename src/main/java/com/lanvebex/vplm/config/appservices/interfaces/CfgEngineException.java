package com.lanvebex.vplm.config.appservices.interfaces;

/**
 * Failure of the expression engine: an expression that cannot be read, a criterion that the
 * context does not know, an operation that cannot be computed.
 */
public class CfgEngineException extends Exception {
    public CfgEngineException(String message) {
        super(message);
    }
}
