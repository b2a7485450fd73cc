package com.calnera.apps.exceptions;

import com.calnera.apps.modeler_integration.IConfigNavFilterable;

/** The effectivity of an instance becomes empty: the instance must be deleted physically. */
public class ConfigObjectInvalidatedNeedsPhysicalDeleteException extends Exception {
    public ConfigObjectInvalidatedNeedsPhysicalDeleteException(IConfigNavFilterable filterable) {
        super("The effectivity of the instance " + filterable.getId() + " becomes empty: it needs a physical delete");
    }
}
