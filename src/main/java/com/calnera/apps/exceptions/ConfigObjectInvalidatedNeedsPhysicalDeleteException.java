package com.calnera.apps.exceptions;

import com.lanvebex.plm.config.filterable.impl.ConfigFilterableCBPImpl;

public class ConfigObjectInvalidatedNeedsPhysicalDeleteException extends Exception {
    public ConfigObjectInvalidatedNeedsPhysicalDeleteException(ConfigFilterableCBPImpl arg0) { }
}
