package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

public class ConfiguredReferenceServices {
    public static boolean isConfiguredReferenceActivatedForType(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
}
