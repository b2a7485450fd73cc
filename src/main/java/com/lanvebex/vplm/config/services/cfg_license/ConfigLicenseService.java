package com.lanvebex.vplm.config.services.cfg_license;

import com.lanvebex.platform.licensing.LicenseServer;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import matrix.db.Context;

/** Asks the licence server whether the user holds the licence that a configuration command needs. */
public class ConfigLicenseService {

    /** The licence feature of the configuration / effectivity modeler commands. */
    static final String CFG_LICENSE_FEATURE = "CFG_EffectivityModeler";

    public static void checkCfgLicenseGranted(Context context, ConfigPandOService.CommandName command) throws CfgLicenseNotGrantedException {
        String user = context.getUser();
        if (!LicenseServer.isGranted(user, CFG_LICENSE_FEATURE)) {
            throw new CfgLicenseNotGrantedException("The licence " + CFG_LICENSE_FEATURE + " needed by " + command + " is not granted to the user " + user);
        }
    }
}
