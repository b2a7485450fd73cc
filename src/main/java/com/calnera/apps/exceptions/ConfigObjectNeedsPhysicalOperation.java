package com.calnera.apps.exceptions;

import com.calnera.apps.modeler_integration.IConfigNavFilterable;

/** The operation cannot be done on the effectivity: a physical operation is needed. */
public class ConfigObjectNeedsPhysicalOperation extends Exception {
    public ConfigObjectNeedsPhysicalOperation(String message) {
        super(message);
    }

    public ConfigObjectNeedsPhysicalOperation(IConfigNavFilterable filterable) {
        this("The instance " + filterable.getId() + " needs a physical operation");
    }
}
