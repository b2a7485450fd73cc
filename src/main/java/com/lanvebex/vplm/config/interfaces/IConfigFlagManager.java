package com.lanvebex.vplm.config.interfaces;

import matrix.db.Context;

/** A switch of the configuration services, read from the environment (off unless set). */
public interface IConfigFlagManager {
    boolean isParameterEnabled(Context context) throws Exception;

    /** The flags; each is read from the environment variable of the same name. */
    enum ConfigFlagEnum {
        /** Lets read-only (P&O-protected) effectivities and applicabilities be changed and used. */
        CFG_DISABLE_PNO_EFF_PROTECTION,
        /** Runs the immutability checks of effectivities saved from CATIA. */
        CFG_ENABLE_IMMUTABILITY_CHECKS_CATIA,
        /** Static mappings are the ConfigStaticMapping interface (and its services), not the old attribute. */
        CFG_STATIC_MAPPING_PATH
    }
}
