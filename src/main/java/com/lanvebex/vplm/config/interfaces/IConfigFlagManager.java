package com.lanvebex.vplm.config.interfaces;

import matrix.db.Context;

public interface IConfigFlagManager {
    boolean isParameterEnabled(Context arg0) throws Exception;

    enum ConfigFlagEnum {
        CFG_DISABLE_PNO_EFF_PROTECTION, CFG_ENABLE_IMMUTABILITY_CHECKS_CATIA, CFG_STATIC_MAPPING_PATH
    }
}
