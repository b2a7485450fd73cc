package com.calnera.apps.effectivity.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.jsystem.util.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

public class DeleteImplementer extends AbstractCfgOperationImplementer {
    private final IConfigNavListOfFilterables filterablesToDelete;

    private static final String LOGGER = "ConfigExpressionModeler";

    /**
     * Constructor
     *
     * @param context
     *            The context
     *
     * @param filterables
     *            The filterable instances to delete
     *
     */
    public DeleteImplementer(Context context, IConfigNavListOfFilterables filterables) {
        super(context);
        this.filterablesToDelete = filterables;
    }

    /**
     * Perform the configured operation
     *
     * @return a structure containing all information about the operation
     *
     * @throws Exception
     *
     */
    @Override
    public ConfiguredOperationGlobalResult execute() throws Exception {
        // The split-transaction parameter is cleared in finally, so it never stays set on the
        // context after a failure.
        try {
            CfgOperationTransactionParamServices.setSplitTransactionParam(context);
            return internalExecute();
        } finally {
            CfgOperationTransactionParamServices.unsetSplitTransactionParam(context);
        }
    }

    /**
     * Runs the delete. Every exit path calls TraceOut before it returns or rethrows, so each
     * TraceIn stays matched. Each instance ends either with a physical-operation status or with
     * the result of the configured cut.
     */
    private ConfiguredOperationGlobalResult internalExecute() throws Exception {
        ConfigTrace.TraceIn(LOGGER, "execute");

        final Map<String, ConfiguredOperationResult> finalResults = new HashMap<>();
        // A null or empty list is not an error. It returns an empty "Delete" result, and no
        // operand lookup or license check is done.
        if (null == filterablesToDelete || filterablesToDelete.isEmpty()) {
            ConfigTrace.Trace(LOGGER, "No filterable instances");
            ConfigTrace.TraceOut(LOGGER);
            // There are no instances, we are deleting zero occurrence of the instance so there is no error
            return new ConfiguredOperationGlobalResult("Delete");
        }

        IConfigOperand workUnderOperand = null;

        // Get the operand
        try {
            workUnderOperand = operationsTools.getWorkUnderOperand(context);
        } catch (ConfigInvalidOperationException e) {
            ConfigTrace.Trace(LOGGER, e);
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }
        // The list of filterables seen through its private interface
        IConfigPrivateNavListOfFilterables pFilterablesToDelete = (IConfigPrivateNavListOfFilterables) filterablesToDelete;

        try {
            // Check if the operand is empty, if it is the case we have to physically delete the instance.
            if (workUnderOperand == null) {
                ConfigTrace.Trace(LOGGER, "The operand is empty");

                // Check that we are not trying to modify existing effectivities referencing frozen UC/SM!
                // If it is the case, the operation is not allowed
                checkNoFrozenCriteriaInExistingInstancesEffs(filterablesToDelete);

                checkInstancesNotAttachedToFrozenCfgRev(filterablesToDelete);

                ConfiguredOperationGlobalResult res = new ConfiguredOperationGlobalResult("Delete",
                        getStatusForAllInstances(filterablesToDelete,
                                ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                                Optional.of("The operand is empty")));

                deleteEffsAndSMsBeforePhysicalOpOnInstances(pFilterablesToDelete, res);

                ConfigTrace.TraceOut(LOGGER);
                return res;
            }

            // Check the license to use configured operations
            checkCfgLicence();

            // Check that there are no frozen criteria
            checkNoFrozenCriteriaInOperandExpr(workUnderOperand);
        } catch (Exception e) {
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        // Instances that are not filterable only need a physical operation
        addNeedPhysicalOpResultsForNonFilterableInstances(pFilterablesToDelete, finalResults);

        // Loop on the parent references
        final Map<String, List<IConfigNavFilterable>> parentRefPIDsToFilterables = pFilterablesToDelete
                .getFilterablesByParentReference();

        ConfigTrace.Trace(LOGGER, "parentRefPIDsToFilterables = " + parentRefPIDsToFilterables.size());
        for (Map.Entry<String, List<IConfigNavFilterable>> filterablePerParentRef : parentRefPIDsToFilterables.entrySet()) {
            // Get the parent reference PID
            String parentRefPID = filterablePerParentRef.getKey();

            // Get the parent reference
            IConfiguredEntity parentRef = (IConfiguredEntity) pFilterablesToDelete.getParentsReferences(context)
                    .get(parentRefPID);

            // Skip parent references that are missing or not configurable
            if (parentRef == null || !parentRef.isConfigurable()) {
                ConfigTrace.Trace(LOGGER, "The parent reference PID: " + parentRefPID + " is not configurable. Ignoring it...");
                continue;
            }

            ConfigTrace.Trace(LOGGER, "Checking the validity of the operation");
            // Check the validity of the operation
            try {
                // This runs once per parent reference. The first parent that is not allowed aborts
                // the whole delete, and nothing has been cut at that point.
                operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, parentRefPID);
            } catch (Exception e) {
                ConfigTrace.Trace(LOGGER, e);
                ConfigTrace.TraceOut(LOGGER);
                throw e;
            }

            // We get the list of attached models
            List listOfAttachedModels = parentRef.getAttachedModels(context);

            // Without an attached model no configured cut is possible, so these instances only get
            // a physical delete.
            if (null == listOfAttachedModels || listOfAttachedModels.isEmpty()) {
                ConfigTrace.Trace(LOGGER, "The list of models on the parent reference " + parentRef.getPhysicalID()
                        + " is null or empty");
                // Without any attached model, only a physical operation is possible on these instances
                updateInstanceMapToProcess(pFilterablesToDelete, filterablePerParentRef.getValue(), false);
                finalResults.putAll(getStatusForInstanceList(filterablePerParentRef.getValue(),
                        ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                        Optional.of("The list of models on the parent reference " + parentRef.getPhysicalID()
                        + " is null or empty")));

                continue;
            } else {
                // Validate the criteria depending on whether we work under Change Action or not
                try {
                    // Under Change Action, only the Variant-only check is made. The Model Version,
                    // attached-model and enabled-criteria checks below run only outside Change
                    // Action.
                    if (operationsTools.isOperandCA()) {
                        // Only the Variant criterion is enabled: a physical operation is needed even under Change Action
                        if (shouldPerformPhysicalOperationUnderChange(parentRef)) {
                            updateInstanceMapToProcess(pFilterablesToDelete, filterablePerParentRef.getValue(), false);
                            finalResults.putAll(getStatusForInstanceList(
                                    filterablePerParentRef.getValue(),
                                    ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                                    Optional.of("The parent reference " + parentRef.getPhysicalID()
                                            + " only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action")));
                            continue;
                        }
                    } else {
                        // Check if at least one Model Version is attached: not allowed
                        List listOfAttachedMVs = parentRef.getAttachedModelVersions(context);
                        // Outside Change Action, any attached Model Version rejects the operation,
                        // even alongside ordinary models.
                        if (listOfAttachedMVs != null && listOfAttachedMVs.size() > 0) {
                            ConfigTrace.Trace(LOGGER,
                                    "A Model Version is attached on the parent reference, Authoring Context is defined, this is not allowed");
                            final String errMessage = ConfigErrorMessageService.getNLSErrorMessage(context,
                                    "ExpressionStringResource", "AuthContext.Error.ModelVersionIsAttached",
                                    "It is not possible to use an Authoring Context on a structure with a Model Version attached");
                            throw new ConfigInvalidOperationException(errMessage);
                        }

                        // Check if all the needed models on the operand are attached on the parent reference
                        checkAllNeededModelsAreAttached(workUnderOperand, listOfAttachedModels);

                        checkForEnabledCriteria(configNavFilterableServices, parentRef, parentRefPID, workUnderOperand,
                                operationsTools.isOperandCA(), typeERValidatedForCriteria);
                    }
                } catch (Exception e) {
                    ConfigTrace.Trace(LOGGER, e);
                    ConfigTrace.TraceOut(LOGGER);
                    throw e;
                }

                // An instance is marked for processing only after every check on its parent
                // passes. Any failure above throws first and stops the whole operation before
                // anything is cut.
                updateInstanceMapToProcess(pFilterablesToDelete, filterablePerParentRef.getValue(), true);
            }
        }

        // At this step, let's check that we have to treat at least one instance, if not, the operation is fully
        // OK and we can return the result
        if (!pFilterablesToDelete.hasInstancesToProcess(context)) {
            ConfigTrace.Trace(LOGGER,
                    "There is no valid instance to perform a Delete on at this point. We only have to do a physical operation");

            final ConfiguredOperationGlobalResult res = new ConfiguredOperationGlobalResult("Delete", finalResults);

            deleteEffsAndSMsBeforePhysicalOpOnInstances(pFilterablesToDelete, res);

            ConfigTrace.TraceOut(LOGGER);
            return res;
        }

        try {
            // PCS validation runs only when at least one instance is left to process.
            operationsTools.checkOperationValidityPCS(context, workUnderOperand, pFilterablesToDelete);
        } catch (Exception e) {
            ConfigTrace.Trace(LOGGER, e);
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        // Preparation of the information for the changelog
        // If the instance has already effectivities, we have to log an Update, otherwise a Create
        final Map<String, String> instancePIDsToLastEventCreate = new HashMap<>();
        ConfigTrace.Trace(LOGGER, "Now capturing changelog data before configured operation");
        // We browse through instances to delete and build data for the change log
        for (String instanceToCheckPID : pFilterablesToDelete.extractInstancesToProcess(context)) {
            boolean hasIRPCEff = false;
            boolean hasEREff = false;
            if (null != pFilterablesToDelete.getListOfIRPCEffectivities()) {
                hasIRPCEff = pFilterablesToDelete.getListOfIRPCInstWithEffectivity().containsKey(instanceToCheckPID);
                ConfigTrace.Trace(LOGGER, "hasIRPCEff = " + hasIRPCEff);
            }
            if (null != pFilterablesToDelete.getListOfERInstances()) {
                if (pFilterablesToDelete.getListOfERInstances().containsKey(instanceToCheckPID)) {
                    hasEREff = Boolean.valueOf(((ConfigNavListOfERInstanceData) pFilterablesToDelete.getListOfERInstances()
                            .get(instanceToCheckPID)).instanceHasConfigEffectivity);
                    ConfigTrace.Trace(LOGGER, "hasEREff = " + hasEREff);
                }
            }

            if (hasIRPCEff || hasEREff) {
                instancePIDsToLastEventCreate.put(instanceToCheckPID, ConfiguredOperationsTools.EVENT_UPDATE);
            } else {
                instancePIDsToLastEventCreate.put(instanceToCheckPID, ConfiguredOperationsTools.EVENT_CREATE);
            }
        }

        // Performing the cut operation
        ConfigTrace.Trace(LOGGER, "Now performing the cut operation");
        // cutOperation fills this map. save then reads it to store each modified instance together
        // with its clone.
        final Map<String, IConfigExpressionServices.ExpressionCfgData> clonesPerInstances = new HashMap<>();

        try {
            final Map<String, ConfiguredOperationResult> pResults = CfgOperationMicroManager.cutOperation(context,
                    workUnderOperand, filterablesToDelete, clonesPerInstances);
            // For an instance PID already in finalResults, the cut result replaces the earlier
            // entry.
            finalResults.putAll(pResults);
        } catch (Exception e) {
            ConfigTrace.Trace(LOGGER, e);
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        final ConfiguredOperationGlobalResult result = new ConfiguredOperationGlobalResult("Delete", finalResults);

        // Save the modified instances along with their clones
        save(context, pFilterablesToDelete, clonesPerInstances);

        deleteEffsAndSMsBeforePhysicalOpOnInstances(pFilterablesToDelete, result);

        fillChangeLogInfo(pFilterablesToDelete, instancePIDsToLastEventCreate, finalResults);

        printResults("Delete", finalResults);
        ConfigTrace.TraceOut(LOGGER);

        return result;
    }

    /**
     * Filll the changelog with the data of the instances pointed-by the configured availabilities
     *
     * @param pFilterables
     *            The filterables
     *
     * @param pEventsRef
     *            The last events created on each instance PID before the configured operation
     *
     * @param pResults
     *            The results after the configured operation
     *
     * @throws Exception
     *
     */
    private void fillChangeLogInfo(IConfigPrivateNavListOfFilterables pFilterables, Map<String, String> pEventsRef,
            Map<String, ICfgOperationImplementer.ConfiguredOperationResult> pResults) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "fillChangeLogInfo");
        // UF_Split is used when the instance carries an effectivity, UF_Spliter otherwise
        String contextExtension;

        // For each processed instance that was actually cut, this logs an optional Update on its
        // effectivity and an Update on the instance. It then logs a Create and a Delete of a
        // left-over, which share one new PID and path.
        for (Map.Entry<String, List<IConfigNavFilterable>> filterablePerParentRef : (Set<Map.Entry<String, List<IConfigNavFilterable>>>) pFilterables
                .getFilterablesByParentReference().entrySet()) {
            for (Object object : filterablePerParentRef.getValue()) {
                IConfigNavFilterable fiterable = (IConfigNavFilterable) object;
                // A null entry in a parent's list stands for a non-filterable instance, which has
                // no changelog entry.
                if (fiterable == null) {
                    ConfigTrace.Trace(LOGGER, "Non filterable instance, no change log to fill. Continuing...");
                    continue;
                }

                String instancePIDTemp = fiterable.getId();
                List<LWCEvent> eventsSplit = new ArrayList<>();

                // Skip if the instances is not to process
                if (!pFilterables.isInstanceToProcess(instancePIDTemp)) {
                    ConfigTrace.Trace(LOGGER, "The instance PID = " + instancePIDTemp + " will not be logged. Continuing...");
                    continue;
                }

                ConfiguredOperationResult opRes = pResults.get(instancePIDTemp);
                // If split didn't work, we don't care
                if (opRes.instanceStatus == ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP) {
                    ConfigTrace.Trace(LOGGER, "The instance PID = " + instancePIDTemp + " will not be logged. Continuing...");
                    continue;
                }

                // The parent reference PID
                String parPIDTemp = filterablePerParentRef.getKey();
                // The connection of the instance
                INavBusConnection navBus = (INavBusConnection) pFilterables.getMapOfINavBusConnection().get(instancePIDTemp);
                // The physical ID of the instantiated reference
                String typePIDTemp = ((IOxIdentifiable) navBus.getTo()).getOxid().getPhysicalid();

                // The effectivity PID depends on whether it is an IRPC or an ER instance
                String instancePIDUpdateTemp = null;
                if (pFilterables.getListOfIRPCInstWithEffectivity() != null) {
                    // IRPC instance
                    instancePIDUpdateTemp = (String) pFilterables.getListOfIRPCInstWithEffectivity().get(instancePIDTemp);
                } else if (pFilterables.getListOfERInstances() != null) {
                    // ER instance
                    instancePIDUpdateTemp = null;
                }

                ConfigTrace.Trace(LOGGER,
                        "Parent ref PID: " + parPIDTemp + ", instancePID: " + instancePIDTemp + ", effectivityPID: " + instancePIDUpdateTemp);

                // Filling the change log
                List<LWCEvent> eventsModify = new ArrayList<>();

                // The type of the instance
                final String instanceType = ((IOxIdentifiable) navBus).getOxid().getType();

                if (instancePIDUpdateTemp != null) {
                    // There is an effectivity, so we must log an Update on it
                    ConfigTrace.Trace(LOGGER, "Filling the log with Product data");

                    // The event name comes from the pre-cut map, so it is Update or Create
                    // depending on whether the instance had an effectivity before the cut.
                    LWCEvent eventUpdate = new LWCEvent(instancePIDUpdateTemp, false, pEventsRef.get(instancePIDTemp), "");

                    boolean IRPCNotControlledByCA = false;
                    // Only an exception from this call sets the flag; its return value is not
                    // used.
                    try {
                        pFilterables.isInstanceControlledByCA(context, instancePIDTemp);
                    } catch (Exception e) {
                        IRPCNotControlledByCA = true;
                    }
                    // If IRPC not controlled by CA we stamp the current CA
                    if (IRPCNotControlledByCA) {
                        operationsTools.logCurrentCAInEvent(eventUpdate);
                    }
                    eventUpdate.setOwnerId(parPIDTemp);
                    eventsSplit.add(eventUpdate);
                    operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY, eventsSplit, null);

                    ConfigTrace.Trace(LOGGER, "Working under Authoring Context, no info to put in the log");

                    // UF_SPLIT is used when an effectivity was logged, UF_SPLITER otherwise. The
                    // choice only affects the instance Update/Create batch below.
                    contextExtension = ConfiguredOperationsTools.UF_SPLIT;
                } else {
                    contextExtension = ConfiguredOperationsTools.UF_SPLITER;
                }

                // Update event on the instance itself
                LWCEvent eventInstanceUpdate = new LWCEvent(instancePIDTemp, true, ConfiguredOperationsTools.EVENT_UPDATE, "");
                operationsTools.logCurrentCAInEvent(eventInstanceUpdate);
                eventInstanceUpdate.setOwnerId(parPIDTemp);
                eventInstanceUpdate.setInstanceOf(typePIDTemp);

                // Create the event and fill the info
                String instancePIDCreateTemp = UUID.getNewUUIDHEXString();

                // The left over gets a new PID, also used as its path
                String instancePath = instancePIDCreateTemp;

                LWCEvent eventCreate = new LWCEvent(instancePIDCreateTemp, instancePIDTemp, instancePath, instanceType, true,
                        ConfiguredOperationsTools.EVENT_CREATE, "");
                operationsTools.logCurrentCAInEvent(eventCreate);

                eventCreate.setOwnerId(parPIDTemp);

                // Setting the instance PID as instance of
                eventCreate.setInstanceOf(typePIDTemp);
                // Setting the instance PID as derived from
                eventCreate.setDerivedFromId(instancePIDTemp);

                eventsModify.add(eventInstanceUpdate);
                eventsModify.add(eventCreate);
                operationsTools.logEvents(context, contextExtension, eventsModify, null);

                // 2nd event, deletion of product instance
                List<LWCEvent> eventsSplitDelete = new ArrayList<>();
                LWCEvent eventDelete = new LWCEvent(instancePIDCreateTemp, instancePIDTemp, instancePath, instanceType, true,
                        ConfiguredOperationsTools.EVENT_DELETE, "");
                operationsTools.logCurrentCAInEvent(eventDelete);
                eventDelete.setOwnerId(parPIDTemp);
                eventDelete.setInstanceOf(typePIDTemp);
                eventsSplitDelete.add(eventDelete);
                // We perform the operation on MODIFY
                operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY, eventsSplitDelete, null);
            }
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Check if the user has the license needed to use configured operations
     *
     * @throws CfgLicenseNotGrantedException
     *
     */
    private void checkCfgLicence() throws CfgLicenseNotGrantedException, Exception {
        try {
            if (operationsTools.isOperandCA()) {
                ConfigLicenseService.checkCfgLicenseGranted(context,
                        ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_DELETE);
                ConfigPandOService.checkCfgOperationAccessGranted(context,
                        ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_DELETE);
            } else {
                ConfigLicenseService.checkCfgLicenseGranted(context,
                        ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_DELETE);
                ConfigPandOService.checkCfgOperationAccessGranted(context,
                        ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_DELETE);
            }
        } catch (Exception e) {
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }
    }
}
