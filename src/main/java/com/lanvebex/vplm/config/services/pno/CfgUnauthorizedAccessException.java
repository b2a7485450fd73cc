package com.lanvebex.vplm.config.services.pno;

public class CfgUnauthorizedAccessException extends Exception {
    public CfgUnauthorizedAccessException(String arg0) {
        super(arg0);
    }
}
