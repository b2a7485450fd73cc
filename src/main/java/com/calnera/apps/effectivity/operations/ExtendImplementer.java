/*
 * Runs an Extend operation, either standard or Baseline, on a list of filterable instances.
 * execute sets an extend transaction parameter, runs internalExecute and always unsets the
 * parameter afterwards. internalExecute checks the licence and the work-under operand, then checks
 * each group of instances that share a parent reference. If every check passes, it extends the
 * effectivities through CfgOperationMicroManager.extendOperation, logs change events, saves and
 * returns the report map. The explicit failure paths call ConfigTrace.TraceOut before rethrowing,
 * so they end the trace section that TraceIn opened.
 */
package com.calnera.apps.effectivity.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CfgExtendType;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import matrix.db.Context;

/**
 * Implementation common to both Extend operations
 */
public class ExtendImplementer extends AbstractCfgOperationImplementer {
	/**
	 * Trace category used by every ConfigTrace call in this class.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Instances the caller asked to extend. When this is null or empty, internalExecute returns a
	 * result without a report after the licence check.
	 */
	private final IConfigNavListOfFilterables filterablesToExtend;
	/**
	 * Cfg_Baseline also requires a Change Action operand and changes the operation label written
	 * to the change log.
	 */
	private final CfgExtendType extendType;

	public ExtendImplementer(Context context,
			IConfigNavListOfFilterables ePlmFilterables, CfgExtendType extendType) {
		// The context goes to the superclass. Fields used below, such as context, operationsTools
		// and configNavFilterableServices, are inherited.
		super(context);
		filterablesToExtend = ePlmFilterables;
		this.extendType = extendType;

		ConfigTrace.Trace(LOGGER, "Extend type set is " + this.extendType);
	}

	@Override
	public ConfiguredOperationGlobalResult execute() throws Exception {
		try {
			// The parameter is set before any check runs, and the finally block removes it even
			// when a check or the extend throws.
			CfgOperationTransactionParamServices.setExtendTransactionParam(this.context);
			return internalExecute();
		} finally {
			CfgOperationTransactionParamServices.unsetExtendTransactionParam(this.context);
		}
	}

	private ConfiguredOperationGlobalResult internalExecute() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "execute");

		// check the configuration licence
		try {
			// The licence is checked before the list is looked at, so even an empty list needs a
			// granted licence.
			checkCfgLicence();
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		Map mapReport = new HashMap<>();
		if (this.filterablesToExtend != null && !this.filterablesToExtend.isEmpty()) {
			IConfigOperand operand;
			try {
				// The operand is the work-under object, a Change Action or otherwise, that the
				// extend is recorded against. A ConfigInvalidOperationException from the lookup is
				// traced and rethrown unchanged.
				operand = this.operationsTools.getWorkUnderOperand(this.context);
			} catch (ConfigInvalidOperationException e) {	
				ConfigTrace.Trace(LOGGER, e);
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}

			if (operand == null) {
				ConfigTrace.Trace(LOGGER, "The operand is empty");
				ConfigTrace.TraceOut(LOGGER);
				throw new ConfigInvalidOperationException("The operand is empty, we cannot perform the Extend operation");
			}

			//Check that there is no frozen criterion in the operand
			try {
				// An operand whose expression uses a frozen criterion stops the operation before
				// any instance is inspected.
				this.checkNoFrozenCriteriaInOperandExpr(operand);
			} catch (Exception e) {
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}

			// The Baseline variant is rejected here unless the operand is a Change Action. The
			// standard variant accepts either kind of operand.
			boolean isExtendBaseline = (this.extendType == CfgExtendType.Cfg_Baseline);
			if (isExtendBaseline) {
				// check if operand is a CA
				if (!this.operationsTools.isOperandCA()) {
					final String message = "Extend Baseline is only possible via a Change Action";
					ConfigTrace.Trace(LOGGER, message);
					ConfigTrace.TraceOut(LOGGER);
					throw new ConfigInvalidOperationException(message);
				}
			}

			//precheck of filterables to extend
			IConfigPrivateNavListOfFilterables pFilterablesToExtend = (IConfigPrivateNavListOfFilterables)this.filterablesToExtend;
			// Instances are grouped by parent reference PID and each group is checked and marked
			// in turn. The first group that fails a check aborts the whole operation before
			// anything is extended.
			Map<String, List<IConfigNavFilterable>> mapOfInstanceForeachParent = pFilterablesToExtend.getFilterablesByParentReference();

			for (Entry<String, List<IConfigNavFilterable>> entry : mapOfInstanceForeachParent.entrySet()) {
				String parentReferencePID = entry.getKey();
				// A PID missing from the parent map yields null, which the next check rejects as
				// not configurable.
				IConfiguredEntity parentReference = (IConfiguredEntity)pFilterablesToExtend.getParentsReferences(this.context).get(parentReferencePID);

				//check for parent reference which could be extended
				if(parentReference == null || !parentReference.isConfigurable())
				{
					ConfigTrace.Trace(LOGGER, "The parent reference is not configurable");
					ConfigTrace.TraceOut(LOGGER);
					throw new ConfigInvalidOperationException("The parent reference PID = " + parentReferencePID + " is not configurable");
				}

				//check that there is an attached model or not
				List modelsOfParentRef = parentReference.getAttachedModels(this.context);
				// A parent reference with no attached model cannot be extended, whatever the
				// operand is.
				if(modelsOfParentRef == null || modelsOfParentRef.isEmpty())
				{
					final String message = "The list of models on the filterable is null or empty";
					ConfigTrace.Trace(LOGGER,message);
					ConfigTrace.TraceOut(LOGGER);
					throw new ConfigInvalidOperationException(message);
				}

				//check if all the models are attached to the operand
				try {
					//check if we are under CA and if there is only Variant criterion put then the operation is not allowed 
					if (this.operationsTools.isOperandCA()) {
						// Under a Change Action, only this test decides the group; the
						// model-attachment and enabled-criteria checks run only in the else
						// branch.
						if (shouldPerformPhysicalOperationUnderChange(parentReference))
						{
							throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "We cannot perform an Extend operation on a structure only enabling the Variant criterion");
						}
					} else {
						ConfigTrace.Trace(LOGGER, "Check if the models are attached");
						checkAllNeededModelsAreAttached(operand,  modelsOfParentRef);

						//check if the parent reference is NOT in a completely disabled branch
						checkForEnabledCriteria(this.configNavFilterableServices, parentReference, parentReferencePID, operand, this.operationsTools.isOperandCA(), this.typeERValidatedForCriteria);

					}
				} catch (Exception e) {
					ConfigTrace.Trace(LOGGER, e);
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}
				
				/*********************************
				 * check on forbidden verbs
				 * *******************************/
				try {
					// Checks the parent reference PID against the verbs allowed for the current
					// change context.
					this.operationsTools.checkConfiguredOperationAllowedOnObjectForChange(this.context, entry.getKey());
				} catch (Exception e) {
					ConfigTrace.Trace(LOGGER, e);
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}

				// instancesToProcess collects instances that already carry an effectivity;
				// instancesToProcessWithoutEffectivity collects the rest and only causes
				// rejection.
				List<IConfigNavFilterable> instancesToProcess = new ArrayList<IConfigNavFilterable>();
				List<IConfigNavFilterable> instancesToProcessWithoutEffectivity = new ArrayList<IConfigNavFilterable>();
				List<IConfigNavFilterable> instancesWithEffectivity = entry.getValue();

				for (IConfigNavFilterable instance : instancesWithEffectivity) {
					String instancePID = instance.getId();
					Optional<Boolean> instanceHasEffectivities = pFilterablesToExtend
							.doesInstanceHaveEffectivity(instancePID);
					ConfigTrace.Trace(LOGGER, "Checking whether instance PID = " + instancePID + " has an effectivity or not");
					// For both extend types an instance without effectivity is only collected
					// here. The error is raised after the loop, so several such instances in one
					// group produce a single exception.
					if (!instanceHasEffectivities.get()) {
						// NO effectivities
						if (isExtendBaseline) {
							final String message = "Extend Baseline is only possible when there is already an effectivity to extend";
							ConfigTrace.Trace(LOGGER, message);
							instancesToProcessWithoutEffectivity.add(instance);
						} else {
							final String message = "Extend is not possible when there is not any effectivity to extend";
							ConfigTrace.Trace(LOGGER, message);
							instancesToProcessWithoutEffectivity.add(instance);
						}
					} else {
						ConfigTrace.Trace(LOGGER, "The instance has an effectivity and is to process");
						// Instance has effectivity
						instancesToProcess.add(instance);
					}
				}

				// For example, if one of three instances in a group lacks an effectivity, the
				// group fails with ErrorExtendInstanceWithoutEffectivity. None of the three is
				// passed to updateInstanceMapToProcess.
				if(!instancesToProcessWithoutEffectivity.isEmpty())
				{
					ConfigTrace.Trace(LOGGER, instancesToProcessWithoutEffectivity.size() + " instances with parent ref PID = " + entry.getKey() + " have no effectivities");
					// The message is looked up in the ExpressionStringResource catalogue. The
					// English text is the fallback.
					final String errMessage = ConfigErrorMessageService.getNLSErrorMessage(this.context, "ExpressionStringResource", "CfgOperation.Error.Extend.InstanceWithoutEffectivity", "The extend operation cannot be done on instances without effectivities");
					ConfigTrace.TraceOut(LOGGER);
					throw new CfgException(EnumCfgException.ErrorExtendInstanceWithoutEffectivity, errMessage);
				}

				// Only groups that passed every check reach this call. fillChangeLogInfo later
				// logs only instances for which isInstanceToProcess returns true.
				updateInstanceMapToProcess(pFilterablesToExtend, instancesToProcess, true);
			}
			ConfigTrace.Trace(LOGGER, "Calling extendOperation on the filterable, extendType = " + this.extendType);
			// The same map object is passed to extendOperation and then to save.
			HashMap instancesOutOfVisibility = new HashMap<>();
			try 
			{
				// Runs only after every group has been checked, so an extend never starts on a
				// partly checked list.
				Map map = CfgOperationMicroManager.extendOperation(this.context, operand, this.extendType, this.filterablesToExtend, instancesOutOfVisibility);
				// The entries the micro manager returns become the report returned to the caller
				// and printed below.
				mapReport.putAll(map);
			} catch (Exception e) {
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			//changeLog
			fillChangeLogInfo(pFilterablesToExtend);

			// Updating database
			save(context, pFilterablesToExtend, instancesOutOfVisibility);
			this.printResults("Extend", mapReport);
			ConfigTrace.TraceOut(LOGGER);
			
			return new ConfiguredOperationGlobalResult("Extend",mapReport);
		} else {
			ConfigTrace.Trace(LOGGER, "No filterable instances");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("Extend");
		}
	}

	/**
	 * Logs an update event for each instance to process.
	 * @param instances
	 * @throws Exception 
	 */
	private void fillChangeLogInfo(IConfigPrivateNavListOfFilterables instances) throws Exception {
		// Each processed instance gets its own one-event list and its own logEvents call, not one
		// batch per parent.
		Map<String, List<IConfigNavFilterable>> mapParentRefForeachInstance = instances.getFilterablesByParentReference();
		for (Entry<String, List<IConfigNavFilterable>> entry : mapParentRefForeachInstance.entrySet()) {
			String keyParentRef = entry.getKey();
			for (IConfigNavFilterable instance : entry.getValue()) {
				String pidInstance = instance.getId();
				if(instances.isInstanceToProcess(pidInstance))
				{
					// The instance's relation is read from the connection map by instance PID. Its
					// "to" end gives the child reference PID.
					INavBusConnection  instanceRelation  = (INavBusConnection)instances.getMapOfINavBusConnection().get(pidInstance);
					String instanceEnd2PID = ((IOxIdentifiable) instanceRelation.getTo()).getOxid().getPhysicalid();

					ConfigTrace.Trace(LOGGER, "Parent Ref PID = " + keyParentRef + ", child Ref PID = " + instanceEnd2PID);

					/*********************************
					 * fill changeLog
					 **********************************/
					ConfigTrace.Trace(LOGGER, "Filling the log with data");
					List<LWCEvent> eventList = new ArrayList<LWCEvent>();
					LWCEvent event = new LWCEvent(pidInstance,true,ConfiguredOperationsTools.EVENT_UPDATE,"");
					boolean currentStatus = false;
					try {
						// The return value is ignored: only whether the call throws matters. A
						// throw sets currentStatus, and the current Change Action is then written
						// into the event.
						instances.isInstanceControlledByCA(this.context, pidInstance);
					} catch (Exception e) {
						// the current CA is logged only when this check fails
						currentStatus = true;
					}

					if(currentStatus == true)
					{
						operationsTools.logCurrentCAInEvent(event);
					}
					// Owner is the parent reference, instance-of is the child reference, and
					// derived-from is the instance itself.
					event.setOwnerId(keyParentRef);
					event.setInstanceOf(instanceEnd2PID);
					event.setDerivedFromId(pidInstance);
					eventList.add(event);

					// The JSON info labels the logged modification as CFGBASELINE or CFGEXTEND,
					// depending on extendType.
					String info = extendType == CfgExtendType.Cfg_Baseline ? "{\"Operation\":\"CFGBASELINE\"}" : "{\"Operation\":\"CFGEXTEND\"}";

					operationsTools.logEvents(this.context,ConfiguredOperationsTools.UF_MODIFY,eventList,info);
				}
			}
		}

	}

	/**
	 * check that the user has a licence or not depending if he is in CA or not
	 * @throws CfgLicenseNotGrantedException
	 * @throws Exception
	 */
	private void checkCfgLicence() throws CfgLicenseNotGrantedException,Exception {

		// The licence command depends on whether the operand is a Change Action: work-under-change
		// extend or work-under-evolution extend.
		if (this.operationsTools.isOperandCA()) {

			ConfigLicenseService.checkCfgLicenseGranted( this.context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_EXTEND );
			
		} else {

			ConfigLicenseService.checkCfgLicenseGranted( this.context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_EXTEND );
			
		}
	}



}
