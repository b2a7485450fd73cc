package com.calnera.apps.exceptions;

import com.lanvebex.plm.config.filterable.impl.ConfigFilterableCBPImpl;
import com.lanvebex.plm.config.filterable.impl.ConfigNavFilterableImpl;

public class CfgWarningProjectedExpressionIsInvalid extends Exception {
    public CfgWarningProjectedExpressionIsInvalid(String arg0) {
        super(arg0);
    }
    public CfgWarningProjectedExpressionIsInvalid(ConfigNavFilterableImpl arg0) { }
    public CfgWarningProjectedExpressionIsInvalid(ConfigFilterableCBPImpl arg0) { }
}
