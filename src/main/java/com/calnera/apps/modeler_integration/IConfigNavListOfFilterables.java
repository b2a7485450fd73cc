/*
 * Declares a list of filterable instances, looked up by physicalid. It reads their connections,
 * physicalids and expressions, writes expressions and binaries, and removes models from
 * expressions. It also reports valuated domains, used criteria and frozen criteria.
 * FrozenEvolutionsInfo bundles, for a model, the frozen model versions, manufacturing plans and
 * units that an effectivity uses.
 */
package com.calnera.apps.modeler_integration;

import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.itf.ConfigListOfExpressionCriteria;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/** A list of filterable instances: read and write their effectivities, and facts about them. */
public interface IConfigNavListOfFilterables {

    int size();

    boolean isEmpty();

    IConfigNavFilterable getFilterable(String physicalId);

    List<INavBusConnection> getNavBusConnections(Context context) throws Exception;

    List<String> getPhysicalidList(Context context) throws Exception;

    /** The same instances on unified (xRevision) storage, or null when the list is on classic storage. */
    IConfigNavUEListOfFilterables getUEListOfFilterables(Context context) throws Exception;

    /**
     * The three getExpressions overloads share the domain, expression type, view and two partial
     * flags. This one ends with a compactView flag, the next with an options map, and the third
     * also takes a configuration revision physicalid in front.
     */
    Map<String, List<String>> getExpressions(Context context, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, boolean compactView) throws Exception;

    Map<String, List<String>> getExpressions(Context context, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, Map<String, String> options) throws Exception;

    Map<String, List<String>> getExpressions(Context context, String configRevPID, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, Map<String, String> options) throws Exception;

    /**
     * Writes one CfgExpressionDomain for the list; the next overload takes a list of domains per
     * string key, and setExpressionsOnSpecificModels takes the same map shape.
     */
    boolean setExpressions(Context context, CfgExpressionDomain domainXML) throws Exception;

    boolean setExpressions(Context context, Map<String, List<CfgExpressionDomain>> mapOfDomains) throws Exception;

    boolean setExpressionsOnSpecificModels(Context context, Map<String, List<CfgExpressionDomain>> mapOfDomains) throws Exception;

    /**
     * Takes the same map of ExpressionCfgData that
     * IConfigNavInternalFilterableForConfigurationRevision.getMapOfBinaries returns.
     */
    void setNewBinaries(Context context, Map<String, IConfigExpressionServices.ExpressionCfgData> mapOfNewBinaries) throws Exception;

    boolean removeModelsFromExpressions(Context context, List<String> listOfModelsToRemove) throws Exception;

    Map<String, List<String>> getValuatedDomains(Context context) throws Exception;

    Map<String, ConfigListOfExpressionCriteria> getUsedCriteria(Context context) throws Exception;

    Map<String, List<ConfigurationConstants.Criteria>> getUsedCriteriaTypes(Context context) throws Exception;

    Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context) throws Exception;

    /**
     * Overload with a flag on applying privileges; hasAnyFrozenCriteriaPresenceInEffectivities
     * reduces the question to one boolean for the whole list.
     */
    Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context, boolean applyPrivileges) throws Exception;

    boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context context) throws Exception;

    /**
     * Given a model and a model version by physicalid, returns a two-level map whose leaves are
     * FrozenEvolutionsInfo.
     */
    Map<String, Map<String, FrozenEvolutionsInfo>> getFrozenEvolutionsFromListOfInstances(Context context, String modelPid, String modelVerPid) throws Exception;

    /** The frozen model versions, manufacturing plans and units of a model that an effectivity uses. */
    class FrozenEvolutionsInfo {
        public final Set<String> frozenModelVersionPIDs;
        public final Set<String> frozenManufacturingPlanPIDs;
        public final Set<String> frozenUnitPIDs;

        /**
         * Keeps the three sets it is given rather than copying them, so later changes to those
         * sets show through the public final fields.
         */
        public FrozenEvolutionsInfo(Set<String> frozenModelVersionPIDs, Set<String> frozenManufacturingPlanPIDs, Set<String> frozenUnitPIDs) {
            this.frozenModelVersionPIDs = frozenModelVersionPIDs;
            this.frozenManufacturingPlanPIDs = frozenManufacturingPlanPIDs;
            this.frozenUnitPIDs = frozenUnitPIDs;
        }

        @Override
        public String toString() {
            // Prints the three sets in the order model versions, manufacturing plans, units.
            return "model versions " + frozenModelVersionPIDs + ", manufacturing plans " + frozenManufacturingPlanPIDs + ", units " + frozenUnitPIDs;
        }
    }
}
