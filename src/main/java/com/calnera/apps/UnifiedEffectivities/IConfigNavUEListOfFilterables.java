/*
 * Declares the operations on a list of instances whose effectivities are on unified storage.
 * Callers can read the effectivities in a chosen domain, format and view, and can write them as
 * sets of XML per instance, restricted to specific models or not. Callers can also remove models
 * from the effectivities, unset effectivities for the whole list, for one instance or for one
 * domain, and query valuated domains, used criteria and frozen-criteria presence.
 */
package com.calnera.apps.UnifiedEffectivities;

import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/** A list of instances whose effectivities are on unified (xRevision) storage: read, write, unset, facts. */
public interface IConfigNavUEListOfFilterables {

    Map<String, List<String>> getEffectivities(Context context, boolean isReadOnly, CfgDomain domain, EnumTypeExpr typeXML, CfgExpressionView view) throws Exception;

    Map<String, List<String>> getReadOnlyEffectivities(Context context, CfgDomain domain, EnumTypeExpr typeXML, CfgExpressionView view) throws Exception;

    /**
     * Each instance id maps to a Set, so duplicate XML strings for one instance collapse before
     * the call.
     */
    void setEffectivities(Context context, Map<String, Set<String>> instancePIDsToEffectivityXMLs) throws Exception;

    void setEffectivitiesOnSpecificModels(Context context, Map<String, Set<String>> instancePIDsToEffectivityXMLs) throws Exception;

    void removeModelsFromEffectivities(Context context, Set<String> modelPIDsToRemove) throws Exception;

    Map<String, Map<String, String>> unsetEffectivities(Context context) throws Exception;

    /**
     * Takes one instance id instead of the whole list, and returns the same nested map shape as
     * the other two unset methods.
     */
    Map<String, Map<String, String>> unsetEffectivity(Context context, String instancePID) throws Exception;

    Map<String, Map<String, String>> unsetEffectivitiesForDomain(Context context, CfgDomain domain) throws Exception;

    Map<String, List<String>> getValuatedDomains(Context context) throws Exception;

    Map<String, List<ConfigurationConstants.Criteria>> getUsedCriteriaTypes(Context context) throws Exception;

    /**
     * Returns one boolean for the whole list, while the method below returns one Boolean per map
     * key and also takes applyPrivileges.
     */
    boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context context) throws Exception;

    Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context, boolean applyPrivileges) throws Exception;

    List<IUpdateChangeOperandExpressionServices.InstanceInfo> getImpactedInstancesForStacking(Context context, String changeActionPID1, String changeActionPID2) throws Exception;
}
