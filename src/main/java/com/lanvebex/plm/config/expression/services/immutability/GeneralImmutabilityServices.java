package com.lanvebex.plm.config.expression.services.immutability;

import matrix.db.Context;

/** The switches of the immutability rules (frozen criteria must stay in or out of effectivities). */
public class GeneralImmutabilityServices {

    /** Set in the server environment (any value), it turns the immutability checks off. */
    static final String ENV_DEACTIVATE = "CFG_deactivateImmutabilityChecks";

    /** RPE value a structure synchronization sets to "true" on its session while it copies effectivities. */
    static final String RPE_SYNCHRONIZING = "CFG_SynchronizingStructures";

    public static boolean isImmutabilityDisabled(Context context) {
        return System.getenv(ENV_DEACTIVATE) != null;
    }

    public static boolean isSynchronizingStructures(Context context) {
        return "true".equalsIgnoreCase(context.getRPEValue(RPE_SYNCHRONIZING));
    }
}
