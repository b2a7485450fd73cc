package com.lanvebex.vplm.config.factory;

import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;

public class ConfigCommonServicesFactory {
    public static IConfigFlagManager getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum arg0) { throw new UnsupportedOperationException(); }
}
