package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import matrix.db.Context;

public interface IApplicabilityExpression {
    IConfigExpressionServices.CfgEvolutionBounds getExpressionBoundsForEvolution(Context arg0, boolean arg1) throws Exception;
    List<String> getImpactedFilterables(Context arg0, boolean arg1) throws Exception;
}
