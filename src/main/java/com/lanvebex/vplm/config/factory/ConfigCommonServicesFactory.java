package com.lanvebex.vplm.config.factory;

import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigFlagManager;

/** Entry point to the common services of the configuration layer. */
public class ConfigCommonServicesFactory {
    public static IConfigFlagManager getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum flag) {
        return new ConfigFlagManager(flag);
    }
}
