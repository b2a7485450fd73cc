/*
 * Builds a view over a list of change objects. Creating the list builds one
 * ApplicabilityExpression per change PID up front. The returned lambda then computes each change's
 * evolution bounds every time it is called, using the context passed at call time rather than the
 * creation context.
 */
package com.lanvebex.plm.config.expression.factory;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/** Builds lists of change objects (change actions / orders) to analyse their applicabilities together. */
public class ConfigNavListOfChangeObjectsFactory {

    public ConfigNavListOfChangeObjectsFactory() { }

    public IConfigNavListOfChangeObjects createListOfChangeObjects(Context context, List<String> changePIDs) throws Exception {
        Map<String, ApplicabilityExpression> applicabilities = new LinkedHashMap<>();
        // A repeated change PID overwrites its map entry, so each change appears once, in the
        // position of its first occurrence.
        for (String changePID : changePIDs) {
            applicabilities.put(changePID, new ApplicabilityExpression(context, new HolderBusExpression(context, changePID)));
        }
        // per change: its evolution bounds, null when it has no applicability
        return (ctx, onlyModelVersions) -> {
            // The LinkedHashMap keeps the results in the same order as the input PIDs.
            Map<String, CfgEvolutionBounds> bounds = new LinkedHashMap<>();
            for (Map.Entry<String, ApplicabilityExpression> change : applicabilities.entrySet()) {
                ApplicabilityExpression applicability = change.getValue();
                // A change counts as having an applicability when its XML expression from
                // getExpressionWithoutPAndOIssues is non-empty. Only then are its bounds computed,
                // with onlyModelVersions passed through.
                boolean hasApplicability = !applicability.getExpressionWithoutPAndOIssues(ctx, EnumTypeExpr.TypeXML).isEmpty();
                bounds.put(change.getKey(), hasApplicability ? applicability.getExpressionBoundsForEvolution(ctx, onlyModelVersions) : null);
            }
            return bounds;
        };
    }
}
