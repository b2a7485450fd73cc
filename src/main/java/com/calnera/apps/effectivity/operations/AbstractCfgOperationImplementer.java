/*
 * Provides the shared steps for configured operations on instances, on top of a database context
 * and a ConfiguredOperationsTools whose work-under state is reset when the object is built. Check
 * methods run before an operation and stop it with a CfgException: models attached, criteria
 * enabled, frozen criteria and frozen configuration revisions. Result helpers build per-instance
 * status maps keyed by instance ID. For duplicates, getOriginalExpressionsMap captures expressions
 * by original instance, performExpressionCopyInNewFilterablesData re-keys them to the new
 * instances, validates criteria on the new parents and writes IRPC or ER data into the new list,
 * and save persists it. The isOperandCA flag of operationsTools decides the authoring-context or
 * Change Action path in several of these methods.
 */
package com.calnera.apps.effectivity.operations;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IStaticMappingServices;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgPartDoesNotAttachChangeModels;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.lanvebex.plm.config.expression.services.immutability.GeneralImmutabilityServices;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Provides common service for any type of configured operation implementer.
 */
public abstract class AbstractCfgOperationImplementer implements ICfgOperationImplementer {
    /**
     * Trace channel name passed to every ConfigTrace call. Methods bracket their work with
     * TraceIn/TraceOut, and several call TraceOut before an early return or rethrow so entries and
     * exits stay paired.
     */
    private static final String LOGGER = "ConfigExpressionModeler";
    /**
     * Its isOperandCA() flag chooses between the Change Action and the authoring-context behaviour
     * in the model check, the frozen-criteria check and save.
     */
    protected ConfiguredOperationsTools operationsTools;
    /**
     * Database session used by every service, resource-bundle and relationship query in this
     * class.
     */
    protected final Context context;
    final ConfigNavFilterableServices configNavFilterableServices = new ConfigNavFilterableServices();
    final HashMap<String, String> typeERValidatedForCriteria = new HashMap<>();

    /**
     * Builds fresh tools and clears their work-under state, so each implementer starts without any
     * leftover work-under setting; the given context is stored as is.
     */
    public AbstractCfgOperationImplementer(Context iContext) {
        this.operationsTools = new ConfiguredOperationsTools();
        this.operationsTools.resetWorkUnder();
        this.context = iContext;
    }

    /**
     * Checks that all Modelers that are used in the OperandExpression are attached
     * to the reference
     *
     * @param operand
     *            The Authoring Context or the Change Action
     * @param refAttachedModels
     *            The attached models on the reference
     * @throws Exception
     * @throws CfgPartDoesNotAttachChangeModels
     */
    protected void checkAllNeededModelsAreAttached(IConfigOperand operand, List<String> refAttachedModels) throws CfgException, Exception {
        // Turns a false result from the private check into a CfgPartDoesNotAttachChangeModels
        // exception, with a message read from the expression resource bundle in the context
        // locale.
        if (!checkAllNeededModelsAreAttached(this.context, operand, refAttachedModels)) {
            String errorMessage = EnoviaResourceBundle.getProperty(this.context, "ExpressionStringResource", this.context.getLocale(),
                    "Expression.Error.MissingAttachedModels");
            throw new CfgPartDoesNotAttachChangeModels(errorMessage);
        }
    }

    /**
     * The result starts false and is set to true only inside the authoring-context branch, so for
     * a Change Action operand this method returns false. The operand must be non-null because its
     * expression is read before any branch.
     */
    private boolean checkAllNeededModelsAreAttached(Context ctx, IConfigOperand operand, List<String> refAttachedModels) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "checkAllNeededModelsAreAttached");
        boolean result = false;
        IMasterExpression mExprOp = operand.getExpression(ctx);
        if (!this.operationsTools.isOperandCA()) {
            ConfigTrace.Trace(LOGGER, "We have an Authoring Context, check that all Models used in the AC are attached on the reference");
            if (mExprOp == null) {
                ConfigTrace.Trace(LOGGER, "OperandMasterExpression is null");
                ConfigTrace.TraceOut(LOGGER);
                return result;
            }
            List<String> listOfModelsOnAC = mExprOp.getAttachedModels(ctx);
            // A null list and an empty list are treated alike on both sides; either one being
            // empty ends the check with false.
            boolean isListOfModelsOnACEmpty = listOfModelsOnAC == null || listOfModelsOnAC.isEmpty();
            boolean isAttachedModelsOnRefEmpty = refAttachedModels == null || refAttachedModels.isEmpty();
            if (isListOfModelsOnACEmpty || isAttachedModelsOnRefEmpty) {
                ConfigTrace.Trace(LOGGER,
                        "isListOfModelsOnACEmpty: " + isListOfModelsOnACEmpty + ", isAttachedModelsOnReferenceEmpty: " + isAttachedModelsOnRefEmpty);
                ConfigTrace.TraceOut(LOGGER);
                return result;
            }
            ConfigTrace.Trace(LOGGER, "Models attached on the reference     : " + refAttachedModels);
            ConfigTrace.Trace(LOGGER, "Models used in the authoring context : " + listOfModelsOnAC);
            // One shared model is enough and the loop does not stop at it. Example: AC models [M1,
            // M2] and ref models [M2, M3] give false for M1, then true for M2, and nothing resets
            // it afterwards.
            for (String modelPid : listOfModelsOnAC) {
                if (refAttachedModels.contains(modelPid)) {
                    ConfigTrace.Trace(LOGGER, "The Model PID: " + modelPid
                            + " is used in the authoring context and is attached on the reference. We can continue the operation");
                    result = true;
                }
            }
            if (!result) {
                ConfigTrace.Trace(LOGGER,
                        "There is no match between the attached models on the references and the models specified in the authoring context");
            }
        }
        ConfigTrace.TraceOut(LOGGER);
        return result;
    }

    /**
     * Checks the criteria used in the operand expression against the criteria
     * enabled on the reference.
     *
     * @param filterableServices
     * @param refEntity
     * @param operandName
     * @param operand
     * @throws Exception
     */
    protected void checkForEnabledCriteria(ConfigNavFilterableServices filterableServices, IConfiguredEntity refEntity,
            String operandName, IConfigOperand operand, boolean compileExpression, HashMap<String, String> operandIndigoCriteriaSelection)
                    throws Exception {
        // Validates the operand expression against the criteria enabled on refEntity through the
        // given filterable services; a null operand is accepted and skips the check entirely.
        ConfigTrace.TraceIn(LOGGER, "checkForEnabledCriteria");
        if (operand == null) {
            ConfigTrace.Trace(LOGGER, "The operand is null, no check for enabled criteria");
            ConfigTrace.TraceOut(LOGGER);
            return;
        }
        // Only the presence of this environment variable matters, whatever its value, and it
        // switches the check to the evolution variant of the config-change domain.
        boolean isCfgDecoupleVariantEvolutionActivated = null != System.getenv("CGE_DecoupleVariantEvolution");
        IMasterExpression mExprOp = operand.getExpression(this.context);
        IConfigExpressionServices.CfgDomain domain = isCfgDecoupleVariantEvolutionActivated
                ? IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION
                : IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;
        String expressionToUse = null;
        // With compileExpression the XML comes from getExpressionAndDescription, which takes no
        // domain; otherwise the XML is produced for the chosen domain. The domain is attached to
        // the expression in both cases.
        if (compileExpression) {
            expressionToUse = mExprOp.getExpressionAndDescription(this.context, EnumTypeExpr.TypeXML, false);
        } else {
            expressionToUse = mExprOp.getExpression(this.context, domain, EnumTypeExpr.TypeXML);
        }
        IConfigExpressionServices.CfgExpressionDomain expressionDomain = IConfigExpressionServices.CfgExpressionDomain.set(expressionToUse, domain);
        try {
            // The service receives a one-element domain array plus the caller's criteria selection
            // map unchanged. Any failure is traced by its message and rethrown as the same
            // exception.
            filterableServices.checkForEnabledCriteria(this.context, operandName, refEntity, new IConfigExpressionServices.CfgExpressionDomain[]{expressionDomain},
                    operandIndigoCriteriaSelection);
        } catch (Exception ex) {
            ConfigTrace.Trace(LOGGER, ex.getMessage());
            ConfigTrace.TraceOut(LOGGER);
            throw ex;
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Sets the to-process flag of each listed instance to targetState, by instance ID; an empty
     * list changes nothing.
     */
    protected void updateInstanceMapToProcess(IConfigPrivateNavListOfFilterables listOfFilterables, List<IConfigNavFilterable> instancesWithoutVariants,
            boolean targetState) {
        ConfigTrace.TraceIn(LOGGER, "updateInstanceMapToProcess");
        for (IConfigNavFilterable filterable : instancesWithoutVariants) {
            ConfigTrace.Trace(LOGGER, "InstanceToProcess: Inst PID = " + filterable.getId() + " toProc = " + targetState);
            listOfFilterables.setInstanceToProcess(filterable.getId(), targetState);
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Gives every listed instance a result with the same status and message. The map is keyed by
     * ID, so a filterable appearing twice yields one entry.
     */
    protected Map<String, ICfgOperationImplementer.ConfiguredOperationResult> getStatusForInstanceList(List<IConfigNavFilterable> instancesWithoutVariants,
            ConfiguredOperationStatus status, Optional<String> message) {
        ConfigTrace.TraceIn(LOGGER, "getStatusForInstanceList");
        Map<String, ICfgOperationImplementer.ConfiguredOperationResult> resultMap = new HashMap<>();
        for (IConfigNavFilterable filterable : instancesWithoutVariants) {
            resultMap.put(filterable.getId(), new ICfgOperationImplementer.ConfiguredOperationResult(filterable.getId(), status, message));
        }
        ConfigTrace.TraceOut(LOGGER);
        return resultMap;
    }

    /**
     * Same as the list overload but works from bare instance IDs; each ID gets its own result
     * object.
     */
    protected Map<String, ICfgOperationImplementer.ConfiguredOperationResult> getStatusForInstanceList(Set<String> instancesWithoutVariants,
            ConfiguredOperationStatus status, Optional<String> message) {
        ConfigTrace.TraceIn(LOGGER, "getStatusForInstanceList");
        Map<String, ICfgOperationImplementer.ConfiguredOperationResult> resultMap = new HashMap<>();
        for (String id : instancesWithoutVariants) {
            resultMap.put(id, new ICfgOperationImplementer.ConfiguredOperationResult(id, status, message));
        }
        ConfigTrace.TraceOut(LOGGER);
        return resultMap;
    }

    /**
     * Requires the private list interface, because it reads the instances grouped per reference.
     * The groups are merged into one map, so an ID seen under two references ends with one entry
     * carrying identical values.
     */
    protected Map<String, ICfgOperationImplementer.ConfiguredOperationResult> getStatusForAllInstances(IConfigNavListOfFilterables listOfInstances,
            ConfiguredOperationStatus status, Optional<String> message) {
        ConfigTrace.TraceIn(LOGGER, "getStatusForAllInstances");
        Map<String, ICfgOperationImplementer.ConfiguredOperationResult> resultMap = new HashMap<>();
        Collection<List<String>> listmapOfInstances = ((IConfigPrivateNavListOfFilterables) listOfInstances)
                .getListOfInstancesPerReference()
                .values();
        for (List<String> aListOfInstances : listmapOfInstances) {
            resultMap.putAll(
                    getStatusForInstanceList(new HashSet<>(aListOfInstances), status, message));
        }
        ConfigTrace.TraceOut(LOGGER);
        return resultMap;
    }

    /**
     * Removes the effectivity, and when applicable the static mapping, only for instances whose
     * result is NEED_PHYSICAL_OP. globalResult.results is expected to hold an entry for every
     * non-null filterable in the list.
     */
    protected void deleteEffsAndSMsBeforePhysicalOpOnInstances(IConfigPrivateNavListOfFilterables listOfFilterables,
            ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "deleteEffsAndSMsBeforePhysicalOpOnInstances");
        int nbEffRemoved = 0;
        int nbSMRemoved = 0;
        IStaticMappingServices smServices = StaticMappingServicesFactory.getStaticMappingServices();
        for (IConfigNavFilterable filterable : listOfFilterables.getFilterables()) {
            if (filterable == null) {
                continue;
            }
            ICfgOperationImplementer.ConfiguredOperationResult instResult = globalResult.results.get(filterable.getId());
            if (!instResult.instanceStatus.equals(ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP)) {
                continue;
            }
            // Deletion goes through the private filterable interface; the counter then feeds the
            // trace summary at the end.
            if (filterable.hasEffectivity(this.context)) {
                ((IConfigPrivateNavFilterable) filterable).deleteExpression(this.context);
                nbEffRemoved++;
            }
            // The flag is read again for each instance. A static mapping is deleted only when the
            // static-mapping path flag is off, the instance is an IRPC one and it actually has a
            // mapping; the IRPC lookup must know the instance.
            boolean isSMEnabled = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_STATIC_MAPPING_PATH)
                    .isParameterEnabled(this.context);
            if (!isSMEnabled && listOfFilterables.isIRPCInstance(filterable.getId()).get()
                    && smServices.hasStaticMapping(this.context, filterable.getId())) {
                smServices.deleteStaticMapping(this.context, filterable.getId());
                nbSMRemoved++;
            }
        }
        // Summaries are traced only when something was removed, so a run with no eligible instance
        // leaves no count lines.
        if (nbEffRemoved > 0) {
            ConfigTrace.Trace(LOGGER,
                    nbEffRemoved + " effectivities have been removed for the " + nbEffRemoved + " instances needing a physical operation");
        }
        if (nbSMRemoved > 0) {
            ConfigTrace.Trace(LOGGER,
                    nbSMRemoved + " static mappings have been removed for the " + nbSMRemoved + " instances needing a physical operation");
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Maps each IRPC instance with an effectivity to its effectivity PID and each ER instance to
     * null. ER keys are written last and win on a shared key. Example: IRPC {I1→E1} and ER {I2}
     * give {I1→E1, I2→null}. Null source collections are skipped.
     */
    protected Map<String, String> getInstancePIDsAndEffectivityPIDs(IConfigPrivateNavListOfFilterables listOfFilterables) {
        ConfigTrace.TraceIn(LOGGER, "getInstancePIDsAndEffectivityPIDs");
        Map<String, String> instancePIDsAndEffectivityPIDs = new HashMap<>();
        if (listOfFilterables.getListOfIRPCInstWithEffectivity() != null) {
            ConfigTrace.Trace(LOGGER, "We are getting the listOfIRPCInstWithEffectivity");
            instancePIDsAndEffectivityPIDs.putAll(listOfFilterables.getListOfIRPCInstWithEffectivity());
        }
        if (listOfFilterables.getListOfERInstances() != null) {
            ConfigTrace.Trace(LOGGER, "We are getting the listOfERInstances");
            for (Entry<String, ConfigNavListOfERInstanceData> entry : listOfFilterables.getListOfERInstances().entrySet()) {
                instancePIDsAndEffectivityPIDs.put(entry.getKey(), null);
            }
        }
        ConfigTrace.TraceOut(LOGGER);
        return instancePIDsAndEffectivityPIDs;
    }

    /**
     * Logs every entry through its toString in the map's iteration order, preceded by a header
     * naming the operation.
     */
    protected void printResults(String operationName, Map<String, ConfiguredOperationResult> results) {
        ConfigTrace.TraceIn(LOGGER, "printResults");
        ConfigTrace.Trace(LOGGER, "Results of the " + operationName + " Operation:");
        for (Iterator<?> iterator = results.entrySet().iterator(); iterator.hasNext();) {
            Entry<?, ?> entry = (Entry<?, ?>) iterator.next();
            ConfigTrace.Trace(LOGGER, "" + entry);
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Persists the expressions in exprCfgData for the instances of listOfFilterables. A null or
     * empty map returns at once, without building a save list or touching configuration revisions.
     */
    protected void save(Context ctx, IConfigPrivateNavListOfFilterables listOfFilterables,
            Map<String, IConfigExpressionServices.ExpressionCfgData> exprCfgData) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "save");
        if (exprCfgData == null || exprCfgData.isEmpty()) {
            ConfigTrace.TraceOut(LOGGER);
            return;
        }
        // The save list is built from the IRPC instances, their effectivity links, the ER
        // instances and the parent references.
        ConfigNavSaveListOfFilterables saveList = new ConfigNavSaveListOfFilterables(ctx, listOfFilterables.getListOfIRPCInstances(),
                listOfFilterables.getListOfIRPCInstWithEffectivity(), listOfFilterables.getListOfERInstances(),
                listOfFilterables.getParentsReferences(ctx), false);
        saveList.saveExpressions(exprCfgData);
        // Like the variable above, only its presence matters; when set, the configuration revision
        // effectivities are not recomputed.
        boolean deactivateCfgRevisionProcessing = null != System.getenv("CFG_deactivateCfgRevEffComputation");
        // The revision update runs only for an authoring-context operand and only after the
        // expressions have been saved.
        if (!this.operationsTools.isOperandCA() && !deactivateCfgRevisionProcessing) {
            ConfigTrace.Trace(LOGGER, "Now update the ConfigurationRevision effectivities of those instances, if any");
            // A new list of filterables is created from the navigation connections of the same
            // list, to obtain the unified partial context passed with the saved expressions. This
            // needs listOfFilterables to also be an IConfigNavListOfFilterables.
            ConfigurationRevisionFactory.getConfigurationRevisionFactory(ctx)
                    .getConfigurationRevisionServices(ctx)
                    .updateCfgRevEffAfterEffectivityModification(ctx, exprCfgData,
                            ((IConfigPrivateNavListOfFilterables) ConfigFilterablesFactory.getConfigFilterablesFactory(ctx)
                                    .createListOfFilterables(ctx, ((IConfigNavListOfFilterables) listOfFilterables).getNavBusConnections(ctx)))
                                    .getUnifiedPartialContext(ctx));
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Records the current expression of each non-null filterable, keyed by instance PID. The
     * LinkedHashMap keeps getFilterables order, and an instance without an expression still gets
     * an entry holding null.
     */
    protected Map<String, IConfigExpressionServices.ExpressionCfgData> getOriginalExpressionsMap(IConfigPrivateNavListOfFilterables userFilterables)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getOriginalExpressionsMap");
        Map<String, IConfigExpressionServices.ExpressionCfgData> expressionMap = new LinkedHashMap<>();
        for (IConfigNavFilterable filterable : userFilterables.getFilterables()) {
            if (filterable == null) {
                continue;
            }
            String instancePID = filterable.getId();
            // IRPC instances are resolved in two steps: instance PID to effectivity PID, then
            // effectivity PID to its stored data. Data must exist for any linked effectivity PID.
            if (userFilterables.isIRPCInstance(instancePID).get()) {
                String originalEffectivityPID = userFilterables.getListOfIRPCInstWithEffectivity().get(instancePID);
                if (originalEffectivityPID != null) {
                    ConfigNavListOfEffectivityData effBinaryData = userFilterables.getListOfIRPCEffectivities().get(originalEffectivityPID);
                    expressionMap.put(instancePID, effBinaryData.expressionData);
                    ConfigTrace.Trace(LOGGER, "The IRPC instance " + instancePID + " expression has been stored");
                } else {
                    expressionMap.put(instancePID, null);
                    ConfigTrace.Trace(LOGGER, "The IRPC instance " + instancePID + " expression has been stored as NULL");
                }
            } else {
                // ER instances keep their expression on the instance data itself, and a missing
                // entry is stored as null as well.
                ConfigNavListOfERInstanceData effData = userFilterables.getListOfERInstances().get(instancePID);
                expressionMap.put(instancePID, effData != null ? effData.expressionData : null);
                if (effData == null || effData.expressionData == null) {
                    ConfigTrace.Trace(LOGGER, "The ER instance " + instancePID + " expression has been stored as NULL");
                } else {
                    ConfigTrace.Trace(LOGGER, "The ER instance " + instancePID + " expression has been stored");
                }
            }
        }
        ConfigTrace.TraceOut(LOGGER);
        return expressionMap;
    }

    /**
     * Convenience overload that allows a placeholder effectivity PID when a new IRPC instance has
     * none.
     */
    protected void performExpressionCopyInNewFilterablesData(IConfigOperand operand, IConfigNavListOfFilterables originalFilterables,
            IConfigNavListOfFilterables newFilterables, Map<String, String> originalInstPIDsToNewInstPIDsMap,
            Map<String, IConfigExpressionServices.ExpressionCfgData> origExprByOriginalInstPID) throws Exception {
        performExpressionCopyInNewFilterablesData(operand, originalFilterables, newFilterables, originalInstPIDsToNewInstPIDsMap, origExprByOriginalInstPID,
                true);
    }

    /**
     * Re-keys the original expressions onto the new instances, checks the new parents' criteria,
     * then copies. Because the check comes before any write, a criteria failure leaves
     * newFilterables untouched.
     */
    protected void performExpressionCopyInNewFilterablesData(IConfigOperand operand, IConfigNavListOfFilterables originalFilterables,
            IConfigNavListOfFilterables newFilterables, Map<String, String> originalInstPIDsToNewInstPIDsMap,
            Map<String, IConfigExpressionServices.ExpressionCfgData> origExprByOriginalInstPID, boolean useFakeEffPID) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "performExpressionCopyInNewFilterablesData");
        IConfigPrivateNavListOfFilterables originalFilterablesPrivate = (IConfigPrivateNavListOfFilterables) originalFilterables;
        IConfigPrivateNavListOfFilterables newFilterablesPrivate = (IConfigPrivateNavListOfFilterables) newFilterables;
        Map<String, IConfigExpressionServices.ExpressionCfgData> exprCfgDataNewInst = new HashMap<>();
        for (IConfigNavFilterable filterable : originalFilterablesPrivate.getFilterables()) {
            if (filterable == null) {
                ConfigTrace.Trace(LOGGER, "We have a non filterable in the list, nothing to do here. Continuing...");
                continue;
            }
            // Null expressions, including the nulls stored by getOriginalExpressionsMap, are
            // dropped here, so those new instances receive no copy later.
            IConfigExpressionServices.ExpressionCfgData origExpressionCfgData = origExprByOriginalInstPID.get(filterable.getId());
            if (origExpressionCfgData != null) {
                String newInstPID = originalInstPIDsToNewInstPIDsMap.get(filterable.getId());
                ConfigTrace.Trace(LOGGER, "The expression of the original filterable PID = " + filterable.getId()
                        + " will be used to define the effectivity of the new instance");
                // Example: original I1 with expression X and mapping I1→N1 produce {N1: X}.
                exprCfgDataNewInst.put(newInstPID, origExpressionCfgData);
            } else {
                ConfigTrace.Trace(LOGGER, "The expression of the original filterable PID = " + filterable.getId() + " is null");
            }
        }
        // The check's exception is rethrown after closing the trace, and the copy is never
        // reached.
        try {
            this.checkEnabledCriteriaBeforeEffCopy(originalFilterables, newFilterablesPrivate, originalInstPIDsToNewInstPIDsMap, exprCfgDataNewInst);
        } catch (Exception ex) {
            ConfigTrace.TraceOut(LOGGER);
            throw ex;
        }
        this.copyExpression(newFilterablesPrivate, exprCfgDataNewInst, operand, useFakeEffPID);
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Every criterion used in an original effectivity must be enabled on the parent reference of
     * its duplicate. The first one missing throws ErrorCriteriaNotEnabled, with a localized
     * message carrying the criterion name and the parent's physical ID.
     */
    private void checkEnabledCriteriaBeforeEffCopy(IConfigNavListOfFilterables originalFilterables, IConfigPrivateNavListOfFilterables newFilterablesPrivate,
            Map<String, String> originalInstPIDsToNewInstPIDsMap, Map<String, IConfigExpressionServices.ExpressionCfgData> exprCfgDataNewInst) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "checkEnabledCriteriaBeforeEffCopy");
        // Inverts the original-to-new mapping. Collectors.toMap throws IllegalStateException if
        // two originals map to the same new PID.
        Map<String, String> duplicatesToOriginalsMap = originalInstPIDsToNewInstPIDsMap.entrySet().stream()
                .collect(Collectors.toMap(Entry::getValue, Entry::getKey));
        Map<String, IConfiguredEntity> newParentsReferences = newFilterablesPrivate.getParentsReferences(this.context);
        Map<String, List<ConfigurationConstants.Criteria>> origInstPIDToCriteriaMap = originalFilterables.getUsedCriteriaTypes(this.context);
        Map<String, List<IConfigNavFilterable>> filterablesByParentReference = newFilterablesPrivate.getFilterablesByParentReference();
        for (Entry<String, List<IConfigNavFilterable>> entry : filterablesByParentReference.entrySet()) {
            IConfiguredEntity parentRef = newParentsReferences.get(entry.getKey());
            // Parents without a loaded reference, null filterables and duplicates with nothing to
            // copy are skipped, so only instances about to receive an expression are validated.
            if (parentRef == null) {
                continue;
            }
            for (IConfigNavFilterable filterable : entry.getValue()) {
                if (filterable == null || !exprCfgDataNewInst.containsKey(filterable.getId())) {
                    continue;
                }
                String originalInstancePID = duplicatesToOriginalsMap.get(filterable.getId());
                List<ConfigurationConstants.Criteria> usedCritInOriginalEff = origInstPIDToCriteriaMap.get(originalInstancePID);
                // Example: original effectivity uses [Variant, Date] and the new parent has only
                // Variant enabled; Variant passes, Date throws.
                for (ConfigurationConstants.Criteria crit : usedCritInOriginalEff) {
                    if (!parentRef.isCriteriaEnabled(this.context, crit)) {
                        ConfigTrace.Trace(LOGGER, "The criterion " + crit + " is not enabled on the parent ref PID: " + parentRef.getPhysicalID()
                                + " of the duplicate instance PID: " + filterable.getId());
                        ConfigTrace.Trace(LOGGER, "It should be enabled because this criterion is used in the effectivity of the original instance PID: "
                                + originalInstancePID);
                        String critNLSValue = ConfigErrorMessageService.getNLSErrorMessage(this.context, "ExpressionStringResource",
                                crit.getCorrespondingNLSKey(), "");
                        String inHouseErrorMessage = "The criterion " + critNLSValue + " is not enabled on the new parent reference " + parentRef.getName()
                                + ", but this criterion is used in the effectivities";
                        Map<String, String> substitutions = new HashMap<>();
                        substitutions.put("critType", critNLSValue);
                        String errorMessage = ConfigErrorMessageService.getParameterizedNLSErrorMessage(this.context, "ExpressionStringResource",
                                "CfgOperation.Error.Reparent.CriterionNotEnabledOnParentRefOfDuplicate", inHouseErrorMessage, parentRef.getPhysicalID(),
                                substitutions);
                        ConfigTrace.TraceOut(LOGGER);
                        throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled, errorMessage);
                    }
                }
            }
        }
        ConfigTrace.Trace(LOGGER, "The parent references of the duplicates are correctly defined regarding the enabled criteria");
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * For each new instance that has an expression, it rebuilds the operand map from the change
     * action PIDs stored in the expression and then writes IRPC or ER data. Instances without an
     * entry, or unknown to the list (empty Optional), are skipped.
     */
    private void copyExpression(IConfigPrivateNavListOfFilterables newFilterables,
            Map<String, IConfigExpressionServices.ExpressionCfgData> origExprByNewInstPID, IConfigOperand operand, boolean useFakeEffPID) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "copyExpression");
        for (IConfigNavFilterable filterable : newFilterables.getFilterables()) {
            if (filterable == null) {
                ConfigTrace.Trace(LOGGER, "We have a non filterable in the list, nothing to do here. Continuing...");
                continue;
            }
            String instancePID = filterable.getId();
            if (!origExprByNewInstPID.containsKey(instancePID)) {
                ConfigTrace.Trace(LOGGER, "Skipping instance PID = " + instancePID + " because its original instance has no effectivity defined");
                continue;
            }
            ConfigTrace.Trace(LOGGER, "Copying the expression for the instance PID = " + instancePID);
            Optional<Boolean> isInstanceIRPC = newFilterables.isIRPCInstance(instancePID);
            if (!isInstanceIRPC.isPresent()) {
                ConfigTrace.Trace(LOGGER, "Unknown instance, skipping the copy");
                continue;
            }
            IConfigExpressionServices.ExpressionCfgData origExprCfgData = origExprByNewInstPID.get(instancePID);
            ConfigTrace.Trace(LOGGER, "Expression's compiled form: " + origExprCfgData.exprCompiledForm);
            ConfigTrace.Trace(LOGGER, "Expression's listOfOrderedCriteriaDictionaries: " + origExprCfgData.listOfOrderedCriteriaDictionaries.toString());
            IChangeActionServices csa = ChangeActionFactory.CreateChangeActionFactory();
            Map<String, IConfigOperand> configOperands = new HashMap<>();
            // The impacting-criteria list is read as change action PIDs; each is loaded from the
            // database and keyed by its PID, giving the operands the expression refers to.
            for (String caPID : (List<String>) (List) origExprCfgData.listOfOrderedImpactingCriteria) {
                IConfigOperand co = (IConfigOperand) csa.retrieveChangeActionFromDatabase(this.context, caPID);
                configOperands.put(caPID, co);
            }
            ConfigTrace.Trace(LOGGER, "listOfOrderedImpactingCriteria : " + origExprCfgData.listOfOrderedImpactingCriteria);
            // The IRPC/ER split decides where the expression is stored: as a separate effectivity
            // entry, or directly on the ER instance data.
            if (isInstanceIRPC.get()) {
                this.copyExpressionIRPC(newFilterables, filterable, origExprCfgData, operand, configOperands, useFakeEffPID);
            } else {
                this.copyExpressionER(newFilterables, filterable, origExprCfgData, operand, configOperands);
            }
            ConfigTrace.Trace(LOGGER, "Copy done on the duplicate instance PID = " + instancePID);
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Registers the new IRPC instance with its compiled form, parent reference data and, when an
     * effectivity key exists, the effectivity link and data. The expression is also stored in the
     * binaries map.
     */
    private void copyExpressionIRPC(IConfigPrivateNavListOfFilterables newFilterables, IConfigNavFilterable filterable,
            IConfigExpressionServices.ExpressionCfgData origExprCfgData, IConfigOperand operand, Map<String, IConfigOperand> configOperands, boolean useFakeEffPID)
                    throws Exception {
        ConfigTrace.TraceIn(LOGGER, "copyExpressionIRPC");
        String instancePID = filterable.getId();
        IConfiguredEntity parentRef = filterable.getParentReference(this.context);
        String refPID = parentRef.getPhysicalID();
        String refLID = parentRef.getID();
        String refType = parentRef.getType();
        String effPID = ((IConfigPrivateNavFilterable) filterable).getEffectivityID(this.context);
        ConfigNavListOfEffectivityData effData = new ConfigNavListOfEffectivityData();
        effData.expressionData = origExprCfgData;
        // With no real effectivity, the instance PID itself serves as the key when useFakeEffPID
        // is set. Example: N1 without effectivity gives {N1→N1} and effectivity N1→data. Without
        // the flag, no effectivity entries are written but the instance data still is.
        if (effPID == null && useFakeEffPID) {
            ConfigTrace.Trace(LOGGER, "Effectivity PID is null, using a fake PID for now...");
            effPID = instancePID;
        } else if (effPID == null && !useFakeEffPID) {
            ConfigTrace.Trace(LOGGER, "Effectivity PID is null, but we do not want to use any fake effectivity PID");
        }
        // The map is shared with the one built in copyExpression. The operand is added under its
        // physical ID and replaces any change action loaded under the same key.
        effData.configOperands = configOperands;
        if (operand != null) {
            effData.configOperands.put(operand.getPhysicalid(this.context), operand);
        }
        ConfigNavListOfInstanceData instData = new ConfigNavListOfInstanceData();
        instData.instancePID = instancePID;
        instData.instanceCompiledForm = origExprCfgData.exprCompiledForm;
        // The flags are strings; this marks both the instance and its parent reference as
        // configured.
        instData.instanceHasConfigEffectivity = "TRUE";
        instData.referencePID = refPID;
        instData.referenceID = refLID;
        instData.referenceType = refType;
        instData.referenceHasConfigContext = "TRUE";
        newFilterables.getListOfIRPCInstances().put(instancePID, instData);
        if (effPID != null) {
            newFilterables.getListOfIRPCInstWithEffectivity().put(instancePID, effPID);
            newFilterables.getListOfIRPCEffectivities().put(effPID, effData);
        }
        // Per-reference tracking and the binaries map are updated even when no effectivity key was
        // stored.
        newFilterables.addInstanceWithEffInListOfInstancesWithEffPerReference(refPID, instancePID);
        ((IConfigNavInternalFilterableForConfigurationRevision) newFilterables).getMapOfBinaries().put(instancePID, origExprCfgData);
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Stores the copied expression directly on a new ER instance entry; no effectivity PID is
     * involved, and the instance is flagged "FALSE" for config effectivity.
     */
    private void copyExpressionER(IConfigPrivateNavListOfFilterables newFilterables, IConfigNavFilterable filterable,
            IConfigExpressionServices.ExpressionCfgData origExprCfgData, IConfigOperand operand, Map<String, IConfigOperand> configOperands) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "copyExpressionER");
        String instancePID = filterable.getId();
        IConfiguredEntity parentRef = filterable.getParentReference(this.context);
        String refPID = parentRef.getPhysicalID();
        String refLID = parentRef.getID();
        String refType = parentRef.getType();
        ConfigNavListOfERInstanceData erData = new ConfigNavListOfERInstanceData();
        erData.expressionData = origExprCfgData;
        erData.instancePID = instancePID;
        erData.instanceHasConfigEffectivity = "FALSE";
        erData.instanceEffCompiledForm = origExprCfgData.exprCompiledForm;
        erData.referenceID = refLID;
        erData.referencePID = refPID;
        erData.referenceType = refType;
        erData.configOperands = configOperands;
        // As for IRPC, the operand joins the shared operand map under its physical ID.
        if (operand != null) {
            erData.configOperands.put(operand.getPhysicalid(this.context), operand);
        }
        newFilterables.addInstanceWithEffInListOfInstancesWithEffPerReference(refPID, instancePID);
        newFilterables.getListOfERInstances().put(instancePID, erData);
        ((IConfigNavInternalFilterableForConfigurationRevision) newFilterables).getMapOfBinaries().put(instancePID, origExprCfgData);
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * If the operand is an authoring context whose expression uses at least one
     * frozen criterion and the immutability topic is enabled then an exception
     * is thrown
     *
     * @param operand
     * @throws Exception
     */
    protected void checkNoFrozenCriteriaInOperandExpr(IConfigOperand operand) throws Exception {
        // Nothing happens when immutability is disabled or the operand is a Change Action.
        // Otherwise an authoring context whose expression uses a frozen criterion is rejected with
        // ErrorFrozenEvolutionImpacted; the English text is the fallback when the key has no
        // translation.
        ConfigTrace.TraceIn(LOGGER, "checkNoFrozenCriteriaInOperandExpr");
        if (GeneralImmutabilityServices.isImmutabilityDisabled(this.context)) {
            ConfigTrace.Trace(LOGGER, "Immutability topic is disabled. Nothing to do");
            ConfigTrace.TraceOut(LOGGER);
            return;
        }
        if (this.operationsTools.isOperandCA()) {
            ConfigTrace.Trace(LOGGER, "Nothing to check for Change");
        } else if (operand.doesExpressionUseFrozenCriteria(this.context)) {
            String errorMessage = ConfigErrorMessageService.getNLSErrorMessage(this.context, "ExpressionStringResource", "AuthContext.Error.ContainsFrozen",
                    "The Authoring Context expression contains some frozen criteria");
            ConfigTrace.TraceOut(LOGGER);
            throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, errorMessage);
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * If at least one frozen criterion is present in the list of instances
     * effectivities then an exception should be thrown
     *
     * @param listOfInstances
     * @throws Exception
     */
    protected void checkNoFrozenCriteriaInExistingInstancesEffs(IConfigNavListOfFilterables listOfInstances) throws Exception {
        // Rejects the operation when any instance effectivity contains a frozen criterion. Unlike
        // the two neighbouring checks, this one runs whatever the immutability setting.
        ConfigTrace.TraceIn(LOGGER, "checkNoFrozenCriteriaInExistingInstancesEffs");
        try {
            boolean isAlreadyFrozen = listOfInstances.hasAnyFrozenCriteriaPresenceInEffectivities(this.context);
            ConfigTrace.Trace(LOGGER, "Is there any frozen criterion? " + isAlreadyFrozen);
            if (isAlreadyFrozen) {
                ConfigTrace.Trace(LOGGER, "The instances should not be frozen to be worked on");
                String errorMessage = ConfigErrorMessageService.getNLSErrorMessage(this.context, "ExpressionStringResource", "Expression.Error.FrozenCriteriaInEffs",
                        "You cannot physically alter the instances because their effectivities contain at least one frozen criterion. Use a 'Work Under'.");
                throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, errorMessage);
            }
        } catch (Exception ex) {
            ConfigTrace.TraceOut(LOGGER);
            throw ex;
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Checks if a list of instances is attached to frozen ConfigurationRevision.
     * This method automatically checks whether the immutability topic is enabled
     * before checking. If not, nothing happens.
     *
     * @param listOfInstances
     * @throws Exception
     */
    protected void checkInstancesNotAttachedToFrozenCfgRev(IConfigNavListOfFilterables listOfInstances) throws Exception {
        // Queries frozen configuration revisions per instance physical ID. The first instance
        // whose list is non-empty raises ErrorFrozenCfgRevImpacted; the values are expected to be
        // lists.
        ConfigTrace.TraceIn(LOGGER, "checkInstancesNotAttachedToFrozenCfgRev");
        if (GeneralImmutabilityServices.isImmutabilityDisabled(this.context)) {
            ConfigTrace.Trace(LOGGER, "Immutability topic is disabled. Nothing to do");
            ConfigTrace.TraceOut(LOGGER);
            return;
        }
        Map<?, ?> listOfCfgRevPerInstance = ConfigurationRevisionFactory.getConfigurationRevisionFactory(this.context)
                .getConfigurationRevisionServices(this.context)
                .getListOfFrozenConfigRevisionForListOfInstances(this.context, listOfInstances.getPhysicalidList(this.context));
        for (Entry<?, ?> entry : listOfCfgRevPerInstance.entrySet()) {
            boolean isNotEmpty = !((List<?>) entry.getValue()).isEmpty();
            if (isNotEmpty) {
                ConfigTrace.Trace(LOGGER, "The instance PID: " + entry.getKey() + " is involved in at least one frozen CfgRev");
                String errorMessage = EnoviaResourceBundle.getProperty(this.context, "ExpressionStringResource", this.context.getLocale(),
                        "Expression.Error.FrozenCfgRevImpacted");
                ConfigTrace.TraceOut(LOGGER);
                throw new CfgException(EnumCfgException.ErrorFrozenCfgRevImpacted, errorMessage);
            }
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Checks whether the parent reference only has the Variant criterion enabled,
     * in which case a physical operation is needed even under a Change Action.
     *
     * @param refEntity
     * @return true if a physical operation has to be performed
     */
    protected boolean shouldPerformPhysicalOperationUnderChange(IConfiguredEntity refEntity) throws Exception {
        // True only when configured references are activated for the reference's type and its
        // configured intent is Variant-only (the true argument); any service error is rethrown
        // after closing the trace.
        ConfigTrace.TraceIn(LOGGER, "shouldPerformPhysicalOperationUnderChange");
        boolean forcePhysicalOperationUnderChange = false;
        try {
            if (ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(this.context, refEntity.getType())
                    && refEntity.isConfiguredIntentAsVariant(this.context, true)) {
                forcePhysicalOperationUnderChange = true;
                ConfigTrace.Trace(LOGGER, "The parent reference PID: " + refEntity.getPhysicalID()
                        + " only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action");
            }
        } catch (Exception ex) {
            ConfigTrace.TraceOut(LOGGER);
            throw ex;
        }
        ConfigTrace.Trace(LOGGER, "Need physical operation: " + forcePhysicalOperationUnderChange);
        ConfigTrace.TraceOut(LOGGER);
        return forcePhysicalOperationUnderChange;
    }

    /**
     * Marks every non-filterable instance as not to process and reports it as NEED_PHYSICAL_OP
     * with an explanatory message. Entries for the same IDs already in the caller's map are
     * overwritten.
     */
    protected void addNeedPhysicalOpResultsForNonFilterableInstances(IConfigPrivateNavListOfFilterables userFilterablesPrivate,
            Map<String, ICfgOperationImplementer.ConfiguredOperationResult> result) {
        for (String nonFilterableInst : userFilterablesPrivate.getListOfNonFilterableInstances()) {
            userFilterablesPrivate.setInstanceToProcess(nonFilterableInst, false);
        }
        Map<String, ConfiguredOperationResult> resultOfNonFilterable = this.getStatusForInstanceList(userFilterablesPrivate.getListOfNonFilterableInstances(),
                ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The instance is not filterable"));
        result.putAll(resultOfNonFilterable);
    }

    /**
     * Reads the physicalid and logicalid selectables of the instance relationships in one query
     * and maps each physical ID to its logical ID. Instances the query does not return are absent
     * from the map.
     */
    protected Map<String, String> getInstancePIDsToLIDs(IConfigNavListOfFilterables originalFilterables) throws Exception, MatrixException {
        ConfigTrace.TraceIn(LOGGER, "getInstancePIDsToLIDs");
        List<String> list_instancePIDs = originalFilterables.getPhysicalidList(this.context);
        StringList slInstPIDs = StringList.asList(list_instancePIDs);
        StringList slSelect = StringList.create(new String[]{"physicalid", "logicalid"});
        RelationshipWithSelectList relationshipSelectData = Relationship.getSelectRelationshipData(this.context, slInstPIDs, slSelect, false);
        Map<String, String> instLIDsPerInstPIDs = new HashMap<>();
        for (Object id : relationshipSelectData) {
            RelationshipWithSelect relWithSel = (RelationshipWithSelect) id;
            String originalInstancePID = relWithSel.getSelectData("physicalid");
            String originalInstanceLID = relWithSel.getSelectData("logicalid");
            instLIDsPerInstPIDs.put(originalInstancePID, originalInstanceLID);
        }
        ConfigTrace.TraceOut(LOGGER);
        return instLIDsPerInstPIDs;
    }
}
