package com.lanvebex.vplm.config.services.cfg_license;

public class CfgLicenseNotGrantedException extends Exception {
}
