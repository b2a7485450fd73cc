/*
 * Performs a configured delete of the instances held in a navigation list of filterables. For each
 * instance it decides whether the delete is done through effectivities or must fall back to a
 * physical delete, reported as NEED_PHYSICAL_OP. execute wraps internalExecute between setting and
 * clearing a split-transaction parameter on the context. internalExecute reads the list, fetches
 * the work-under operand and walks each parent reference, routing the child instances either to a
 * physical-operation status or to the micro manager's cutOperation. The cut results are then
 * saved, and fillChangeLogInfo logs change events for them. Every path that returns after the
 * operand is fetched calls deleteEffsAndSMsBeforePhysicalOpOnInstances before returning.
 */
package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.effectivity.operations.CfgOperationTransactionParamServices;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.jsystem.util.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * Works on the single list given at construction. Both fields point to that same object, seen once
 * through the public list interface and once through the private one.
 */
public class ConfigUEDeleteImplementer extends ConfigUEAbstractOperationImplementer {
    private IConfigNavUEListOfFilterables listOfFilterablesToDelete;
    /**
     * This is the same object as listOfFilterablesToDelete, cast to the private interface.
     * internalExecute and fillChangeLogInfo use only this view, for reading data, per-reference
     * data and instance flags.
     */
    private IConfigPrivateNavUEListOfFilterables listOfPrivateFilterablesToDelete;

    /**
     * The cast requires the list passed in to also implement IConfigPrivateNavUEListOfFilterables,
     * otherwise a ClassCastException is thrown. A null list casts to null, which makes
     * internalExecute return an empty Delete result.
     */
    public ConfigUEDeleteImplementer(Context context,
                                     IConfigNavUEListOfFilterables listOfFilterablesToDelete) {
        super(context);
        this.listOfFilterablesToDelete = null;
        listOfPrivateFilterablesToDelete = null;
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUEDeleteImplementer");
        this.listOfFilterablesToDelete = listOfFilterablesToDelete;
        listOfPrivateFilterablesToDelete = (IConfigPrivateNavUEListOfFilterables) this.listOfFilterablesToDelete;
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * The finally block clears the split-transaction parameter and closes the trace whether
     * internalExecute returns or throws, so a failed delete never leaves the parameter set on the
     * context.
     */
    public com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult execute() throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "execute");
        ICfgOperationImplementer.ConfiguredOperationGlobalResult rc;
        try {
            CfgOperationTransactionParamServices.setSplitTransactionParam(context);
            rc = internalExecute();
        }
        finally {
            CfgOperationTransactionParamServices.unsetSplitTransactionParam(context);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
        }
        return rc;
    }

    /**
     * Builds the global Delete result in stages. Non-filterable instances and the instances of
     * rejected parent references are first marked NEED_PHYSICAL_OP. The remaining instances are
     * cut, and each cut status is merged into the same map under the instance PID. Every exception
     * from the checks is traced and rethrown, so the caller sees it unchanged.
     */
    private ICfgOperationImplementer.ConfiguredOperationGlobalResult internalExecute() throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "internalExecute");
        // With a null list or no filterable at all, the method returns a Delete result built
        // without instance statuses. No data is read and no check is made.
        if (listOfPrivateFilterablesToDelete == null || !listOfPrivateFilterablesToDelete.isThereAtLeastOneFilterable()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "No filterable instances");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Delete");
        }
        // Data for both domains is read once here, before the operand lookup and before every
        // later query on the list.
        listOfPrivateFilterablesToDelete.readData(context, false,
                        ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
        IConfigOperand workUnderOperand = null;
        try {
            workUnderOperand = operationsTools.getWorkUnderOperand(context);
        }
        catch (ConfigInvalidOperationException irc) {
            ConfigTrace.Trace("ConfigExpressionModeler", irc);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw irc;
        }
        try {
            // Without a work-under operand nothing can be expressed as an effectivity change.
            // After the frozen-criteria check on the existing instance effectivities, every
            // instance gets NEED_PHYSICAL_OP with the reason "The operand is empty". This path
            // makes no license check.
            if (workUnderOperand == null) {
                ConfigTrace.Trace("ConfigExpressionModeler", "The operand is empty");
                checkNoFrozenCriteriaInExistingInstancesEffs(listOfPrivateFilterablesToDelete);
                ICfgOperationImplementer.ConfiguredOperationGlobalResult result = 
                        new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Delete", getStatusForAllInstances(listOfPrivateFilterablesToDelete,
                                        ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                                        Optional.of("The operand is empty")));
                deleteEffsAndSMsBeforePhysicalOpOnInstances(listOfPrivateFilterablesToDelete, result);
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                return result;
            }
            // The license and access check runs only when an operand exists. It comes before the
            // frozen-criteria check on the operand's own expression.
            checkCfgLicence();
            checkNoFrozenCriteriaInOperandExpr(workUnderOperand);
        }
        catch (Exception ec) {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw ec;
        }
        // Results are keyed by instance PID. Because putAll replaces existing keys, a later status
        // for the same PID, such as one returned by cutOperation, overwrites an earlier one.
        Map<String, ICfgOperationImplementer.ConfiguredOperationResult> instanceResultMap = new HashMap();
        addNeedPhysicalOpResultsForNonFilterableInstances(listOfPrivateFilterablesToDelete, instanceResultMap);
        Map<String, ConfigUnifiedEffectivitiesReferenceData> referenceData = listOfPrivateFilterablesToDelete.getReferenceData();
        Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceData = listOfPrivateFilterablesToDelete.getInstanceData();
        Iterator iter = referenceData.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> unEntry =
                            (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData>) iter.next();
            String parentReferencePID = unEntry.getKey();
            ConfigUnifiedEffectivitiesReferenceData refData = unEntry.getValue();
            Set<String> instancesOfCurrentReference = refData.getChildrenInstances();
            // A non-configurable parent reference does not stop the delete. Its child instances
            // are flagged with false in the instance map to process and are reported
            // NEED_PHYSICAL_OP, and the loop moves on to the next reference.
            try {
                refData.checkIfConfigurable(context);
            }
            catch (Exception e1) {
                ConfigTrace.Trace("ConfigExpressionModeler",
                                "The parent reference is not configurable, ignoring it");
                updateInstanceMapToProcess(instanceData, instancesOfCurrentReference, false);
                instanceResultMap.putAll(
                                getStatusForInstanceList(instancesOfCurrentReference, 
                                                ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                                                Optional.of("The parent reference "
                                                                + parentReferencePID + " is not configurable")));
                continue;
            }
            ConfigTrace.Trace("ConfigExpressionModeler", "Checking the validity of the operation");
            try {
                // Unlike the configurability check above, a refusal here aborts the whole delete
                // by rethrowing, even if earlier references were already accepted.
                operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context,
                                parentReferencePID);
            }
            catch (Exception c) {
            	ConfigTrace.Trace("ConfigExpressionModeler", c);
            	ConfigTrace.TraceOut("ConfigExpressionModeler");
            	throw c;
            }
            // The xRevision master PID, when present and non-empty, is appended to the attached
            // models. For example, two attached models plus a master give three models to check
            // against the operand.
            List<String> listOfModels = refData.getListOfAttachedModels();
            String masterPID = refData.getxRevisionMasterPID();
            if (masterPID != null && !masterPID.isEmpty()) {
                listOfModels.add(masterPID);
            }
            // A reference with no models cannot carry effectivities, so its instances are sent to
            // a physical delete in the same way as a non-configurable reference.
            if (listOfModels == null || listOfModels.isEmpty()) {
                ConfigTrace.Trace("ConfigExpressionModeler", "The list of models on the parent reference "
                                + parentReferencePID + " is null or empty");
                updateInstanceMapToProcess(instanceData, instancesOfCurrentReference, false);
                instanceResultMap.putAll(getStatusForInstanceList(instancesOfCurrentReference,
                                ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                                Optional.of("The list of models on the parent reference "
                                                + parentReferencePID + " is null or empty")));
                continue;
            }
            try {
                // Under a change action, every reference ends with continue. It skips
                // checkForEnabledCriteria, and its instances are either flagged for a physical
                // operation or left for cutOperation.
                if (operationsTools.isOperandCA()) {
                    IMasterExpression masterExpr = workUnderOperand.getExpression(context);
                    // Only an applicability expression is inspected. An empty or null XML
                    // expression means no xRevision graph was chosen, and the delete is refused
                    // with ErrorOperationNotAllowed.
                    if (masterExpr instanceof ApplicabilityExpression) {
                        String currentExpression = masterExpr.getExpressionAndDescription(context,
                                        EnumTypeExpr.TypeXML, false);
                        ConfigTrace.Trace("ConfigExpressionModeler",
                                        "currentExpression : " + currentExpression);
                        if (currentExpression == null || currentExpression.isEmpty()) {
                            ConfigTrace.Trace("ConfigExpressionModeler",
                                            "No xRevision graph has been selected for this Change Action, the Delete operation is not allowed");
                            throw new CfgException(EnumCfgException.ErrorOperationNotAllowed,
                                            "No xRevision graph has been selected for this Change Action, the Delete operation is not allowed");
                        }
                    }
                    checkAllNeededModelsAreAttached(workUnderOperand, listOfModels);
                    // Even under a change action, a reference that needs a physical operation
                    // according to shouldPerformPhysicalOperationUnderChange has its instances
                    // flagged with false and reported NEED_PHYSICAL_OP. The message states the
                    // case as only the Variant criterion being enabled.
                    if (shouldPerformPhysicalOperationUnderChange(refData)) {
                        updateInstanceMapToProcess(instanceData, instancesOfCurrentReference, false);
                        instanceResultMap.putAll(
                                        getStatusForInstanceList(instancesOfCurrentReference,
                                                        ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP,
                                                        Optional.of("The parent reference " + parentReferencePID
                                                                        + " only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action")));
                        continue;
                    }
                    // Instances of a reference that passes every change-action check are not
                    // flagged here, which leaves them for cutOperation.
                    continue;
                }
                // Outside a change action, the references must have all their models attached to
                // the operand and must pass the enabled-criteria check against it.
                checkAllNeededModelsAreAttached(workUnderOperand, listOfModels);
                checkForEnabledCriteria(refData, workUnderOperand, operationsTools.isOperandCA());
            }
            catch (Exception ex) {
                ConfigTrace.Trace("ConfigExpressionModeler", ex.getMessage());
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw ex;
            }
        }
        // When the per-reference checks leave nothing to process, the result holds only the
        // physical-operation statuses gathered so far. The effectivity deletion still runs before
        // the method returns.
        if (!listOfPrivateFilterablesToDelete.hasInstancesToProcess()) {
            ConfigTrace.Trace("ConfigExpressionModeler",
                            "There is no valid instance to perform a Delete on at this point. We only have to do a physical operation");
            ICfgOperationImplementer.ConfiguredOperationGlobalResult result = 
                            new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Delete", instanceResultMap);
            deleteEffsAndSMsBeforePhysicalOpOnInstances(listOfPrivateFilterablesToDelete, result);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return result;
        }
        try {
            // The PCS validity check covers the operand together with the whole list. It runs only
            // when at least one instance is still to be processed.
            CfgUEOpeTools.checkOperationValidityPCS(context, workUnderOperand, listOfPrivateFilterablesToDelete);
        }
        catch (Exception c) {
        	ConfigTrace.Trace("ConfigExpressionModeler", c);
        	ConfigTrace.TraceOut("ConfigExpressionModeler");
        	throw c;
        }
        ConfigTrace.Trace("ConfigExpressionModeler", "Calling cutOperation on the filterables");
        // The result is built on instanceResultMap before the cut, and the cut statuses are added
        // to that same map object afterwards.
        ICfgOperationImplementer.ConfiguredOperationGlobalResult result = 
                        new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Delete", instanceResultMap);
        try {
            Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> expressionsToSave = new HashMap();
            ConfigUEOperationMicroManager microManager = new ConfigUEOperationMicroManager();
            // cutOperation fills expressionsToSave and criteriaMapToSave, and save persists both.
            // The statuses that cutOperation returns are merged into instanceResultMap before save
            // is called.
            ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMapToSave = new ConfigPartialLoaderUnifiedEffCriteriaMap();
            Map<String, ICfgOperationImplementer.ConfiguredOperationResult> operationStatusMap = 
                microManager.cutOperation(context, workUnderOperand, listOfPrivateFilterablesToDelete, expressionsToSave, criteriaMapToSave);
            instanceResultMap.putAll(operationStatusMap);
            save(context, listOfPrivateFilterablesToDelete, expressionsToSave, criteriaMapToSave);
            deleteEffsAndSMsBeforePhysicalOpOnInstances(listOfPrivateFilterablesToDelete, result);
            // This runs after the merge because fillChangeLogInfo looks up each processed
            // instance's status in instanceResultMap to skip physical-operation instances.
            fillChangeLogInfo(instanceResultMap);
        }
        catch (Exception ex) {
            ConfigTrace.Trace("ConfigExpressionModeler", ex);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw ex;
        }
        printResults("Delete", instanceResultMap);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return result;
    }

    /**
     * Checks that the license is granted and then that access to the operation is granted, both
     * for the WORK_UNDER_CHANGE_CONFIGURED_DELETE command. Either branch makes the same pair of
     * calls, and an exception from either call propagates to internalExecute.
     */
    private void checkCfgLicence() throws CfgLicenseNotGrantedException, Exception {
		if (operationsTools.isOperandCA()) {
			ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_DELETE);
			ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_DELETE);
		} else {
			ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_DELETE);
			ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_DELETE);
		}
	}
    
    /**
     * Logs lifecycle events for each instance that is to be processed, is not NEED_PHYSICAL_OP and
     * has binaries. For every non-null expression data entry, it logs an update of the instance
     * and the creation of a history object in one batch, then the deletion of that history object
     * in a second batch. For example, an instance with two expression data entries across its
     * couples produces four logEvents calls and six events.
     */
    private void fillChangeLogInfo(
                    Map<String, ICfgOperationImplementer.ConfiguredOperationResult> instanceResultMap)
                    throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "fillChangeLogInfo");
        Map<String, ConfigUnifiedEffectivitiesInstanceData> instanceData = listOfPrivateFilterablesToDelete
                                                                                        .getInstanceData();
        Iterator iter = instanceData.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> unEntry =
                            (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData>) iter.next();
            String instancePID = unEntry.getKey();
            ConfigUnifiedEffectivitiesInstanceData instData = unEntry.getValue();
            if (instData == null) {
                continue;
            }
            if (!instData.isToBeProcessed()) {
                continue;
            }
            // This lookup relies on each processed instance having a status in instanceResultMap.
            // That status comes from the earlier putAll of the cut results.
            if (instanceResultMap.get(instancePID).instanceStatus == 
                            ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP) {
                continue;
            }
            String parentReferencePID = instData.getParentReferencePID();
            String childReferencePID = instData.getChildReferencePID();
            String instanceType = instData.getInstanceType();
            ConfigTrace.Trace("ConfigExpressionModeler", "Instance PID : " + instancePID
                            + "  parent reference PID : " + parentReferencePID
                            + "  child reference PID : " + childReferencePID);
            IConfigEngineEffectivityServices.EffectivityCfgData binaries = instData.getBinaries();
            if (binaries == null) {
                continue;
            }
            // binaries.coupleToModelToExpressionData is walked as a list of per-couple lists. Null
            // couple lists and null expression entries are skipped without logging.
            for (int c = 0; c < binaries.coupleToModelToExpressionData.size(); ++c) {
                List<IConfigEngineEffectivityServices.ExpressionData> modelEffsData =
                                (List) binaries.coupleToModelToExpressionData.get(c);
                if (modelEffsData == null) {
                    continue;
                }
                for (int j = 0; j < modelEffsData.size(); ++j) {
                    IConfigEngineEffectivityServices.ExpressionData exprData =
                                    (IConfigEngineEffectivityServices.ExpressionData) modelEffsData.get(j);
                    if (exprData == null) {
                        continue;
                    }
                    // The couple type for the first batch depends on instData.isIRPC(): UF_SPLIT
                    // when it returns true, UF_SPLITER otherwise. The delete batch always uses
                    // UF_MODIFY.
                    String currentCoupleType = instData.isIRPC() ? 
                    		ConfiguredOperationsTools.UF_SPLIT : 
                    			ConfiguredOperationsTools.UF_SPLITER;
                    List<LWCEvent> events = new ArrayList();
                    LWCEvent evt1 = new LWCEvent(instancePID, true, ConfiguredOperationsTools.EVENT_UPDATE, "");
                    operationsTools.logCurrentCAInEvent(evt1);
                    evt1.setOwnerId(parentReferencePID);
                    evt1.setInstanceOf(childReferencePID);
                    // A new UUID is drawn for each expression data entry. The same identifier
                    // names the created history object in evt2 and the deleted one below, which
                    // ties the two batches together.
                    String historyUniqueId = UUID.getNewUUIDHEXString();
                    LWCEvent evt2 = new LWCEvent(historyUniqueId, instancePID, historyUniqueId,
                                    instanceType, true, ConfiguredOperationsTools.EVENT_CREATE, "");
                    operationsTools.logCurrentCAInEvent(evt2);
                    evt2.setOwnerId(parentReferencePID);
                    evt2.setInstanceOf(childReferencePID);
                    evt2.setDerivedFromId(instancePID);
                    events.add(evt1);
                    events.add(evt2);
                    operationsTools.logEvents(context, currentCoupleType, events, null);
                    // A fresh list is created so that the UF_MODIFY batch carries only the delete
                    // event, without the update and create events that were already logged.
                    events = new ArrayList();
                    evt1 = new LWCEvent(historyUniqueId, instancePID, historyUniqueId,
                                    instanceType, true, ConfiguredOperationsTools.EVENT_DELETE, "");
                    operationsTools.logCurrentCAInEvent(evt1);
                    evt1.setOwnerId(parentReferencePID);
                    evt1.setInstanceOf(childReferencePID);
                    events.add(evt1);
                    operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY, events, null);
                }
            }
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
}
