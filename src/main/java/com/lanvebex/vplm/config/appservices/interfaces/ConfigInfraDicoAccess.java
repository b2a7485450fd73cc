package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

public class ConfigInfraDicoAccess {
    public static boolean isKindOfType(Context arg0, String arg1, String arg2) { throw new UnsupportedOperationException(); }
}
