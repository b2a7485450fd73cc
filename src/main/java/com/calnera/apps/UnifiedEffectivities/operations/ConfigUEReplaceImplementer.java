package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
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
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.effectivity.operations.CfgOperationTransactionParamServices;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.jsystem.util.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * Replaces configured instances in one of two modes. The first creates a new Variant with
 * duplicates given by newFilterables and an original-to-duplicate PID map. The second evolves the
 * instances, and there newFilterables stays null.
 */
public class ConfigUEReplaceImplementer extends ConfigUEAbstractOperationImplementer {	
	private static final String LOGGER = "ConfigExpressionModeler";
	
	//Global data needed for the implementer
	//There are 2 constructors: when creating a new Variant and when evolving an instance
	private IConfigNavListOfFilterables _filterablesToReplace = null;//used only when evolving an instance
	private IConfigNavUEListOfFilterables filterablesToReplace = null;
	private IConfigNavUEListOfFilterables newFilterables = null;//not null when creating a new Variant

	//Private handler used under the hood
	private IConfigPrivateNavUEListOfFilterables privateFilterablesToReplace = null;//the one used under the hood
	private IConfigPrivateNavUEListOfFilterables privateNewFilterables = null;
	
	//for new Variant creation
	private Map<String,String> instancePIDsToNewInstancePIDs = null;

	//Parameters passed to geteways forwarded to LWCEvent in case of new Variant creation
	private Hashtable<String, Object> params = null;
	
	/**
	 * New-Variant constructor. Both lists are cast to IConfigPrivateNavUEListOfFilterables, so any
	 * other implementation fails with ClassCastException. instancePIDsToNewInstancePIDs maps each
	 * original instance PID to its duplicate's PID.
	 */
	public ConfigUEReplaceImplementer(Context context, IConfigNavUEListOfFilterables filterablesToReplace, IConfigNavUEListOfFilterables newFilterables, Map<String,String> instancePIDsToNewInstancePIDs, Hashtable<String, Object> params) {
		super(context);
		ConfigTrace.TraceIn(LOGGER, "ConfigUEReplaceImplementer");
		
		this.filterablesToReplace = filterablesToReplace;
		this.newFilterables = newFilterables;
		
		this.privateFilterablesToReplace = (IConfigPrivateNavUEListOfFilterables) filterablesToReplace;
		this.privateNewFilterables = (IConfigPrivateNavUEListOfFilterables) newFilterables;
		this.instancePIDsToNewInstancePIDs = instancePIDsToNewInstancePIDs;
		this.params = params;
		
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Evolution constructor. newFilterables stays null, which makes execute take the
	 * EvolveInstance path.
	 */
	public ConfigUEReplaceImplementer(Context context, IConfigNavListOfFilterables filterables, IConfigNavUEListOfFilterables filterablesToReplace, Hashtable<String, Object> params) {
		super(context);
		ConfigTrace.TraceIn(LOGGER, "ConfigUEReplaceImplementer");
		
		this._filterablesToReplace = filterables;
		this.filterablesToReplace = filterablesToReplace;
		
		this.privateFilterablesToReplace = (IConfigPrivateNavUEListOfFilterables) filterablesToReplace;
		this.params = params;
		
		ConfigTrace.TraceOut(LOGGER);
	}

	public ICfgOperationImplementer.ConfiguredOperationGlobalResult execute() throws Exception {	
		ConfigTrace.TraceIn(LOGGER, "execute");
	
		//no 3DXContent filterable, nothing to do
		if(this.privateFilterablesToReplace==null || !this.privateFilterablesToReplace.isThereAtLeastOneFilterable()) {
			ConfigTrace.Trace(LOGGER, "No filterable instances");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("Replace");
		}
		// Data must be read before the operand checks, since every later step uses the instance
		// and reference maps.
		this.privateFilterablesToReplace.readData(context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
		if (newFilterables != null) {
			this.privateNewFilterables.readData(context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
		}
		
		//Check with the operand to check if it is actually a warning
		IConfigOperand op = null;
		try {
			op = operationsTools.getWorkUnderOperand(context);
		} catch (ConfigInvalidOperationException e) {
			e.printStackTrace();
			ConfigTrace.TraceOut(LOGGER);
    		throw e;
		}
	
    	try {
		    // With no work-under operand, no configured operation is possible. Every instance gets
		    // NEED_PHYSICAL_OP, and duplicates, if any, still receive a copy of their originals'
		    // effectivities.
		    if(op==null) {	
		    	ConfigTrace.Trace(LOGGER, "The operand is empty");
		    	super.checkNoFrozenCriteriaInExistingInstancesEffs(this.privateFilterablesToReplace);
		    	
		    	//Need Phys Op data
				ConfiguredOperationGlobalResult status = new ConfiguredOperationGlobalResult("Replace", getStatusForAllInstances(this.privateFilterablesToReplace, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The operand is empty")));
		    	
		    	//we still need to copy effs on the new filterables
		    	if(this.privateNewFilterables!=null) {
		    		ConfigTrace.Trace(LOGGER, "Copying the effectivities of the originals on the new filterables...");
					
					Map<String, EffectivityCfgData> originalExprCfgDataMap = this.getOriginalExpressionsMap(this.privateFilterablesToReplace);
					//copy the effectivity data of the originals as couples to create on their duplicates
					Map<String, EffectivityCfgData> copiedEffsForNewInstances = new HashMap<>(originalExprCfgDataMap.size());
					for(Entry<String,EffectivityCfgData> entry : originalExprCfgDataMap.entrySet()) {
						// Originals without effectivity data get no couple on their duplicate.
						if(entry.getValue()!=null) {
							EffectivityCfgData copiedEffs = EffectivityCfgData.copyFrom(entry.getValue(), coupleStatus.CoupleToCreate);
							copiedEffsForNewInstances.put(this.instancePIDsToNewInstancePIDs.get(entry.getKey()), copiedEffs);
						}
					}
					
					ConfigPartialLoaderUnifiedEffCriteriaMap existingCriteriaMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();
					//copy the expressions of the originals on the new filterables
					super.performExpressionCopyInNewFilterablesData(op, this.privateFilterablesToReplace, this.privateNewFilterables, this.instancePIDsToNewInstancePIDs, originalExprCfgDataMap, false, existingCriteriaMap);
					
					//now save copied ExprCfgData
					super.save(context, this.privateNewFilterables, copiedEffsForNewInstances, existingCriteriaMap);
		    	}
		    	
				//no break: but split -> we need to cut Effs on existing instances -> Need Phys Op
		    	super.deleteEffsAndSMsBeforePhysicalOpOnInstances(this.privateFilterablesToReplace, status);
				ConfigTrace.TraceOut(LOGGER);
				return status;
			}
			
		    // The license and access checks run only when an operand exists. They use the Change
		    // or Evolution command name depending on whether the operand is a Change Action.
		    checkCfgLicence();
	    	
			checkNoFrozenCriteriaInOperandExpr(op);
	 	} catch (Exception e1) {
     		ConfigTrace.TraceOut(LOGGER);
     		throw e1;
     	}
		
		ConfiguredOperationGlobalResult result;
    	try {
			//work under evolution
			if (newFilterables == null) {
				result = this.executeReplaceWithEvolveInstance();
			} else {
				// The split transaction param is set only on the new-Variant path. The finally
				// block below unsets it on both paths, including after an exception.
				CfgOperationTransactionParamServices.setSplitTransactionParam(context);
				result = this.executeReplace();
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		} finally {
			CfgOperationTransactionParamServices.unsetSplitTransactionParam(context);
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}
	
	private void checkCfgLicence() throws Exception {
		try {
			if (operationsTools.isOperandCA()) {
				ConfigLicenseService.checkCfgLicenseGranted(context , ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_REPLACE);
				ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_REPLACE);
			} else {
				ConfigLicenseService.checkCfgLicenseGranted(context , ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_REPLACE);
				ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_REPLACE);
			}
		} catch (Exception e) {
    		ConfigTrace.TraceOut(LOGGER);
    		throw e;
    	}

	}
	
	/**
	 * Evolution path. A fresh UUID is put into params under "fakeID" before EvolveInstance is
	 * called. A CfgPartIsNotConfiguredException turns every instance into NEED_PHYSICAL_OP instead
	 * of failing. Any other exception propagates.
	 */
	private ConfiguredOperationGlobalResult executeReplaceWithEvolveInstance() throws Exception {	
		ConfigTrace.TraceIn(LOGGER , "executeReplaceWithEvolveInstance");
		ConfiguredOperationGlobalResult result = null;
		
		String newUUID = UUID.getNewUUIDHEXString();
		this.params.put("fakeID", newUUID);

		try {
			result = ConfigOperationsServicesFactory.getConfiguredOperationsServices().EvolveInstance(context, this.params, this._filterablesToReplace);
		} catch (Exception e) {
			if(e instanceof CfgPartIsNotConfiguredException) {
				Map<String, ConfiguredOperationResult> results = new HashMap<String, ConfiguredOperationResult>();
				// Every instance is marked not to be processed before the results are built.
				this.updateInstanceMapToProcess(this.privateFilterablesToReplace.getInstanceData(), this.privateFilterablesToReplace.getInstanceData().keySet(), false);//no other case than go through column 1
				results.putAll(this.getStatusForInstanceList(this.privateFilterablesToReplace.getInstanceData().keySet(), ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The list of models on a parent reference is null or empty")));
				
				this.printResults("Replace", results);
				ConfigTrace.TraceOut(LOGGER);
				return new ConfiguredOperationGlobalResult("Replace", results);
			}
			
    		ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return new ConfiguredOperationGlobalResult("Replace", result.results);
	}
	
	private ConfiguredOperationGlobalResult executeReplace() throws Exception {
		ConfigTrace.TraceIn(LOGGER , "executeReplace");
		
		Map<String, ConfiguredOperationResult> globalResults = new HashMap<String, ConfiguredOperationResult>();//used in the end
		
		IConfigOperand workUnderOperand = operationsTools.getWorkUnderOperand(context);
		
		// Non-filterable instances are given NEED_PHYSICAL_OP results before any reference is
		// examined.
		super.addNeedPhysicalOpResultsForNonFilterableInstances(this.privateFilterablesToReplace, globalResults);
		
		//Check the validity of the operation
		Map<String,ConfigUnifiedEffectivitiesReferenceData> mapRef = this.privateFilterablesToReplace.getReferenceData();
		Map<String,ConfigUnifiedEffectivitiesInstanceData> mapInst = this.privateFilterablesToReplace.getInstanceData();
		Map<String,ConfigUnifiedEffectivitiesInstanceData> mapInstNewFilterables = this.privateNewFilterables.getInstanceData();
		
		//Here, we will use the model or the xRevision to filter the effectivities
		//Check if the parent references of each instance contains between 1 and n models
		//each instance is processed by n models -> no direct attachment here
		for(Entry<String,ConfigUnifiedEffectivitiesReferenceData> entry : mapRef.entrySet()) {
			String refPID = entry.getKey();
			ConfigUnifiedEffectivitiesReferenceData navUEData = entry.getValue();
			Set<String> setInstPIDsByRef = navUEData.getChildrenInstances();
			ConfigTrace.Trace(LOGGER , "ref PID: "+refPID);
			ConfigTrace.Trace(LOGGER, "instance PIDs: " + setInstPIDsByRef);
			//if ref cannot be configured, all instances under it cannot be processed
			try {
				navUEData.checkIfConfigurable(context);
			} catch (CfgException e) {
				ConfigTrace.Trace(LOGGER , "The parent reference PID: "+refPID+" is not configurable. Ignoring it...");
				super.updateInstanceMapToProcess(mapInst, setInstPIDsByRef, false);
				
				//set Need Phys Op data
				globalResults.putAll(this.getStatusForInstanceList(setInstPIDsByRef, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The parent reference is not configurable")));
				continue;
			}
			
			
			 ConfigTrace.Trace(LOGGER , "Checking the validity of the operation");
		    try {
				// Unlike the configurability check above, a failure here aborts the whole Replace.
				operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, refPID);
			} catch (Exception e1) {
				ConfigTrace.Trace(LOGGER, e1);
				ConfigTrace.TraceOut(LOGGER);
				throw e1;
			}
		    
			List<String> listOfModels = navUEData.getListOfAttachedModels();
			// The xRevision master PID is appended to the attached models, so a reference with
			// only an xRevision still counts as having models.
			String xrevi = navUEData.getxRevisionMasterPID();
			if(xrevi != null && !xrevi.isEmpty())
				listOfModels.add(xrevi);
			if(listOfModels==null || listOfModels.isEmpty()) {
				//warning category
				ConfigTrace.Trace(LOGGER, "The list of models on the parent reference " + refPID +" is null or empty");//ignore instance because no expr to fetch
				
				super.updateInstanceMapToProcess(mapInst, setInstPIDsByRef, false);
				
				//set Need Phys Op data
				globalResults.putAll(this.getStatusForInstanceList(setInstPIDsByRef, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The list of models on the parent reference " + refPID +" is null or empty")));
			}
			else {
				try {
					//Check if the work under is CA or not
					if (operationsTools.isOperandCA()) {
						//case where no xRevisionMaster
						IMasterExpression currentExpression = workUnderOperand.getExpression(context);
						if (currentExpression instanceof ApplicabilityExpression) {
							String expression = currentExpression.getExpressionAndDescription(context, EnumTypeExpr.TypeXML, false);
							ConfigTrace.Trace(LOGGER , "currentExpression : " + expression);
							if (expression == null || expression.isEmpty()) {
								String exceptionMessage = "No xRevision graph has been selected for this Change Action, the Replace operation is not allowed";
								ConfigTrace.Trace(LOGGER, exceptionMessage);
								throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, exceptionMessage);
							}
						}
						this.checkAllNeededModelsAreAttached(workUnderOperand, listOfModels);
						
						//Variant criterion is enabled, we should perform a physical operation
						if (super.shouldPerformPhysicalOperationUnderChange(navUEData)) {
							super.updateInstanceMapToProcess(mapInst, setInstPIDsByRef, false);
							
							String message = "The parent reference " + refPID + " only has the Variant criterion enabled. We need to perform a physical "
									+ "operation even though we are working under Change Action";
							//set Need Phys Op data
							globalResults.putAll(this.getStatusForInstanceList(setInstPIDsByRef, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of(message)));
							continue;
						}
					} else {
						//check if a version model is attached. If so and has authoring context, then error
						List<String> attachedVersionModels = navUEData.getListOfAttachedModels();
						if (attachedVersionModels != null && attachedVersionModels.size() > 0) {
							String message = "A Model Version is attached on the parent reference, Authoring Context is defined, this is not allowed";
							ConfigTrace.Trace(LOGGER, message);
							message = ConfigErrorMessageService.getNLSErrorMessage(context, 
									"ExpressionStringResource", 
									"AuthContext.Error.ModelVersionIsAttached", "It is not possible to use an Authoring Context on a structure with a Model Version attached");
							throw new ConfigInvalidOperationException(message);
						}
						
						this.checkAllNeededModelsAreAttached(workUnderOperand, listOfModels);
						this.checkForEnabledCriteria(navUEData, workUnderOperand, operationsTools.isOperandCA());
					}
				} catch (CfgException e) {
					ConfigTrace.Trace(LOGGER, e);
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}
				
				//Capture effectivity of each instance
				super.updateInstanceMapToProcess(mapInst, setInstPIDsByRef, true);
			}
		}
		
		// If no instance is left to process, only the NEED_PHYSICAL_OP results gathered so far are
		// returned, and nothing is saved.
		if(!this.privateFilterablesToReplace.hasInstancesToProcess()) {
			ConfigTrace.Trace(LOGGER, "There is no instance to perform a Configured Replace on");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("Replace", globalResults);
		}
		
		try {
			// PCS validity is checked on both the originals and the duplicates before any cut or
			// add.
			CfgUEOpeTools.checkOperationValidityPCS(context, workUnderOperand, this.privateFilterablesToReplace);	
			CfgUEOpeTools.checkOperationValidityPCS(context, workUnderOperand, this.privateNewFilterables);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		//capture the effectivities of the original filterables
		Map<String, EffectivityCfgData> originalExprCfgDataMap = super.getOriginalExpressionsMap(this.privateFilterablesToReplace);
	
		Map<String,String> mapOperation = new HashMap<String,String>();//for change log
		
    	ConfigTrace.Trace(LOGGER, "Now capturing changelog data before configured operation");
    	
    	//copy for change log
    	Iterator<String> keysIt = this.privateFilterablesToReplace.extractInstancesToProcess().iterator();
    	String key;
    	while(keysIt.hasNext()) {
    		boolean hasEffectivity = false;
    		key = keysIt.next();//instance PID
    		if(originalExprCfgDataMap.get(key)!=null) {
    			hasEffectivity=true;
    			ConfigTrace.Trace(LOGGER, "hasEff = "+hasEffectivity);
        		//result will be used for change log
        		mapOperation.put(key, ConfiguredOperationsTools.EVENT_UPDATE);
    		}
    		else {
    			ConfigTrace.Trace(LOGGER, "hasEff = "+hasEffectivity);
        		//result will be used for change log
        		mapOperation.put(key, ConfiguredOperationsTools.EVENT_CREATE);
    		}
    	}
    	
    	//First cut		
		Map<String, EffectivityCfgData> cutToSave = new HashMap<String, EffectivityCfgData>();
		// The cut only fills cutToSave and cutCriteriaMap here. They are saved further down, after
		// the add has succeeded, together with the duplicates' data.
		ConfigPartialLoaderUnifiedEffCriteriaMap cutCriteriaMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();//under the hood this object reference is initialized with all possible EffectivityCriteria -> quite heavy
		try {
			Map<String, ConfiguredOperationResult> resultCutOp = new HashMap<String, ConfiguredOperationResult>();
			resultCutOp.putAll(new ConfigUEOperationMicroManager().cutOperation(context, workUnderOperand, this.privateFilterablesToReplace, cutToSave, cutCriteriaMap));
			globalResults.putAll(resultCutOp);
		} catch (Exception e6) {
			ConfigTrace.Trace(LOGGER, e6);
			ConfigTrace.TraceOut(LOGGER);
			throw e6;
		}
		
		
		//add
		
		//for our involved instances: we need to first duplicate Effectivities for those who need physical operation due to untouched effectivity criteria
		//else they will be configured with their models
		List<String> instancePidToDuplicateEffectivitiesOn = new ArrayList<>();
		//update mapInstanceData: and check
		Iterator<Entry<String, String>> instancePIDsToNewInstancePIDsIt = this.instancePIDsToNewInstancePIDs.entrySet().iterator();
		String oldInstancePID, newInstancePID; 
		
		Map<String, ConfiguredOperationResult> resultAddOperation = new HashMap<String, ConfiguredOperationResult>();
		Map<String, ConfiguredOperationResult> tempResultAddOp = null;
		Map<String, EffectivityCfgData> toSave = null;
		Map<String, EffectivityCfgData> forAdd = new LinkedHashMap<String, EffectivityCfgData>();
		
		//Exclude instances that do not need to be created based on results: the ones needing a physical op
		//for others instances, we only need to duplicate their instances and not perform a configured operation on them!
		while(instancePIDsToNewInstancePIDsIt.hasNext()) {
			Entry<String, String> entry = instancePIDsToNewInstancePIDsIt.next();
			oldInstancePID = entry.getKey();
			newInstancePID = entry.getValue();
			//first check if other initial instance
			if(!this.privateFilterablesToReplace.getListOfNonFilterableInstancePIDs().contains(oldInstancePID)) {
				if(globalResults.containsKey(oldInstancePID) && globalResults.get(oldInstancePID).instanceStatus!=ConfiguredOperationStatus.CONFIGURED){
					ConfigTrace.Trace(LOGGER, "Instance PID = "+oldInstancePID+" must copy its effectivity (with no constrain operation) on its duplicate (PID: "+newInstancePID+") because it needs to be processed by a physical operation");
					instancePidToDuplicateEffectivitiesOn.add(newInstancePID);

					// Every duplicate PID in the map is expected to have instance data here.
					ConfigUnifiedEffectivitiesInstanceData dataNew = mapInstNewFilterables.get(newInstancePID);
					dataNew.setToBeProcessed(false);//to prevent micro mgr from doing a configured op on it!
				}
			}
			//no else, normally they always are initial instances!
		}
		
		//secondly, perform what we can
		ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();//under the hood this object reference is initialized with all possible EffectivityCriteria -> quite heavy
		// The expressions must be copied onto the duplicates before addOperation runs, because the
		// add works on the data held in privateNewFilterables.
		super.performExpressionCopyInNewFilterablesData(workUnderOperand, this.privateFilterablesToReplace, this.privateNewFilterables, this.instancePIDsToNewInstancePIDs, originalExprCfgDataMap, false, criteriaMap);
		//now add done by configured operation
		try {
			toSave = new LinkedHashMap<String, EffectivityCfgData>();
			tempResultAddOp = new HashMap<>();
			tempResultAddOp.putAll(new ConfigUEOperationMicroManager().addOperation(context, workUnderOperand, this.privateNewFilterables, toSave, criteriaMap));
			resultAddOperation.putAll(tempResultAddOp);
		} catch (Exception e7) {
			ConfigTrace.Trace(LOGGER, e7);
			ConfigTrace.TraceOut(LOGGER);
			throw e7;
		}
		
		Map<String,EffectivityCfgData> initialCopiedDataForFreezedEffs = this.getExprCfgDataMapForDuplicatesIfOriginalsNeedPhysicalOp(instancePidToDuplicateEffectivitiesOn);
		forAdd.putAll(toSave);
		// When a duplicate PID is in both maps, the merge keeps the entry from toSave, so the add
		// operation's result wins over the raw copy. Only duplicates that the add produced nothing
		// for fall back to their copied effectivity.
		initialCopiedDataForFreezedEffs.forEach((k, v) -> forAdd.merge(k, v, (exprCfgData1, exprCfgData2) -> exprCfgData1));
				
		//save both: initial and duplicated
		super.save(context, this.privateFilterablesToReplace, cutToSave, cutCriteriaMap);
		super.save(context, this.privateNewFilterables, forAdd, criteriaMap);
		
		//For change Log
		this.fillChangeLogInfo(mapOperation, globalResults);
	
		//update result merges infos for newly created instance: newInstanceCreatedResult field
		Iterator<Entry<String, String>> it2 = this.instancePIDsToNewInstancePIDs.entrySet().iterator();
		String instancePID;
		while(it2.hasNext()) {
			Entry<String, String> entry = it2.next();
			instancePID = entry.getKey();
			newInstancePID = entry.getValue();
			ConfigUnifiedEffectivitiesInstanceData data = this.privateFilterablesToReplace.getInstanceData().get(instancePID);
			// Only originals that were processed and ended CONFIGURED get the add result of their
			// duplicate attached as newInstanceCreatedResult.
			if(data!=null && data.isToBeProcessed() && globalResults.get(instancePID).instanceStatus==ConfiguredOperationStatus.CONFIGURED) {
				ConfigTrace.Trace(LOGGER, "Instance PID = "+instancePID+" is getting its result updated with its duplicated instance PID = "+newInstancePID);
				globalResults.get(instancePID).newInstanceCreatedResult = Optional.of(resultAddOperation.get(newInstancePID));
			}
		}
		
		ConfiguredOperationGlobalResult resultGlobal = new ConfiguredOperationGlobalResult("Replace", globalResults);

		// This runs after both saves. It removes effectivities and SMs from the instances whose
		// results call for a physical operation.
		super.deleteEffsAndSMsBeforePhysicalOpOnInstances(this.privateFilterablesToReplace, resultGlobal);
		
		this.printResults("Replace", globalResults);
		
		ConfigTrace.TraceOut(LOGGER);
		return resultGlobal;
	}
	
	/**
	 * For each duplicate PID, this returns its current binaries in list order. PIDs with null
	 * binaries are left out. Every PID must have instance data in privateNewFilterables.
	 */
	private LinkedHashMap<String, EffectivityCfgData> getExprCfgDataMapForDuplicatesIfOriginalsNeedPhysicalOp(List<String> instancePidToDuplicateEffectivitiesOn) {
		ConfigTrace.TraceIn(LOGGER, "getExprCfgDataMapForDuplicatesIfOriginalsNeedPhysicalOp");
		
		LinkedHashMap<String, EffectivityCfgData> map = new LinkedHashMap<>();
		
		Iterator<String> it = instancePidToDuplicateEffectivitiesOn.iterator();
		String instancePID;
		while(it.hasNext()) {
			instancePID = it.next();
			EffectivityCfgData expr = this.privateNewFilterables.getInstanceData().get(instancePID).getBinaries();
			if(expr == null) {
				ConfigTrace.Trace(LOGGER, "Eff data is null for instance PID: "+instancePID+". No ExprCfgData to get for it");
			}
			else {
				ConfigTrace.Trace(LOGGER, "We manually put the ExpressionCfgData into the map for the new instance PID = "+instancePID);
				map.put(instancePID, expr);
			}
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return map;
	}
	
	
	/**
	 * This logs two LWC events for each processed instance that ended CONFIGURED. One is an update
	 * of the superseded instance and one is a create of the new instance. A single jobId is shared
	 * by every create event of the call.
	 */
	private void fillChangeLogInfo(Map<String,String> mapOperation, Map<String, ConfiguredOperationResult> resultAddOperation) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "fillChangeLogInfo");
		Map<String,ConfigUnifiedEffectivitiesReferenceData> mapRef = this.privateFilterablesToReplace.getReferenceData();
		Map<String,ConfigUnifiedEffectivitiesInstanceData> mapInst = this.privateFilterablesToReplace.getInstanceData();
		String refPID, instancePID;
		
		String jobId = UUID.getNewUUIDHEXString();
		
		//for each ref
		for(Entry<String,ConfigUnifiedEffectivitiesReferenceData> entry : mapRef.entrySet()) {
			refPID = entry.getKey();
			ConfigUnifiedEffectivitiesReferenceData navUEData = entry.getValue();
			//get instances under
			Set<String> setInstPIDsByRef = navUEData.getChildrenInstances();
			
			for(String iPID : setInstPIDsByRef) {
				instancePID = iPID;
				ConfigUnifiedEffectivitiesInstanceData dataInstance = mapInst.get(iPID);
				
				//non filterables: we don't know how to read data -> unable to support them when reading data
				if(dataInstance==null) {
					ConfigTrace.Trace(LOGGER, "Non filterable instance, no change log to fill. Continuing...");
					continue;
				}
				
				//for each instance
				if(dataInstance.isToBeProcessed() && resultAddOperation.get(instancePID).instanceStatus==ConfiguredOperationStatus.CONFIGURED) {
					String configuredParentRefPID = dataInstance.getChildReferencePID();
					ConfigTrace.Trace(LOGGER, "Parent ref PID: "+refPID+", instancePID: "+instancePID);
					
					//config split event info: superseded instance
					String instanceIID = dataInstance.getInstanceType();
					
					List<LWCEvent> events = new ArrayList<>();
					LWCEvent event;
					
					//update of deactivated
					event = new LWCEvent(instancePID, true, ConfiguredOperationsTools.EVENT_UPDATE, "");
					
					//add CA to event
					operationsTools.logCurrentCAInEvent(event);
					
					event.setOwnerId(refPID);//parent ref PID
					event.setInstanceOf(configuredParentRefPID);
					events.add(event);
					
					//new instance is identified by the job id, stored afterwards as fake ID
					event = new LWCEvent(jobId, dataInstance.getInstanceLID(), jobId, instanceIID, true, ConfiguredOperationsTools.EVENT_CREATE, "");
					
					//add CA to event
					operationsTools.logCurrentCAInEvent(event);
					
					event.setOwnerId(refPID);//parent ref PID
					event.setInstanceOf(configuredParentRefPID);//child ref
					event.setDerivedFromId(instancePID);
					events.add(event);
					
					// True logs UF_SPLITER. False or absent logs UF_SPLIT. A non-Boolean value
					// makes the cast throw.
					Boolean ignored = (Boolean) this.params.get(ConfiguredOperationsTools.PARAM_USERFACT_IGNORED_BYCCM);
					if(ignored!=null) {
						if(ignored) {
							ConfigTrace.Trace(LOGGER, "ignoredByCCM is true, logging UF_SPLITER");
							
							//may be null
							operationsTools.logEvents(context, ConfiguredOperationsTools.UF_SPLITER, events, null);
						}
						else {
							ConfigTrace.Trace(LOGGER, "ignoredByCCM is false, logging UF_SPLIT");
							
							//may be null
							operationsTools.logEvents(context, ConfiguredOperationsTools.UF_SPLIT, events, null);
						}
					}
					else {
						ConfigTrace.Trace(LOGGER, "ignoredByCCM is undefined, logging UF_SPLIT");
						
						//may be null
						operationsTools.logEvents(context, ConfiguredOperationsTools.UF_SPLIT, events, null);
					}
				}
				else {
					ConfigTrace.Trace(LOGGER, "The instance PID = "+instancePID+" will not be logged");
				}
			}
		}
		
		// The same jobId used as the new instance's ID in the create events is stored as "fakeID".
		// On this path it replaces any earlier value.
		this.params.put("fakeID", jobId);
		
		ConfigTrace.TraceOut(LOGGER);
	}

}
