package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import java.util.Map;
import java.util.Optional;
import matrix.db.Context;

public interface IConfiguredOperationsServicesOnVariant {
    Map<String,CfgOpOnVariantResult> setVariantEffectivities(Context arg0, Map<String,IConfigExpressionServices.CfgExpressionDomain> arg1, IConfigNavListOfFilterables arg2) throws Exception;
    Map<String,CfgOpOnVariantResult> unSetVariantEffectivities(Context arg0, IConfigNavListOfFilterables arg1) throws Exception;

    class CfgOpOnVariantResult {
        public Optional<String> details;
        public Object instanceStatus;
        public Optional<String> optNewInstancePID;
        public Optional<IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus> optNewInstanceStatus;
        public CfgOpOnVariantResult(String arg0, IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus arg1) { }
        public CfgOpOnVariantResult(String arg0, String arg1, IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus arg2) { }
    }

    enum CfgOpOnVariantStatus {
        IGNORED_FEATURE_CRITERIA_NOT_ENABLED, IGNORED_NO_CONFIGURATION_CONTEXT, IGNORED_NO_EFFECTIVITY, IGNORED_NO_VARIANT_PART, SET, UNALTERED, UNSET
    }
}
