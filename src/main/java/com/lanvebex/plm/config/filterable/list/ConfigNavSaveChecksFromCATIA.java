/*
 * Decides whether a save coming from CATIA may go ahead by checking effectivity changes, in a
 * pre-process call and a post-process call of validateEffectivities. fillMaps reads the caller's
 * reference, instance and effectivity attribute maps and fills in missing owners, pointed
 * instances, models, current compiled forms and reference data from the database. From these it
 * fills the instance fields: which instances need a new-frozen or a same-frozen check, their
 * current and new compiled forms, and each reference's configured entity, instances and models.
 * validateEffectivities passes those fields to EvolutionEffectivityImmutabilityAnalyzer, writes
 * failures back into the instance map, and in pre-process removes handled entries from the
 * caller's maps. It then checks xRevision unified effectivities on their own path. The fields
 * build up across calls and are never cleared, so a second call on the same object also sees what
 * earlier calls collected.
 */
package com.lanvebex.plm.config.filterable.list;

import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesSchemaValidator;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/** All the checks the Filterables does to check things during a save through CATIA Applciation */
public class ConfigNavSaveChecksFromCATIA {
    /**
     * Trace channel for detailed messages; LOGGERPCS below is used for the TraceIn/TraceOut
     * brackets and size counts around each processing phase.
     */
    static final private String LOGGER = "ConfigExpressionModeler";
    static final private String LOGGERPCS = "CfgImmutabilityChecks";
    /**
     * Set from the preprocess argument on every validateEffectivities call. In pre-process the
     * code queries current compiled forms from the database and defers instances whose parent
     * reference is also being created. Post-process handles mainly those deferred cases and skips
     * the query of current forms.
     */
    private boolean isPreProcess = true;
    /**
     * Gates only the frozen-criteria block of validateEffectivities; the input cleanup of
     * setNothingInstances and the xRevision unified effectivity block run whatever its value.
     */
    private boolean isSaveTransaction = true;
    /**
     * Becomes true when any effectivity carries a PointedModel1 key, or when queryReferences finds
     * a VPMCfgContext on a reference whose effectivity kind is not "0". While it stays false the
     * analyzer is not run at all.
     */
    private boolean isRealConfiguredReferences = false;
    /**
     * Instances to check with doesAnyInstanceContainFrozenCriteria: created instances, plus
     * existing ones whose other attributes also change. Instances under an xRevision reference are
     * removed from it by removexRevInstancesFromLegacyProcessing.
     */
    private Map<String, Boolean> instancePIDsToProcessNewFrozen = new HashMap<String, Boolean>();
    /**
     * Existing instances whose effectivity may change. validateEffectivities sets an entry to
     * false when the evolution part is unchanged, so only entries still true reach
     * canReplaceCurrentEffsByNewOnes.
     */
    private Map<String, Boolean> instancePIDsToProcessSameFrozen = new HashMap<String, Boolean>();
    /**
     * Created instances whose created parent reference has no "TRUE" V_hasConfigContext; they get
     * no check and are removed from the caller's instance map after a successful pre-process.
     */
    private HashSet<String> setNothingInstances = new HashSet<String>();
    /**
     * Keyed by reference physical id. It is filled either from a database query in queryReferences
     * or from input attributes alone in allNecessaryRefAttrsAreInInput, and it is passed to every
     * DataBundleForEvolAnalysis.build call.
     */
    private Map<String, IConfiguredEntity> refPIDsToConfiguredEntity = new HashMap<String, IConfiguredEntity>();
    /**
     * Model physical ids per reference, collected from an effectivity's PointedModelN keys in
     * fillMaps and from models attached through VPMCfgContext semantic relations in
     * queryContextSRs.
     */
    private Map<String, List<String>> refPIDsToModelPIDs = new HashMap<String, List<String>>();
    /**
     * Ordered list of instances per reference; the same-evolution comparison in
     * validateEffectivities walks this list for every reference.
     */
    private Map<String, List<String>> refPIDsToInstancePIDs = new HashMap<String, List<String>>();
    /**
     * Same content as refPIDsToInstancePIDs but as a set; removexRevInstancesFromLegacyProcessing
     * reads it to find all instances under an xRevision reference.
     */
    private Map<String, Set<String>> refPIDsToSetInstancePIDs = new HashMap<String, Set<String>>();
    /**
     * Compiled forms the instances have now. A created instance gets its new form, an existing one
     * its stored database value, and an instance created alone gets "".
     */
    private Map<String, IConfigExpressionServices.ExpressionCfgData> instancePIDsToCurrentEffs = new HashMap<String, IConfigExpressionServices.ExpressionCfgData>();
    /**
     * Compiled forms the save wants to set, taken from the instance's V_EffectivityCompiledForm
     * input. For alone existing instances without one in input, the current form is copied.
     */
    private Map<String, IConfigExpressionServices.ExpressionCfgData> instancePIDsToNewEffsToSet = new HashMap<String, IConfigExpressionServices.ExpressionCfgData>();
    /**
     * Reference id to the non-empty V_EffectivityKind sent in input; queryReferences lets it
     * override both effectivity kinds read from the database.
     */
    private Map<String, String> mapOfModifiedEffKindForRef = new HashMap<String, String>();
    /**
     * Updated instances that carry at least one attribute outside the configuration ones; such
     * instances get the new-frozen check in addition to the same-frozen one.
     */
    private Set<String> setOfGloballyModifiedInstances = new HashSet<String>();
    /**
     * Instances with CRUD "Create" reached through an effectivity; queryInstances leaves them out
     * of the database query because nothing is stored for them yet.
     */
    private Set<String> setOfCreatedInstances = new HashSet<String>();
    /**
     * References whose from[xRevisionContext] select is "TRUE"; their instances are taken out of
     * the frozen-criteria maps.
     */
    private Set<String> setOfxRevReferences = new HashSet<String>();
    /**
     * Filled with all instances of xRevision references during
     * removexRevInstancesFromLegacyProcessing.
     */
    private Set<String> setOfxRevInstances = new HashSet<String>();

    /**
     * Ctor
      */
    public ConfigNavSaveChecksFromCATIA() {
        ConfigTrace.TraceIn(LOGGER, "ConfigNavSaveChecksFromCATIA");
        ConfigTrace.TraceOut(LOGGER);
    }


    /** 
     * This function is called to check the immutability during a save operation in CATIA. In addition, other checks like relations must also be done in this operation. 
     * <ul><li> Pre process step: Do as much checks as possible regardless of other objects that my be either partly or even not entirely stored in the DB</li>  
     *     <li> Post process step: Do the other checks that need a full picture of the object they are about to save, possibly regardless of the state of the object in the DB</li></ul>
     *     <p>
     * @param context Context : In Param.
     * @param preprocess Boolean : In Param.
     * @param saveTransaction Boolean : In Param.
     * @param mapOfReferencesAttributes Map<String, Map<String, Object>> : In Param. 
     * @param mapOfInstancesAttributes Map<String, Map<String, Object>> : In Param. 
     * @param mapOfEffectivitiesAttributes Map<String, Map<String, Object>> : In Param. 
     * @param mapOfUEEffectivitiesAttributes Map<String, Map<String, Object>> : In Param. 
     * @return boolean true if the save can be done.
     * @throws Exception the exception which wraps a PLM message. 
     */
    public boolean validateEffectivities(matrix.db.Context context, Boolean preprocess, Boolean saveTransaction, Map<String, Map<String, Object>> mapOfReferencesAttributes, Map<String, Map<String, Object>> mapOfInstancesAttributes, Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, Map<String, Map<String, Object>> mapOfUEEffectivitiesAttributes) throws Exception {
        // The four input maps are keyed by physical id, and each value is a map of attribute name
        // to value. The method adds entries to the instance and unified effectivity maps and, in
        // pre-process, removes entries from the instance and effectivity maps, so the caller sees
        // these changes. Any exception inside the main try block turns into a false result rather
        // than propagating.
        ConfigTrace.TraceIn(LOGGERPCS, "validateEffectivities");
        ConfigTrace.Trace(LOGGERPCS, "Number of References    : " + mapOfReferencesAttributes.size());
        ConfigTrace.Trace(LOGGERPCS, "Number of Instances     : " + mapOfInstancesAttributes.size());
        ConfigTrace.Trace(LOGGERPCS, "Number of Effectivities : " + mapOfEffectivitiesAttributes.size());
        ConfigTrace.Trace(LOGGERPCS, "Number of UE Effectivities : " + mapOfUEEffectivitiesAttributes.size());
        this.isPreProcess = preprocess;
        ConfigTrace.Trace(LOGGER, "is pre process step : " + isPreProcess);
        this.isSaveTransaction = saveTransaction;
        ConfigTrace.Trace(LOGGER, "is Save transaction : " + isSaveTransaction);
        // printInput loops over all four maps, so it runs only when tracing is on for LOGGER.
        if (ConfigTrace.areTracesOn(LOGGER)) {
            printInput(mapOfReferencesAttributes, mapOfInstancesAttributes, mapOfEffectivitiesAttributes, mapOfUEEffectivitiesAttributes);
        }

        ConfigTrace.TraceIn(LOGGERPCS, "ImmutabilityChecks");
        boolean isImmutabilityValidated = true;
        try {
            HashSet<String> setOfEffectivityPIDsToProcess;
            ConfigContextUtil contextUserAgent = null;
            try {
                // The user agent context is used only while fillMaps reads and queries data. The
                // finally block closes it even when fillMaps throws, so the analyzer and validator
                // calls that follow run under the caller's context.
                contextUserAgent = ConfigContextUtil.switchToUserAgent(context, LOGGER);
                // fillMaps returns the effectivity ids whose instances were queued for checking in
                // this phase; they are removed from the caller's effectivity map after a
                // successful pre-process.
                setOfEffectivityPIDsToProcess = fillMaps(context, mapOfReferencesAttributes, mapOfInstancesAttributes, mapOfEffectivitiesAttributes);
            } finally {
                if (contextUserAgent!=null)
                    contextUserAgent.close();
            }

            ConfigTrace.TraceIn(LOGGERPCS, "Immutability");
            if (isSaveTransaction) {
                // Frozen-criteria checks need all of the following: a save transaction, the CATIA
                // immutability flag enabled for this context, at least one queued instance, at
                // least one configured reference, and the analyzer's own go-ahead.
                IConfigFlagManager immutabilityChecksFlag = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ENABLE_IMMUTABILITY_CHECKS_CATIA);
                if (immutabilityChecksFlag.isParameterEnabled(context)) {
                    if (instancePIDsToProcessNewFrozen.size() > 0 || instancePIDsToProcessSameFrozen.size() > 0) {
                        if (isRealConfiguredReferences) {
                            EvolutionEffectivityImmutabilityAnalyzer analyzer = new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.SaveFromCATIA);
                            if (analyzer.mustRunImmutabilityChecksToDefineEffs(context)) {
                                // New-frozen check: created instances, and updated ones with
                                // non-configuration changes, must not contain frozen criteria in
                                // their effectivity.
                                if (instancePIDsToProcessNewFrozen.size() > 0) {
                                    DataBundleForEvolAnalysis evolutionDataToCheckNewFrozen = null;
                                    evolutionDataToCheckNewFrozen = DataBundleForEvolAnalysis.build(context, refPIDsToConfiguredEntity, refPIDsToModelPIDs, refPIDsToInstancePIDs, instancePIDsToProcessNewFrozen, instancePIDsToCurrentEffs, instancePIDsToNewEffsToSet);
                                    if (evolutionDataToCheckNewFrozen.hasDataToAnalyze()) {
                                        ConfigTrace.Trace(LOGGER, "There is first data to analyze regarding the immutability");
                                        ConfigTrace.Trace(LOGGER, "List of instances to check here");
                                        for (String notifiedPID : instancePIDsToProcessNewFrozen.keySet()) {
                                            if (instancePIDsToProcessNewFrozen.get(notifiedPID)) {
                                                ConfigTrace.Trace(LOGGER, "   instance PID : " + notifiedPID);
                                            }
                                        }
                                        // doesAnyInstanceContainFrozenCriteria returns true on a
                                        // violation, so the result is negated. The analyzer keeps
                                        // the offending ids for getInstancesBreakingImmutability.
                                        isImmutabilityValidated = !analyzer.doesAnyInstanceContainFrozenCriteria(context, evolutionDataToCheckNewFrozen);
                                    }
                                } else {
                                    ConfigTrace.Trace(LOGGER, "No new created instance to check");
                                }

                                // The same-frozen step runs only if the new-frozen step passed or
                                // was skipped; a first failure already forbids the save.
                                if (isImmutabilityValidated) {
                                    if (instancePIDsToProcessSameFrozen.size() > 0) {
                                        IConfigExpressionAnalysisServices getExpressionAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
                                        DataBundleForEvolAnalysis evolutionDataToCheckDiffFrozen = null;
                                        Map<String, Boolean> mapOfInstancesWithSameEvolution = new HashMap<String, Boolean>();
                                        // Walks every instance of every reference, not only the
                                        // same-frozen ones. So created instances can also land in
                                        // mapOfInstancesWithSameEvolution when their current and
                                        // new forms match.
                                        for (Map.Entry<String, List<String>> entryRefToInst : refPIDsToInstancePIDs.entrySet()) {
                                            for (String updatedAndExistingInstance : entryRefToInst.getValue()) {
                                                IConfigExpressionServices.ExpressionCfgData currImpact = instancePIDsToCurrentEffs.getOrDefault(updatedAndExistingInstance, new IConfigExpressionServices.ExpressionCfgData());
                                                IConfigExpressionServices.ExpressionCfgData newImpact = instancePIDsToNewEffsToSet.getOrDefault(updatedAndExistingInstance, new IConfigExpressionServices.ExpressionCfgData());
                                                String currentCompiledForm = ConfigUtil.preventNull(currImpact.exprCompiledForm);
                                                String newCompiledForm = ConfigUtil.preventNull(newImpact.exprCompiledForm);
                                                ConfigTrace.Trace(LOGGER, "Current compiled form : " + currentCompiledForm);
                                                ConfigTrace.Trace(LOGGER, "New compiled form     : " + newCompiledForm);
                                                boolean areCompiledFormsEqualOnEvol = false;
                                                // Example: current "X" and new "X" are equal here at
                                                // once. If current "X" and new "Y" are both
                                                // non-empty, isEqualOnDomain decides on the
                                                // evolution domain. If one side is empty and the
                                                // other is not, the forms count as different.
                                                if (currentCompiledForm.equals(newCompiledForm)) {
                                                    ConfigTrace.Trace(LOGGER, "The current compiled form and the new are strictly equal");
                                                    areCompiledFormsEqualOnEvol = true;
                                                } else if (ConfigUtil.areAllNotNullAndNotEmpty(currentCompiledForm, newCompiledForm)) {
                                                    ConfigTrace.Trace(LOGGER, "Calling isEqualOnDomain");
                                                    areCompiledFormsEqualOnEvol = getExpressionAnalysisServices.isEqualOnDomain(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
                                                            currentCompiledForm, newCompiledForm, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                                                            IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
                                                }
                                                ConfigTrace.Trace(LOGGER, "areCompiledFormsEqualOnEvol : " + areCompiledFormsEqualOnEvol);
                                                if (areCompiledFormsEqualOnEvol) {
                                                    ConfigTrace.Trace(LOGGER,
                                                            "The instance " + updatedAndExistingInstance + " is not changing its evolution part. To allow the other type of modifications, we need to check if the evolution part does not contain frozen criteria");
                                                    // Instances whose evolution part is unchanged go to
                                                    // a separate map so that they get only the
                                                    // frozen-criteria test and not the replacement test.
                                                    mapOfInstancesWithSameEvolution.put(updatedAndExistingInstance, true);
                                                    // Setting false, instead of removing, keeps the key.
                                                    // The key is added even for instances that were not
                                                    // in the map, and the pre-process cleanup below
                                                    // walks these keys, so such instances are also
                                                    // removed from the caller's instance map.
                                                    instancePIDsToProcessSameFrozen.put(updatedAndExistingInstance, false);
                                                }
                                            }
                                        }
                                        // This bundle is built from the same-evolution map. It is
                                        // named like the first bundle but holds different
                                        // instances.
                                        DataBundleForEvolAnalysis evolutionDataToCheckNewFrozen = DataBundleForEvolAnalysis.build(context, refPIDsToConfiguredEntity, refPIDsToModelPIDs, refPIDsToInstancePIDs, mapOfInstancesWithSameEvolution, instancePIDsToCurrentEffs, instancePIDsToNewEffsToSet);
                                        // Built from the same-frozen map after the flips above, so
                                        // it reflects only the instances whose evolution part
                                        // really changes.
                                        evolutionDataToCheckDiffFrozen = DataBundleForEvolAnalysis.build(context, refPIDsToConfiguredEntity, refPIDsToModelPIDs, refPIDsToInstancePIDs, instancePIDsToProcessSameFrozen, instancePIDsToCurrentEffs, instancePIDsToNewEffsToSet);
                                        if (evolutionDataToCheckNewFrozen.hasDataToAnalyze()) {
                                            // Instances with an unchanged evolution part must
                                            // still be free of frozen criteria for their other
                                            // modifications to pass.
                                            isImmutabilityValidated = !analyzer.doesAnyInstanceContainFrozenCriteria(context, evolutionDataToCheckNewFrozen);
                                        }
                                        if (isImmutabilityValidated) {
                                            if (evolutionDataToCheckDiffFrozen.hasDataToAnalyze()) {
                                                ConfigTrace.Trace(LOGGER, "There is second data to analyze regarding the immutability");
                                                ConfigTrace.Trace(LOGGER, "List of instances to check here");
                                                for (String notifiedPID : instancePIDsToProcessSameFrozen.keySet()) {
                                                    if (instancePIDsToProcessSameFrozen.get(notifiedPID)) {
                                                        ConfigTrace.Trace(LOGGER, "   instance PID : " + notifiedPID);
                                                    }
                                                }
                                                // Here the analyzer returns true when the change is
                                                // allowed, so its result is used without negation.
                                                isImmutabilityValidated = analyzer.canReplaceCurrentEffsByNewOnes(context, evolutionDataToCheckDiffFrozen);
                                            }
                                        }
                                    } else {
                                        ConfigTrace.Trace(LOGGER, "No existing modified instance to check");
                                    }
                                } else {
                                    ConfigTrace.Trace(LOGGER, "No need to check further, save is already forbidden");
                                }
                                // Reached only when the analyzer actually ran. The
                                // "ImmutabilityCheck" = "Failed" marker is written into the
                                // caller's instance map, and only for failing ids that have an
                                // attribute map there.
                                if (!isImmutabilityValidated) { // fill the instances that break the immutability with information
                                    for (String instanceBreakingImmutability : analyzer.getInstancesBreakingImmutability()) {
                                        ConfigTrace.Trace(LOGGER, "Instance breaking immutability : " + instanceBreakingImmutability);
                                        Map<String, Object> attrsOfInstance = mapOfInstancesAttributes.get(instanceBreakingImmutability);
                                        if (attrsOfInstance != null) {
                                            attrsOfInstance.put("ImmutabilityCheck", "Failed");
                                        }
                                    }
                                }
                            } else {
                                ConfigTrace.Trace(LOGGER, "Immutability checks are turned off");
                            }
                        } else {
                            ConfigTrace.Trace(LOGGER, "Nothing to check as no configured reference was found");
                        }
                        // Cleanup happens only after success in pre-process. After a failure, or
                        // in post-process, the caller's maps keep every entry.
                        if (isImmutabilityValidated && isPreProcess) {
                            ConfigTrace.Trace(LOGGER, "cleaning up input maps from processed instances so that the post process has less things to do");
                            for (String processedEffPID : setOfEffectivityPIDsToProcess) {
                                mapOfEffectivitiesAttributes.remove(processedEffPID);
                                ConfigTrace.Trace(LOGGER, "   removing effectivity " + processedEffPID);
                            }
                            // Both frozen maps are walked, so every queued instance is removed,
                            // including those flipped to false above and those added to the
                            // same-frozen map by the comparison loop.
                            for (String notifiedPID : instancePIDsToProcessNewFrozen.keySet()) {
                                mapOfInstancesAttributes.remove(notifiedPID);
                                ConfigTrace.Trace(LOGGER, "   removing instance " + notifiedPID);
                            }
                            for (String notifiedPID : instancePIDsToProcessSameFrozen.keySet()) {
                                mapOfInstancesAttributes.remove(notifiedPID);
                                ConfigTrace.Trace(LOGGER, "   removing instance " + notifiedPID);
                            }
                        }
                    } else {
                        ConfigTrace.Trace(LOGGER, "No instance to check");
                    }
                } else {
                    ConfigTrace.Trace(LOGGER, "Immutability checks are disabled");
                }

            } else  {
                ConfigTrace.Trace(LOGGER, "The transaction is not Save, no immutability check");
            }
            ConfigTrace.TraceOut(LOGGERPCS);

            // Runs outside the save-transaction gate, so created instances needing no check are
            // removed in pre-process even when the frozen-criteria block was skipped.
            if (isImmutabilityValidated && isPreProcess) {
                ConfigTrace.Trace(LOGGER, "cleaning up input maps from instances on which nothing is done so that the post process has less things to do");
                for (String nothingAtAllPID : setNothingInstances) {
                    mapOfInstancesAttributes.remove(nothingAtAllPID);
                    ConfigTrace.Trace(LOGGER, "   removing instance " + nothingAtAllPID);
                }
            }

            ConfigTrace.TraceIn(LOGGERPCS, "xRevision effectivity integrity");
            // The xRevision path needs at least one unified effectivity and no earlier failure. It
            // runs for save and non-save transactions alike.
            if (mapOfUEEffectivitiesAttributes.size()>0 && isImmutabilityValidated) {
                if (isPreProcess) {
                    // Pre-process only enriches data. Old unified compiled forms and impacting
                    // criteria go into the instance attribute maps, and old model, context,
                    // expression and criteria values go into the unified effectivity maps, for the
                    // post-process validator to compare with the new ones.
                    retrieveOldUnifiedEffectivityData(context, true, mapOfInstancesAttributes);
                    retrieveOldUnifiedEffectivityData(context, false, mapOfUEEffectivitiesAttributes);
                } else {
                    ConfigUnifiedEffectivitiesSchemaValidator validator = new ConfigUnifiedEffectivitiesSchemaValidator();
                    // Instances being deleted are left out of the validator's input because they
                    // no longer exist in post-process; the caller's own map is left untouched.
                    Map<String, Map<String, Object>> mapOfInstancesAttrInSave = getInstancesAttributesFilteredForPostProcess(mapOfInstancesAttributes);
                    // The schema validator's result replaces the immutability result, so a failure
                    // here alone makes the method return false.
                    isImmutabilityValidated = validator.validateUnifiedEffectivities(context, mapOfInstancesAttrInSave, mapOfUEEffectivitiesAttributes);
                    if (!isImmutabilityValidated) {
                        ConfigTrace.Trace(LOGGER, "the xRevision effectivities to save break integrity");
                    }
                }
            }
            ConfigTrace.TraceOut(LOGGERPCS);

            if (!isImmutabilityValidated) {
                ConfigTrace.Trace(LOGGER, "We cannot set the expression for the filterables because at least one effectivity would add/remove frozen criterias if we set it");
            }
        } catch (Exception exception) {
            // Exceptions from queries, MQL commands, the analyzer or the validator are all
            // reported only through this trace. The caller just receives false.
            ConfigTrace.Trace(LOGGER, "ERROR: exception caught => " + exception);
            isImmutabilityValidated = false;
        }
        ConfigTrace.TraceOut(LOGGERPCS);
        if (isImmutabilityValidated) {
            if (isPreProcess) {
                ConfigTrace.Trace(LOGGER, "Checks during pre process are validated for immutability");
            } else {
                ConfigTrace.Trace(LOGGER, "Checks during post process are validated for immutability");
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
        return isImmutabilityValidated;
    }

    private Map<String, Map<String, Object>> getInstancesAttributesFilteredForPostProcess(Map<String, Map<String, Object>> mapOfInstancesAttributes) {
        // The result is a new HashMap that shares the inner attribute maps with the input. Entries
        // whose value is null are kept, and only a CRUD equal to "Delete" in any case drops an
        // entry. A non-String CRUD value raises ClassCastException, which validateEffectivities
        // turns into false.
        return mapOfInstancesAttributes.entrySet().stream()
                .filter(entry -> {
                    if (entry.getValue() != null) {
                        String pid = entry.getKey();
                        String crud = (String) entry.getValue().get("CRUD");
                        ConfigTrace.Trace(LOGGER, "CRUD value of instance " + pid + ": " + crud);
                        if (ConfigUtil.isNNullAndEqualsIgnoreCase(crud, "Delete")) {
                            ConfigTrace.Trace(LOGGER, "The instance is about to be physically deleted, we need to remove it from the data to analyze in the post process");
                            return false;
                        }
                    }
                    return true;
                })
                .collect(HashMap<String, Map<String, Object>>::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
    }

    private void printInput(Map<String, Map<String, Object>> mapOfReferencesAttributes, Map<String, Map<String, Object>> mapOfInstancesAttributes,
            Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, Map<String, Map<String, Object>> mapOfUEEffectivitiesAttributes) throws Exception {
        // Traces every non-empty attribute map of the four inputs, one line per attribute. Both
        // branches print the same text, so non-String values appear through their toString.
        ConfigTrace.TraceIn(LOGGER, "printInput");
        for (String refPID : mapOfReferencesAttributes.keySet()) {
            Map<String, Object> refAttributes = mapOfReferencesAttributes.get(refPID);
            if (refAttributes!=null && refAttributes.size()>0) {
                ConfigTrace.Trace(LOGGER, "Reference PID : " + refPID);
                for (String attrName : refAttributes.keySet()) {
                    Object attrValue = refAttributes.get(attrName);
                    if (attrValue!=null && (attrValue instanceof String)) {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + (String) attrValue);
                    } else {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + attrValue);
                    }
                }
            }
        }
        ConfigTrace.Trace(LOGGER, "");
        for (String instPID : mapOfInstancesAttributes.keySet()) {
            Map<String, Object> instAttributes = mapOfInstancesAttributes.get(instPID);
            if (instAttributes!=null && instAttributes.size()>0) {
                ConfigTrace.Trace(LOGGER, "Instance PID : " + instPID);
                for (String attrName : instAttributes.keySet()) {
                    Object attrValue = instAttributes.get(attrName);
                    if (attrValue!=null && (attrValue instanceof String)) {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + (String) attrValue);
                    } else {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + attrValue);
                    }
                }
            }
        }
        ConfigTrace.Trace(LOGGER, "");
        for (String effPID : mapOfEffectivitiesAttributes.keySet()) {
            Map<String, Object> effAttributes = mapOfEffectivitiesAttributes.get(effPID);
            if (effAttributes!=null && effAttributes.size()>0) {
                ConfigTrace.Trace(LOGGER, "Effectivity PID : " + effPID);
                for (String attrName : effAttributes.keySet()) {
                    Object attrValue = effAttributes.get(attrName);
                    if (attrValue!=null && (attrValue instanceof String)) {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + (String) attrValue);
                    } else {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + attrValue);
                    }
                }
            }
        }
        ConfigTrace.Trace(LOGGER, "");
        for (String effPID : mapOfUEEffectivitiesAttributes.keySet()) {
            Map<String, Object> effAttributes = mapOfUEEffectivitiesAttributes.get(effPID);
            if (effAttributes!=null && effAttributes.size()>0) {
                ConfigTrace.Trace(LOGGER, "UE Effectivity PID : " + effPID);
                for (String attrName : effAttributes.keySet()) {
                    Object attrValue = effAttributes.get(attrName);
                    if (attrValue!=null && (attrValue instanceof String)) {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + (String) attrValue);
                    } else {
                        ConfigTrace.Trace(LOGGER, "   Attribute name : " + attrName + "  Attribute value : " + attrValue);
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Order matters. First the effectivity inputs are completed and the kind changes and
     * other-attribute changes are recorded. Next the instances reached through an effectivity are
     * processed, then the instances not reached through one. The xRevision instances are removed
     * last, because that step needs the setOfxRevReferences filled by the queryReferences calls
     * before it.
     */
    private HashSet<String> fillMaps(Context context, Map<String, Map<String, Object>> mapOfReferencesAttributes, Map<String, Map<String, Object>> mapOfInstancesAttributes, Map<String, Map<String, Object>> mapOfEffectivitiesAttributes) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "fillMaps");

        // Returned to validateEffectivities: the effectivities whose instance was queued for a
        // check in this phase.
        HashSet<String> setOfEffectivityPIDsToProcess = new HashSet<String>();

        // Instances not reached by any effectivity, split by CRUD: "Create" goes to
        // processAloneNewInstances, "Update", and "Delete" in pre-process, go to
        // queryAloneExistingInstances.
        HashSet<String> setOfInstancePIDsToQueryAtInstance = new HashSet<String>();
        HashSet<String> setOfInstancePIDsToQueryAtReference = new HashSet<String>();
        // Instances reached through an effectivity with both instance and owner known; the loop
        // after the queries uses it to tell which instances are still unhandled.
        HashSet<String> setOfInstancePIDsToQueryAtEffectivity = new HashSet<String>();
        // References that must be loaded for the instances reached through an effectivity;
        // queryReferences loads them after the loop.
        HashSet<String> setOfReferenceToQuery = new HashSet<String>();

        // first, check the effectivities to see if they are all complete
        checkForMandatoryEffectivityAttributes(context, mapOfEffectivitiesAttributes);

        // check the modification of the Effectivity Kind on a reference
        checkForEffectivityKindModification(mapOfReferencesAttributes);

        // check the modification of the instances to see if other attribute than configuration ones are modified
        checkForInstanceModification(mapOfInstancesAttributes);

        // then loop on effectivities and fill maps at most with information in input for post process checks and essential minimum for the preprocess additional checks

        // get all information that are in input and see what is missing to possibly query it after
        for (String effectivityPID : mapOfEffectivitiesAttributes.keySet()) {
            // Effectivities with a null or empty attribute map are skipped entirely.
            // checkForMandatoryEffectivityAttributes has already tried to fill PointedInstance,
            // V_Owner and PointedModel keys for the others.
            Map<String, Object> effectivityAttributes = mapOfEffectivitiesAttributes.get(effectivityPID);
            if (effectivityAttributes!=null && effectivityAttributes.size()>0) {
                String instancePID = null;
                String newCompiledForm = null;
                String crudInstance = null;
                // PointedInstance counts only when it is a String. Otherwise instancePID stays
                // null and the effectivity contributes only its models, setting
                // isRealConfiguredReferences if it has any.
                Object instancePIDObj = effectivityAttributes.get("PointedInstance");
                if (instancePIDObj!=null && (instancePIDObj instanceof String)) {
                    instancePID = (String)instancePIDObj;
                }
                Map<String, Object> instanceAttributes = null;
                if (instancePID!=null)
                    instanceAttributes = mapOfInstancesAttributes.get(instancePID);
                // The instance's new compiled form and CRUD come only from the input instance map.
                // An instance absent from that map keeps both null, so it is treated as not
                // created and gets an empty new form.
                if (instanceAttributes!=null && instanceAttributes.size()>0) {
                    Object newCompiledFormObj = instanceAttributes.get("V_EffectivityCompiledForm");
                    if (newCompiledFormObj!=null && (newCompiledFormObj instanceof String)) {
                        newCompiledForm = (String)newCompiledFormObj;
                    }
                    Object crudInstanceObj = instanceAttributes.get("CRUD");
                    if (crudInstanceObj!=null && (crudInstanceObj instanceof String)) {
                        crudInstance = (String)crudInstanceObj;
                    }
                }
                String refPID = null;
                String crudReference = null;
                Object refPIDObj = effectivityAttributes.get("V_Owner");
                if (refPIDObj!=null && (refPIDObj instanceof String)) {
                    refPID = (String)refPIDObj;
                }
                // The owner's CRUD is read only if the reference itself is in the input map. A
                // reference absent from it is treated as existing.
                if (refPID!=null && !refPID.isEmpty()) {
                    Map<String, Object> referenceAttributes = mapOfReferencesAttributes.get(refPID);
                    if (referenceAttributes!=null && referenceAttributes.size()>0) {
                        Object crudRefObj = referenceAttributes.get("CRUD");
                        if (crudRefObj!=null && (crudRefObj instanceof String)) {
                            crudReference = (String)crudRefObj;
                        }
                    }
                }
                // Models are read from consecutive keys PointedModel1, PointedModel2, and so on.
                // The first missing or non-String key stops the loop. Example: with keys 1 and 2
                // present and 3 absent, two models are read; with keys 1 and 3 only, model 3 is
                // never read.
                HashSet<String> setOfModelsPIDs = new HashSet<String>();
                int modelIndex = 1;
                boolean isThereStillOneModel = true;
                while (isThereStillOneModel) {
                    Object modelPIDObj = effectivityAttributes.get("PointedModel" + modelIndex);
                    if (modelPIDObj!=null && (modelPIDObj instanceof String)) {
                        // A single model on any effectivity is enough to mark the save as touching
                        // configured references, even if the effectivity is skipped below for
                        // lacking an instance or an owner.
                        isRealConfiguredReferences = true;
                        String modelPID = (String)modelPIDObj;
                        setOfModelsPIDs.add(modelPID);
                    } else
                        isThereStillOneModel = false;
                    modelIndex++;
                }
                // An effectivity needs both its instance and its owner to be queued. Otherwise it
                // gets no check here and is not removed from the caller's map by the pre-process
                // cleanup.
                if (instancePID!=null && refPID!=null) {
                    setOfInstancePIDsToQueryAtEffectivity.add(instancePID);
                    
                    // In pre-process, a created instance is checked now only if its reference
                    // already exists. A created instance under a created reference waits for
                    // post-process, when the reference can be queried.
                    if (isPreProcess) {
                        if ("Create".equals(crudInstance)) {
                            // check the parent reference
                            if (crudReference!=null && "Create".equals(crudReference)) {
                                ConfigTrace.Trace(LOGGER, "The parent reference " + refPID + " is also being created, we leave it for postprocess");
                            } else {
                                setOfReferenceToQuery.add(refPID);
                                instancePIDsToProcessNewFrozen.put(instancePID, true);
                                setOfEffectivityPIDsToProcess.add(effectivityPID);
                            }
                        } else {
                            // need to check the immutability
                            setOfReferenceToQuery.add(refPID);
                            instancePIDsToProcessSameFrozen.put(instancePID, true);
                            setOfEffectivityPIDsToProcess.add(effectivityPID);
                            // Both checks apply when the update also changes non-configuration
                            // attributes: the new-frozen one on the effectivity as a whole and the
                            // same-frozen one on its change.
                            if (setOfGloballyModifiedInstances.contains(instancePID)) {
                                // we add it also to the checks done as new
                                instancePIDsToProcessNewFrozen.put(instancePID, true);
                                ConfigTrace.Trace(LOGGER, "   has modification for other attributes than configuration ones, first type of check is also necessary");
                            }
                        }
                    } else {
                        // Post-process handles only the case deferred in pre-process, a created
                        // instance under a created reference. Everything else was handled in
                        // pre-process or cannot be queried any more.
                        if ("Create".equals(crudInstance) && crudReference!=null && "Create".equals(crudReference)) {
                            ConfigTrace.Trace(LOGGER, "now in postprocess the query is possible on reference " + refPID + " to get necessary information");
                            setOfReferenceToQuery.add(refPID);
                            instancePIDsToProcessNewFrozen.put(instancePID, true);
                            setOfEffectivityPIDsToProcess.add(effectivityPID);
                        } else {
                            ConfigTrace.Trace(LOGGER, "in postprocess ignore this instance");
                        }
                    }

                    // These form entries are written for every instance reached through an
                    // effectivity, whichever phase or branch applied, and replace any entries from
                    // an earlier effectivity on the same instance.
                    IConfigExpressionServices.ExpressionCfgData newEffs = new IConfigExpressionServices.ExpressionCfgData();
                    if (newCompiledForm!=null)
                        newEffs.exprCompiledForm = newCompiledForm;
                    instancePIDsToNewEffsToSet.put(instancePID, newEffs);
                    IConfigExpressionServices.ExpressionCfgData currEffs = new IConfigExpressionServices.ExpressionCfgData();
                    instancePIDsToCurrentEffs.put(instancePID, currEffs);
                    // A created instance gets the same form as its current and new value, so the
                    // same-evolution comparison finds them equal. queryInstances skips it, since
                    // nothing is stored for it yet.
                    if ("Create".equals(crudInstance)) {
                        if (newCompiledForm!=null) {
                            currEffs.exprCompiledForm = newCompiledForm;
                        }
                        setOfCreatedInstances.add(instancePID);
                    }

                    // The list and the set are both created on first use. The list may receive the
                    // same instance again if several effectivities point to it, while the set
                    // holds it once.
                    List<String> listOfInstances = refPIDsToInstancePIDs.get(refPID);
                    if (listOfInstances==null) {
                        listOfInstances = new ArrayList<String>();
                        refPIDsToInstancePIDs.put(refPID, listOfInstances);
                    }
                    listOfInstances.add(instancePID);
                    Set<String> setOfInstances = refPIDsToSetInstancePIDs.get(refPID);
                    if (setOfInstances==null) {
                        setOfInstances = new HashSet<String>();
                        refPIDsToSetInstancePIDs.put(refPID, setOfInstances);
                    }
                    setOfInstances.add(instancePID);
                    List<String> listOfModels = refPIDsToModelPIDs.get(refPID);
                    if (listOfModels==null) {
                        listOfModels = new ArrayList<String>();
                        refPIDsToModelPIDs.put(refPID, listOfModels);
                    }
                    // setOfModelsPIDs takes this effectivity's models plus those already listed
                    // for the reference, and the whole set is then appended to the reference's
                    // list.
                    if (listOfModels.size()>0)
                        setOfModelsPIDs.addAll(listOfModels);
                    listOfModels.addAll(setOfModelsPIDs);
                }
            }
        }

        // Must follow the loop: it reads the current-form entries created there and skips the
        // instances recorded in setOfCreatedInstances.
        queryInstances(context);
        // Passing null instead of the model map means references whose V_EffectivityKind and
        // V_hasConfigContext are both in input are built without a query. It also means contexts
        // and models are not selected for them. Such references are never checked for an xRevision
        // graph.
        queryReferences(context, mapOfReferencesAttributes, setOfReferenceToQuery, null);

        // for the instances which are not pointed by an effectivity, we need to do that here
        for (String instancePID : mapOfInstancesAttributes.keySet()) {
            if (!setOfInstancePIDsToQueryAtEffectivity.contains(instancePID)) {
                String crud = null;
                Map<String, Object> instanceAttributes = null;
                if (instancePID!=null)
                    instanceAttributes = mapOfInstancesAttributes.get(instancePID);
                if (instanceAttributes!=null && instanceAttributes.size()>0) {
                    Object crudObj = instanceAttributes.get("CRUD");
                    if (crudObj!=null && (crudObj instanceof String)) {
                        crud = (String)crudObj;
                    }
                }
                if (crud!=null && crud.equals("Create"))
                    setOfInstancePIDsToQueryAtInstance.add(instancePID);
                else if (crud!=null && crud.equals("Update"))
                    setOfInstancePIDsToQueryAtReference.add(instancePID);
                else if (crud!=null && crud.equals("Delete") && isPreProcess)
                    setOfInstancePIDsToQueryAtReference.add(instancePID);
                else if (crud!=null && crud.equals("Delete") && !isPreProcess)
                    ConfigTrace.Trace(LOGGER, "in postprocess ignore this instance, its is not existing anymore and we can't query it anymore");
            }
        }
        // Existing alone instances are handled before new ones; both query their parent references
        // with the model map, so contexts and attached models are loaded for them.
        queryAloneExistingInstances(context, mapOfReferencesAttributes, setOfInstancePIDsToQueryAtReference, mapOfInstancesAttributes);
        processAloneNewInstances(context, setOfInstancePIDsToQueryAtInstance, mapOfInstancesAttributes, mapOfReferencesAttributes);
        // Must come last: it needs setOfxRevReferences filled by every queryReferences call above,
        // and it takes xRevision instances out of both frozen maps.
        removexRevInstancesFromLegacyProcessing();

        ConfigTrace.TraceOut(LOGGERPCS);
        return setOfEffectivityPIDsToProcess;
    }

    /**
     * Relationship type used with the V_Owner path to link a reference and its owned objects in
     * both directions, through the to[...] and from[...] selects below.
     */
    private static final String VPLMRel_PLMConnection = "VPLMrel/PLMConnection";

    /**
     * Only adds missing attributes to the effectivity maps and reports nothing to the caller;
     * effectivities that still lack data after the queries are skipped later by fillMaps.
     */
    private void checkForMandatoryEffectivityAttributes(Context context, Map<String, Map<String, Object>> mapOfEffectivitiesAttributes) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "checkForMandatoryEffectivityAttributes");
        ConfigTrace.Trace(LOGGERPCS, "mapOfEffectivitiesAttributes size : " + mapOfEffectivitiesAttributes.size());
        if (mapOfEffectivitiesAttributes.size()>0) {
            HashSet<String>setOfEffWithoutOwner = new HashSet<String>();
            HashSet<String>setOfEffWithoutInstOrModel = new HashSet<String>();
            for (String effectivityPID : mapOfEffectivitiesAttributes.keySet()) {
                Map<String, Object> effectivityAttributes = mapOfEffectivitiesAttributes.get(effectivityPID);
                if (effectivityAttributes!=null && effectivityAttributes.size()>0) {
                    Object pointedInstanceObj = effectivityAttributes.get("PointedInstance");
                    ConfigTrace.Trace(LOGGER, "Pointed instance " + pointedInstanceObj);
                    // A missing instance and a missing first model land in the same set because
                    // both are found through the effectivity's semantic relations; a set avoids
                    // querying one effectivity twice.
                    if (pointedInstanceObj==null) {
                        ConfigTrace.Trace(LOGGER, "effectivity " + effectivityPID + " does not have its instance");
                        setOfEffWithoutInstOrModel.add(effectivityPID);
                    }
                    // A missing owner is found directly from the effectivity object, without going
                    // through semantic relations.
                    Object refObj = effectivityAttributes.get("V_Owner");
                    if (refObj==null) {
                        ConfigTrace.Trace(LOGGER, "effectivity " + effectivityPID + " does not have its reference");
                        setOfEffWithoutOwner.add(effectivityPID);
                    }
                    Object pointedModelObj = effectivityAttributes.get("PointedModel1");
                    if (pointedModelObj==null) {
                        ConfigTrace.Trace(LOGGER, "effectivity " + effectivityPID + " does not have its Model");
                        setOfEffWithoutInstOrModel.add(effectivityPID);
                    }
                }
            }
            if (setOfEffWithoutOwner.size()>0) {
                // we can use a query directly on the physical id
                queryEffOwners(context, mapOfEffectivitiesAttributes, setOfEffWithoutOwner);
            }
            if (setOfEffWithoutInstOrModel.size()>0) {
                // here we have to go through SRs
                queryEffSRs(context, mapOfEffectivitiesAttributes, setOfEffWithoutInstOrModel);
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Records only non-empty String values of V_EffectivityKind found in input; queryReferences
     * then uses them in place of the kinds read from the database.
     */
    private void checkForEffectivityKindModification(Map<String, Map<String, Object>> mapOfReferencesAttributes) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "checkForEffectivityKindModification");
        ConfigTrace.Trace(LOGGERPCS, "mapOfReferencesAttributes size : " + mapOfReferencesAttributes.size());
        if (mapOfReferencesAttributes.size()>0) {

            for (String refPID : mapOfReferencesAttributes.keySet()) {
                Map<String, Object> refAttributes = mapOfReferencesAttributes.get(refPID);
                if (refAttributes!=null && refAttributes.size()>0) {
                    String effKind = null;
                    Object effKindObj = refAttributes.get("V_EffectivityKind");
                    if (effKindObj!=null && (effKindObj instanceof String))
                        effKind = (String)effKindObj;
                    if (effKind!=null && !effKind.isEmpty()) {
                        ConfigTrace.Trace(LOGGER, "The attribute V_EffectivityKind of the reference " + refPID + " is being set to " + effKind);
                        mapOfModifiedEffKindForRef.put(refPID, effKind);
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Only "Update" instances are inspected. A created or deleted instance never enters
     * setOfGloballyModifiedInstances.
     */
    private void checkForInstanceModification(Map<String, Map<String, Object>> mapOfInstancesAttributes) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "checkForInstanceModification");
        ConfigTrace.Trace(LOGGERPCS, "mapOfInstancesAttributes size : " + mapOfInstancesAttributes.size());
        if (mapOfInstancesAttributes.size()>0) {

            for (String instPID : mapOfInstancesAttributes.keySet()) {
                Map<String, Object> instAttributes = mapOfInstancesAttributes.get(instPID);
                if (instAttributes!=null && instAttributes.size()>0) {
                    String crud = null;
                    Object crudObj = instAttributes.get("CRUD");
                    if (crudObj!=null && (crudObj instanceof String))
                        crud = (String)crudObj;
                    if (crud!=null && crud.equals("Update")) {
                        boolean hasOtherAttr = false;
                        for (String attrName : instAttributes.keySet()) {
                            if (!hasOtherAttr) { // only first time, so not needed to loop over all the entries once we found a modification
                                // The ignore list covers CRUD bookkeeping, configuration
                                // attributes, identity keys, and the "OldCompiledForm",
                                // "OldImpactingCriteria" and "from" keys that
                                // retrieveOldUnifiedEffectivityData writes into attribute maps. So
                                // the keys this class adds never count as a modification.
                                if (attrName==null || attrName.isEmpty()) {
                                    // ignore
                                } else if (attrName.equals("CRUD") ||
                                        attrName.equals("operation") ||
                                        attrName.equals("V_EffectivityCompiledForm") ||
                                        attrName.equals("OldCompiledForm") ||
                                        attrName.equals("OldImpactingCriteria") ||
                                        attrName.equals("UnifiedEffectivity.EffCompiledForm") ||
                                        attrName.equals("UnifiedEffectivity.EffectivityDerivedFrom") ||
                                        attrName.equals("UnifiedEffectivity.EffectivityFamilyIdentifier") ||
                                        attrName.equals("V_hasConfigEffectivity") ||
                                        attrName.equals("plmid") ||
                                        attrName.equals("physicalid") ||
                                        attrName.equals("from") ||
                                        attrName.equals("type")
                                        ) {
                                    // ignore
                                } else {
                                    // set it to true, one attribute is sufficient
                                    ConfigTrace.Trace(LOGGER, "intercepted a modification on the instance " + instPID + " for attribute " + attrName);
                                    hasOtherAttr = true;
                                }
                            }
                        }
                        // Example: an update carrying only CRUD and V_EffectivityCompiledForm
                        // stays out; adding any other attribute, whatever its value, puts the
                        // instance in the set.
                        if (hasOtherAttr) {
                            ConfigTrace.Trace(LOGGER, "the instance " + instPID + " is modified for something else than configuration attributes, checks are necessary");
                            setOfGloballyModifiedInstances.add(instPID);
                        }
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * One batched business object query for all effectivities without owner. The owner is the from
     * side of the PLMConnection V_Owner relation pointing to the effectivity.
     */
    private void queryEffOwners(Context context, Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, HashSet<String> setOfEffWithoutOwner) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "queryEffOwners");
        ConfigTrace.Trace(LOGGERPCS, "setOfEffWithoutOwner size : " + setOfEffWithoutOwner.size());
        if (setOfEffWithoutOwner.size()>0) {

            StringList sIds = new StringList();
            sIds.addAll(setOfEffWithoutOwner);
            StringList sSelectStrings = new StringList();
            sSelectStrings.add("physicalid");
            sSelectStrings.add("to[" + VPLMRel_PLMConnection + "/V_Owner].from.physicalid");
            BusinessObjectWithSelectList boList = BusinessObject.getSelectBusinessObjectData(context, sIds, sSelectStrings, false);
            for (int i = 0; i < boList.size(); i++) {
                BusinessObjectWithSelect bows = (BusinessObjectWithSelect) boList.getElement(i);
                String effPID = (String) bows.getSelectData("physicalid");
                String refPID = (String) bows.getSelectData("to[" + VPLMRel_PLMConnection + "/V_Owner].from.physicalid");
                // The owner is written only when both ids are non-empty and the effectivity still
                // has a non-empty attribute map; otherwise V_Owner stays missing and fillMaps
                // skips that effectivity.
                if (effPID!=null && !effPID.isEmpty() && refPID!=null && !refPID.isEmpty()) {
                    Map<String, Object> effAttributes = mapOfEffectivitiesAttributes.get(effPID);
                    if (effAttributes!=null && effAttributes.size()>0) {
                        ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " found its reference " + refPID);
                        effAttributes.put("V_Owner", refPID);
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * First step of a two-step lookup: read each effectivity's semantic relation path ids here,
     * then read each path's role and first element in querySRs.
     */
    private void queryEffSRs(Context context, Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, HashSet<String> setOfEffWithoutInstOrModel) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "queryEffSRs");
        ConfigTrace.Trace(LOGGERPCS, "setOfEffWithoutSR size : " + setOfEffWithoutInstOrModel.size());
        if (setOfEffWithoutInstOrModel.size()>0) {

            ConfigTrace.TraceIn(LOGGERPCS, "queryToGetSRId");
            StringList allSRs = new StringList();
            // map between link and effectivity PID
            Map<String, String> mapOfSRAndEffectivities = new HashMap<String, String>();
            StringList sIds = new StringList();
            sIds.addAll(setOfEffWithoutInstOrModel);
            StringList sSelectStrings = new StringList();
            sSelectStrings.add("physicalid");
            sSelectStrings.add("paths[SemanticRelation].path.id");
            BusinessObjectWithSelectList boList = BusinessObject.getSelectBusinessObjectData(context, sIds, sSelectStrings, false);
            for (int i = 0; i < boList.size(); i++) {
                BusinessObjectWithSelect bows = (BusinessObjectWithSelect) boList.getElement(i);
                String effPID = (String) bows.getSelectData("physicalid");
                StringList selectDataList = bows.getSelectDataList("paths[SemanticRelation].path.id");
                if (effPID!=null && !effPID.isEmpty() && selectDataList!=null && selectDataList.size()>0) {
                    allSRs.addAll(selectDataList);
                    // Each path id maps to one effectivity. If two effectivities returned the same
                    // path id, the later one in the result list keeps it.
                    for (int j = 0; j < selectDataList.size(); j++) {
                        mapOfSRAndEffectivities.put((String) selectDataList.get(j), effPID);
                    }
                }
            }
            ConfigTrace.TraceOut(LOGGERPCS);
            if (allSRs.size()>0) {
                querySRs(context, mapOfEffectivitiesAttributes, allSRs, mapOfSRAndEffectivities);
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Every path's role decides what its first element is for the owning effectivity: the pointed
     * instance, a model, or nothing for other roles.
     */
    private void querySRs(Context context, Map<String, Map<String, Object>> mapOfEffectivitiesAttributes, StringList allSRs, Map<String, String> mapOfSRAndEffectivities) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "querySRs");
        ConfigTrace.Trace(LOGGERPCS, "allSRs size : " + allSRs.size());
        if (allSRs.size()>0) {

            HashMap<String, String> mapOfEffAndModelCount = new HashMap<String, String>();
            String[] tabOfSRPIDsToQuery = (String[]) allSRs.toArray(new String[allSRs.size()]);
            StringList sSelectStrings = new StringList();
            sSelectStrings.add("id");
            sSelectStrings.add("element[0].physicalid");
            sSelectStrings.add("attribute[RoleSemantics]");
            Iterator itPathWithSelect = Path.getSelectPathData(context, tabOfSRPIDsToQuery, sSelectStrings).iterator();
            while (itPathWithSelect.hasNext()) {
                PathWithSelect aPathWithSelect = (PathWithSelect) itPathWithSelect.next();
                String linkPID = (String) aPathWithSelect.getSelectData("id");
                String instPID = (String) aPathWithSelect.getSelectData("element[0].physicalid");
                String roleSemantics = (String) aPathWithSelect.getSelectData("attribute[RoleSemantics]");
                if (roleSemantics!=null && !roleSemantics.isEmpty()) {
                    // An existing PointedInstance is kept, so the input value wins over the one
                    // found on the semantic relation.
                    if (roleSemantics.equals("CFG_FilterableObjectReference7")) {
                        String effPID = mapOfSRAndEffectivities.get(linkPID);
                        if (effPID!=null && !effPID.isEmpty()) {
                            Map<String, Object> effAttributes = mapOfEffectivitiesAttributes.get(effPID);
                            if (effAttributes!=null && effAttributes.size()>0) {
                                ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " found its instance " + instPID);
                                if (effAttributes.containsKey("PointedInstance")) {
                                    ConfigTrace.Trace(LOGGER, "The pointed instance attribute is already registered. The SR might be being re-routed, so we do not overwrite the PointedInstance already specified by the one we found on the SR");
                                } else {
                                    effAttributes.put("PointedInstance", instPID);
                                }
                            }
                        }
                    } else {
                        // the role Model can come in any order so we need to give it the right index each time, order in this SR loop is not the same as the one used to fill mapOfEffectivitiesAttributes or mapOfReferencesAttributes
                        if (roleSemantics.equals("CFG_CriteriaModelReference")) {
                            String effPID = mapOfSRAndEffectivities.get(linkPID);
                            if (effPID!=null && !effPID.isEmpty()) {
                                String strCount = mapOfEffAndModelCount.get(effPID);
                                if (strCount==null) {
                                    strCount = "1";
                                }
                                Map<String, Object> effAttributes = mapOfEffectivitiesAttributes.get(effPID);
                                if (effAttributes!=null && effAttributes.size()>0) {
                                    ConfigTrace.Trace(LOGGER, "effectivity " + effPID + " found one Model " + instPID);
                                    effAttributes.put("PointedModel" + strCount, instPID);
                                    int tmp = new Integer(strCount);
                                    tmp++;
                                    strCount = "" + tmp;
                                    mapOfEffAndModelCount.put(effPID, strCount);
                                }
                            }
                        }
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Only current compiled forms are filled here; the entries themselves were created by
     * fillMaps, and ids without an entry are ignored.
     */
    private void queryInstances(Context context) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "queryInstances");
        ConfigTrace.Trace(LOGGERPCS, "instancePIDsToCurrentEffs size : " + instancePIDsToCurrentEffs.size());
        if (instancePIDsToCurrentEffs.size()>0) {

            // In post-process the entries keep the forms fillMaps set, which for created instances
            // equal the new forms.
            if (isPreProcess) {
                ConfigTrace.Trace(LOGGER, "preprocess, the query can be done to get old existing compiled forms");
                StringList instancePIDsStringList = new StringList();
                for (String instPID : instancePIDsToCurrentEffs.keySet()) {
                    if (!setOfCreatedInstances.contains(instPID))
                        instancePIDsStringList.add(instPID);
                }
                if (instancePIDsStringList.size()>0) {
                    StringList instanceSelects = new StringList();
                    instanceSelects.add("physicalid");
                    instanceSelects.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
                    RelationshipWithSelectList relList = Relationship.getSelectRelationshipData(context, instancePIDsStringList, instanceSelects);
                    for (int i = 0; i < relList.size(); i++) {
                        RelationshipWithSelect rws = (RelationshipWithSelect) relList.getElement(i);
                        String instancePID = (String)rws.getSelectData("physicalid");
                        String currentCompiledForm = (String)rws.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");
                        ConfigTrace.Trace(LOGGER, "previous compiled form for instance " + instancePID + " : " + currentCompiledForm);
                        // An empty or missing stored form leaves the current form as fillMaps set
                        // it, which for existing instances is the empty ExpressionCfgData.
                        if (instancePID!=null && !instancePID.isEmpty() && currentCompiledForm!=null && !currentCompiledForm.isEmpty()) {
                            IConfigExpressionServices.ExpressionCfgData currEffsObj = instancePIDsToCurrentEffs.get(instancePID);
                            if (currEffsObj!=null)
                                currEffsObj.exprCompiledForm = currentCompiledForm;
                        }
                    }
                } else {
                    ConfigTrace.Trace(LOGGER, "no instance left to query");
                }

            } else {
                ConfigTrace.Trace(LOGGER, "postprocess, the query would erase the old existing compiled forms for the check");
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * The parameter refPIDsToModelPIDs hides the field of the same name. With null (from
     * fillMaps), references fully described in input are not queried and no model lookup happens.
     * With the field (from the alone-instance methods), every reference is queried and its
     * configuration contexts lead to models.
     */
    private void queryReferences(Context context, Map<String, Map<String, Object>> mapOfReferencesAttributes, HashSet<String> referencesToLoad, Map<String, List<String>> refPIDsToModelPIDs) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "queryReferences");
        ConfigTrace.Trace(LOGGERPCS, "referencesToLoad size : " + referencesToLoad.size());
        if (referencesToLoad.size()>0) {

            HashMap<String, String> mapOfContextsAndRefs = new HashMap<String, String>();
            HashSet<String> setOfContexts = new HashSet<String>();
            HashSet<String> setOfRefToRecreate = new HashSet<String>();
            StringList referencesStringList = new StringList();
            for (String refPID : referencesToLoad) {
                // allNecessaryRefAttrsAreInInput also registers the configured entity when it
                // returns true, so a skipped reference still ends up in refPIDsToConfiguredEntity.
                if (refPIDsToModelPIDs==null) {
                    boolean isNotNecessary = allNecessaryRefAttrsAreInInput(context, mapOfReferencesAttributes, refPID);
                    if (!isNotNecessary) {
                        referencesStringList.add(refPID);
                    }
                } else {
                    referencesStringList.add(refPID);
                }
            }
            if (referencesStringList.size()>0) {
                ConfigTrace.TraceIn(LOGGERPCS, "queryToGetReferenceData");
                StringList sSelectStrings = new StringList();
                sSelectStrings.add("physicalid");
                sSelectStrings.add("attribute[PLMReference.V_EffectivityKind]");
                sSelectStrings.add("attribute[PLMReference.V_hasConfigContext]");
                sSelectStrings.add("interface[ConfiguredReference]");
                sSelectStrings.add("attribute[ConfiguredReference.V_RefEffectivityKind]");
                sSelectStrings.add("from[" + xRevisionStrings.relxRevisionContext + "]");
                if (refPIDsToModelPIDs!=null) {
                    sSelectStrings.add("from[" + VPLMRel_PLMConnection + "/V_Owner].to.physicalid");
                    sSelectStrings.add("from[" + VPLMRel_PLMConnection + "/V_Owner].to.type.kindof[VPMCfgContext]");
                }
                // One batched query for all listed references. A reference missing from the result
                // gets no configured entity and no xRevision mark.
                BusinessObjectWithSelectList refBoList = BusinessObject.getSelectBusinessObjectData(context, referencesStringList, sSelectStrings, false);
                for (int i = 0; i < refBoList.size(); i++) {
                    BusinessObjectWithSelect bows = (BusinessObjectWithSelect) refBoList.getElement(i);
                    String objectPID = bows.getSelectData("physicalid");
                    String objectPLMId = objectPID;
                    String objectType = "A";
                    String objectName = "A";
                    String objectRevision = "A";
                    String objectOwner = "A";
                    String effForParent = bows.getSelectData("attribute[PLMReference.V_EffectivityKind]");
                    String hasConfigContext = bows.getSelectData("attribute[PLMReference.V_hasConfigContext]");
                    String eco = "A";
                    String isEffToDateLessTillToday = "FALSE";
                    String hasHistory = "FALSE";
                    String interestedInBOMSubstitution = "FALSE";
                    String isConfiguredRef = bows.getSelectData("interface[ConfiguredReference]");
                    String effForDriver = bows.getSelectData("attribute[ConfiguredReference.V_RefEffectivityKind]");
                    String isFromXRevContext = bows.getSelectData("from[" + xRevisionStrings.relxRevisionContext + "]");

                    StringList sListSlodctxfromPIDs = null;
                    StringList sListSlodctxfromPLMIds = null;
                    if (refPIDsToModelPIDs!=null) {
                        sListSlodctxfromPIDs = bows.getSelectDataList("from[" + VPLMRel_PLMConnection + "/V_Owner].to.physicalid");
                        sListSlodctxfromPLMIds = bows.getSelectDataList("from[" + VPLMRel_PLMConnection + "/V_Owner].to.type.kindof[VPMCfgContext]");
                    }
                    if (objectPID!=null && !objectPID.isEmpty() && objectType!=null && !objectType.isEmpty()) {
                        ConfigTrace.Trace(LOGGER, "storing reference " + objectPID + " " + objectType + "  effectivity kind (DB) : " + effForParent + "  effectivity kind (DB itf) : " + effForDriver);
                        // The effectivity kind sent in input takes precedence over both kinds read
                        // from the database, so the configured entity reflects the state being
                        // saved.
                        String newEffKind = mapOfModifiedEffKindForRef.get(objectPID);
                        if (newEffKind!=null && !newEffKind.isEmpty()) {
                            effForParent = newEffKind;
                            effForDriver = newEffKind;
                            ConfigTrace.Trace(LOGGER, "the effectivity kind attribute of the reference is being changed to " + newEffKind);
                        }
                        ConfiguredEntityVPLM refCE = new ConfiguredEntityVPLM(context, objectPID, objectPLMId, objectType, objectName, objectRevision, objectOwner,
                                effForParent, hasConfigContext, eco, isEffToDateLessTillToday, hasHistory,
                                interestedInBOMSubstitution, isConfiguredRef, effForDriver);
                        // Every stored configured entity has disablePOChecks called on it before
                        // being registered, both here and in allNecessaryRefAttrsAreInInput.
                        refCE.disablePOChecks();
                        refPIDsToConfiguredEntity.put(objectPID, refCE);
                        if (refPIDsToModelPIDs!=null) {
                            if (sListSlodctxfromPIDs!=null && sListSlodctxfromPIDs.size()>0 && sListSlodctxfromPLMIds!=null && sListSlodctxfromPLMIds.size()>0) {
                                if (effForParent!=null && !effForParent.isEmpty()) {
                                    // The two select lists are read by the same index j, pairing
                                    // each owned object's id with its VPMCfgContext kind test.
                                    // Only objects whose test is "TRUE" are taken as contexts.
                                    for (int j = 0; j < sListSlodctxfromPIDs.size(); j++) {
                                        String fromPID = (String) sListSlodctxfromPIDs.get(j);
                                        String fromIsCfgCtx = (String) sListSlodctxfromPLMIds.get(j);
                                        if (fromPID!=null && !fromPID.isEmpty() && fromIsCfgCtx!=null && !fromIsCfgCtx.isEmpty() && fromIsCfgCtx.equalsIgnoreCase("TRUE")) {
                                            // Kind "0" stops the lookup for this reference: no
                                            // context is recorded and isRealConfiguredReferences
                                            // is not set by it.
                                            if (!effForParent.equals("0")) {
                                                ConfigTrace.Trace(LOGGER, "there is some criteria enabled, adding the VPMCfgContext " + fromPID + " to the reference " + objectPID); 
                                                // Each context maps to one reference; if several
                                                // references share a context, only the last one
                                                // recorded receives its models in queryContextSRs.
                                                mapOfContextsAndRefs.put(fromPID, objectPID);
                                                setOfContexts.add(fromPID);
                                                isRealConfiguredReferences = true;
                                            } else {
                                                ConfigTrace.Trace(LOGGER, "no criteria enabled, no further process");
                                            }
                                        }
                                    }
                                }
                            }
                        }          
                        // xRevision detection depends on this query, so a reference handled from
                        // input alone in allNecessaryRefAttrsAreInInput is never marked here.
                        if (isFromXRevContext!=null && !isFromXRevContext.isEmpty() && isFromXRevContext.equals("TRUE")) {
                            ConfigTrace.Trace(LOGGER, "reference "+ objectPID + " has an xRevision graph");
                            setOfxRevReferences.add(objectPID);
                            Map<String, Object> referenceAttributes = mapOfReferencesAttributes.get(objectPID);
                            if (referenceAttributes!=null && referenceAttributes.size()>0) {
                                String crud = null;
                                Object crudObj = referenceAttributes.get("CRUD");
                                if (crudObj!=null && (crudObj instanceof String))
                                    crud = (String)crudObj;
                                // Only references created in this save get their policy and
                                // revision changed; existing xRevision references are only
                                // recorded.
                                if (crud!=null && crud.equals("Create")) {
                                    ConfigTrace.Trace(LOGGER, "reference "+ objectPID + " is created, modify its policy and revision");
                                    setOfRefToRecreate.add(objectPID);
                                }
                            }
                        }
                    }
                }
                ConfigTrace.TraceOut(LOGGERPCS);
            }
            if (refPIDsToModelPIDs!=null) {
                if (mapOfContextsAndRefs.size()>0 && setOfContexts.size()>0)
                    queryToModels(context, refPIDsToModelPIDs, mapOfContextsAndRefs, setOfContexts);
            }
            if (setOfRefToRecreate.size()>0) {
                for (String refPID : setOfRefToRecreate) {
                    // The dump separator joins policy and name into one string. Example: "P#|#N"
                    // splits into ["P", "N"]; anything that does not yield exactly two parts
                    // leaves the reference unchanged.
                    String busInfo = MQLCommand.exec(context, "print bus $1 select $2 $3 dump $4", new String[] { refPID, "policy", "name", "#|#" });
                    String[] tabPolicyAndRev = busInfo.split("#\\|#");
                    // Only the two listed policies are switched. The name read above is written
                    // back unchanged and the revision is set to " ", which the trace reports as
                    // empty.
                    if (tabPolicyAndRev.length==2 &&("VPLM_SMB_Definition".equals(tabPolicyAndRev[0]) || "VPLM_SMB_Definition_MajorRev".equals(tabPolicyAndRev[0]))) {
                        MQLCommand.exec(context, "mod bus $1 policy $2 name $3 revision $4", new String[] { refPID, "EffectivityBasedItem_Definition", tabPolicyAndRev[1], " " });
                        ConfigTrace.Trace(LOGGER, "reference "+ refPID + " has now policy EffectivityBasedItem_Definition and empty revision");
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Returns true, and registers a configured entity built from input, only when both
     * V_EffectivityKind and V_hasConfigContext are non-empty Strings. In that case queryReferences
     * skips the database query for this reference.
     */
    private boolean allNecessaryRefAttrsAreInInput(Context context, Map<String, Map<String, Object>> mapOfReferencesAttributes, String refPID) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "allNecessaryRefAttrsAreInInput");
        boolean isNotNecessary = false;
        Map<String, Object> refAttributes = mapOfReferencesAttributes.get(refPID);
        if (refAttributes!=null && refAttributes.size()>0) {
            String effKind = null;
            String hasContext = null;
            Object effKindObj = refAttributes.get("V_EffectivityKind");
            if (effKindObj!=null && (effKindObj instanceof String))
                effKind = (String)effKindObj;
            Object hasContextObj = refAttributes.get("V_hasConfigContext");
            if (hasContextObj!=null && (hasContextObj instanceof String))
                hasContext = (String)hasContextObj;
            if (effKind!=null && !effKind.isEmpty() && hasContext!=null && !hasContext.isEmpty()) {
                isNotNecessary = true;
                ConfigTrace.Trace(LOGGER, "The reference " + refPID + " has all necessary attributes in input, Effectivity Kind : " + effKind + "  Has context : " + hasContext);
                String objectPID = refPID;
                String objectPLMId = objectPID;
                String objectType = "A";
                String objectName = "A";
                String objectRevision = "A";
                String objectOwner = "A";
                // No override from mapOfModifiedEffKindForRef is needed: it holds the same input
                // V_EffectivityKind value when that value is non-empty.
                String effForParent = effKind;
                String eco = "A";
                String isEffToDateLessTillToday = "FALSE";
                String hasHistory = "FALSE";
                String interestedInBOMSubstitution = "FALSE";
                // Unlike the query path, the configured reference flag and the driver effectivity
                // kind stay null here because input carries no value for them.
                String isConfiguredRef = null;
                String effForDriver = null;
                ConfiguredEntityVPLM refCE = new ConfiguredEntityVPLM(context, objectPID, objectPLMId, objectType, objectName, objectRevision, objectOwner,
                        effForParent, hasContext, eco, isEffToDateLessTillToday, hasHistory,
                        interestedInBOMSubstitution, isConfiguredRef, effForDriver);
                refCE.disablePOChecks();
                refPIDsToConfiguredEntity.put(objectPID, refCE);
            }
        }
        ConfigTrace.TraceOut(LOGGER);
        return isNotNecessary;
    }

    /**
     * Handles instances with no effectivity in input: one batched relationship query gives their
     * stored forms and parent references, then the parents are loaded with the model lookup
     * enabled.
     */
    private void queryAloneExistingInstances(Context context, Map<String, Map<String, Object>> mapOfReferencesAttributes, HashSet<String> aloneExistingInstances, Map<String, Map<String, Object>> mapOfInstancesAttributes) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "queryAloneExistingInstances");
        ConfigTrace.Trace(LOGGERPCS, "aloneExistingInstances size : " + aloneExistingInstances.size());
        if (aloneExistingInstances.size()>0) {

            ConfigTrace.TraceIn(LOGGERPCS, "queryToGetInstanceData");
            HashSet<String> setOfReferences = new HashSet<String>();
            StringList instancesStringList = new StringList();
            instancesStringList.addAll(aloneExistingInstances);
            StringList sSelectStrings = new StringList();
            sSelectStrings.add("physicalid");
            sSelectStrings.add("attribute[PLMInstance.V_EffectivityCompiledForm]");
            sSelectStrings.add("attribute[UnifiedEffectivity.EffCompiledForm]");
            sSelectStrings.add("from.physicalid");
            RelationshipWithSelectList relList = Relationship.getSelectRelationshipData(context, instancesStringList, sSelectStrings);
            for (int i = 0; i < relList.size(); i++) {
                RelationshipWithSelect rws = (RelationshipWithSelect) relList.getElement(i);
                String instancePID = (String)rws.getSelectData("physicalid");
                String currentCompiledForm = (String)rws.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");
                String currentUECompiledForm = (String)rws.getSelectData("attribute[UnifiedEffectivity.EffCompiledForm]");
                String parentReference = (String)rws.getSelectData("from.physicalid");
                ConfigTrace.Trace(LOGGER, "alone instance " + instancePID + "  Parent reference : " + parentReference + "  Compiled Form : " + currentCompiledForm  + "  UE Compiled Form : " + currentUECompiledForm);
                // The parent is taken from the database rather than from input, since existing
                // instances may not carry V_Owner in their attribute map.
                setOfReferences.add(parentReference);
                List<String> listOfInstances = refPIDsToInstancePIDs.get(parentReference);
                if (listOfInstances==null) {
                    listOfInstances = new ArrayList<String>();
                    refPIDsToInstancePIDs.put(parentReference, listOfInstances);
                }
                listOfInstances.add(instancePID);
                Set<String> setOfInstances = refPIDsToSetInstancePIDs.get(parentReference);
                if (setOfInstances==null) {
                    setOfInstances = new HashSet<String>();
                    refPIDsToSetInstancePIDs.put(parentReference, setOfInstances);
                }
                setOfInstances.add(instancePID);
                String crud = null;
                String newCompiledForm = null;
                Map<String, Object> instanceAttributes = mapOfInstancesAttributes.get(instancePID);
                if (instanceAttributes!=null && instanceAttributes.size()>0) {
                    Object crudObj = instanceAttributes.get("CRUD");
                    if (crudObj!=null && (crudObj instanceof String))
                        crud = (String)crudObj;
                    Object newCompiledFormObj = instanceAttributes.get("V_EffectivityCompiledForm");
                    if (newCompiledFormObj!=null && (newCompiledFormObj instanceof String)) {
                        newCompiledForm = (String)newCompiledFormObj;
                    }
                }
                // In pre-process every existing alone instance gets the same-frozen check, because
                // its stored effectivity may already hold frozen criteria that its change must
                // respect.
                if (isPreProcess) {
                    if ("Create".equals(crud)) {
                        instancePIDsToProcessNewFrozen.put(instancePID, true);
                    } else {
                        // need to check the immutability in any case
                        instancePIDsToProcessSameFrozen.put(instancePID, true);
                        if (setOfGloballyModifiedInstances.contains(instancePID)) {
                            // we add it also to the checks done as new
                            instancePIDsToProcessNewFrozen.put(instancePID, true);
                            ConfigTrace.Trace(LOGGER, "    has modification for other attributes than configuration ones, first type of check is also necessary");
                        }
                    }
                } else {
                    ConfigTrace.Trace(LOGGER, "in postprocess ignore this instance");
                }

                IConfigExpressionServices.ExpressionCfgData currEffs = new IConfigExpressionServices.ExpressionCfgData();
                if (currentCompiledForm!=null) {
                    currEffs.exprCompiledForm = currentCompiledForm;
                }
                instancePIDsToCurrentEffs.put(instancePID, currEffs);
                IConfigExpressionServices.ExpressionCfgData newEffs = new IConfigExpressionServices.ExpressionCfgData();
                // When input sends no new compiled form, the stored one is copied, so the
                // comparison in validateEffectivities finds the evolution part unchanged.
                if (newCompiledForm!=null) {
                    newEffs.exprCompiledForm = newCompiledForm;
                } else {
                    // no new compiled form in input, the current one is kept
                    if (currentCompiledForm != null)
                        newEffs.exprCompiledForm = currentCompiledForm;
                }
                instancePIDsToNewEffsToSet.put(instancePID, newEffs);
            }
            ConfigTrace.TraceOut(LOGGERPCS);

            queryReferences(context, mapOfReferencesAttributes, setOfReferences, refPIDsToModelPIDs);
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Resolves models for the references collected in mapOfContextsAndRefs by reading each
     * context's semantic relation paths; queryContextSRs then keeps those with the attached-model
     * role.
     */
    private void queryToModels(Context context, Map<String, List<String>> mapOfReferencesAndModels, HashMap<String, String> mapOfContextsAndRefs, HashSet<String> setOfContexts) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "queryToModels");
        ConfigTrace.Trace(LOGGERPCS, "setOfContexts size : " + setOfContexts.size());
        if (setOfContexts.size()>0) {

            ConfigTrace.TraceIn(LOGGERPCS, "queryToGetVPMCfgContextSRIds");
            StringList allSRs = new StringList();
            // map between link and context PID
            Map<String, String> mapOfSRAndContexts = new HashMap<String, String>();
            StringList contextsStringList = new StringList();
            contextsStringList.addAll(setOfContexts);
            StringList sSelectStrings = new StringList();
            sSelectStrings.add("physicalid");
            sSelectStrings.add("paths[SemanticRelation].path.id");
            BusinessObjectWithSelectList cfgCtxBoList = BusinessObject.getSelectBusinessObjectData(context, contextsStringList, sSelectStrings, false);
            for (int i = 0; i < cfgCtxBoList.size(); i++) {
                BusinessObjectWithSelect bows = (BusinessObjectWithSelect) cfgCtxBoList.getElement(i);
                String ctxPID = (String) bows.getSelectData("physicalid");
                StringList slLink = bows.getSelectDataList("paths[SemanticRelation].path.id");
                // Each path id maps to its context; a later context returning the same path id
                // replaces the earlier one.
                allSRs.addAll(slLink);
                for (int j = 0; j < slLink.size(); j++) {
                    mapOfSRAndContexts.put((String) slLink.get(j), ctxPID);
                }
            }
            ConfigTrace.TraceOut(LOGGERPCS);
            if (allSRs.size()>0) {
                queryContextSRs(context, allSRs, mapOfSRAndContexts, mapOfContextsAndRefs, mapOfReferencesAndModels);
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    private void queryContextSRs(Context context, StringList allSRs, Map<String, String> mapOfSRAndContexts, HashMap<String, String> mapOfContextsAndRefs, Map<String, List<String>> mapOfReferencesAndModels) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "queryContextSRs");
        ConfigTrace.Trace(LOGGERPCS, "allSRs size : " + allSRs.size());
        if (allSRs.size()>0) {

            String[] tabOfSRPIDsToQuery = (String[]) allSRs.toArray(new String[allSRs.size()]);
            StringList sSelectStrings = new StringList();
            sSelectStrings.add("id");
            sSelectStrings.add("element[0].physicalid");
            sSelectStrings.add("attribute[RoleSemantics]");
            Iterator itPathWithSelect = Path.getSelectPathData(context, tabOfSRPIDsToQuery, sSelectStrings).iterator();
            while (itPathWithSelect.hasNext()) {
                PathWithSelect aPathWithSelect = (PathWithSelect) itPathWithSelect.next();
                String linkPID = (String) aPathWithSelect.getSelectData("id");
                String modelPID = (String) aPathWithSelect.getSelectData("element[0].physicalid");
                String roleSemantics = (String) aPathWithSelect.getSelectData("attribute[RoleSemantics]");
                // Only paths with the CFG_AttachedModelReference role give a model; the chain
                // path, context, reference links the model to a reference.
                if (roleSemantics!=null && !roleSemantics.isEmpty() && roleSemantics.equals("CFG_AttachedModelReference")) {
                    String ctxPID = mapOfSRAndContexts.get(linkPID);
                    if (ctxPID!=null && !ctxPID.isEmpty()) {
                        String refPID = mapOfContextsAndRefs.get(ctxPID);
                        if (refPID!=null && !refPID.isEmpty()) {
                            // The set gathers this model and the models already listed for the
                            // reference, and the whole set is then appended to that list.
                            HashSet<String> setOfModels = new HashSet<String>();
                            ConfigTrace.Trace(LOGGER, "Model " + modelPID + " is associated to reference " + refPID);
                            setOfModels.add(modelPID);
                            List<String>  listOfModels = mapOfReferencesAndModels.get(refPID);
                            if (listOfModels==null) {
                                listOfModels = new ArrayList<String>();
                                mapOfReferencesAndModels.put(refPID, listOfModels);
                            }
                            if (listOfModels.size()>0)
                                setOfModels.addAll(listOfModels);
                            if (setOfModels.size()>0)
                                listOfModels.addAll(setOfModels);
                        }
                    }    
                }
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Handles created instances with no effectivity in input. It needs the parent id from the
     * instance's own V_Owner attribute; instances without one are skipped entirely and never
     * queued.
     */
    private void processAloneNewInstances(Context context, HashSet<String> aloneNewInstances, Map<String, Map<String, Object>> mapOfInstancesAttributes, Map<String, Map<String, Object>> mapOfReferencesAttributes) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "processAloneNewInstances");
        ConfigTrace.Trace(LOGGERPCS, "aloneNewInstances size : " + aloneNewInstances.size());
        if (aloneNewInstances.size()>0) {

            HashSet<String> setOfReferencessToQuery = new HashSet<String>();
            // need to process each not in store instance, all are created
            for (String instPID : aloneNewInstances) {
                String parentRefPID = null;
                Map<String, Object> instanceAttributes = mapOfInstancesAttributes.get(instPID);
                if (instanceAttributes!=null && instanceAttributes.size()>0) {
                    Object refPIDObj = instanceAttributes.get("V_Owner");
                    if (refPIDObj!=null && (refPIDObj instanceof String))
                        parentRefPID = (String)refPIDObj;
                }
                if (parentRefPID!=null) {
                    String crudReference = null;
                    String hasContext = null;
                    Map<String, Object> refAttributes = mapOfReferencesAttributes.get(parentRefPID);
                    if (refAttributes!=null && refAttributes.size()>0) {
                        Object crudObj = refAttributes.get("CRUD");
                        if (crudObj!=null && (crudObj instanceof String))
                            crudReference = (String)crudObj;
                        Object hasContextObj = refAttributes.get("V_hasConfigContext");
                        if (hasContextObj!=null && (hasContextObj instanceof String))
                            hasContext = (String)hasContextObj;
                    }
                    // A created parent can be queried only in post-process. When its
                    // V_hasConfigContext is not "TRUE", the instance needs no check at all and is
                    // only recorded in setNothingInstances.
                    if("Create".equals(crudReference)) {
                        ConfigTrace.Trace(LOGGER, "The instance " + instPID + " has " + parentRefPID + " as parent reference that is being created");
                        if ("TRUE".equals(hasContext)) {
                            if (isPreProcess) {
                                ConfigTrace.Trace(LOGGER, "The parent reference " + parentRefPID + " has Model attached but we leave it for postprocess");
                            } else {
                                ConfigTrace.Trace(LOGGER, "The parent reference " + parentRefPID + " has Model attached, in postprocess we can run a query");
                                setOfReferencessToQuery.add(parentRefPID);
                                instancePIDsToProcessNewFrozen.put(instPID, true);
                            }
                        } else {
                            ConfigTrace.Trace(LOGGER, "The parent reference " + parentRefPID + " does not have Model attached, no need to check anything");
                            setNothingInstances.add(instPID);
                        }
                    } else {
                        // An existing parent can be queried at once, so the check happens in
                        // pre-process and post-process only traces.
                        if (isPreProcess) {
                            ConfigTrace.Trace(LOGGER, "The instance " + instPID + " has " + parentRefPID + " as parent reference that already exists, query is possible");
                            setOfReferencessToQuery.add(parentRefPID);
                            instancePIDsToProcessNewFrozen.put(instPID, true);
                        } else {
                            ConfigTrace.Trace(LOGGER, "The instance " + instPID + " has " + parentRefPID + " as parent reference that already exists, already checked during preprocess");
                        }
                    }

                    // Registration under the parent happens in every branch, including instances
                    // that are not queued, so their forms also take part in the same-evolution
                    // comparison.
                    List<String> listOfInstances = refPIDsToInstancePIDs.get(parentRefPID);
                    if (listOfInstances==null) {
                        listOfInstances = new ArrayList<String>();
                        refPIDsToInstancePIDs.put(parentRefPID, listOfInstances);
                    }
                    listOfInstances.add(instPID);
                    Set<String> setOfInstances = refPIDsToSetInstancePIDs.get(parentRefPID);
                    if (setOfInstances==null) {
                        setOfInstances = new HashSet<String>();
                        refPIDsToSetInstancePIDs.put(parentRefPID, setOfInstances);
                    }
                    setOfInstances.add(instPID);

                    // Current and new forms are both set to "", so the same-evolution loop treats
                    // these instances as unchanged.
                    IConfigExpressionServices.ExpressionCfgData currEffs = new IConfigExpressionServices.ExpressionCfgData();
                    currEffs.exprCompiledForm = "";
                    instancePIDsToCurrentEffs.put(instPID, currEffs);
                    IConfigExpressionServices.ExpressionCfgData newEffs = new IConfigExpressionServices.ExpressionCfgData();
                    newEffs.exprCompiledForm = "";
                    instancePIDsToNewEffsToSet.put(instPID, newEffs);
                }
            }
            queryReferences(context, mapOfReferencesAttributes, setOfReferencessToQuery, refPIDsToModelPIDs);
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * xRevision references are checked through the unified effectivity validator instead. Taking
     * their instances out of both frozen maps keeps them out of the analyzer and out of the
     * pre-process instance cleanup.
     */
    private void removexRevInstancesFromLegacyProcessing() throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "removexRevInstancesFromLegacyProcessing");
        for (String refPID : setOfxRevReferences) {
            Set<String> setOfInstances = refPIDsToSetInstancePIDs.get(refPID);
            if (setOfInstances!=null && setOfInstances.size()>0) {
                setOfxRevInstances.addAll(setOfInstances);
                for (String instPID : setOfInstances) {
                    if (instancePIDsToProcessNewFrozen.containsKey(instPID)) {
                        instancePIDsToProcessNewFrozen.remove(instPID);
                        ConfigTrace.Trace(LOGGER, "The instance " + instPID + " has an xRevision parent reference and was supposed to be checked as New");
                    }
                    if (instancePIDsToProcessSameFrozen.containsKey(instPID)) {
                        instancePIDsToProcessSameFrozen.remove(instPID);
                        ConfigTrace.Trace(LOGGER, "The instance " + instPID + " has an xRevision parent reference and was supposed to be checked as Same");
                    }
                }
            }
        }
        ConfigTrace.Trace(LOGGER, "instancePIDsToProcessNewFrozen  : " + instancePIDsToProcessNewFrozen);
        ConfigTrace.Trace(LOGGER, "instancePIDsToProcessSameFrozen : " + instancePIDsToProcessSameFrozen);
        ConfigTrace.TraceOut(LOGGERPCS);
    }

    /**
     * Used in pre-process for both the instance map (isInstance true) and the unified effectivity
     * map (false). CRUD is compared ignoring case; created relationships and deleted instances are
     * not queried, while updated ones and deleted effectivities are.
     */
    private void retrieveOldUnifiedEffectivityData(Context context, boolean isInstance, Map<String, Map<String, Object>> mapOfAttr) throws Exception {
        ConfigTrace.TraceIn(LOGGERPCS, "retrieveOldUnifiedEffectivityData");
        Set<String> setOfEffsToQueryFrom = new HashSet<String>();
        Set<String> setOfPIDsToQuery = new HashSet<String>();
        for (String pid : mapOfAttr.keySet()) {
            Map<String, Object> attrs = mapOfAttr.get(pid);
            if (attrs!=null && attrs.size()>0) {
                String operation = null;
                Object objOp = attrs.get("CRUD");
                if (objOp!=null && (objOp instanceof String))
                    operation = (String)objOp;
                if (operation!=null) {
                    if (operation.equalsIgnoreCase("Create")) {
                        ConfigTrace.Trace(LOGGER, "relationship " + pid + " is created, nothing to query");
                    } else if (operation.equalsIgnoreCase("Delete") && isInstance) {
                        ConfigTrace.Trace(LOGGER, "instance " + pid + " is deleted, nothing to query");
                    } else if (operation.equalsIgnoreCase("Delete") && !isInstance) {
                        ConfigTrace.Trace(LOGGER, "effectivity " + pid + " is deleted, need to get the from");
                        setOfPIDsToQuery.add(pid);
                        // Only deleted effectivities also get their "from" and couple identifier
                        // copied, since after deletion these can no longer be read from the
                        // database.
                        setOfEffsToQueryFrom.add(pid);
                    } else if (operation.equalsIgnoreCase("Update")) {
                        ConfigTrace.Trace(LOGGER, "relationship " + pid + " is updated");
                        setOfPIDsToQuery.add(pid);
                    }
                }
            }
        }
        if (setOfPIDsToQuery.size()>0) {
            StringList sIds = new StringList();
            sIds.addAll(setOfPIDsToQuery);
            StringList sSelectStrings = new StringList();
            sSelectStrings.add("physicalid");
            if (isInstance) {
                sSelectStrings.add("attribute[UnifiedEffectivity.EffCompiledForm]");
                sSelectStrings.add("attribute[UnifiedEffectivity.EffImpactingCriteria]");
            } else {
                sSelectStrings.add("attribute[UnifiedVariantEffectivity.ModelPID]");
                sSelectStrings.add("attribute[UnifiedVariantEffectivity.VariantExprBinary]");
                sSelectStrings.add("attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");
                sSelectStrings.add("attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
                sSelectStrings.add("attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
                sSelectStrings.add("attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
                sSelectStrings.add("fromrel.physicalid");
                sSelectStrings.add("attribute[UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier]");
            }
            // One batched relationship query; the select list depends on the map kind, so instance
            // and effectivity maps get different Old* keys.
            RelationshipWithSelectList relList = Relationship.getSelectRelationshipData(context, sIds, sSelectStrings);
            for (int i = 0; i < relList.size(); i++) {
                RelationshipWithSelect rws = (RelationshipWithSelect) relList.getElement(i);
                String piddb = (String)rws.getSelectData("physicalid");
                if (isInstance) {
                    String ueCompiledForm = (String)rws.getSelectData("attribute[UnifiedEffectivity.EffCompiledForm]");
                    String ueImpactingCriteria = (String)rws.getSelectData("attribute[UnifiedEffectivity.EffImpactingCriteria]");
                    ConfigTrace.Trace(LOGGER, "instance " + piddb + "  impact crit " + ueImpactingCriteria + "  cf " + ueCompiledForm);
                    Map<String, Object> attrs = mapOfAttr.get(piddb);
                    if (attrs!=null && attrs.size()>0) {
                        // Old values are written only when non-empty, so a missing key means the
                        // stored attribute was empty or absent.
                        if (ueCompiledForm!=null && !ueCompiledForm.isEmpty())
                            attrs.put("OldCompiledForm", ueCompiledForm); 
                        if (ueImpactingCriteria!=null && !ueImpactingCriteria.isEmpty())
                            attrs.put("OldImpactingCriteria", ueImpactingCriteria); 
                    }
                } else {
                    String from = (String)rws.getSelectData("fromrel.physicalid");
                    String varCoupleId = (String)rws.getSelectData("attribute[UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier]");
                    String oldModelPID = (String)rws.getSelectData("attribute[UnifiedVariantEffectivity.ModelPID]");
                    String oldVariantExprBin = (String)rws.getSelectData("attribute[UnifiedVariantEffectivity.VariantExprBinary]");
                    String oldVariantOrderedCriteria = (String)rws.getSelectData("attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]");
                    String oldContextPID = (String)rws.getSelectData("attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]");
                    String oldEvolutionExprBin = (String)rws.getSelectData("attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]");
                    String oldEvolutionOrderedCriteria = (String)rws.getSelectData("attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]");
                    ConfigTrace.Trace(LOGGER, "effectivity " + piddb + "  Model " + oldModelPID + "  Var expr bin " + oldVariantExprBin + "  Var crit " + oldVariantOrderedCriteria);
                    ConfigTrace.Trace(LOGGER, "                            from " + from + "  Context " + oldContextPID + "  Evo expr bin " + oldEvolutionExprBin + "  Evo crit " + oldEvolutionOrderedCriteria);
                    Map<String, Object> attrs = mapOfAttr.get(piddb);
                    if (attrs!=null && attrs.size()>0) {
                        if (setOfEffsToQueryFrom.contains(piddb)) {
                            if (from!=null && !from.isEmpty())
                                attrs.put("from", from); 
                            // The couple identifier is written under the same attribute name used
                            // in input, but only when a non-empty "from" was found.
                            if (from!=null && !from.isEmpty())
                                attrs.put("UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier", varCoupleId); 
                        }
                        if (oldModelPID!=null && !oldModelPID.isEmpty())
                            attrs.put("OldModelPID", oldModelPID); 
                        if (oldVariantExprBin!=null && !oldVariantExprBin.isEmpty())
                            attrs.put("OldVariantExprBinary", oldVariantExprBin); 
                        if (oldVariantOrderedCriteria!=null && !oldVariantOrderedCriteria.isEmpty())
                            attrs.put("OldVariantOrderedCriteria", oldVariantOrderedCriteria); 
                        if (oldContextPID!=null && !oldContextPID.isEmpty())
                            attrs.put("OldContextPID", oldContextPID); 
                        if (oldEvolutionExprBin!=null && !oldEvolutionExprBin.isEmpty())
                            attrs.put("OldEvolutionExprBinary", oldEvolutionExprBin); 
                        if (oldEvolutionOrderedCriteria!=null && !oldEvolutionOrderedCriteria.isEmpty())
                            attrs.put("OldEvolutionOrderedCriteria", oldEvolutionOrderedCriteria); 
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGERPCS);
    }
}
