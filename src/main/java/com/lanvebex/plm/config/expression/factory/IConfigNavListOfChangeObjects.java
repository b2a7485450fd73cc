package com.lanvebex.plm.config.expression.factory;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import matrix.db.Context;

public interface IConfigNavListOfChangeObjects {
    Map<String,IConfigExpressionServices.CfgEvolutionBounds> getExpressionBoundsForEvolution(Context arg0, boolean arg1) throws Exception;
}
