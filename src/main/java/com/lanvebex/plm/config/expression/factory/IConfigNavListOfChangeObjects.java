package com.lanvebex.plm.config.expression.factory;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import matrix.db.Context;

/** A list of change objects. */
public interface IConfigNavListOfChangeObjects {
    /** Per change PID, the evolution bounds of its applicability (null when it has none). */
    Map<String,IConfigExpressionServices.CfgEvolutionBounds> getExpressionBoundsForEvolution(Context context, boolean onlyModelVersions) throws Exception;
}
