package com.calnera.apps.interfaces;

import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import java.util.Optional;
import matrix.db.Context;

/** Sets and unsets the variant part of instance effectivities, under the work-under context if any. */
public interface IConfiguredOperationsServicesOnVariant {

    Map<String, CfgOpOnVariantResult> setVariantEffectivities(Context context, Map<String, IConfigExpressionServices.CfgExpressionDomain> instancePIDsToVariantExpressions,
            IConfigNavListOfFilterables filterables) throws Exception;

    Map<String, CfgOpOnVariantResult> unSetVariantEffectivities(Context context, IConfigNavListOfFilterables filterables) throws Exception;

    enum CfgOpOnVariantStatus {
        SET, UNSET, UNALTERED, IGNORED_NO_CONFIGURATION_CONTEXT, IGNORED_FEATURE_CRITERIA_NOT_ENABLED, IGNORED_NO_EFFECTIVITY, IGNORED_NO_VARIANT_PART
    }

    /** The outcome on one input instance; when it was evolved first, the outcome on the new instance too. */
    class CfgOpOnVariantResult {
        public String instancePID;
        public CfgOpOnVariantStatus instanceStatus;
        public Optional<String> details = Optional.empty();
        public Optional<String> optNewInstancePID = Optional.empty();
        public Optional<CfgOpOnVariantStatus> optNewInstanceStatus = Optional.empty();

        public CfgOpOnVariantResult(String instancePID, CfgOpOnVariantStatus instanceStatus) {
            this.instancePID = instancePID;
            this.instanceStatus = instanceStatus;
        }

        /** The input instance stays as it was; the instance evolved from it gets the status. */
        public CfgOpOnVariantResult(String instancePID, String newInstancePID, CfgOpOnVariantStatus newInstanceStatus) {
            this(instancePID, CfgOpOnVariantStatus.UNALTERED);
            this.optNewInstancePID = Optional.of(newInstancePID);
            this.optNewInstanceStatus = Optional.of(newInstanceStatus);
        }

        @Override
        public String toString() {
            return instanceStatus + optNewInstancePID.map(pid -> ", new instance " + pid + " " + optNewInstanceStatus.get()).orElse("") + details.map(d -> " (" + d + ")").orElse("");
        }
    }
}
