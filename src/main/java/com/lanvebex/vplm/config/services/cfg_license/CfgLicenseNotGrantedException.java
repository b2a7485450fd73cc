package com.lanvebex.vplm.config.services.cfg_license;

/** The licence the command needs is not granted to the user. */
public class CfgLicenseNotGrantedException extends Exception {
    public CfgLicenseNotGrantedException(String message) {
        super(message);
    }
}
