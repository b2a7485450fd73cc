/*
 * Stand-in for the configuration-revision application's services that the configuration modeler calls
 * when effectivities change: they keep the photos of the non-frozen configuration revisions up to date.
 */
package com.lanvebex.plm.configrevision.itf;

import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public interface IConfigurationRevisionServices {
    /** For each instance, the frozen configuration revisions that hold a photo of it (possibly none). */
    Map<String, List<String>> getListOfFrozenConfigRevisionForListOfInstances(Context context, List<String> instancePIDs) throws Exception;

    /** Recomputes the photos of the instances whose change action was rejected, from their new binaries. */
    void manageImpactOfRejectCAOnCfgRevs(Context context, Map<String, IConfigExpressionServices.ExpressionCfgData> binariesByInstance, IConfigExpressionServices.ExpressionContext expressionContext) throws Exception;

    /** Empties the photos of the instances whose effectivity was deleted. */
    void updateCfgRevEffAfterEffectivityDeletion(Context context, List<String> instancePIDs) throws Exception;

    /** Recomputes the photos of the instances from their new binaries (a map instance pid -> ExpressionCfgData). */
    void updateCfgRevEffAfterEffectivityModification(Context context, Map binariesByInstance, IConfigExpressionServices.ExpressionContext expressionContext) throws Exception;

    /** Recomputes the photos of an instance whose realized changes moved from the source change action to the target one. */
    void updateCfgRevEffAfterTransferOfRealizedChanges(Context context, String sourceCAPID, String targetCAPID, String instancePID, IUpdateChangeOperandExpressionServices.completionSetting setting) throws Exception;
}
