package com.lanvebex.vplm.config.util;

import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import matrix.db.Context;

public class ConfigFlagManager {
    public ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum arg0) { }
    public boolean isParameterEnabled(Context arg0) { throw new UnsupportedOperationException(); }
}
