/*
 * Decides whether frozen evolution criteria block the effectivities of the instances in a
 * DataBundleForEvolAnalysis. Both analyses gather every model of the bundle and fetch its four
 * frozen filters. They then keep, per reference, only the slots of its enabled criteria and ask
 * the expression operation engine one of two things: whether the current forms intersect those
 * filters, or whether current and new forms differ (XOR) on them. Offending instances accumulate,
 * without duplicates, in one list kept across every call on the same analyzer.
 * mustRunImmutabilityChecksToDefineEffs is a separate gate that callers may consult first.
 */
package com.lanvebex.plm.config.expression.services.immutability;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.RefDataBundle;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.ConfigUnifiedEffectivitiesGraphImmutabilityServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.AlgoName;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;
import matrix.util.Pair;

/**
 * Immutability of the evolution part of effectivities: a frozen criterion of a model (a model version,
 * manufacturing plan, unit or xRevision in the model's "Frozen ... FCB" filters) may neither enter nor leave
 * an instance's effectivity. The twin of ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer for the
 * effectivities stored as ExpressionCfgData; the engine intersects the forms with the frozen filters.
 */
public class EvolutionEffectivityImmutabilityAnalyzer {

    private static final String LOGGER = "ConfigExpressionModeler";

    /** Who asks: Java services (the calling stack may exempt them) or a save from CATIA. */
    public enum ContextCall {
        JavaStack, SaveFromCATIA
    }

    /** Callers (class, methods) that define effectivities without immutability checks. */
    private static final Map<String, Set<String>> CALLERS_WITHOUT_CHECKS = Map.of(
            "com.lanvebex.enovia.configuration.modeler.Product", Set.of("copyCfgRules", "addAllocations"),
            "com.lanvebex.enovia.configuration.modeler.ConfigurationRule", Set.of("create"),
            "com.lanvebex.enovia.configuration.modeler.VariantValue", Set.of("createVariantValue"));

    /**
     * Fixed at construction and read only by mustRunImmutabilityChecksToDefineEffs.
     */
    private final ContextCall contextCall;

    /**
     * Nothing here clears this list, so a reused analyzer also reports instances from earlier
     * analyses. The getter returns the list itself.
     */
    private final List<String> instancesBreakingImmutability = new ArrayList<>();

    public EvolutionEffectivityImmutabilityAnalyzer(ContextCall contextCall) {
        this.contextCall = contextCall;
    }

    /** The instances found by the last analyses to hold or to change frozen criteria. */
    public List<String> getInstancesBreakingImmutability() {
        return instancesBreakingImmutability;
    }

    /**
     * False when immutability is disabled, structures are being synchronized or, for Java calls, a caller
     * in the stack defines effectivities without these checks.
     */
    public boolean mustRunImmutabilityChecksToDefineEffs(Context context) {
        // Structure synchronization or disabled immutability turns the checks off for either kind
        // of caller.
        if (GeneralImmutabilityServices.isSynchronizingStructures(context) || GeneralImmutabilityServices.isImmutabilityDisabled(context)) {
            return false;
        }
        if (contextCall == ContextCall.JavaStack) {
            // Any frame of the current thread's stack may match, and the first match ends the walk
            // with false.
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                if (CALLERS_WITHOUT_CHECKS.getOrDefault(frame.getClassName(), Set.of()).contains(frame.getMethodName())) {
                    ConfigTrace.Trace(LOGGER, "The caller " + frame + " does not need immutability checks to define effectivities");
                    return false;
                }
            }
        }
        return true;
    }

    public boolean doesAnyInstanceContainFrozenCriteria(Context context, DataBundleForEvolAnalysis data) throws Exception {
        // Always consults the bypass. It is true as soon as one instance maps to true, and an
        // empty bundle throws from the called method.
        return doInstancesContainFrozenCriteria(context, data, true).containsValue(Boolean.TRUE);
    }

    /**
     * Per instance of the bundle: does its current effectivity contain a frozen criterion of an enabled kind
     * (no effectivity contains every frozen criterion)?
     *
     * @param consultBypass whether a user allowed to bypass the checks gets false for every instance
     */
    public Map<String, Boolean> doInstancesContainFrozenCriteria(Context context, DataBundleForEvolAnalysis data, boolean consultBypass) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "doInstancesContainFrozenCriteria");
        try {
            // Here an empty bundle is an error even when the checks are off.
            // canReplaceCurrentEffsByNewOnes tests the flags first and then returns true.
            if (!data.hasDataToAnalyze()) {
                throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
            }
            Map<String, Boolean> result = new HashMap<>();
            // Instance ids of every reference, used both for the bypass query and for the
            // all-false answer.
            List<String> instancePIDs = new ArrayList<>();
            for (RefDataBundle refData : data.getRefPIDsToData().values()) {
                instancePIDs.addAll(refData.getInstancePIDsToCompiledForms().keySet());
            }
            // When the checks are off, or a bypass applies, every instance maps to false and
            // nothing is added to instancesBreakingImmutability.
            if (GeneralImmutabilityServices.isImmutabilityDisabled(context) || GeneralImmutabilityServices.isSynchronizingStructures(context)
                    || (consultBypass && !ConfigPandOService.mustExecuteAlgorithm(context, AlgoName.INST_CONTAIN_FROZEN_IMMUTABILITY_CHECKS, null, instancePIDs))) {
                for (String instancePID : instancePIDs) {
                    result.put(instancePID, false);
                }
                return result;
            }
            Map<String, List<String>> frozenFilters = getFrozenFilters(context, data);
            // One denied model filter aborts the whole analysis with a localized error before any
            // engine is created.
            if (ConfigUnifiedEffectivitiesGraphImmutabilityServices.isAnyFilterFrozenCriteriaDenied(frozenFilters)) {
                throw new CfgException(EnumCfgException.ErrorDeniedModelFilters, ConfigErrorMessageService.getNLSErrorMessage(context,
                        "ExpressionStringResource", "Expression.Error.DeniedModelFilters",
                        "Impossible to perform the operation. At least one attached model is inaccessible because it is belonging to a restricted collaborative space"));
            }
            IConfigExpressionOperationServices engine = getEngine(context);
            for (RefDataBundle refData : data.getRefPIDsToData().values()) {
                Map<String, List<String>> filters = getEnabledFilters(refData, frozenFilters);
                // Becomes true when any model keeps a non-empty filter in an enabled slot. An
                // instance with no current effectivity then counts as containing frozen criteria.
                // Example: model filters ["", "", "F", ""] with UNITS enabled give true, while
                // with only STATES enabled they give false.
                boolean frozenIfNoEffectivity = false;
                for (List<String> modelFilters : filters.values()) {
                    frozenIfNoEffectivity |= modelFilters.stream().anyMatch(filter -> !filter.isEmpty());
                }
                // Parallel lists: position i of instances, forms and the engine's answer refer to
                // the same instance.
                List<String> instances = new ArrayList<>();
                List<String> forms = new ArrayList<>();
                for (Map.Entry<String, Pair<String, String>> instance : refData.getInstancePIDsToCompiledForms().entrySet()) {
                    if (instance.getValue().getKey().isEmpty()) {
                        result.put(instance.getKey(), frozenIfNoEffectivity);
                    } else {
                        instances.add(instance.getKey());
                        forms.add(instance.getValue().getKey());
                    }
                }
                // The engine is called once per reference, and only when at least one instance
                // there has a non-empty current form.
                if (!forms.isEmpty()) {
                    // The loop reads answer i for instance i, so the engine's list must follow the
                    // order of forms.
                    List<Boolean> intersecting = engine.isEffIntersectingAFrozenCriteria(forms, filters);
                    for (int i = 0; i < instances.size(); i++) {
                        result.put(instances.get(i), intersecting.get(i));
                    }
                }
            }
            // Only instances mapped to true are recorded, in the HashMap's iteration order.
            for (Map.Entry<String, Boolean> instance : result.entrySet()) {
                if (instance.getValue() && !instancesBreakingImmutability.contains(instance.getKey())) {
                    instancesBreakingImmutability.add(instance.getKey());
                }
            }
            ConfigTrace.Trace(LOGGER, "Instances containing frozen criteria: " + result);
            return result;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /**
     * True when no instance's new effectivity differs from its current one on a frozen criterion of an
     * enabled kind (always true when the checks are off or the user may bypass them).
     */
    public boolean canReplaceCurrentEffsByNewOnes(Context context, DataBundleForEvolAnalysis data) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "canReplaceCurrentEffsByNewOnes");
        try {
            // When the checks are off or the bypass applies, the method returns true without
            // checking the bundle's emptiness and without recording anything. The bypass query
            // here passes reference ids, not instance ids.
            if (GeneralImmutabilityServices.isImmutabilityDisabled(context) || GeneralImmutabilityServices.isSynchronizingStructures(context)
                    || !ConfigPandOService.mustExecuteAlgorithm(context, AlgoName.SET_EVOLUTION_IMMUTABILITY_CHECKS,
                            new ArrayList<>(data.getRefPIDsToData().keySet()), null)) {
                return true;
            }
            if (!data.hasDataToAnalyze()) {
                throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
            }
            Map<String, List<String>> frozenFilters = getFrozenFilters(context, data);
            IConfigExpressionOperationServices engine = getEngine(context);
            // The loop goes on after the first failure, so every changing instance of every
            // reference gets recorded.
            boolean canReplace = true;
            for (RefDataBundle refData : data.getRefPIDsToData().values()) {
                List<String> instances = new ArrayList<>();
                List<String> currentForms = new ArrayList<>();
                List<String> newForms = new ArrayList<>();
                // Unlike the containment analysis, instances whose forms are "" are also sent to
                // the engine.
                for (Map.Entry<String, Pair<String, String>> instance : refData.getInstancePIDsToCompiledForms().entrySet()) {
                    instances.add(instance.getKey());
                    currentForms.add(instance.getValue().getKey());
                    newForms.add(instance.getValue().getValue());
                }
                // The three lists share positions. The engine sees only the enabled slots of each
                // of the reference's models.
                List<Boolean> changing = engine.isXORIntersectingWithFrozenCriteriaFilters(currentForms, newForms, getEnabledFilters(refData, frozenFilters));
                for (int i = 0; i < instances.size(); i++) {
                    if (changing.get(i)) {
                        canReplace = false;
                        if (!instancesBreakingImmutability.contains(instances.get(i))) {
                            instancesBreakingImmutability.add(instances.get(i));
                        }
                    }
                }
            }
            ConfigTrace.Trace(LOGGER, "Can replace the current effectivities: " + canReplace);
            return canReplace;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /** Per model of the bundle, the 4 frozen filters [model versions, manufacturing plans, units, xRevisions]. */
    private static Map<String, List<String>> getFrozenFilters(Context context, DataBundleForEvolAnalysis data) throws Exception {
        // The set merges models shared by several references, so each model's filters are
        // requested once.
        Set<String> models = new HashSet<>();
        for (RefDataBundle refData : data.getRefPIDsToData().values()) {
            models.addAll(refData.getModelPIDs());
        }
        // Each value is read as four slots in the order model versions, manufacturing plans,
        // units, xRevisions.
        return ConfigUnifiedEffectivitiesGraphImmutabilityServices.getFiltersFrozenCriteriaForModels(context, models);
    }

    /** Per model of the reference, its frozen filters of the criteria enabled on the reference ("" for the others). */
    private static Map<String, List<String>> getEnabledFilters(RefDataBundle refData, Map<String, List<String>> frozenFilters) {
        Map<String, List<String>> filters = new HashMap<>();
        for (String modelPID : refData.getModelPIDs()) {
            // A model missing from the map gets four empty filters, meaning nothing is frozen for
            // it.
            List<String> modelFilters = frozenFilters.getOrDefault(modelPID, Arrays.asList("", "", "", ""));
            List<String> enabled = Arrays.asList("", "", "", "");
            for (Criteria criterion : refData.getEnabledCriteria()) {
                // STATES maps to 0, MANUFACTURING_PLANS to 1 and UNITS to 2; anything else maps to
                // 3, which for the bundle's checked kinds means XREVISIONS. Example: with UNITS
                // enabled, frozen ["a", "b", "c", "d"] gives ["", "", "c", ""].
                int slot = criterion == Criteria.STATES ? 0 : criterion == Criteria.MANUFACTURING_PLANS ? 1 : criterion == Criteria.UNITS ? 2 : 3;
                // A null filter in an enabled slot becomes "".
                enabled.set(slot, modelFilters.get(slot) == null ? "" : modelFilters.get(slot));
            }
            filters.put(modelPID, enabled);
        }
        return filters;
    }

    private static IConfigExpressionOperationServices getEngine(Context context) throws Exception {
        // A new engine is built on each analysis call, from the XSD path and the current
        // decoupling setting.
        return ConfigServicesToolbox.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context),
                ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context));
    }
}
