package com.lanvebex.vplm.config.util;

import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import matrix.db.Context;

/**
 * Reads one flag from the environment variable named like it: enabled when the variable is set
 * to anything but "false" or "0"; off when it is not set.
 */
public class ConfigFlagManager implements IConfigFlagManager {

    private final ConfigFlagEnum flag;

    public ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum flag) {
        this.flag = flag;
    }

    @Override
    public boolean isParameterEnabled(Context context) {
        String value = System.getenv(flag.name());
        return value != null && !value.trim().equalsIgnoreCase("false") && !value.trim().equals("0");
    }
}
