package com.lanvebex.vplm.config.services.cfg_license;

import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import matrix.db.Context;

public class ConfigLicenseService {
    public static void checkCfgLicenseGranted(Context arg0, ConfigPandOService.CommandName arg1) { }
}
