package com.lanvebex.plm.config.expression.services.immutability;

import matrix.db.Context;

public class GeneralImmutabilityServices {
    public static boolean isImmutabilityDisabled(Context arg0) { throw new UnsupportedOperationException(); }
    public static boolean isSynchronizingStructures(Context arg0) { throw new UnsupportedOperationException(); }
}
