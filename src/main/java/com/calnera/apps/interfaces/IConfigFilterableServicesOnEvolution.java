/*
 * Declares one write that takes a filterable list and maps each instance id to a single evolution
 * expression with its domain, and returns a map of string maps.
 */
package com.calnera.apps.interfaces;

import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import matrix.db.Context;

/** Sets the evolution part of instance effectivities, outside any change. */
public interface IConfigFilterableServicesOnEvolution {

    Map<String, Map<String, String>> setEvolutionEffectivities(Context context, IConfigNavListOfFilterables filterables,
            Map<String, IConfigExpressionServices.CfgExpressionDomain> instancePIDsToEvolutionExpressions) throws Exception;
}
