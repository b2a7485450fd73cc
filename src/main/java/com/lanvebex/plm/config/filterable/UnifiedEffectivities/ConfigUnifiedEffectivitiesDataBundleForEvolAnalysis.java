/*
 * Builds a bundle of per-reference data for analysing effectivity changes. It takes effectivity
 * data keyed by reference PID and two maps of instance compiled forms: the current ones and the
 * ones to set. The static build method is the only way to get an instance, because the constructor
 * is private. It drops references that have no data, no models and no xRevision master, no enabled
 * criterion, or no child instances. For each remaining reference it stores a RefDataBundle under
 * the reference PID. The getters return the live collections, so build fills them in place, and
 * hasDataToAnalyze reports whether any reference was kept.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.Pair;

public class ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis {

    /**
     * Holds one reference's data. Its three collections are created empty in the constructor and
     * never replaced, so callers of the getters share and modify the same instances.
     */
    public static class RefDataBundle {

        private Set<String> modelPIDs = null;
        private Set<Criteria> enabledCriteria = null;
        /**
         * Keyed by instance PID. The first element of the pair is the current compiled form and
         * the second is the form to set; either is an empty string when its source map has no
         * usable form.
         */
        private Map<String, Pair<String,String>> instancePIDsToCompiledForms = null;

        public RefDataBundle() {
            super();
            this.modelPIDs = new HashSet<>();
            this.enabledCriteria = new HashSet<>();
            this.instancePIDsToCompiledForms = new HashMap<>();
        }

        public Set<String> getModelPIDs() {
            return this.modelPIDs;
        }

        public Set<Criteria> getEnabledCriteria() {
            return this.enabledCriteria;
        }

        public Map<String, Pair<String,String>> getInstancePIDsToCompiledForms() {
            return this.instancePIDsToCompiledForms;
        }

    }

    /**
     * Only references that passed every filter in build are stored here.
     */
    private Map<String, RefDataBundle> refPIDsToData = null;

    private static final String LOGGER = "ConfigExpressionModeler";

    // private constructor
    private ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis() {

        this.refPIDsToData = new HashMap<>();

    }

    public Map<String, RefDataBundle> getRefPIDsToData() {
        return this.refPIDsToData;
    }

    /**
     * True as soon as build has registered at least one reference.
     */
    public boolean hasDataToAnalyze() {
        return !(this.getRefPIDsToData().isEmpty());
    }

    // Build the data and return the object
    public static ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis build(Context iContext, Map<String, ConfigUnifiedEffectivitiesReferenceData> refPIDsToUEData, Map<String, EffectivityCfgData> instancePIDsToInitialCompiledForms, Map<String, EffectivityCfgData> instancePIDsToCompiledFormsToSet) throws Exception {

        ConfigTrace.TraceIn(LOGGER, "build");

        ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis oBundle = new ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis();

        // Take all references and register the one supposed to be analyzed
        for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> aRefPIDToUEData : refPIDsToUEData.entrySet()) {

            String aRefPID = aRefPIDToUEData.getKey();
            ConfigUnifiedEffectivitiesReferenceData aRefUEData = aRefPIDToUEData.getValue();

            // skip references without data
            if (aRefUEData == null) {
                continue;
            }

            // take the models attached to the reference
            List<String> aModelsOfRefPIDs = aRefUEData.getListOfAttachedModels();
            // or an xRevision master PID
            if ((aModelsOfRefPIDs != null && !aModelsOfRefPIDs.isEmpty()) || aRefUEData.getxRevisionMasterPID() != null) {

                // We create the data bundle
                RefDataBundle refDataBundle = new RefDataBundle();
                // Needed because the enclosing branch can also be entered on the xRevision master
                // PID alone, with no model list.
                if (aModelsOfRefPIDs != null) {
                    refDataBundle.getModelPIDs().addAll(aModelsOfRefPIDs);
                }
                // we add the xRevision master PID if there is one
                if (aRefUEData.getxRevisionMasterPID() != null) {
                    // The master PID goes into the same set as the model PIDs, so a master PID
                    // that is also an attached model appears only once.
                    refDataBundle.getModelPIDs().add(aRefUEData.getxRevisionMasterPID());
                }

                // we get the enabled criteria
                List<Criteria> allCriteria = Arrays.asList(Criteria.STATES, Criteria.MANUFACTURING_PLANS, Criteria.UNITS, Criteria.XREVISIONS);

                // The four criteria are tested in this fixed order, and each one reported as
                // enabled is added to the set.
                for (Criteria aCriterion : allCriteria) {

                    try {

                        if (aRefUEData.isCriteriaEnabled(iContext, aCriterion)) {
                            refDataBundle.getEnabledCriteria().add(aCriterion);
                        }

                    } catch (Exception e) {
                        // Closes the trace opened at TraceIn before rethrowing, so a failed
                        // criterion check aborts the whole build and returns no bundle.
                        ConfigTrace.TraceOut(LOGGER);
                        throw e;
                    }

                }

                // if no enabled criterion, we skip this reference
                if (refDataBundle.getEnabledCriteria().isEmpty()) {
                    ConfigTrace.Trace(LOGGER, "No enabled criterion for the reference " + aRefPID);
                    ConfigTrace.Trace(LOGGER, "   We skip this reference");
                    continue;
                }

                // we get the instances as well as the compiled form
                for (String aRefInstancePID : aRefUEData.getChildrenInstances()) {

                    // Both forms start as empty strings, so the pair stored below never holds
                    // null.
                    String currentCompiledForm = "";
                    String anExpressionToSet = "";

                    EffectivityCfgData aCompiledFormData = instancePIDsToInitialCompiledForms.get(aRefInstancePID);
                    EffectivityCfgData expressionToSet = instancePIDsToCompiledFormsToSet.get(aRefInstancePID);

                    // For example, if an instance has a non-empty form in the initial map but no
                    // entry in the map of forms to set, the stored pair is that form with an empty
                    // string.
                    if (aCompiledFormData != null && ConfigUtil.isNotNullAndNotEmpty(aCompiledFormData.exprCompiledForm)) {
                        currentCompiledForm = aCompiledFormData.exprCompiledForm;
                    }

                    if (expressionToSet != null && ConfigUtil.isNotNullAndNotEmpty(expressionToSet.exprCompiledForm)) {
                        anExpressionToSet = expressionToSet.exprCompiledForm;
                    }

                    ConfigTrace.Trace(LOGGER, "Registering the instance PID : " + aRefInstancePID);
                    ConfigTrace.Trace(LOGGER, "   Current Compiled Form     : " + currentCompiledForm);
                    ConfigTrace.Trace(LOGGER, "   New Compiled Form to set  : " + anExpressionToSet);

                    // The same instance PID under the same reference overwrites its earlier pair.
                    refDataBundle.getInstancePIDsToCompiledForms().put(aRefInstancePID, Pair.make(currentCompiledForm, anExpressionToSet));
                }

                // if no instances under this reference, we skip it
                if (aRefUEData.getChildrenInstances().isEmpty()) {
                    // This check runs after the instance loop, but that loop adds nothing when
                    // there are no children, so nothing is lost by skipping here.
                    ConfigTrace.Trace(LOGGER, "No instances to process for the reference " + aRefPID);
                    ConfigTrace.Trace(LOGGER, "   We skip this reference");
                    continue;
                }

                ConfigTrace.Trace(LOGGER, "We register the ref (" + aRefPID + ") and its data into the map");
                // we add this to the bundle
                oBundle.getRefPIDsToData().put(aRefPID, refDataBundle);

            } else {
                // Reached when the model list is null or empty and there is no xRevision master
                // PID.
                ConfigTrace.Trace(LOGGER, "No model attached for the reference " + aRefPID);
                ConfigTrace.Trace(LOGGER, "   We skip this reference");
                continue;
            }

        }

        // Reached only when every reference was processed without an exception.
        ConfigTrace.TraceOut(LOGGER);

        return oBundle;

    }

}
