/*
 * Performs the Extend of effectivities on a list of filterable instances in Unified Effectivity
 * mode, as either a standard extend or an extend to baseline. execute sets an Extend transaction
 * parameter on the context, runs internalExecute, and unsets the parameter in a finally block, so
 * it is cleared even when the operation throws. internalExecute checks the license, loads the
 * filterables' data, resolves the work-under operand (Change Action or Evolution) and validates
 * every parent reference and its child instances before any change is made. It then hands the
 * effectivity change to ConfigUEOperationMicroManager, saves the filterables and logs change
 * events through fillChangeLogInfo, which reads the result map built earlier in the same run.
 */
package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.effectivity.operations.CfgOperationTransactionParamServices;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * This class manages the Extend operation in Unified Effectivity Mode.
 */
public class ConfigUEExtendImplementer extends ConfigUEAbstractOperationImplementer {
    /** contains list of filterables on which Extend must be applied. */
    private IConfigNavUEListOfFilterables listOfFilterablesToExtend = null;

    /**
     * Same object as listOfFilterablesToExtend, seen through its private interface;
     * internalExecute and fillChangeLogInfo use this view for the read, instance-data and
     * reference-data calls.
     */
    private IConfigPrivateNavUEListOfFilterables listOfPrivateFilterablesToExtend = null;

    /** Type of extend operation to perform. */
    private IConfiguredOperationsServices.CfgExtendType extendType = IConfiguredOperationsServices.CfgExtendType.Cfg_Extend;

    /**
     *
     * Constructor of the class.
     *
     * @param theContext context
     * @param theFilterablesToExtend list of filterables to Extend
     * @param type type of Extend operation, Cfg_Extend (standard Extend) or Cfg_Baseline (Extend to baseline)
     */
    public ConfigUEExtendImplementer(Context theContext, IConfigNavUEListOfFilterables theFilterablesToExtend,
                                     IConfiguredOperationsServices.CfgExtendType type) {
        super(theContext);
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUEExtendImplementer");
        this.listOfFilterablesToExtend = theFilterablesToExtend;
        // The cast requires the supplied list to also implement the private interface, or a
        // ClassCastException is thrown here; a null list stays null and internalExecute then
        // returns an empty result.
        this.listOfPrivateFilterablesToExtend = (IConfigPrivateNavUEListOfFilterables) listOfFilterablesToExtend;
        // A null type keeps the default Cfg_Extend, so callers may pass null for a standard
        // extend.
        if (type != null) {
            this.extendType = type;
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Execute the Extend operation.
     * @return results of the extend operation given under a map (Instance PID, results)
     * @throws Exception
     */
    @Override
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult execute() throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "execute");
        ICfgOperationImplementer.ConfiguredOperationGlobalResult result = null;
        try {
            // Set the transaction param
            CfgOperationTransactionParamServices.setExtendTransactionParam(context);
            result = internalExecute();
        } finally {
            // Unset the transaction param
            CfgOperationTransactionParamServices.unsetExtendTransactionParam(context);
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return result;
    }

    /**
     * Execute the Extend operation.
     * @return results of the extend operation given under a map (Instance PID, results)
     * @throws Exception
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult internalExecute() throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "internalExecute");
        try {
            // The license command is chosen from whether the operand is a Change Action; a failure
            // closes the trace and is rethrown unchanged.
            checkCfgLicence();
        } catch (Exception e) {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
        }
        // A null list or a list with no filterable is not an error: the result is named "Extend"
        // but holds no per-instance entries, and no data is read.
        if (listOfPrivateFilterablesToExtend == null || !listOfPrivateFilterablesToExtend.isThereAtLeastOneFilterable()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "No filterable instances");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Extend");
        }

        // Loads the filterables' data for both domains before the reference and instance maps are
        // taken from the list below.
        listOfPrivateFilterablesToExtend.readData(context,
                                                  false,
                                                  ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
        // Operand of the work under context (Change Action or Evolution)
        IConfigOperand operandExpressionElt = null;

        try {
            // A ConfigInvalidOperationException from resolving the operand is traced and rethrown;
            // a null operand is rejected right after, since every later check and the micro
            // manager need it.
            operandExpressionElt = operationsTools.getWorkUnderOperand(context);
        } catch (ConfigInvalidOperationException e) {
            ConfigTrace.Trace("ConfigExpressionModeler", e);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
        }
        if (operandExpressionElt == null) {
            ConfigTrace.Trace("ConfigExpressionModeler", "The operand is empty");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new ConfigInvalidOperationException("The operand is empty, we cannot perform the Extend operation");
        }

        try {
            // Any failure here aborts before a single reference is examined.
            checkNoFrozenCriteriaInOperandExpr(operandExpressionElt);
        } catch (Exception e) {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
        }

        // A baseline extend is refused under an Evolution; it is accepted only when the operand is
        // a Change Action.
        if ((extendType == IConfiguredOperationsServices.CfgExtendType.Cfg_Baseline) && !operationsTools.isOperandCA()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Extend Baseline is only possible via a Change Action");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new ConfigInvalidOperationException("Extend Baseline is only possible via a Change Action.");
        }

        // Results of the Extend operation
        Map<String, ICfgOperationImplementer.ConfiguredOperationResult> extendResultsMap = new HashMap<>();
        // Map containing references to process for the Extend operation
        Map<String, ConfigUnifiedEffectivitiesReferenceData> mapRefToProcess = listOfPrivateFilterablesToExtend.getReferenceData();
        // Map containing instances to process for the Extend operation
        Map<String, ConfigUnifiedEffectivitiesInstanceData> mapInstanceToProcess = listOfPrivateFilterablesToExtend.getInstanceData();

        // Checked once for the whole list: one non-filterable instance aborts everything with the
        // localized "instances without effectivities" error, so nothing is partially extended.
        if (listOfPrivateFilterablesToExtend.isThereAtLeastOneNonFilterable()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "There are " + listOfPrivateFilterablesToExtend.getListOfNonFilterableInstancePIDs().size()
                    + " non filterable instances in the list. We cannot perform the Extend");
            // This custom message (with NLS) will be returned to the UI
            String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context,
                    "ExpressionStringResource",
                    "CfgOperation.Error.Extend.InstanceWithoutEffectivity",
                    "The extend operation cannot be done on instances without effectivities");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorExtendInstanceWithoutEffectivity, errorMsg);
        }

        // Before performing the effectivity manipulation, we need to check that the information received
        // (models) is correct for each parent reference.
        for (String refPID : mapRefToProcess.keySet()) {
            ConfigUnifiedEffectivitiesReferenceData refData = mapRefToProcess.get(refPID);
            // Only children that also appear in mapInstanceToProcess are examined by the loop
            // below.
            Set<String> childrenInstances = refData.getChildrenInstances();

            try {
                // Any failure from checkIfConfigurable is replaced by a
                // ConfigInvalidOperationException naming the reference PID; the original exception
                // is not chained, only traced as a message.
                refData.checkIfConfigurable(context);
            } catch (Exception e) {
                ConfigTrace.Trace("ConfigExpressionModeler", "The parent reference is not configurable");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new ConfigInvalidOperationException("The parent reference PID = " + refPID + " is not configurable");
            }

            List<String> listOfmodels = refData.getListOfAttachedModels();
            // When the reference has an xRevision master, its PID joins the models that must be
            // attached to the operand; for example models [M1] and master X give [M1, X].
            String xRevMasterPid = refData.getxRevisionMasterPID();
            if ((xRevMasterPid != null) && !xRevMasterPid.isEmpty()) {
                listOfmodels.add(xRevMasterPid);
            }

            // A reference with neither attached models nor an xRevision master ends the whole
            // operation in the else branch below.
            if ((listOfmodels != null) && !listOfmodels.isEmpty()) {
                // We must check before going further that all the models are attached to
                // either the adequate Evolution or the adequate Change Action if a CA is defined.
                try {
                    // Under a Change Action, an applicability expression whose XML form is null or
                    // empty means no xRevision graph was chosen, and the extend is refused; other
                    // expression kinds skip that test.
                    if (operationsTools.isOperandCA()) {
                        // Extend under Change
                        // Check that an xRevision graph has been selected for the Change Action

                        IMasterExpression currentExpression = operandExpressionElt.getExpression(context);

                        if (currentExpression instanceof ApplicabilityExpression) {
                            String currentExpressionString = currentExpression.getExpressionAndDescription(context, EnumTypeExpr.TypeXML, false);
                            ConfigTrace.Trace("ConfigExpressionModeler", "currentExpression : " + currentExpressionString);
                            if (currentExpressionString == null || currentExpressionString.isEmpty()) {
                                ConfigTrace.Trace("ConfigExpressionModeler", "No xRevision graph has been selected for this Change Action, the Extend operation is not allowed");
                                throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "No xRevision graph has been selected for this Change Action, the Extend operation is not allowed");
                            }
                        }
                        // Every model collected above, including the xRevision master, must be
                        // attached to the Change Action operand.
                        checkAllNeededModelsAreAttached(operandExpressionElt, listOfmodels);

                        // The extend is refused when shouldPerformPhysicalOperationUnderChange
                        // returns true for this reference.
                        if (shouldPerformPhysicalOperationUnderChange(refData)) {
                            // Not allowed on a structure only enabling the Variant criterion
                            throw new CfgException(EnumCfgException.ErrorOperationNotAllowed,
                                    "We cannot perform an Extend operation on a structure only enabling the Variant criterion");
                        }

                    } else {
                        // Under an Evolution the enabled-criteria check runs after the model
                        // check; isOperandCA is false on this path.
                        ConfigTrace.Trace("ConfigExpressionModeler", "Check if the models are attached");
                        // Extend under Evolution
                        checkAllNeededModelsAreAttached(operandExpressionElt, listOfmodels);
                        // Only for Extend under Evolution, check the enabled criteria
                        checkForEnabledCriteria(refData, operandExpressionElt, operationsTools.isOperandCA());

                    }

                } catch (Exception e) {
                    // Failures from either branch are traced and rethrown unchanged, stopping the
                    // loop on the first bad reference.
                    ConfigTrace.Trace("ConfigExpressionModeler", e);
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw e;
                }

                ConfigTrace.Trace("ConfigExpressionModeler", "Checking the validity of the operation");
                try {
                    // Runs for both operand kinds, and only after the model checks have passed for
                    // this reference.
                    operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, refPID);
                } catch (Exception e) {
                    ConfigTrace.Trace("ConfigExpressionModeler", e);
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw e;
                }

                // We will parse all the instances of this reference and sort out
                // those which have no effectivity.
                Set<String> instancesWithoutEffectivity = new HashSet<>();
                Set<String> instancesToProcess = new HashSet<>();
                // Sorts the children by hasEffectivity. Example: children {I1, I2, I3} with I3
                // absent from the map and I2 without effectivity give to-process {I1} and without
                // {I2}, which then aborts below.
                for (String instancePID : childrenInstances) {
                    // 'extendData' refers to the same information as the mapInstanceToProcess "value"
                    // currently at the original map location (Map<String, ConfigUnifiedEffectivitiesInstanceData>)
                    ConfigUnifiedEffectivitiesInstanceData extendData = mapInstanceToProcess.get(instancePID);
                    if (extendData != null) {
                        if (extendData.hasEffectivity()) {
                            ConfigTrace.Trace("ConfigExpressionModeler", "The instance (" + instancePID + ") has an effectivity and is to process");
                            instancesToProcess.add(instancePID);
                        } else {
                            ConfigTrace.Trace("ConfigExpressionModeler", "The instance (" + instancePID
                                    + ") has no effectivity, extend is not possible when there is not any effectivity to extend");
                            instancesWithoutEffectivity.add(instancePID);
                        }
                    }
                }

                // A single child without effectivity aborts the whole operation, even when the
                // other children could be extended.
                if (!instancesWithoutEffectivity.isEmpty()) {
                    // There are instances with no effectivity
                    ConfigTrace.Trace("ConfigExpressionModeler",
                            instancesWithoutEffectivity.size() + " instances with parent ref PID " + refPID + " have no effectivities");
                    // Return an exception to caller when at least one instance without effectivity
                    // This custom message (with NLS) will be returned to the UI
                    String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context,
                            "ExpressionStringResource",
                            "CfgOperation.Error.Extend.InstanceWithoutEffectivity",
                            "The extend operation cannot be done on instances without effectivities");
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new CfgException(EnumCfgException.ErrorExtendInstanceWithoutEffectivity, errorMsg);

                }
                // Update the map with the right set of instances (if an instance has no effectivity we must remove it).
                updateInstanceMapToProcess(mapInstanceToProcess, instancesWithoutEffectivity, true);
            } else {
                // Raised for the first reference found without models, before later references are
                // checked.
                ConfigTrace.Trace("ConfigExpressionModeler", "The list of models on the parent reference " + refPID + " is null or empty");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new ConfigInvalidOperationException("The list of models on the filterable is null or empty");
            }
        }

        ConfigTrace.Trace("ConfigExpressionModeler", "Calling extendOperation on the filterables, extendType : " + extendType);
        try {
            // theChangeLogInfo and theCriterion are filled by extendOperation and then passed to
            // save, so save must run after it and receive these same objects.
            HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData> theChangeLogInfo = new HashMap<>();
            ConfigUEOperationMicroManager microManager = new ConfigUEOperationMicroManager();
            ConfigPartialLoaderUnifiedEffCriteriaMap theCriterion = new ConfigPartialLoaderUnifiedEffCriteriaMap();
            Map<String, ICfgOperationImplementer.ConfiguredOperationResult> result = microManager.extendOperation(context, operandExpressionElt, extendType, listOfPrivateFilterablesToExtend,
                    theChangeLogInfo, theCriterion);
            // The micro manager's result is keyed by instance PID; fillChangeLogInfo looks up each
            // processed instance in this map.
            extendResultsMap.putAll(result);
            // Save the results on filterables
            save(context, listOfPrivateFilterablesToExtend, theChangeLogInfo, theCriterion);

            // Events are logged only after save has completed, and only for instances found in the
            // result map.
            fillChangeLogInfo(extendResultsMap);
        } catch (Exception e) {
            ConfigTrace.Trace("ConfigExpressionModeler", e);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
        }
        // Traces each entry of the map under the "Extend" label before the global result is built
        // from the same map.
        printResults("Extend", extendResultsMap);
        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Extend", extendResultsMap);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return globalResult;
    }

    /**
     * Utility to check if the required license is granted
     * @throws CfgLicenseNotGrantedException
     * @throws Exception
     */
    private void checkCfgLicence() throws CfgLicenseNotGrantedException, Exception {
        // Each operand kind needs its own configured-extend license; the Evolution command is used
        // whenever the operand is not a Change Action.
        if (operationsTools.isOperandCA()) {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_EXTEND);
        } else {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_EXTEND);
        }

    }



    /**
     * Logs one update event for each instance marked to be processed whose result status is not
     * NEED_PHYSICAL_OP; each event is sent in its own logEvents call with a payload naming the
     * operation.
     */
    private void fillChangeLogInfo(Map<String, ICfgOperationImplementer.ConfiguredOperationResult> extendResults) throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "fillChangeLogInfo");

        for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> instanceMap : listOfPrivateFilterablesToExtend.getInstanceData().entrySet()) {
            String instancePID = instanceMap.getKey();
            ConfigUnifiedEffectivitiesInstanceData instance = instanceMap.getValue();

            // Instances left unprocessed by the micro manager, or needing a physical operation,
            // get no event.
            if ((instance != null) && instance.isToBeProcessed()
                    && (extendResults.get(instancePID).instanceStatus != ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP)) {
                String newparentReferencePID = instance.getParentReferencePID();
                String newchildReferencePID = instance.getChildReferencePID();
                ConfigTrace.Trace("ConfigExpressionModeler", "Instance PID : " + instancePID + "  parent reference PID : " + newparentReferencePID + "  child reference PID : "
                            + newchildReferencePID);

                boolean isControlledByCA = instance.isControlledByCA();

                List<LWCEvent> events = new ArrayList<LWCEvent>();

                // The event targets the instance PID and is given the parent reference as owner,
                // the child reference as instance-of and the instance itself as derived-from.
                LWCEvent newLWCEventToAdd = new LWCEvent(instancePID, true, ConfiguredOperationsTools.EVENT_UPDATE, "");

                // The current Change Action is recorded in the event only for instances controlled
                // by a Change Action.
                if (isControlledByCA) {
                    operationsTools.logCurrentCAInEvent(newLWCEventToAdd);
                }
                newLWCEventToAdd.setOwnerId(newparentReferencePID);

                newLWCEventToAdd.setInstanceOf(newchildReferencePID);

                newLWCEventToAdd.setDerivedFromId(instancePID);

                events.add(newLWCEventToAdd);

                String operation = "CFGEXTEND";
                // The operation name follows the extend type: Cfg_Baseline logs CFGBASELINE, any
                // other type logs CFGEXTEND.
                if (extendType == IConfiguredOperationsServices.CfgExtendType.Cfg_Baseline) {
                    operation = "CFGBASELINE";
                }

                // For a baseline extend the payload is {"Operation":"CFGBASELINE"}.
                String data2Insert = "{\"Operation\":\"" + operation + "\"}";

                operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY, events, data2Insert);

            }
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
}
