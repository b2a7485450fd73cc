package com.calnera.apps.exceptions;

import com.calnera.apps.modeler_integration.IConfigNavFilterable;

/** The effectivity of an instance would become invalid if the change is officialized. */
public class CfgWarningProjectedExpressionIsInvalid extends Exception {
    public CfgWarningProjectedExpressionIsInvalid(String message) {
        super(message);
    }

    public CfgWarningProjectedExpressionIsInvalid(IConfigNavFilterable filterable) {
        this("The effectivity of the instance " + filterable.getId() + " would become invalid if the change is officialized");
    }
}
