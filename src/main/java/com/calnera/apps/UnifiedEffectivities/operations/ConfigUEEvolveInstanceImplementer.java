/*
 * Runs the evolve-instance configured operation: for each selected instance whose parent reference
 * passes its checks, the instance's effectivity is cut by the work-under operand, the instance is
 * duplicated, and the operand's effectivity is added to the duplicate. execute sets a
 * split-transaction parameter around internalExecute. internalExecute checks the licence, reads
 * instance and reference data, and walks the references. It switches off instances that need a
 * physical operation instead, then runs cutOperation, duplicateInstancesAndLog, the expression
 * copy, addOperation and two saves, in that order. One result map keyed by original instance PID
 * is shared by all these steps and returned.
 */
package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.MdEventLogServices;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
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
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.effectivity.ModelerImplProviderForCfgOperations;
import com.calnera.apps.effectivity.operations.CfgOperationTransactionParamServices;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CFG_OPERATION_CALLER;
import com.calnera.apps.interfaces.IDuplicationServiceForConfiguredOperations;
import com.calnera.apps.interfaces.IModelerImplAccessForConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * context and operationsTools are not declared here; they come from the superclass, as do save,
 * the status helpers and the frozen-criteria and enabled-criteria checks used below.
 */
public class ConfigUEEvolveInstanceImplementer extends ConfigUEAbstractOperationImplementer {
	
	/** The LOGGER. */
	private static final String LOGGER = "ConfigExpressionModeler";
	
	/**
	 * The caller's list of instances to evolve; it may be null, which internalExecute treats as
	 * nothing to do.
	 */
	private final IConfigNavUEListOfFilterables filterablesToSplit ;
	
	/**
	 * The same list object seen through its private interface. The constructor casts it, so a
	 * non-null list that does not implement that interface fails here with a ClassCastException.
	 */
	private final IConfigPrivateNavUEListOfFilterables privateFilterablesToSplit ;
	
	/**
	 * Optional caller parameters, possibly null. They are read for the operation caller, the
	 * run-merge flag and "fakeID", and are passed on to duplication and event logging.
	 */
	private final Hashtable<String,Object> params;
	
	/**
	 * Key put into the duplication parameters while localDuplicateInstances runs, and removed
	 * right after it returns.
	 */
	private final String CFGOP_DONOTLOGEVENT = "CFGOP_DONOTLOGEVENT";
	
	public ConfigUEEvolveInstanceImplementer(Context context, IConfigNavUEListOfFilterables fts, Hashtable<String,Object> par) {
		super(context);
		filterablesToSplit = fts;
		privateFilterablesToSplit = (IConfigPrivateNavUEListOfFilterables) filterablesToSplit;
		params = par;
	}

	
	/**
	 * The licence command checked depends on whether the operand is a change action or an
	 * evolution; either call throws if the licence is not granted.
	 */
	private void checkCfgLicence() throws CfgLicenseNotGrantedException, Exception{
		if (operationsTools.isOperandCA()) {
			ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_EVOLVE_INSTANCE);
		}
		else {
			ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_EVOLVE_INSTANCE);
		}
	}
	
	/**
	 * Execute the evolve instance operation inside a split transaction.
	 * 
	 * @return the global result of the operation, per initial instance
	 * @throws Exception 
	 */
	@Override
	public ConfiguredOperationGlobalResult execute() throws Exception {
		// The split-transaction parameter is unset in finally, so it is cleared even when
		// internalExecute throws.
		try {
			CfgOperationTransactionParamServices.setSplitTransactionParam(context);
			return internalExecute();
		}finally {
			CfgOperationTransactionParamServices.unsetSplitTransactionParam(context);
		}
	}
	
	private ConfiguredOperationGlobalResult internalExecute() throws Exception{
		/**** If no input, nothing to do => return ****/
		ConfigTrace.TraceIn(LOGGER, "execute");

		/** creer le map resultat **/
		Map<String,ConfiguredOperationResult> resultMap = new HashMap<String, ConfiguredOperationResult>();

		// A licence failure is rethrown after TraceOut, which keeps the trace in/out calls
		// balanced; the same pattern is used for every rethrow below.
		try {
			checkCfgLicence();
		}catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		// A null or empty list returns a global result with no per-instance entries, before any
		// data is read.
		if (filterablesToSplit==null || !privateFilterablesToSplit.isThereAtLeastOneFilterable()) {
			ConfigTrace.Trace(LOGGER, "No filterable. Nothing to do");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("EvolveInstance");
		}

		// readData must run before getReferenceData, getInstanceData or any isToBeProcessed check,
		// since those read what it loads; both domains are loaded.
		privateFilterablesToSplit.readData(context,false,DomainToProcess.BothDomains);
		
		/* Operand of type expression */
		IConfigOperand workUnderOperandDB = null;
		
		/****  Read the work under operand ****/

		try {
			// A null operand means there is no applicability to work under; an invalid operand
			// aborts the whole operation.
			workUnderOperandDB = operationsTools.getWorkUnderOperand(context);
		} catch (ConfigInvalidOperationException e) {
			ConfigTrace.Trace(LOGGER,e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		// Fast exit when no applicability and only physical operation authorized.
		try {
			// With no operand, every instance gets NEED_PHYSICAL_OP once existing effectivities
			// are shown to hold no frozen criteria. With an operand, only its own expression is
			// checked for frozen criteria, and the flow continues.
			if( workUnderOperandDB==null )
			{
				ConfigTrace.Trace(LOGGER,"The operand is empty. Only a physical operation is needed");
				checkNoFrozenCriteriaInExistingInstancesEffs(privateFilterablesToSplit);
	
				ConfiguredOperationGlobalResult ret = new ConfiguredOperationGlobalResult("EvolveInstance",
						getStatusForAllInstances(privateFilterablesToSplit, 
								ConfiguredOperationStatus.NEED_PHYSICAL_OP, 
								Optional.of("The operand is empty")));
	
				ConfigTrace.TraceOut(LOGGER);
				return ret;
			}else
				checkNoFrozenCriteriaInOperandExpr(workUnderOperandDB);
		}catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		//add to resultMap the physical operation results of the non filterable instances
		addNeedPhysicalOpResultsForNonFilterableInstances(privateFilterablesToSplit,resultMap);
		
		// Filled below with each processable instance's relationship row, matched by physicalid;
		// duplicateInstancesAndLog reads it only when params carry a "fakeID".
		Map<String,RelationshipWithSelect> original_instancePID_NavBusAttributes = new HashMap<String,RelationshipWithSelect>();
		
		/*****************************************************************************************/
		/****  DO A GROUPBY ON reference PID *****************************************************/
		/*****************************************************************************************/
		
		Map<String, ConfigUnifiedEffectivitiesReferenceData> referencesData = privateFilterablesToSplit.getReferenceData();
		// updateInstanceMapToProcess changes the to-be-processed flags in this map;
		// hasInstancesToProcess and duplicateInstancesAndLog later read those same flags.
		Map<String, ConfigUnifiedEffectivitiesInstanceData> instancesData = privateFilterablesToSplit.getInstanceData();
		
		ConfigTrace.Trace(LOGGER, "referenceData = " + referencesData.size());

		//We loop on the reference data
		for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> referencesDataEntry : referencesData.entrySet()) {

			// Each pass handles one parent reference and the child instances grouped under it.
			String refPid = referencesDataEntry.getKey();
			ConfigUnifiedEffectivitiesReferenceData refData = referencesDataEntry.getValue();
			Set<String> refInstancesList = refData.getChildrenInstances();

			/***  We check the configuration of the reference ***/
			try {
				// A non-configurable reference does not abort the operation. Its instances are
				// switched off, marked NEED_PHYSICAL_OP, and the loop moves to the next reference.
				refData.checkIfConfigurable(context);
			}
			catch (Exception e) {
				ConfigTrace.Trace(LOGGER, "The parent reference is not configurable, ignoring it");
				//we modify all instances maped with this reference to be not Processed.
				updateInstanceMapToProcess(instancesData, refInstancesList, false);

				//For all these instances we add the fail reason in the resultMap
				resultMap.putAll(getStatusForInstanceList(refInstancesList, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The parent reference is not configurable")));

				continue;
			}
			
			// Stays true unless some child is present in instancesData and still flagged to
			// process. Example: children {A, B}, with A absent and B switched off, skips the
			// reference without adding results here.
			boolean allFilterableToNotProcess = true;
			for(String instPid: refInstancesList) {
				ConfigUnifiedEffectivitiesInstanceData instance = instancesData.get(instPid);
				if(instance != null && instance.isToBeProcessed()) {
					allFilterableToNotProcess = false;
					break;
				}
			}
			
			if (allFilterableToNotProcess) {	
				ConfigTrace.Trace(LOGGER, "No instances of the ref PID = "+refPid+" has to be processed... We ignore all its instances for the EvolveInstance operation");
				continue;
			}
			
			try {
				// Unlike the configurability check, a refused change on the reference aborts the
				// whole operation.
				operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, refPid);
			}
			catch (Exception e) {
				ConfigTrace.Trace(LOGGER,e);
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			
			List<String> listOfModels = refData.getListOfAttachedModels();
			// A non-empty xRevision master PID is appended to the model list, so the
			// attached-models check below also covers it.
			String refXRevMasterPid = refData.getxRevisionMasterPID();

			if ((refXRevMasterPid != null) && (!refXRevMasterPid.isEmpty())) {
				listOfModels.add(refXRevMasterPid);
			}

			// A reference with no models aborts the operation with a localized "not configured"
			// error rather than skipping the reference.
			if (listOfModels == null || listOfModels.isEmpty()) {
				ConfigTrace.Trace(LOGGER, "The list of models on the parent reference "+refPid+" is null or empty");
				String errorMessageID= "Expression.Error.ParentPartIsNotConfigured";
				String errorMessage =ConfigErrorMessageService.getNLSErrorMessage(context,"ExpressionStringResource",errorMessageID,"The parent reference of the given relationship does not have a Configuration Context.");
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgPartIsNotConfiguredException(errorMessage);
			}

			// Additional checks for CA operand. If current expression is empty we stop the evolve instance operation.
			try {
				// Under a change action, an applicability expression whose XML form is null or
				// empty stops the operation. The models must be attached. A reference that needs a
				// physical operation under change has its instances switched off, unless the
				// caller is the split web service, which gets an error instead.
				if (operationsTools.isOperandCA()) {

					IMasterExpression masterExpression = workUnderOperandDB.getExpression(context);

					if (masterExpression instanceof ApplicabilityExpression) {
						String currentExpression = ((ApplicabilityExpression)masterExpression).getExpressionAndDescription(context, EnumTypeExpr.TypeXML, false);

						ConfigTrace.Trace(LOGGER, "currentExpression : "+currentExpression);

						if (currentExpression ==null || currentExpression.isEmpty()) {
							ConfigTrace.Trace(LOGGER, "No xRevision graph has been selected for this Change Action, the Delete operation is not allowed");
							throw new CfgException(EnumCfgException.ErrorOperationNotAllowed,"No xRevision graph has been selected for this Change Action, the Delete operation is not allowed");
						}
					}
					checkAllNeededModelsAreAttached(workUnderOperandDB,listOfModels);
					if (shouldPerformPhysicalOperationUnderChange(refData) ) {
						// A null params table means no caller is known, so the web-service
						// restriction does not apply.
						CFG_OPERATION_CALLER caller = (params == null) ? null : (CFG_OPERATION_CALLER)params.get(IConfiguredOperationsServices.CFG_OPERATION_CALLER.key);
						if (caller != null && caller == CFG_OPERATION_CALLER.WS_SPLIT) {
							ConfigTrace.Trace(LOGGER, "We cannot perform any operation under Change on a variant-only structure if the caller is the WebService for Split");
							ConfigTrace.TraceOut(LOGGER);
							throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", "Expression.Error.SplitUnderCACannotBeDoneOnVarOnlyStructure","The split operation under Change Action cannot be executed on a variant-only structure"));
						}
						
						//we modify all instances maped with this reference to be not Processed.
						updateInstanceMapToProcess(instancesData,refInstancesList,false);

						//For all these instances we add the fail reason in the resultMap
						resultMap.putAll(getStatusForInstanceList(refInstancesList, ConfiguredOperationStatus.NEED_PHYSICAL_OP,  Optional.of("The parent reference "+refPid+" only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action")));
						
						continue;
					}
				}
				else {  // working under Evolution
					// Under evolution, the models must be attached and the reference's enabled
					// criteria are checked against the operand; the CA flag passed here is false
					// in this branch.
					checkAllNeededModelsAreAttached(workUnderOperandDB,listOfModels);
					checkForEnabledCriteria(refData, workUnderOperandDB, operationsTools.isOperandCA());
				}
			}catch(Exception e) {
				ConfigTrace.Trace(LOGGER,e);
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}

			//check the enabled criteria of the reference

			if (refData.getEnabledCriteria(context).isEmpty()) {
				//we modify all instances maped with this reference to be not Processed.
				updateInstanceMapToProcess(instancesData, refInstancesList, false);
				//For all these instances we add the fail reason in the resultMap
				String fail_reason = ConfigErrorMessageService.getNLSErrorMessage(context,"ExpressionStringResource","Criteria.Error.UnsupportedCriteriaType","The criteria type is unsupported. Please specify a supported criteria type.");
				// A reference with no enabled criteria gets a localized unsupported-criteria
				// reason for all its instances, which are switched off.
				resultMap.putAll(getStatusForInstanceList(refInstancesList, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of(fail_reason)));
				continue;
			}				


			// Get the additional attributes of the instances of the reference

			RelationshipWithSelectList navBusAttributesList = getAdditionalAttributes(context,refInstancesList);

			// Pairs each child PID with the row whose physicalid matches, trying every row for
			// every PID; children missing from instancesData get no entry.
			for (String instPID:refInstancesList) {
				for (Iterator<?> navBusAttributesItr = navBusAttributesList.iterator(); navBusAttributesItr.hasNext();) {
					RelationshipWithSelect navBusAttributes = (RelationshipWithSelect) navBusAttributesItr.next();
					ConfigUnifiedEffectivitiesInstanceData instanceData = instancesData.get(instPID);
					if (instanceData == null) {
						continue;
					}
					// The query result order is not relied on; rows are matched only by their
					// physicalid value.
					if (instPID.equals(navBusAttributes.getSelectData("physicalid"))){
						original_instancePID_NavBusAttributes.put(instPID, navBusAttributes);

					}
				}
			}

		}
		
		// If every instance was switched off, the statuses gathered so far are returned and
		// nothing is cut, duplicated or saved.
		if (!privateFilterablesToSplit.hasInstancesToProcess()) {
			ConfigTrace.Trace(LOGGER, "There is no valid instance to perform an EvolveInstance on");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("EvolveInstance", resultMap);
		}
		
		try {
			// The PCS validity of the operation is checked once for the whole list, before any
			// instance is cut.
			CfgUEOpeTools.checkOperationValidityPCS(context,workUnderOperandDB, privateFilterablesToSplit);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER,e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		//backup initial expressions of all instances
		Map initialInstancesExpression = getOriginalExpressionsMap(privateFilterablesToSplit);		
		
		{
			// Both containers are filled through cutOperation and then passed to the save of the
			// original instances.
			HashMap instancesConnectionsMap = new HashMap<>();
			ConfigPartialLoaderUnifiedEffCriteriaMap connectionNavbusToInitialCriteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
			try {
				// The cut results are merged into resultMap; only entries whose status becomes
				// CONFIGURED are duplicated next.
				resultMap.putAll(new ConfigUEOperationMicroManager().cutOperation(context, workUnderOperandDB, privateFilterablesToSplit, instancesConnectionsMap, connectionNavbusToInitialCriteria));
			}catch(Exception e) {
				ConfigTrace.Trace(LOGGER,e);
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			
			
			// Maps original instance PID to duplicate PID. If it is empty, the method returns
			// before either save call, so the cut is not saved.
			Map<String, String> instanceNavBusToNewInstanceNavBus = duplicateInstancesAndLog (resultMap,original_instancePID_NavBusAttributes);
			if (instanceNavBusToNewInstanceNavBus.isEmpty()) {
				ConfigTrace.Trace(LOGGER, "instanceNavBusToNewInstanceNavBus is empty");
				ConfigTrace.TraceOut(LOGGER);
				return new ConfiguredOperationGlobalResult("EvolveInstance", resultMap);
			}
			ConfigTrace.Trace(LOGGER, "Creating list of filterables from the new instance list");
			// The duplicates are loaded as a new filterable list from their PIDs and read the same
			// way as the originals, before their expressions are set.
			IConfigPrivateNavUEListOfFilterables duplicatedFilterables = (IConfigPrivateNavUEListOfFilterables) ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(context).createListOfFilterablesFromPIDs(context, new ArrayList<String>(instanceNavBusToNewInstanceNavBus.values()));
			duplicatedFilterables.readData(context,false,DomainToProcess.BothDomains);
			
			/********************************************************/
			/* 				PRE-SPLIT ADD PART 			    		*/
			/********************************************************/
			
			ConfigPartialLoaderUnifiedEffCriteriaMap emptyCriteriaMap = new  ConfigPartialLoaderUnifiedEffCriteriaMap();
			// Copies expressions from the originals into the duplicates, using the expressions
			// backed up before cutOperation ran, with an empty criteria map.
			performExpressionCopyInNewFilterablesData(workUnderOperandDB, privateFilterablesToSplit, duplicatedFilterables, instanceNavBusToNewInstanceNavBus,  initialInstancesExpression, true, emptyCriteriaMap);
			/*****************/
			/* SPLIT ADD PART*/
			/*****************/
			LinkedHashMap newNavBusCriteriaToSave = new LinkedHashMap<>();
			Map<String,ConfiguredOperationResult> resPre = null;
			try {
				// Applies the operand to the duplicates; the returned results are keyed by
				// duplicate PID, not by original PID.
				resPre = new ConfigUEOperationMicroManager().addOperation(context, workUnderOperandDB, duplicatedFilterables, newNavBusCriteriaToSave, emptyCriteriaMap);
			}catch(Exception e) {
				ConfigTrace.Trace(LOGGER,e);
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}		
			
			// DB Updates
			save(context, privateFilterablesToSplit, instancesConnectionsMap, connectionNavbusToInitialCriteria);
			save(context, duplicatedFilterables, newNavBusCriteriaToSave, emptyCriteriaMap);
			
			//we add the add operation results into the resultsMap
			for(Entry<String, String> instancePidToNewInstancePid : instanceNavBusToNewInstanceNavBus.entrySet()) {
				String instPid = instancePidToNewInstancePid.getKey();
				String newInstPid = instancePidToNewInstancePid.getValue();
				ConfigTrace.Trace(LOGGER,"Instance PID = "+instPid+" is getting its result updated with its duplicated instance PID = "+newInstPid);
				// Each original's result is given its duplicate's add result, so the caller sees
				// both outcomes under the original PID.
				resultMap.get(instPid).newInstanceCreatedResult = Optional.of(resPre.get(newInstPid));
			}
		}
		
		// The final per-instance statuses are printed to the trace before the global result is
		// built from resultMap.
		printResults("EvolveInstance", resultMap);
		ConfigTrace.TraceOut(LOGGER);
		return new ConfiguredOperationGlobalResult("EvolveInstance", resultMap);
	}
	
	/**
	 * 
	 * @param instancePid the physical id of the instance
	 * @return True (for IRPC case) if the parameter "PARAM_TOBECONSIDEREDFORRUNMERGE" is set to true or absent from the given params, or, without params, if the instance is an IRPC instance => False (for EBOM case) otherwise
	 * @throws Exception 
	 */
	private boolean hasToBeConsideredByRunMerge(String instancePid) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"hasToBeConsideredByRunMerge");
		//We consider we are IRPC case by default.
		boolean res = true;
		
		// Without params, the decision rests only on the instance's IRPC flag, looked up in the
		// loaded instance data.
		if(params==null) {
			boolean isIRPCInstance = privateFilterablesToSplit.getInstanceData().get(instancePid).isIRPC();

			if(isIRPCInstance) {
				ConfigTrace.Trace(LOGGER, "IRPC kind of instance, logging events as IRPC");
			}else {
				ConfigTrace.Trace(LOGGER, "ER kind of instance, logging events as ER");
				res = false;
			}

		}else {
			// A Boolean value is used as is and a String is parsed without regard to case ("TRUE"
			// gives true, "yes" gives false); any other type throws.
			Object obj = params.get(ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE);
			if(obj!=null) {
				if(obj instanceof Boolean) {
					res = (Boolean) obj;
				}else if (obj instanceof String) {
					res=Boolean.parseBoolean((String) obj);
				}else {
					ConfigTrace.TraceOut(LOGGER);
					throw new Exception("The input parameter : "+ConfiguredOperationsTools.PARAM_TOBECONSIDEREDFORRUNMERGE+" is neither a boolean or a string ... ");
				}
				ConfigTrace.Trace(LOGGER, "The input params gives us the flag as : "+ res);
			}else {
				ConfigTrace.Trace(LOGGER, "The input params is not null but empty, so defaulting on IRPC case for logging events");
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		return res;
	}
	

	/**
	 * Two passes over instancesData use the same condition. The first collects connections and
	 * duplicates them all in one call; the second logs events per instance and builds the PID map
	 * that is returned.
	 */
	private  Map<String,String> duplicateInstancesAndLog (Map<String,ConfiguredOperationResult> resultMap, Map<String,RelationshipWithSelect> navBusAttributes ) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"duplicateInstancesAndLog");
		Map<String, ConfigUnifiedEffectivitiesInstanceData> instancesData = privateFilterablesToSplit.getInstanceData();
		
		Map<String,String> res = new HashMap<String, String>();
		
		Set<INavBusConnection> NavbusToDuplicate = new HashSet<>();
		
		for (Entry<String, ConfigUnifiedEffectivitiesInstanceData> instPidToInstData : instancesData.entrySet() ) {
			String instPid = instPidToInstData.getKey();
			ConfigUnifiedEffectivitiesInstanceData instData = instPidToInstData.getValue();
			INavBusConnection initNavBus = instData.getNavBus();
			
			// An instance qualifies only if it is still flagged to process and its cut result
			// status is CONFIGURED.
			if(instData.isToBeProcessed() && resultMap.get(instPid).instanceStatus==ConfiguredOperationStatus.CONFIGURED) {
				NavbusToDuplicate.add(initNavBus);
				ConfigTrace.Trace(LOGGER,"The instance PID = "+instPid+" will be duplicated and the action will be logged");
			} else {
				ConfigTrace.Trace(LOGGER,"Instance PID = "+instPid+" is not to process or has encountered a failure stored in the result map");
			}
		}
		
		// With nothing to duplicate, an empty map is returned and no duplication service is looked
		// up.
		if(NavbusToDuplicate.isEmpty()) {
			ConfigTrace.TraceOut(LOGGER);
			return new HashMap<String,String>();
		}
		
		//Split events are logged below, not by the duplication
		Hashtable<String,Object> dupParams = (params != null) ? params : new Hashtable<String,Object>();
		dupParams.put(CFGOP_DONOTLOGEVENT, true);
		// The returned map is keyed by original connection and is read per instance in the second
		// pass.
		Map<INavBusConnection,INavBusConnection> duplicatedconnections = localDuplicateInstances(context, NavbusToDuplicate, dupParams);
		dupParams.remove(CFGOP_DONOTLOGEVENT);
		
		
		for (Entry<String, ConfigUnifiedEffectivitiesInstanceData> instPidToInstData : instancesData.entrySet() ) {
			String instPid = instPidToInstData.getKey();
			ConfigUnifiedEffectivitiesInstanceData instData = instPidToInstData.getValue();
			INavBusConnection initNavBus = instData.getNavBus();
			
			if(instData.isToBeProcessed() && resultMap.get(instPid).instanceStatus==ConfiguredOperationStatus.CONFIGURED) {
				// The run-merge result picks the split user fact kind; each beginUserfact here is
				// closed by the endUserfact at the end of this iteration.
				boolean isIRPCInstance = hasToBeConsideredByRunMerge(instPid);
				ConfigTrace.Trace(LOGGER,"Duplication instance and log split for instance PID : "+instPid);
				if(isIRPCInstance) {
					ConfigTrace.Trace(LOGGER,"IRPC Product case");
					LWCServices.beginUserfact(context,ConfiguredOperationsTools.UF_SPLIT, null);
				}else {
					ConfigTrace.Trace(LOGGER,"ER EBOM case");
					LWCServices.beginUserfact(context,ConfiguredOperationsTools.UF_SPLITER, null);
				}
				INavBusConnection duplicatedNavBusInst = duplicatedconnections.get(initNavBus);
				// The duplicate's PID is read from its identifier and stored against the
				// original's PID.
				String newInstPid = ((IOxIdentifiable)duplicatedNavBusInst).getOxid().getPhysicalid();
				res.put(instPid, newInstPid);
				
				////Log events inside : create event
				if(params==null || params.get("fakeID")==null) {
					MdEventLogServices.logCreateEvent(context, "A Duplicate related operation has been performed.", duplicatedNavBusInst, duplicatedNavBusInst.getFrom(), duplicatedNavBusInst.getTo(), initNavBus, true, params);
				}else {
					String type = ((IOxIdentifiable)initNavBus).getOxid().getType();
					String fakeID = (String)params.get("fakeID");
					LWCEvent lwcCreateEv = new LWCEvent(fakeID, instData.getInstanceLID(), fakeID, type, true, ConfiguredOperationsTools.EVENT_CREATE, "");
					RelationshipWithSelect navbusAtt = navBusAttributes.get(instPid);
					lwcCreateEv.setOwnerId(navbusAtt.getSelectData("from.physicalid"));
					lwcCreateEv.setInstanceOf(navbusAtt.getSelectData("to.physicalid"));
					lwcCreateEv.setDerivedFromId(navbusAtt.getSelectData("physicalid"));
					List<LWCEvent> listEv = new ArrayList<LWCEvent>();
					listEv.add(lwcCreateEv);
					LWCServices.logEvents(context, listEv);
					params.put("fakeID", fakeID);
				}
				////Log events inside : update event
				MdEventLogServices.logUpdateEvent(context, "A Duplicate related operation has been performed.", initNavBus, initNavBus.getFrom(), initNavBus.getTo(), true, params);
				////Log events end: endUserFact part
				LWCServices.endUserfact(context);
			} else {
				ConfigTrace.Trace(LOGGER,"Instance PID = "+instPid+" is not to process or has encountered a fail stored in the result map");
			}
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return res;
	}
	
	/**
	 * Duplicate the given instances with the duplication service of their modeler
	 * @param context the context
	 * @param navBusList the instances to duplicate
	 * @param params the parameters given to the duplication service
	 * @return Duplicated connections map (input,output)
	 * @throws Exception 
	 */
	private Map<INavBusConnection,INavBusConnection> localDuplicateInstances(Context context,Set<INavBusConnection> navBusList,Hashtable<String,Object> params) throws Exception{
		// The duplication service is found using only the first connection of the set and then
		// applied to the whole set, so the set must not be empty; the caller checks this.
		ConfigTrace.TraceIn(LOGGER,"localDuplicateInstances");
		IModelerImplAccessForConfig modelerImplAccessForConfig = ModelerImplProviderForCfgOperations.getIModelerImplAccessForConfig(context, navBusList);
		Hashtable<String, Object> input = null;
		if (modelerImplAccessForConfig == null) {
			// If no modeler access is found for these connections, the method throws before any
			// duplication is attempted.
			ConfigTrace.Trace(LOGGER,"No modelerImplAccessForConfig implementation found for the given navbuses");
			ConfigTrace.TraceOut(LOGGER);
			throw new Exception("No modelerImplAccessForConfig implementation found for the given navbuses");
		}
		
		IDuplicationServiceForConfiguredOperations duplicationService = (IDuplicationServiceForConfiguredOperations) modelerImplAccessForConfig.getModelerImplementation(context,navBusList.iterator().next(),IDuplicationServiceForConfiguredOperations.class);

		// If the modeler offers no duplication service, the method throws and no connection is
		// duplicated.
		if (duplicationService == null) {
			ConfigTrace.Trace(LOGGER,"No duplication service found for this modeler");
			ConfigTrace.TraceOut(LOGGER);
			throw new Exception("No duplication service found for this modeler");
		}

		Map<INavBusConnection,INavBusConnection> output = duplicationService.duplicateInstanceList(context, navBusList, params);

		ConfigTrace.TraceOut(LOGGER);
		return output;
	}
	
	/**
	 * Return the list of additional attributes of navBus
	 * @param iCon the context
	 * @param childrenPIds
	 * @return Relationships with additional attributes
	 * @throws Exception
	 */
	private RelationshipWithSelectList getAdditionalAttributes(Context iCon, Set<String> childrenPIds) throws Exception {
		// Reads, for the given relationship physical IDs, each relationship's physicalid, its
		// config-effectivity attribute and the physical IDs of its from and to ends, in one query.
		ConfigTrace.TraceIn(LOGGER, "getAdditionalAttributes");
		StringList childrenPIdsObject = new StringList(childrenPIds.toArray(new String[0]));
		ConfigTrace.Trace(LOGGER, "Getting data for " + childrenPIds.size() + " instances");
		
		StringList relSelectList = new StringList();
		relSelectList.add("physicalid");
		relSelectList.add("attribute[PLMInstance.V_hasConfigEffectivity]");
	
		relSelectList.add("from.physicalid");
		relSelectList.add("to.physicalid");

		RelationshipWithSelectList rws = Relationship.getSelectRelationshipData(iCon, childrenPIdsObject, relSelectList);
		ConfigTrace.TraceOut(LOGGER);
		return rws;
	}
}
