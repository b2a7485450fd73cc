package com.lanvebex.vplm.config.services.pno;

/** The user's roles do not grant the command. */
public class CfgUnauthorizedAccessException extends Exception {
    public CfgUnauthorizedAccessException(String message) {
        super(message);
    }
}
