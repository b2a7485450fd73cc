package com.lanvebex.plm.config.entity.impl;

import matrix.db.Context;

public class ConfiguredEntityCBP {
    public ConfiguredEntityCBP(Context arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9) { }
    public boolean isConfigurable() { throw new UnsupportedOperationException(); }
}
