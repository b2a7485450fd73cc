package com.calnera.apps.modeler_integration;

import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/** The variant values a reference's models offer under a work-under context. */
public interface IConfigNavGetAvailableVariantValues {

    Map<String, Map<String, String>> getAvailableVariantValues(Context context, String workUnderCompiledForm, String workUnderPhysicalId, String referencePhysicalId,
            Map<String, String> instancesCompiledForms, Set<String> modelsToFilter) throws Exception;
}
