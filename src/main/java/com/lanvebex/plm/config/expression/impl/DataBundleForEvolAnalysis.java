/*
 * Collects, per reference physical id, the data the evolution immutability analysis reads. The
 * static build walks the given references, drops any that lack an entity, models, instances or an
 * enabled checked criterion, and stores for each kept reference its models, enabled criteria and
 * the current and new compiled forms of its selected instances. unitaryBuild wraps a single
 * instance into one-entry maps and delegates to build, so both paths apply the same filters. The
 * result map is filled only inside build, and the getter hands it out directly.
 */
package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.RefDataBundle;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import matrix.util.Pair;

/**
 * The data the evolution immutability analysis needs, per reference: its models, its enabled evolution
 * criteria (among model versions, manufacturing plans, units and xRevisions) and, for each of its instances
 * to process, the current and the new compiled forms ("" = no effectivity). References without models,
 * without such criteria or without instances to process are left out.
 */
public class DataBundleForEvolAnalysis {

    private static final String LOGGER = "ConfigExpressionModeler";
    /**
     * These are the four evolution kinds tested for enablement. Their order (STATES,
     * MANUFACTURING_PLANS, UNITS, XREVISIONS) matches the filter slots 0 to 3 that the analyzer's
     * getEnabledFilters reads.
     */
    private static final List<Criteria> CHECKED_CRITERIA = Arrays.asList(Criteria.STATES, Criteria.MANUFACTURING_PLANS, Criteria.UNITS, Criteria.XREVISIONS);

    /**
     * Keyed by reference physical id. It holds only references that passed every filter in build.
     */
    private final Map<String, RefDataBundle> refPIDsToData = new HashMap<>();

    /**
     * Instances come only from build and unitaryBuild, so every bundle has already been filtered.
     */
    private DataBundleForEvolAnalysis() {
    }

    /**
     * Returns the field itself rather than a copy, so changes made by a caller alter the bundle.
     */
    public Map<String, RefDataBundle> getRefPIDsToData() {
        return refPIDsToData;
    }

    /**
     * False when build skipped every reference. The analyzer treats such a bundle as an input
     * error.
     */
    public boolean hasDataToAnalyze() {
        return !refPIDsToData.isEmpty();
    }

    /**
     * @param instancesToProcess only the instances mapped to true are analysed
     * @param currentEffs instance PID to its current ExpressionCfgData (or null)
     * @param newEffs instance PID to its new ExpressionCfgData (or null)
     */
    public static DataBundleForEvolAnalysis build(Context context, Map<String, IConfiguredEntity> references, Map<String, List<String>> refPIDsToModelPIDs,
            Map<String, List<String>> refPIDsToInstancePIDs, Map<String, Boolean> instancesToProcess, Map currentEffs, Map newEffs) throws Exception {
        // The finally block closes the trace even when isCriteriaEnabled or a map lookup throws.
        ConfigTrace.TraceIn(LOGGER, "build");
        DataBundleForEvolAnalysis bundle = new DataBundleForEvolAnalysis();
        try {
            for (Map.Entry<String, IConfiguredEntity> reference : references.entrySet()) {
                String refPID = reference.getKey();
                List<String> models = refPIDsToModelPIDs.get(refPID);
                List<String> instances = refPIDsToInstancePIDs.get(refPID);
                // An empty instance list passes this test, but it yields no compiled forms, so the
                // check at the end drops the reference anyway.
                if (reference.getValue() == null || models == null || models.isEmpty() || instances == null) {
                    ConfigTrace.Trace(LOGGER, "No model or no instance for the reference " + refPID + ", skipped");
                    continue;
                }
                RefDataBundle data = new RefDataBundle();
                data.getModelPIDs().addAll(models);
                // Example: a reference with only UNITS and XREVISIONS enabled gets the enabled
                // criteria [UNITS, XREVISIONS], in that order.
                for (Criteria criterion : CHECKED_CRITERIA) {
                    if (reference.getValue().isCriteriaEnabled(context, criterion)) {
                        data.getEnabledCriteria().add(criterion);
                    }
                }
                if (data.getEnabledCriteria().isEmpty()) {
                    ConfigTrace.Trace(LOGGER, "No enabled evolution criterion for the reference " + refPID + ", skipped");
                    continue;
                }
                for (String instancePID : instances) {
                    // Boolean.TRUE.equals treats a missing entry, a null entry and false alike as
                    // "do not process", and it avoids an unboxing exception.
                    if (Boolean.TRUE.equals(instancesToProcess.get(instancePID))) {
                        // The pair's key is the current form and its value is the new form. A
                        // missing or formless effectivity becomes "".
                        data.getInstancePIDsToCompiledForms().put(instancePID,
                                Pair.make(compiledForm(currentEffs.get(instancePID)), compiledForm(newEffs.get(instancePID))));
                    }
                }
                // A reference is kept only when at least one of its instances was selected.
                if (!data.getInstancePIDsToCompiledForms().isEmpty()) {
                    bundle.refPIDsToData.put(refPID, data);
                }
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
        return bundle;
    }

    /** The bundle of one instance of the reference. */
    public static DataBundleForEvolAnalysis unitaryBuild(Context context, IConfiguredEntity reference, List<String> modelPIDs, String instancePID,
            ExpressionCfgData currentEff, ExpressionCfgData newEff) throws Exception {
        // The reference's own physical id becomes the key. A null or empty modelPIDs makes build
        // skip the reference, which returns a bundle with no data to analyze.
        String refPID = reference.getPhysicalID();
        Map<String, IConfiguredEntity> references = new HashMap<>();
        references.put(refPID, reference);
        Map<String, List<String>> models = new HashMap<>();
        models.put(refPID, modelPIDs);
        Map<String, List<String>> instances = new HashMap<>();
        instances.put(refPID, Arrays.asList(instancePID));
        Map<String, Boolean> toProcess = new HashMap<>();
        // The single instance is always marked for processing.
        toProcess.put(instancePID, true);
        Map<String, ExpressionCfgData> current = new HashMap<>();
        current.put(instancePID, currentEff);
        Map<String, ExpressionCfgData> next = new HashMap<>();
        next.put(instancePID, newEff);
        return build(context, references, models, instances, toProcess, current, next);
    }

    /**
     * Accepts Object because build's effectivity maps are raw. Null, any non-ExpressionCfgData
     * value and a null exprCompiledForm all give "".
     */
    private static String compiledForm(Object data) {
        if (data instanceof ExpressionCfgData && ((ExpressionCfgData) data).exprCompiledForm != null) {
            return ((ExpressionCfgData) data).exprCompiledForm;
        }
        return "";
    }
}
