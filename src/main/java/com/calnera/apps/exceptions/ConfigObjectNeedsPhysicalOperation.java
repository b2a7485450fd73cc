package com.calnera.apps.exceptions;

import com.lanvebex.plm.config.filterable.impl.ConfigFilterableCBPImpl;
import com.lanvebex.plm.config.filterable.impl.ConfigNavFilterableImpl;

public class ConfigObjectNeedsPhysicalOperation extends Exception {
    public ConfigObjectNeedsPhysicalOperation(String arg0) {
        super(arg0);
    }
    public ConfigObjectNeedsPhysicalOperation(ConfigNavFilterableImpl arg0) { }
    public ConfigObjectNeedsPhysicalOperation(ConfigFilterableCBPImpl arg0) { }
}
