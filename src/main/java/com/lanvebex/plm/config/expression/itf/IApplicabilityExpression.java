/*
 * A master expression that can also give its evolution bounds, optionally limited to model
 * versions, and the filterables it impacts.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import matrix.db.Context;

/** The applicability of a change. */
public interface IApplicabilityExpression extends IMasterExpression {
    IConfigExpressionServices.CfgEvolutionBounds getExpressionBoundsForEvolution(Context context, boolean onlyModelVersions) throws Exception;
    List<String> getImpactedFilterables(Context context, boolean withUnifiedEffectivities) throws Exception;
}
