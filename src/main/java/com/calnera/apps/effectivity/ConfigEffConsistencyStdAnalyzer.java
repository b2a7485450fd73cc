/*
 * Runs a standard consistency check between the effectivities of configured instances and the
 * options and evolution filters of the models they use. analyze() drives a fixed chain of steps
 * that share state through the inherited dataBundle, analysis and dataLoader. Instances without a
 * variant part are settled as consistent early. Models, criteria, filter compiled forms, options
 * and option domains are then read or loaded. Finally each model/option pair is checked. Instances
 * with an evolution part are split into manuf-plan-only and model-version groups. Instances
 * without one are judged against every filter of the default evolution axis, and
 * shouldStopAnalysis() is polled between checks to end early.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 *
 * Class for the Standard Effectivity Consistency Analysis
 *
 */
class ConfigEffConsistencyStdAnalyzer extends ConfigAbstractEffConsistencyAnalyzer {
    /**
     * Built once in the constructor from a new ConfigurationNavFactory and used only by
     * readUsedCriteriaForInstancesWithEvolution to read the enabled criteria of compiled forms.
     */
    private IConfigExpressionsEngineServices configExprEngineServices;
    /**
     * Chooses which filter type is preloaded for instances without an evolution part and which
     * filters judge them; a value other than MODEL_VERSION or MANUFACTURING_PLAN preloads nothing
     * for them and leaves their verdict at false in analyzeInstanceWithNoEvolPart.
     */
    private IConfigEffectivityAnalysisServices.EvolutionAxisType defaultEvolAxis;

    ConfigEffConsistencyStdAnalyzer(Context context, Map<String, String> objPIDs, IConfigExpressionServices.CfgExpressionView view, boolean bFullAnalyzeReporting,
        IConfigEffectivityAnalysisServices.EvolutionAxisType defaultEvolAxis)
        throws Exception {
        super(context, objPIDs, view, bFullAnalyzeReporting);

        this.defaultEvolAxis = defaultEvolAxis;
        ConfigurationNavFactory configNavFactory = new ConfigurationNavFactory();
        configExprEngineServices = configNavFactory.getIConfigExpressionsEngineServices();
    }

    @Override
    IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis analyze() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "analyze");

        ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Starting a standard analysis on " + instancePIDsYetToAnalyze.size() + " instances");

        // The order of steps matters: each step reads maps filled by earlier ones. For example,
        // getFilterTypesToLoadToModelPIDs needs instancePIDsToUsedModelPIDs from
        // readModelPIDsFromInstCompiledForms, and performAnalysis needs option compiled forms from
        // loadUsedOptions. The early report steps mark settled instances as analyzed before later
        // steps ask for the yet-to-analyze instances.
        reportConsistentInstWithoutEff();
        readDomainsFromInstCompiledForms();
        reportConsistentInstWithoutVariantPart();
        readModelPIDsFromInstCompiledForms();
        readUsedCriteriaForInstancesWithEvolution();
        loadEvolCriterionFilters();
        loadUsedOptions();
        performAnalysis();

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");

        // The inherited analysis object is filled in place by every step, including
        // consistentInstances and the reported inconsistencies.
        return analysis;
    }

    private void reportConsistentInstWithoutVariantPart() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "reportConsistentInstWithoutVariantPart");

        Collection<ConfigEffConsistencyDataBundle.InstanceData> instances = dataBundle.getInstancesYetToAnalyze();
        for (ConfigEffConsistencyDataBundle.InstanceData instanceData : instances) {
            String instPID = instanceData.physicalid;
            // An effectivity without a variant part is treated as consistent with every option, so
            // the instance is added to consistentInstances and marked analyzed before any model or
            // option is loaded for it.
            boolean hasNoVariantInEffectivity = (instanceData.hasVariant() == false);
            if (hasNoVariantInEffectivity) {
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Instance PID: " + instPID + " does not have a variant part in its effectivity and hence is considered as consistent");
                analysis.consistentInstances.add(instPID);
                dataBundle.setInstanceAsAnalyzed(instPID);
            }
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void readModelPIDsFromInstCompiledForms() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "readModelPIDsFromInstCompiledForms");

        Collection<ConfigEffConsistencyDataBundle.InstanceData> instanceDatas = dataBundle.getInstancesYetToAnalyze();
        for (ConfigEffConsistencyDataBundle.InstanceData instanceData : instanceDatas) {
            String instPID = instanceData.physicalid;
            String compiledForm = instanceData.compiledForm;

            // Asks which models the compiled form valuates in the inherited view. An instance
            // whose form valuates no model gets no entry in instancePIDsToUsedModelPIDs.
            String[] modelPIDs = configExpressionAnalysisServices.getModelPIDsValuatedInExpression(compiledForm, view);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The instance " + instPID + " is using the Models: " + Arrays.asList(modelPIDs));
            for (String modelPID : modelPIDs) {
                // One instance may use several models, so each instance keeps a set; putIfAbsent
                // creates a single ModelData per model and keeps the first one on later hits.
                dataBundle.instancePIDsToUsedModelPIDs.computeIfAbsent(instPID, k -> new HashSet<>()).add(modelPID);
                dataBundle.modelPIDsToData.putIfAbsent(modelPID, new ConfigEffConsistencyDataBundle.ModelData(modelPID));
            }
        }

        // Called once, after every instance's model set is complete.
        dataBundle.fillModelPIDsToInstancePIDs();

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void readUsedCriteriaForInstancesWithEvolution() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "readUsedCriteriaForInstancesWithEvolution");

        // Only instances with an evolution part are sent to the engine, batched in a single call
        // keyed by instance PID.
        Map<String, String> instPIDsToCompiledForms = new HashMap<>();

        for (ConfigEffConsistencyDataBundle.InstanceData instanceData : dataBundle.getInstancesWithEvolution()) {
            String compiledForm = instanceData.compiledForm;
            instPIDsToCompiledForms.put(instanceData.physicalid, compiledForm);
        }

        // With no evolution instance the engine is not called and criteriaInEffectivity keeps its
        // previous value on every instance.
        if (instPIDsToCompiledForms.isEmpty()) {
            ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
            return;
        }

        Map<String, List<Criteria>> instPIDsToCriteriaIDs = configExprEngineServices.getEnabledCriteriaFromCompiledForm(context, instPIDsToCompiledForms);
        for (Map.Entry<String, List<Criteria>> entry : instPIDsToCriteriaIDs.entrySet()) {
            // Each returned key is looked up in instancePIDsToData, so the engine is expected to
            // answer only with PIDs that were sent; the list replaces any earlier criteria.
            dataBundle.instancePIDsToData.get(entry.getKey()).criteriaInEffectivity = entry.getValue();
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The instance " + entry.getKey() + " is using the criteria: " + entry.getValue());
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void loadEvolCriterionFilters() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "loadEvolCriterionFilters");

        // The loading plan (filter type to model PIDs) is built first so that all filter compiled
        // forms are fetched in one dataLoader call. The later MV and MP checks read
        // modelVersionPIDsToFilterBinaries and manufPlanPIDsToFilterBinaries from the bundle's
        // ModelData.
        Map<ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad, Set<String>> filterTypeToLoadToModelPIDs = getFilterTypesToLoadToModelPIDs();

        Map filterTypeToModelPIDsToPIDsToCompiledForms = dataLoader
            .loadAllEvolFilterCompiledFormsFromModels(filterTypeToLoadToModelPIDs);

        dataBundle.setEvolCritFilterCompiledForms(filterTypeToModelPIDsToPIDsToCompiledForms);

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private Map<ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad, Set<String>> getFilterTypesToLoadToModelPIDs() {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "getFilterTypesToLoadToModelPIDs");

        // Both flags compare the same enum value, so at most one is true.
        boolean hasModelVersionAxis = (defaultEvolAxis == IConfigEffectivityAnalysisServices.EvolutionAxisType.MODEL_VERSION);
        boolean hasManufacturingPlanAxis = (defaultEvolAxis == IConfigEffectivityAnalysisServices.EvolutionAxisType.MANUFACTURING_PLAN);

        // The filter type of the default axis gets an empty set up front, so the non-evolution
        // branch below can call get() on it directly.
        Map<ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad, Set<String>> filterTypesToLoadToModelPIDs = new HashMap<>();
        if (hasModelVersionAxis) {
            filterTypesToLoadToModelPIDs.put(ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad.MODEL_VERSIONS, new HashSet<>());
        }
        else if (hasManufacturingPlanAxis) {
            filterTypesToLoadToModelPIDs.put(ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad.MANUF_PLANS, new HashSet<>());
        }

        Collection<ConfigEffConsistencyDataBundle.InstanceData> instancesYetToAnalyze = dataBundle.getInstancesYetToAnalyze();
        for (ConfigEffConsistencyDataBundle.InstanceData instanceData : instancesYetToAnalyze) {
            String instPID = instanceData.physicalid;
            boolean instHasEvol = instanceData.hasEvolution();
            Set<String> usedModelPIDs = dataBundle.instancePIDsToUsedModelPIDs.get(instPID);

            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The instance " + instPID + " has evolution? " + instHasEvol);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Used Models " + usedModelPIDs);

            if (instHasEvol) {
                boolean instHasMV = instanceData.hasModelVersion();
                boolean instHasMP = instanceData.hasManufPlan();

                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The instance's eff has MV? " + instHasMV + ", has MP? " + instHasMP);
                // An evolution instance with a manuf plan but no model version needs the MP
                // filters of its models even when the default axis is MODEL_VERSION, hence
                // computeIfAbsent. Instances with a model version add nothing, because their check
                // works on option and instance forms alone.
                if (instHasMV == false && instHasMP) {
                    filterTypesToLoadToModelPIDs.computeIfAbsent(ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad.MANUF_PLANS, k -> new HashSet<>()).addAll(usedModelPIDs);
                }
            }
            else {
                // Example: default axis MODEL_VERSION and an instance without evolution using
                // models A and B give MODEL_VERSIONS -> {A, B}. All model versions of both models
                // are then loaded, and each option is later intersected with every one of them.
                if (hasModelVersionAxis) {
                    ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "We will load all the Model Versions from the Models " + usedModelPIDs);
                    filterTypesToLoadToModelPIDs.get(ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad.MODEL_VERSIONS).addAll(usedModelPIDs);
                }
                else if (hasManufacturingPlanAxis) {
                    ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "We will load all the Manuf Plans from the Models " + usedModelPIDs);
                    filterTypesToLoadToModelPIDs.get(ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad.MANUF_PLANS).addAll(usedModelPIDs);
                }
            }
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");

        return filterTypesToLoadToModelPIDs;
    }

    private void loadUsedOptions() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "loadUsedOptions");

        // Option PIDs must be stored per instance before loadOptionsData gathers them from the
        // instances.
        readOptionPIDsFromInstCompiledForms();
        loadOptionsData();

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void readOptionPIDsFromInstCompiledForms() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "readOptionPIDsFromInstCompiledForms");

        // For each used model, only the compiled forms of the still-pending instances using it are
        // passed on, and the per-instance option PIDs found for that model are stored.
        for (Map.Entry<String, Set<String>> entry : dataBundle.getUsedModelPIDsToInstancesYetToAnalyze().entrySet()) {
            String modelPID = entry.getKey();
            Set<String> instPIDs = entry.getValue();
            setUsedOptions(modelPID, getUsedOptionsPerInstance(modelPID, dataBundle.getSpecificInstancePIDsToCompiledForms(instPIDs)));
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    /**
     * Stores each instance's options under the model key, so an instance using two models keeps
     * one option set per model; put replaces an earlier set for the same model.
     */
    private void setUsedOptions(String modelPID, Map<String, Set<String>> instPIDsToUsedOptionPIDs) {
        for (Map.Entry<String, Set<String>> entry : instPIDsToUsedOptionPIDs.entrySet()) {
            String instPID = entry.getKey();
            Set<String> usedOptionPIDs = entry.getValue();
            // Every instance PID returned for the model is expected to exist in
            // instancePIDsToData.
            dataBundle.instancePIDsToData.get(instPID).modelPIDsToUsedOptions.put(modelPID, usedOptionPIDs);
        }
    }

    private void loadOptionsData() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "loadOptionsData");

        // Flattens each pending instance's per-model option sets into one distinct set, so an
        // option used by many instances or models is loaded only once.
        Set<String> optionPIDs = dataBundle.getInstancesYetToAnalyze().stream()
            .map(data -> data.modelPIDsToUsedOptions.values())
            .flatMap(Collection::stream)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());

        // With no used option nothing is loaded and no domain is read.
        if (optionPIDs.isEmpty()) {
            ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
            return;
        }

        ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Loading options: " + optionPIDs);

        Map<String, String> optionPIDsToCompiledForms = dataLoader.loadOptionsCompiledForm(optionPIDs);
        // readOptionsDomains below reads each OptionData.compiledForm from optionPIDsToData, so
        // the compiled forms must be stored first.
        dataBundle.setOptionCompiledForms(optionPIDsToCompiledForms);

        readOptionsDomains(optionPIDs);

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void readOptionsDomains(Set<String> optionPIDs) throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "readOptionsDomains");

        for (String optionPID : optionPIDs) {
            ConfigEffConsistencyDataBundle.OptionData optionData = dataBundle.optionPIDsToData.get(optionPID);
            // The domains valuated in the option's binary form are kept as a set on the option, so
            // duplicates returned by the service collapse.
            IConfigExpressionServices.CfgDomain[] domains = configExpressionServices.getValuatedDomainsFromBinary(optionData.compiledForm, false);
            optionData.domains = new HashSet<>(Arrays.asList(domains));
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void performAnalysis() throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "performAnalysis");

        // Loops over models, then over options within a model. For each option, instances with an
        // evolution part are checked before those without one.
        Map<String, Set<String>> modelPIDsToUsedInstPIDs = dataBundle.getUsedModelPIDsToInstancesYetToAnalyze();
        for (Map.Entry<String, Set<String>> entryPerModel : modelPIDsToUsedInstPIDs.entrySet()) {
            String modelPID = entryPerModel.getKey();
            ConfigEffConsistencyDataBundle.ModelData modelData = dataBundle.modelPIDsToData.get(modelPID);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Analyzing the consistency regarding the Model PID: " + modelPID);
            Map<String, Set<String>> optPIDsToInstPIDsUsingOptPerModel = dataBundle.getOptPIDsToInstPIDsUsingOptPerModel(modelPID, entryPerModel.getValue());
            for (Map.Entry<String, Set<String>> entryPerOpt : optPIDsToInstPIDsUsingOptPerModel.entrySet()) {
                String optionPID = entryPerOpt.getKey();
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Analyzing the consistency regarding the option PID: " + optionPID);
                Set<String> instPIDs = entryPerOpt.getValue();
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", instPIDs.size() + " instances are using the option in their effectivities");
                analyzeInstancesWithEvolPart(modelData, optionPID, instPIDs);

                // The inner break only leaves the option loop, so the model loop repeats the check
                // below to stop as well.
                if (shouldStopAnalysis()) {
                    break;
                }

                analyzeInstanceWithNoEvolPart(modelData, optionPID, instPIDs);
                if (shouldStopAnalysis()) {
                    break;
                }
            }

            if (shouldStopAnalysis()) {
                break;
            }
        }

        // Runs after an early stop too, so a stopped analysis still reports what was found up to
        // that point.
        reportAnalysisOutcome();
        reportConsistentInstances();

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void analyzeInstancesWithEvolPart(ConfigEffConsistencyDataBundle.ModelData modelData, String optionPID, Set<String> instPIDs) throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "analyzeInstancesWithEvolPart");

        // Keeps only the instances using this option whose effectivity has an evolution part.
        List<ConfigEffConsistencyDataBundle.InstanceData> instanceDatasWithEvol = dataBundle.getInstancesWithEvolutionIn(instPIDs);
        if (instanceDatasWithEvol.isEmpty()) {
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Nothing to analyze here, since no instance has an effectivity with an evolution part");
            ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
            return;
        }

        ConfigEffConsistencyDataBundle.OptionData optionData = dataBundle.optionPIDsToData.get(optionPID);
        ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Option " + optionPID + ", compiled form: " + optionData.compiledForm);

        // Manuf-plan-only instances are checked first, and if that already meets the stop
        // condition the model-version group is skipped. An evolution instance with neither a model
        // version nor a manuf plan falls into neither filter and gets no result here.
        analyzeInstancesWithMPOnly(modelData, optionData, instanceDatasWithEvol);
        if (shouldStopAnalysis()) {
            ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
            return;
        }

        analyzeInstancesWithMV(modelData, optionData, instanceDatasWithEvol);

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private void analyzeInstancesWithMPOnly(ConfigEffConsistencyDataBundle.ModelData modelData, ConfigEffConsistencyDataBundle.OptionData optionData,
        List<ConfigEffConsistencyDataBundle.InstanceData> instanceDatas) throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "analyzeInstancesWithMPOnly");

        // Only instances with a manuf plan and no model version; those having both are left to
        // analyzeInstancesWithMV.
        List<ConfigEffConsistencyDataBundle.InstanceData> instDatasWithOnlyMP = instanceDatas.stream()
            .filter(instData -> instData.hasModelVersion() == false && instData.hasManufPlan() == true)
            .collect(Collectors.toList());

        // Yields one boolean per manuf-plan-only instance, keyed by instance PID; only false
        // entries lead to a report.
        Map<String, Boolean> instPIDsToResults = areInstWithMPOnlyConsistent(modelData, instDatasWithOnlyMP, optionData.compiledForm);

        reportConsistencyResults(modelData, optionData.physicalid, instPIDsToResults);

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    private Map<String, Boolean> areInstWithMPOnlyConsistent(ConfigEffConsistencyDataBundle.ModelData modelData, List<ConfigEffConsistencyDataBundle.InstanceData> instDatasWithOnlyMP,
        String optionCompiledForm) throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "areInstWithMPOnlyConsistent");

        // An empty input gives an empty map, so reportConsistencyResults reports nothing.
        Map<String, Boolean> instPIDsToResults = new HashMap<>();
        if (instDatasWithOnlyMP.isEmpty()) {
            ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
            return instPIDsToResults;
        }

        // The Manuf Plan filters are read from the model data held by the data bundle
        ConfigEffConsistencyDataBundle.ModelData bundleModelData = dataBundle.modelPIDsToData.get(modelData.physicalid);

        // Example: MP filters F1 and F2 intersect the instance's form and F3 does not, so only F1
        // and F2 are kept. If the option intersects F1 but not F2, the result is false and the
        // instance is reported against this option. If no filter intersects, the instance is false
        // without looking at the option.
        for (ConfigEffConsistencyDataBundle.InstanceData instData : instDatasWithOnlyMP) {
            boolean instPIDConsistencyStatus;

            String instPID = instData.physicalid;
            String instCompiledForm = instData.compiledForm;
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Instance PID: " + instPID);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Instance compiled form: " + instCompiledForm);

            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "MP data : " + modelData.manufPlanPIDsToFilterBinaries.size());

            Set<String> manPlanBinariesMatchingWithEff = getMPFilterCompiledFormsMatchingWithEff(bundleModelData, instCompiledForm);
            if (manPlanBinariesMatchingWithEff.isEmpty()) {
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The instance " + instPID
                    + " is inconsistent because it has Manuf Plans on a Model X, but the variant part is using the Model Y");
                instPIDConsistencyStatus = false;
            }
            else {
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES",
                    "Let's check the consistency between the selected MP filter binaries and the option compiled form");

                instPIDConsistencyStatus = isOptionConsistentWithManufPlanFilters(optionCompiledForm, manPlanBinariesMatchingWithEff);
            }

            instPIDsToResults.put(instPID, instPIDConsistencyStatus);
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");

        return instPIDsToResults;
    }

    /**
     * Selects the MP filter binaries of the model that intersect the instance's compiled form.
     * Both sides are compared in CFG_EXPRVIEW_CURRENT whatever the inherited view is. The set
     * holds binaries, not MP PIDs, so two manuf plans with identical filters count once.
     */
    private Set<String> getMPFilterCompiledFormsMatchingWithEff(ConfigEffConsistencyDataBundle.ModelData modelData, String instCompiledForm) throws Exception {
        Set<String> manPlanBinariesMatchingWithEff = new HashSet<>();

        for (Map.Entry<String, String> mpPIDToFilterBinEntry : modelData.manufPlanPIDsToFilterBinaries.entrySet()) {
            String mpPID = mpPIDToFilterBinEntry.getKey();
            String mpFilterCompiledForm = mpPIDToFilterBinEntry.getValue();
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "MP PID: " + mpPID);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "MP filter bin: " + mpFilterCompiledForm);

            if (configExpressionAnalysisServices.isIntersect(mpFilterCompiledForm, instCompiledForm, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Intersection! The MP " + mpPID + " is included in the instance effectivity");
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "This MP filter will be used to check the consistency of the variant part");
                manPlanBinariesMatchingWithEff.add(mpFilterCompiledForm);
            }
        }
        return manPlanBinariesMatchingWithEff;
    }

    /**
     * Starts at true, so an empty filter set counts as consistent. It stops at the first filter
     * that does not intersect the option, since one miss already makes the result false.
     */
    private boolean isOptionConsistentWithManufPlanFilters(String optionCompiledForm, Set<String> manuPlanBinaries) throws Exception {
        boolean optCompiledFormIncludedByAMP = true;
        for (String mpFilterBinary : manuPlanBinaries) {
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "MP filter compiled form: " + mpFilterBinary);

            if (configExpressionAnalysisServices.isIntersect(mpFilterBinary, optionCompiledForm, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT) == false) {
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "No intersection! The MP filter binary does intersects with the option's compiled form, "
                    + "the instance's eff is inconsistent for this option");
                optCompiledFormIncludedByAMP = false;
                break;
            }
            else {
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Intersection! The MP filter binary intersects with the option's compiled form");
            }
        }
        if (optCompiledFormIncludedByAMP) {
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The instance's eff is consistant for this option");
        }

        return optCompiledFormIncludedByAMP;
    }

    /**
     * Runs the model-version check for every instance with a model version, whether or not it also
     * has a manuf plan, then reports the false results.
     */
    private void analyzeInstancesWithMV(ConfigEffConsistencyDataBundle.ModelData modelData, ConfigEffConsistencyDataBundle.OptionData optionData,
        List<ConfigEffConsistencyDataBundle.InstanceData> instanceDatas) throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "analyzeInstancesWithMV");

        List<ConfigEffConsistencyDataBundle.InstanceData> instDatasWithMV = instanceDatas.stream()
            .filter(instData -> instData.hasModelVersion())
            .collect(Collectors.toList());

        // The results come back as a list aligned by position with instDatasWithMV, so the
        // filtered list must keep its order.
        List<Boolean> isOptionIncludedInEffs = isOptionConsistentWithEffsWithMV(modelData.physicalid, instDatasWithMV, optionData);
        Map<String, Boolean> instPIDsToResults = new HashMap<>();
        // Pairs results with instances by index; the list is expected to hold exactly one entry
        // per instance.
        for (int i = 0; i < instDatasWithMV.size(); i++) {
            instPIDsToResults.put(instDatasWithMV.get(i).physicalid, isOptionIncludedInEffs.get(i));
        }

        reportConsistencyResults(modelData, optionData.physicalid, instPIDsToResults);

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    /**
     * Returns one boolean per instance in input order, and an empty list for empty input.
     */
    private List<Boolean> isOptionConsistentWithEffsWithMV(String modelPID, List<ConfigEffConsistencyDataBundle.InstanceData> instDatasWithMV, ConfigEffConsistencyDataBundle.OptionData optionData)
        throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "isOptionConsistentWithEffsWithMV");
        List<Boolean> isIncludingResults = new ArrayList<>();

        if (instDatasWithMV.isEmpty()) {
            ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
            return isIncludingResults;
        }

        //Check if option is allocated to any Model Version (MV)
        boolean isOptionAllocatedToAnyMV = optionData.isAllocatedToAnyMV();
        // When isAllocatedToAnyMV() is true, every instance gets false without calling the
        // expression service.
        if (isOptionAllocatedToAnyMV) {
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The option CF is on the generic domain CONFIG CHANGE. It means it is not allocated to any Model Version, "
                + "so isIncluding is set to false");
            instDatasWithMV.forEach(instData -> isIncludingResults.add(false));
        }
        else {
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Using the isEvolutionExpressionsIncludingByModel API on the view: " + view);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Option compiled form    should include    the instance compiled forms");
            List<String> instCompiledForms = new ArrayList<>();
            for (ConfigEffConsistencyDataBundle.InstanceData instanceData : instDatasWithMV) {
                // Instance forms come from the inherited instancePIDsToCompiledForms map, not from
                // InstanceData.compiledForm.
                instCompiledForms.add(instancePIDsToCompiledForms.get(instanceData.physicalid));
            }
            // One batched call asks, for the given model and the inherited view, whether the
            // option's form includes each instance form; the answers are appended in the same
            // order.
            isIncludingResults.addAll(configExpressionAnalysisServices.isEvolutionExpressionsIncludingByModel(optionData.compiledForm, instCompiledForms.toArray(new String[0]), modelPID, view));
        }

        ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "is including results: " + isIncludingResults);
        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
        return isIncludingResults;
    }

    /**
     * Only false entries lead to reportInconsistency. The map is a HashMap, so when the stop
     * condition hits mid-loop, which entries were reported before the break is not fixed.
     */
    private void reportConsistencyResults(ConfigEffConsistencyDataBundle.ModelData modelData, String optionPID, Map<String, Boolean> instPIDsToResults) {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "analyzeConsistencyResults");

        for (Map.Entry<String, Boolean> entry : instPIDsToResults.entrySet()) {
            String instPID = entry.getKey();

            if (instPIDsToResults.containsKey(instPID) == false) {
                continue;
            }

            if (!instPIDsToResults.get(instPID)) {
                reportInconsistency(modelData.physicalid, instPID, optionPID);
            }

            if (shouldStopAnalysis()) {
                break;
            }
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    /**
     * Gives one verdict per option that applies to every instance using it without an evolution
     * part. Those instances are not tied to a particular version or plan, so the option is judged
     * against every filter of the default axis of the model.
     */
    private void analyzeInstanceWithNoEvolPart(ConfigEffConsistencyDataBundle.ModelData modelData, String optionPID,
        Set<String> instPIDs) throws Exception {
        ConfigTrace.TraceIn("CFG_NAVSERVICES_TRACES", "analyzeInstanceWithNoEvolPart");

        List<ConfigEffConsistencyDataBundle.InstanceData> instanceDatasWithoutEvol = dataBundle.getInstancesWithoutEvolutionIn(instPIDs);
        if (instanceDatasWithoutEvol.isEmpty()) {
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Nothing to analyze here, since no instances have effectivities without an evolution part");
            ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
            return;
        }

        // Starts at false, so if the default axis is neither of the two handled values, every such
        // instance is reported inconsistent.
        boolean isOptionConsistentWithFilters = false;

        // The axis name only feeds the trace messages.
        String axisName = (defaultEvolAxis == IConfigEffectivityAnalysisServices.EvolutionAxisType.MODEL_VERSION)
            ? "Model Version"
            : (defaultEvolAxis == IConfigEffectivityAnalysisServices.EvolutionAxisType.MANUFACTURING_PLAN)
                ? "Manuf Plan"
                : "";
        ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Since we have instances with no evolution part, we will analyze the " + axisName + " filter compiled forms");
        ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Let's analyze the " + axisName + " compiled forms of the Model PID: " + modelData.physicalid);

        if (defaultEvolAxis == IConfigEffectivityAnalysisServices.EvolutionAxisType.MODEL_VERSION) {
            isOptionConsistentWithFilters = isOptionConsistentWithModelVersionFilters(modelData, optionPID);
        }
        else if (defaultEvolAxis == IConfigEffectivityAnalysisServices.EvolutionAxisType.MANUFACTURING_PLAN) {
            // MP filters are read from the bundle's ModelData for this model and turned into a
            // set, so identical binaries are tested once. Example: with plans P1 and P2, the
            // option must intersect both filters; a miss on P2 reports every non-evolution
            // instance against this option.
            ConfigEffConsistencyDataBundle.ModelData actualModelData = dataBundle.modelPIDsToData.get(modelData.physicalid);
            Set<String> manPlanBins = actualModelData.manufPlanPIDsToFilterBinaries.values().stream().collect(Collectors.toSet());
            ConfigEffConsistencyDataBundle.OptionData optionData = dataBundle.optionPIDsToData.get(optionPID);
            isOptionConsistentWithFilters = isOptionConsistentWithManufPlanFilters(optionData.compiledForm, manPlanBins);
        }

        // A single verdict covers the whole group, so either all these instances are reported for
        // this option or none is.
        if (!isOptionConsistentWithFilters) {
            for (ConfigEffConsistencyDataBundle.InstanceData instanceData : instanceDatasWithoutEvol) {
                reportInconsistency(modelData.physicalid, instanceData.physicalid, optionPID);
            }
        }

        ConfigTrace.TraceOut("CFG_NAVSERVICES_TRACES");
    }

    /**
     * Starts at true, so a model without model-version filters counts as consistent. Unlike the MP
     * checks, both sides are compared in the inherited view, and the loop stops at the first model
     * version whose filter does not intersect the option.
     */
    private boolean isOptionConsistentWithModelVersionFilters(ConfigEffConsistencyDataBundle.ModelData modelData, String optionPID) throws Exception {
        boolean isOptionConsistentWithFilters = true;

        ConfigEffConsistencyDataBundle.OptionData optionData = dataBundle.optionPIDsToData.get(optionPID);
        String optionCompiledForm = optionData.compiledForm;

        ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Option compiled form: " + optionCompiledForm);

        Collection<String> modelVersionBinaries = modelData.modelVersionPIDsToFilterBinaries.values();

        for (String modelVersionBinary : modelVersionBinaries) {
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "MV filter compiled form: " + modelVersionBinary);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "Using the isIntersect API on the view: " + view);
            ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "MV filter compiled form    should intersect with    the option compiled form");
            isOptionConsistentWithFilters = configExpressionAnalysisServices.isIntersect(modelVersionBinary, optionCompiledForm, view, view);
            if (isOptionConsistentWithFilters == false) {
                ConfigTrace.Trace("CFG_NAVSERVICES_TRACES", "The option PID: " + optionPID
                    + " has an effectivity that does not match the compiled form of one of the Model Versions");
                break;
            }
        }


        return isOptionConsistentWithFilters;
    }

}
