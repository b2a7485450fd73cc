package com.calnera.apps.effectivity.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.MdEventLogServices;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.effectivity.ModelerImplProviderForCfgOperations;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CFG_OPERATION_CALLER;
import com.calnera.apps.interfaces.IDuplicationServiceForConfiguredOperations;
import com.calnera.apps.interfaces.IModelerImplAccessForConfig;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * this class implement concrete (split) operation of feature option
 * configuration
 * 
 */
public class EvolveInstanceImplementer extends AbstractCfgOperationImplementer  {

	private static final String LOGGER = "ConfigExpressionModeler";

	/** list of TBI items to process */
	private final IConfigNavListOfFilterables filterablesToSplit;

	/** a Hashtable of parameters */
	private final Hashtable<String, Object> params;

	/**
	 * key used to inform the implementer that no event must be logged when
	 * duplicating the instance
	 */
	private final String CFGOP_DONOTLOGEVENT = "CFGOP_DONOTLOGEVENT";

	/**
	 * instantiate the operation for doOnce split
	 * 
	 * @param context
	 * @param filterables
	 *            : the list of TBI to split
	 * @param params
	 */
	public EvolveInstanceImplementer(Context context, IConfigNavListOfFilterables filterables, Hashtable<String, Object> params) {
		super(context);
		filterablesToSplit = filterables;
		this.params = params;
	}

	private void checkCfgLicence() throws CfgLicenseNotGrantedException, Exception {
		if (operationsTools.isOperandCA()) {
			ConfigLicenseService.checkCfgLicenseGranted(context,
					ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_EVOLVE_INSTANCE);
		} else {
			ConfigLicenseService.checkCfgLicenseGranted(context,
					ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_EVOLVE_INSTANCE);
		}
	}

	@Override
	public ConfiguredOperationGlobalResult execute() throws Exception {

		// When several instances from the same parent reference are processed,
		// the cutOperation is applied and the expr is copied to each new instance
		try {
			// The split flag stays on the context for the whole run, and the finally block clears
			// it on every exit, including exceptions.
			CfgOperationTransactionParamServices.setSplitTransactionParam(context);
			return internalExecute();
		} finally {
			CfgOperationTransactionParamServices.unsetSplitTransactionParam(context);
		}
	}

	private ConfiguredOperationGlobalResult internalExecute() throws Exception {
		// Every return and throw below first calls TraceOut, so each TraceIn stays paired with one
		// TraceOut.
		ConfigTrace.TraceIn(LOGGER, "execute");

		Map<String, ConfiguredOperationResult> results = new HashMap<String, ConfiguredOperationResult>();

		// The licence is checked before the empty-list test, so an empty request still fails
		// without the licence.
		try {
			checkCfgLicence();
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Null or empty input returns a result with no entries, and the work-under operand is
		// never read.
		if (filterablesToSplit == null || filterablesToSplit.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "Empty list of filterables to split. Nothing to do");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("EvolveInstance");
		}

		// 1. We must have ONE operand in the current context
		IConfigOperand currentOperand = null;

		try {
			currentOperand = operationsTools.getWorkUnderOperand(context);
		} catch (ConfigInvalidOperationException e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// This local shadows the field but holds the same object, so this.filterablesToSplit and
		// filterablesToSplit below change the same process flags.
		IConfigPrivateNavListOfFilterables filterablesToSplit = (IConfigPrivateNavListOfFilterables) this.filterablesToSplit;

		try {
			// With no operand, nothing is cut or copied. Every instance is reported as
			// NEED_PHYSICAL_OP once the frozen-criteria check on existing effectivities passes.
			if (currentOperand == null) {
				ConfigTrace.Trace(LOGGER, "The operand is empty. Only a physical operation is needed");

				checkNoFrozenCriteriaInExistingInstancesEffs(this.filterablesToSplit);

				ConfiguredOperationGlobalResult globalResult = new ConfiguredOperationGlobalResult("EvolveInstance",
						getStatusForAllInstances(this.filterablesToSplit, ConfiguredOperationStatus.NEED_PHYSICAL_OP,
								Optional.of("The operand is empty")));

				ConfigTrace.TraceOut(LOGGER);
				return globalResult;
			}

			checkNoFrozenCriteriaInOperandExpr(currentOperand);
		} catch (Exception ex) {
			ConfigTrace.TraceOut(LOGGER);

			throw ex;
		}

		// Non-filterable instances get their NEED_PHYSICAL_OP result here, before the grouping by
		// parent reference.
		addNeedPhysicalOpResultsForNonFilterableInstances(filterablesToSplit, results);

		// 2. We have to check that we have coherent list of instances (same parent ref) to change and that they have same ModelInterfaces
		Map<String, List<IConfigNavFilterable>> parentRefPIDsToFilterables = filterablesToSplit.getFilterablesByParentReference();

		ConfigTrace.Trace(LOGGER, "parentRefPIDsToFilterables = " + parentRefPIDsToFilterables.size());

		Map<String, RelationshipWithSelect> instancePIDsToLogData = new HashMap<String, RelationshipWithSelect>();

		for (Map.Entry<String, List<IConfigNavFilterable>> entry : parentRefPIDsToFilterables.entrySet()) {
			String parentRefPID = entry.getKey();

			boolean areInstancesToProcess = false;

			for (IConfigNavFilterable instance : entry.getValue()) {
				// A null instance also makes the parent reference to be processed
				if (instance == null || filterablesToSplit.isInstanceToProcess(instance.getId())) {
					areInstancesToProcess = true;
					break;
				}
			}

			// We continue only if we have at least one instance to process
			if (areInstancesToProcess) {
				IConfiguredEntity cfgContext = (IConfiguredEntity) filterablesToSplit.getParentsReferences(context).get(parentRefPID);

				// Parents without a configured entity are skipped without a result entry for their
				// instances.
				if (cfgContext == null) {
					ConfigTrace.Trace(LOGGER, "The parent reference PID: " + parentRefPID + " is not configurable. Ignoring it...");
					continue;
				}

				try {
					operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, parentRefPID);
				} catch (Exception e) {
					ConfigTrace.Trace(LOGGER, e);
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}

				// A configurable parent with no attached model is an error, not a skip. It stops
				// the whole operation.
				List models = cfgContext.getAttachedModels(context);
				if (models == null || models.isEmpty()) {
					ConfigTrace.Trace(LOGGER, "The list of models on the parent reference " + cfgContext.getPhysicalID() + " is null or empty");
					String sError = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
							"Expression.Error.ParentPartIsNotConfigured",
							"The parent reference of the given relationship does not have a Configuration Context.");
					ConfigTrace.TraceOut(LOGGER);
					throw new CfgPartIsNotConfiguredException(sError);
				}

				// In this case we have to perform physical operation even though we are working under Change Action
				try {
					// Under a Change Action, a structure that needs a physical operation is an
					// error only for the split web service caller. Every other caller gets
					// NEED_PHYSICAL_OP results for the group, and its instances are dropped from
					// processing.
					if (operationsTools.isOperandCA()) {
						// We check if the operation is performed through the split web service
						if (shouldPerformPhysicalOperationUnderChange(cfgContext)) {
							CFG_OPERATION_CALLER caller = (params == null) ? null : (CFG_OPERATION_CALLER) params.get(CFG_OPERATION_CALLER.key);

							if (caller != null && caller == CFG_OPERATION_CALLER.WS_SPLIT) {
								ConfigTrace.Trace(LOGGER,
										"We cannot perform any operation under Change on a variant-only structure if the caller is the WebService for Split");
								ConfigTrace.TraceOut(LOGGER);
								throw new CfgException(EnumCfgException.ErrorOperationNotAllowed,
										ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
												"Expression.Error.SplitUnderCACannotBeDoneOnVarOnlyStructure",
												"The split operation under Change Action cannot be executed on a variant-only structure"));
							}

							// FIXME: It could be good to add another parameter to configure this behavior
							// We mark all the instances to not be processed because this call is not from the split web service
							// It could be a good to add an error message here...
							updateInstanceMapToProcess(filterablesToSplit, entry.getValue(), false);

							// These results overwrite any earlier entry for the same instance PID.
							results.putAll(getStatusForInstanceList(entry.getValue(), ConfiguredOperationStatus.NEED_PHYSICAL_OP,
									Optional.of("The parent reference " + cfgContext.getPhysicalID()
											+ " only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action")));

							continue;
						}
					}
					// Else, if we are operating under Authoring Context, this context must be the only one involved on the parent reference
					else {
						// Under an Authoring Context, any attached model version rejects the whole
						// operation.
						List modelVersions = cfgContext.getAttachedModelVersions(context);
						if ((modelVersions != null) && (modelVersions.size() > 0)) {
							ConfigTrace.Trace(LOGGER,
									"A Model Version is attached on the parent reference, Authoring Context is defined, this is not allowed");
							String sError = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
									"AuthContext.Error.ModelVersionIsAttached",
									"It is not possible to use an Authoring Context on a structure with a Model Version attached");
							throw new ConfigInvalidOperationException(sError);
						}

						// In this case we have to ensure that at list all the models (configuration models or model interfaces) involved are checked
						checkAllNeededModelsAreAttached(currentOperand, models);

						// Finally we have to alert the Dev and User Community that they cannot use an AuthoringContext on a context that is not DOO compliant for all cases !
						checkForEnabledCriteria(configNavFilterableServices, cfgContext, parentRefPID, currentOperand,
								operationsTools.isOperandCA(), typeERValidatedForCriteria);
					}
				} catch (Exception ex) {
					ConfigTrace.Trace(LOGGER, ex);
					ConfigTrace.TraceOut(LOGGER);
					throw ex;

				}

				// Without enabled criteria, the group is dropped from processing and reported as
				// NEED_PHYSICAL_OP with the unsupported-criteria message. The other parents still
				// go on.
				if (!cfgContext.isAnyCriteriaEnabled(context)) {
					// Now if we do not have any criteria enable at all, we cannot perform this operation as we won't have the proper data to tell us on which instance we should throw the physical operation.
					// We mark all the instances to not be processed
					updateInstanceMapToProcess(filterablesToSplit, entry.getValue(), false);

					// FIXME: It could be good to add another parameter to configure this behavior
					String sError = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
							"Criteria.Error.UnsupportedCriteriaType",
							"The criteria type is unsupported. Please specify a supported criteria type.");
					results.putAll(getStatusForInstanceList(entry.getValue(), ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of(sError)));

					continue;
				}

				// We first store the list of useful data for the List of instance to process
				RelationshipWithSelectList fullData = getAdditionalAttributes(context, entry.getValue());

				// Only instances whose physicalid comes back from the select get log data. Null
				// entries never match. Later steps that read this map need an entry for every
				// instance they log.
				for (IConfigNavFilterable filterable : entry.getValue()) {
					// We will only log the instance that are being split
					for (Iterator iterator = fullData.iterator(); iterator.hasNext();) {
						RelationshipWithSelect relWithData = (RelationshipWithSelect) iterator.next();

						if (filterable != null && filterable.getId().equals(relWithData.getSelectData("physicalid"))) {
							instancePIDsToLogData.put(filterable.getId(), relWithData);
						}
					}

				}
			}
			// If we do not have any instance to process for this parent, we log it in the ConfigurationTraces and continue
			else {
				ConfigTrace.Trace(LOGGER, "No instances of the ref PID = " + parentRefPID
						+ " has to be processed... We ignore all its instances for the EvolveInstance operation");
			}
		}

		// If every group was dropped, the caller gets only the NEED_PHYSICAL_OP results gathered
		// so far.
		if (!filterablesToSplit.hasInstancesToProcess(context)) {
			ConfigTrace.Trace(LOGGER, "There is no valid instance to perform an EvolveInstance on");
			ConfigTrace.TraceOut(LOGGER);

			return new ConfiguredOperationGlobalResult("EvolveInstance", results);
		}

		// 3. Operation validity
		try {
			operationsTools.checkOperationValidityPCS(context, currentOperand, filterablesToSplit);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Expressions are read before the cut. The copy step gets this map, not expressions read
		// after cutOperation has changed them.
		Map instancePIDsToModelRulexprPair = getOriginalExpressionsMap(filterablesToSplit);

		// 4. Cut in the current context and loop
		Map dataToSave = new HashMap();

		try {
			// Cut results overwrite earlier entries per instance PID. Later steps read the status
			// set here and treat only CONFIGURED as a success.
			results.putAll(CfgOperationMicroManager.cutOperation(context, currentOperand, this.filterablesToSplit, dataToSave));
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Now we have to duplicate all the instances and log the action
		Map<String, String> instanceNavBusToNewInstanceNavBus = duplicateInstancesAndLog(filterablesToSplit, results, instancePIDsToLogData);

		// An empty map means no processed instance ended CONFIGURED after the cut. Nothing is
		// duplicated, copied or saved.
		if (instanceNavBusToNewInstanceNavBus.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "instanceNavBusToNewInstanceNavBus is empty");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("EvolveInstance", results);
		}

		ConfigTrace.Trace(LOGGER, "Creating list of filterables from the new instance list");

		// Building a list of the new instances to hold the configuration context
		// We have to create data with CFG_REV as well
		IConfigNavListOfFilterables newlyCreatedInstancesFilterables = (IConfigNavListOfFilterables) ConfigFilterablesFactory.getConfigFilterablesFactory(context)
				.createInternalListOfFilterablesForCfgRev(context, new ArrayList<String>(instanceNavBusToNewInstanceNavBus.values()));

		// The data is copied in CFG_REV
		performExpressionCopyInNewFilterablesData(currentOperand, this.filterablesToSplit, newlyCreatedInstancesFilterables, instanceNavBusToNewInstanceNavBus,
				instancePIDsToModelRulexprPair);

		// The LinkedHashMap keeps the insertion order of the add operation's data for save.
		Map dataToSaveForNewInstances = new LinkedHashMap();
		Map<String, ConfiguredOperationResult> newResults = null;

		try {
			// Performing the associated Physical Operations
			newResults = CfgOperationMicroManager.addOperation(context, currentOperand, newlyCreatedInstancesFilterables, dataToSaveForNewInstances);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Finally saving the data
		save(context, filterablesToSplit, dataToSave);
		// Data of the cut originals is saved before the data of the new instances.
		save(context, (IConfigPrivateNavListOfFilterables) newlyCreatedInstancesFilterables, dataToSaveForNewInstances);

		// performing the log recordings
		performLogRecordings(newlyCreatedInstancesFilterables, filterablesToSplit, instanceNavBusToNewInstanceNavBus, instancePIDsToLogData, results);

		// Attaching to each result the result of its duplicated instance
		for (Map.Entry<String, String> entry : instanceNavBusToNewInstanceNavBus.entrySet()) {
			String instancePID = entry.getKey();
			String newInstancePID = entry.getValue();
			ConfigTrace.Trace(LOGGER,
					"Instance PID = " + instancePID + " is getting its result updated" + " with its duplicated instance PID = " + newInstancePID);

			// Every key here came from an instance with a CONFIGURED entry in results, so result
			// is non-null.
			ConfiguredOperationResult result = results.get(instancePID);
			result.newInstanceCreatedResult = Optional.of(newResults.get(newInstancePID));
		}

		printResults("EvolveInstance", results);

		ConfigTrace.TraceOut(LOGGER);

		return new ConfiguredOperationGlobalResult("EvolveInstance", results);
	}

	/**
	 * The default is true. With no params, the IRPC flag of the instance decides, and get() throws
	 * if that Optional is empty. Otherwise the flag comes from a Boolean or a parsed String
	 * ("TRUE" in any case gives true, any other text false). Any other type throws.
	 */
	private boolean hasToBeConsideredByRunMerge(String instancePID) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "hasToBeConsideredByRunMerge");

		boolean returnVal = true;

		if (params == null) {
			// This branch runs only when params is null.
			Optional isIRPCinstance = ((IConfigPrivateNavListOfFilterables) filterablesToSplit).isIRPCInstance(instancePID);

			// FIXME: Tricky case to avoid to break the horizontal models...
			if ((Boolean) isIRPCinstance.get()) {
				ConfigTrace.Trace(LOGGER, "IRPC kind of instance, logging events as IRPC");
			} else {
				ConfigTrace.Trace(LOGGER, "ER kind of instance, logging events as ER");

				returnVal = false;
			}
		} else {
			Object paramVal = params.get(ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE);
			if (paramVal != null) {
				if (paramVal instanceof Boolean) {
					returnVal = (Boolean) paramVal;
				} else if (paramVal instanceof String) {
					returnVal = Boolean.parseBoolean((String) paramVal);
				} else {
					ConfigTrace.TraceOut(LOGGER);
					throw new Exception("The input parameter : " + ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE + " is neither a boolean or a string ... ");
				}
				ConfigTrace.Trace(LOGGER, "The input params gives us the flag as : " + returnVal);
			} else {
				// do nothing as we keep default value for the flag i.e., true
				ConfigTrace.Trace(LOGGER, "The input params is not null but empty, so defaulting on IRPC case for logging events");
			}
		}

		ConfigTrace.TraceOut(LOGGER);
		return returnVal;
	}

	/**
	 * Returns original instance PID to new instance PID, only for instances still to process whose
	 * result is CONFIGURED. Every instance to process needs an entry in results, or the status
	 * check throws.
	 */
	private Map<String, String> duplicateInstancesAndLog(final IConfigPrivateNavListOfFilterables filterables, Map<String, ConfiguredOperationResult> results,
			final Map<String, RelationshipWithSelect> instancePIDsToDataHolder) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "duplicateInstancesAndLog");

		Set<INavBusConnection> connections = new HashSet<>();

		// The first pass only collects connections, so one duplication call covers all of them.
		for (Map.Entry<String, INavBusConnection> entry : filterables.getMapOfINavBusConnection().entrySet()) {
			if (filterables.isInstanceToProcess(entry.getKey()) && (results.get(entry.getKey()).instanceStatus == ConfiguredOperationStatus.CONFIGURED)) {
				connections.add(entry.getValue());

				ConfigTrace.Trace(LOGGER, "The instance PID = " + entry.getKey() + " will be duplicated and the action will be logged");
			} else {
				ConfigTrace.Trace(LOGGER, "Instance PID = " + entry.getKey() + " is not to process or has encountered a failure stored in the result map");
			}
		}

		// An empty set returns early. localDuplicateInstances reads the first element and needs at
		// least one.
		if (connections.isEmpty()) {
			ConfigTrace.TraceOut(LOGGER);
			return new HashMap<String, String>();
		}

		// We put the option to NOT log event in the duplication because the operation is an evolveInstance, not an add
		Hashtable<String, Object> duplicationParams = (params != null) ? params : new Hashtable<String, Object>();
		duplicationParams.put(CFGOP_DONOTLOGEVENT, true);

		Map<INavBusConnection, INavBusConnection> duplicateConnectionMap = localDuplicateInstances(context, connections, duplicationParams);

		// We remove it as we don't need it anymore
		duplicationParams.remove(CFGOP_DONOTLOGEVENT);

		// Here, duplicateConnectionMap contains for each new instance (as values) the original instance (key) that has been duplicated
		Map<String, String> instancePIDTonewInstancePIDMap = new HashMap<String, String>();

		Map<String, String> instancePIDsToLIDsMap = getInstancePIDsToLIDs(filterablesToSplit);

		// This second pass uses the same filter as the first, so every connection looked up here
		// was passed to the duplication.
		for (Map.Entry<String, INavBusConnection> entry : filterables.getMapOfINavBusConnection().entrySet()) {
			String instancePID = entry.getKey();
			if (filterables.isInstanceToProcess(instancePID) && (results.get(instancePID).instanceStatus == ConfiguredOperationStatus.CONFIGURED)) {

				// The flag selects the user fact kind, UF_SPLIT or UF_SPLITER, that groups this
				// instance's events.
				boolean hasToBeConsideredByRunMerge = hasToBeConsideredByRunMerge(instancePID);

				ConfigTrace.Trace(LOGGER, "Duplication instance and log split for instance PID : " + instancePID);

				/*
				 * Creating a user fact to distinguish between updates and versions in case of configured split 
				 */
				if(hasToBeConsideredByRunMerge)
				{
					ConfigTrace.Trace(LOGGER, "IRPC Product case");
					// Each beginUserfact here is closed by endUserfact at the end of this
					// iteration, so each instance's events fall in one user fact.
					LWCServices.beginUserfact(context, ConfiguredOperationsTools.UF_SPLIT, null);
				}
				else
				{
					ConfigTrace.Trace(LOGGER, "ER EBOM case");
					LWCServices.beginUserfact(context, ConfiguredOperationsTools.UF_SPLITER, null);
				}

				// Duplicating the instances...
				INavBusConnection newInstance = duplicateConnectionMap.get(entry.getValue());
				// The map is keyed by the original connection, and its value is the new instance.
				String newInstancePID = ((IOxIdentifiable) newInstance).getOxid().getPhysicalid();
				instancePIDTonewInstancePIDMap.put(instancePID, newInstancePID);

				// Logging events
				if (duplicationParams.get("fakeID") == null) {
					// Regular behavior as we don't have any fakeID given
					MdEventLogServices.logCreateEvent(context, "A Duplicate related operation has been performed.", newInstance, newInstance.getFrom(),
							newInstance.getTo(), entry.getValue(), true, params);
				} else {
					// a fakeID is given, the create event is built and logged directly
					String lwcType = ((IOxIdentifiable) entry.getValue()).getOxid().getType();
					String fakeID = (String) params.get("fakeID");

					String lid = instancePIDsToLIDsMap.get(instancePID);

					LWCEvent event = new LWCEvent(fakeID,
							lid,
							fakeID,
							lwcType,
							true,
							ConfiguredOperationsTools.EVENT_CREATE,
							"");

					// Filling missing data in the LWCEvent
					RelationshipWithSelect data = instancePIDsToDataHolder.get(instancePID);

					// Owner, instance-of and derived-from come from the original relationship's
					// select data. The new instance keeps the same parent and child as the
					// original.
					event.setOwnerId(data.getSelectData("from.physicalid"));
					event.setInstanceOf(data.getSelectData("to.physicalid"));
					event.setDerivedFromId(data.getSelectData("physicalid"));

					List<LWCEvent> lwcEvents = new ArrayList<>();
					lwcEvents.add(event);

					LWCServices.logEvents(context, lwcEvents);

					params.put("fakeID", fakeID);
				}

				// In both branches, the original instance also gets an update event inside the
				// same user fact.
				MdEventLogServices.logUpdateEvent(context, "A Duplicate related operation has been performed.", entry.getValue(), entry.getValue().getFrom(),
						entry.getValue().getTo(), true, params);
				
				// And finally closing the user fact
				LWCServices.endUserfact(context);

			} else {
				ConfigTrace.Trace(LOGGER, "Instance PID = " + instancePID + " is not to process or has encountered a fail stored in the result map");
			}
		}

		ConfigTrace.TraceOut(LOGGER);

		// We return the new map
		return instancePIDTonewInstancePIDMap;
	}

	/**
	 * Change-log info is written only for processed, CONFIGURED IRPC instances with an
	 * effectivity. ER instances, and instances with an empty IRPC flag, write nothing.
	 */
	private void performLogRecordings(
			final IConfigNavListOfFilterables instancesToLog,
			final IConfigPrivateNavListOfFilterables filterables,
			final Map<String, String> instancePIDsToNewInstancePIDMap,
			final Map<String, RelationshipWithSelect> instancePIDsToDataHolder,
			final Map<String, ConfiguredOperationResult> instancePIDsToResultMap) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "performLogRecordings");

		// Effectivity PIDs are keyed by instance PID. The new instances' map is read with the new
		// PID taken from instancePIDsToNewInstancePIDMap.
		Map<String, String> instancePIDsToEffPIDsOfDuplicatedInstances = getInstancePIDsAndEffectivityPIDs((IConfigPrivateNavListOfFilterables) instancesToLog);
		Map<String, String> instancePIDsToEffPIDsOfModifiedInstances = getInstancePIDsAndEffectivityPIDs(filterables);

		for (Map.Entry<String, String> modifiedEntry : instancePIDsToEffPIDsOfModifiedInstances.entrySet()) {
			String instancePID = modifiedEntry.getKey();
			String effectivityPID = modifiedEntry.getValue();

			if (filterables.isInstanceToProcess(instancePID) && (instancePIDsToResultMap.get(instancePID).instanceStatus == ConfiguredOperationStatus.CONFIGURED)) {
				String newInstancePID = instancePIDsToNewInstancePIDMap.get(instancePID);

				String effPID = effectivityPID;

				ConfigTrace.Trace(LOGGER, "effectivity ID: " + effPID);

				Optional<Boolean> isIRPCinstance = filterables.isIRPCInstance(instancePID);

				if (isIRPCinstance.isPresent()) {
					ConfigTrace.Trace(LOGGER, "Instance PID = " + instancePID + " is " + (((Boolean) isIRPCinstance.get()).booleanValue() ? "an IRPC" : "an ER") + " instance");
				}

				// FIXME: Tricky case to avoid to break the horizontal models...
				if ((effPID != null) && isIRPCinstance.isPresent() && (Boolean) isIRPCinstance.get()) {
					RelationshipWithSelect data = instancePIDsToDataHolder.get(instancePID);

					ConfigTrace.Trace(LOGGER, "Filling the log with Product data");

					// IRPC
					String effectivity2PID = instancePIDsToEffPIDsOfDuplicatedInstances.get(newInstancePID);

					ConfigTrace.Trace(LOGGER, "Effectivity 2 PID: " + effectivity2PID);

					String fromPID = data.getSelectData("from.physicalid");

					String hadEffectivity = data.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");
					String createOrModify = null;

					ConfigTrace.Trace(LOGGER, "hadEff = " + hadEffectivity);

					// "FALSE" in any case means the original had no effectivity before the split,
					// so its effectivity is logged as created. "TRUE", a null value or any other
					// text logs an update.
					if ("FALSE".equalsIgnoreCase(hadEffectivity)) {
						createOrModify = ConfiguredOperationsTools.EVENT_CREATE;
					} else {
						createOrModify = ConfiguredOperationsTools.EVENT_UPDATE;
					}

					ConfigTrace.Trace(LOGGER, "CreateOrModify = " + createOrModify);

					// The new instance's effectivity goes in the second argument, which
					// fillChangeLogInfo always logs as a create.
					fillChangeLogInfo(effPID, effectivity2PID, fromPID, createOrModify);
				} else if (isIRPCinstance.isPresent() && !(Boolean) isIRPCinstance.get()) {
					ConfigTrace.Trace(LOGGER, "Not filling anything into the log for ER");
				}
			} else {
				ConfigTrace.Trace(LOGGER, "Instance PID = " + instancePID + " do not have to be logged");
			}
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Duplicate x3D objects (Instances) using the
	 * IDuplicationServiceForConfiguredOperations
	 * 
	 * @param context
	 * @param objectSet
	 * @param params
	 * @return new instances mapped with old (existing) instances
	 * @throws Exception
	 */
	private Map<INavBusConnection, INavBusConnection> localDuplicateInstances(Context context, Set<INavBusConnection> objectSet, Hashtable<String, Object> params)
			throws Exception {

		ConfigTrace.TraceIn(LOGGER, "localDuplicateInstances");

		// The implementation comes from the whole set, but the duplication service is looked up
		// through the first element only. HashSet order is not fixed, so all connections are
		// expected to share one modeler.
		IModelerImplAccessForConfig modelerImplAccessForConfig = ModelerImplProviderForCfgOperations.getIModelerImplAccessForConfig(context, objectSet);
		IDuplicationServiceForConfiguredOperations implem = null;
		// 1/ Get the modeler implementation
		if (modelerImplAccessForConfig == null) {
			ConfigTrace.Trace(LOGGER, "No modelerImplAccessForConfig implementation found for the given navbuses");

			ConfigTrace.TraceOut(LOGGER);
			throw new Exception("No modelerImplAccessForConfig implementation found for the given navbuses");
		} else {
			// Both lookups fail with an exception rather than skipping duplication.
			implem = (IDuplicationServiceForConfiguredOperations) modelerImplAccessForConfig.getModelerImplementation(context, objectSet.iterator().next(),
					IDuplicationServiceForConfiguredOperations.class);
			if (implem == null) {
				ConfigTrace.Trace(LOGGER, "No duplication service found for this modeler");
				ConfigTrace.TraceOut(LOGGER);
				throw new Exception("No duplication service found for this modeler");
			}
		}
		// Now call the implem
		Map<INavBusConnection, INavBusConnection> result = implem.duplicateInstanceList(context, objectSet, params);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * Null entries are skipped. The select keys must match the getSelectData strings read
	 * elsewhere in this class.
	 */
	private RelationshipWithSelectList getAdditionalAttributes(Context context, List<IConfigNavFilterable> instances) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getAdditionalAttributes");

		StringList ids = new StringList();

		ConfigTrace.Trace(LOGGER, "Getting data for " + instances.size() + " instances");

		for (int i = 0; i < instances.size(); i++) {
			// Ignoring all the null instances
			if (instances.get(i) != null) {
				ids.add(instances.get(i).getId());
			}
		}

		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("attribute[PLMInstance.V_hasConfigEffectivity]");
		selects.add("from.physicalid");
		selects.add("to.physicalid");

		RelationshipWithSelectList returnlist = Relationship.getSelectRelationshipData(context, ids, selects);

		ConfigTrace.TraceOut(LOGGER);
		return returnlist;
	}

	/**
	 * Logs a create event on the effectivity of the duplicated instance and a
	 * create or update event on the original effectivity, both owned by the
	 * parent.
	 * 
	 * @param feaEffPID
	 * @param skipEffPID
	 * @param parentPID
	 * @param createOrUpdate
	 * @throws MatrixException
	 */
	private void fillChangeLogInfo(String feaEffPID, String skipEffPID, String parentPID, String createOrUpdate) throws MatrixException {
		ConfigTrace.TraceIn(LOGGER, "fillChangeLogInfo");

		// Modify event on the "skipped" feature
		List<LWCEvent> events = new ArrayList<LWCEvent>();

		// Two events go in two separate logEvents calls under UF_MODIFY: a create for skipEffPID,
		// then createOrUpdate for feaEffPID. Both are owned by the parent and carry the current
		// Change Action.
		LWCEvent lwcEvent = new LWCEvent(skipEffPID, false, ConfiguredOperationsTools.EVENT_CREATE, "");
		operationsTools.logCurrentCAInEvent(lwcEvent);
		lwcEvent.setOwnerId(parentPID);
		events.add(lwcEvent);
		operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY, events, null);

		List<LWCEvent> events1 = new ArrayList<LWCEvent>();
		LWCEvent lwcEvent1 = new LWCEvent(feaEffPID, false, createOrUpdate, "");
		operationsTools.logCurrentCAInEvent(lwcEvent1);
		lwcEvent1.setOwnerId(parentPID);
		events1.add(lwcEvent1);
		operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY, events1, null);

		ConfigTrace.TraceOut(LOGGER);
	}
}
