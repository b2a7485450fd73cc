package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import java.util.Map;
import matrix.db.Context;

public interface IConfigFilterableServicesOnEvolution {
    Map<String,Map<String,String>> setEvolutionEffectivities(Context arg0, IConfigNavListOfFilterables arg1, Map<String,IConfigExpressionServices.CfgExpressionDomain> arg2) throws Exception;
}
