package com.calnera.apps.UnifiedEffectivities.operations;

import static com.lanvebex.vplm.config.interfaces.IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityXMLs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgChangeRefPublicationStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.util.ConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CfgExtendType;
import com.calnera.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class ConfigUEOperationMicroManager 
{
	private final static String LOGGER = "ConfigExpressionModeler";
	
	public ConfigUEOperationMicroManager()
	{
		ConfigTrace.TraceIn(LOGGER, "ConfigUEOperationMicroManager");
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Read relevant Unified Effectivities Data, and execute the 'Add Configured Operation'
	 * @param context_iv The context (user, VPMReference, etc)
	 * @param change The change involved in the Operation
	 * @param configUESelectorForRangeUtility The filterables holding the instances to process
	 * @param effectivities Filled with the effectivities of the instances that could be processed
	 * @param criteriaMap The criteria map receiving the old and new instance data
	 * @return The map of instances which can be processed by the implementer
	 * 			
	 * @throws Exception
	 */
	public Map<String, ConfiguredOperationResult> addOperation(Context context_iv,
			IConfigOperand change,
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility,
			Map<String,EffectivityCfgData> effectivities,
			ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap) throws Exception
	{	
		ConfigTrace.TraceIn(LOGGER, "addOperation");
		Map<String, ConfiguredOperationResult> result = null;	
		// With no instance to process an empty result is returned, and neither effectivities nor
		// criteriaMap is touched.
		try {
			// Perform the operation
			if (configUESelectorForRangeUtility.hasInstancesToProcess()) {
				result =  performOperation(context_iv, change, null, configUESelectorForRangeUtility, CfgOperationType.Cfg_ADD, effectivities, criteriaMap );
			}
			else {
				ConfigTrace.Trace(LOGGER, "No instances to process, performOperation not called");
				result = new HashMap<String, ConfiguredOperationResult>();
			}
		}catch(Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return result;		
	}
	
	/**
	 * Read relevant effectivities information, and execute the 'Cut Configured Operation'
	 * @param context_iv The context (user, VPMReference, etc)
	 * @param change The change involved in the Operation
	 * @param configUESelectorForRangeUtility The filterables holding the instances to process
	 * @param effectivities Filled with the effectivities of the instances that could be processed
	 * @param criteriaMap The criteria map receiving the old and new instance data
	 * @return The map of instances which can be processed by the implementer
	 * @throws Exception
	 */
	public Map<String, ConfiguredOperationResult> cutOperation(Context context_iv,
			IConfigOperand change,
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility,
			Map<String,EffectivityCfgData> effectivities,
			ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap) throws Exception
	{
		ConfigTrace.TraceIn(LOGGER, "cutOperation");
		Map<String, ConfiguredOperationResult> result = null;
		// Same empty-selection rule as for Add: empty result, maps untouched.
		try {
			// Perform the operation
			if (configUESelectorForRangeUtility.hasInstancesToProcess()) {
				result =  performOperation(context_iv, change, null, configUESelectorForRangeUtility, CfgOperationType.Cfg_CUT, effectivities, criteriaMap );
			}
			else {
				ConfigTrace.Trace(LOGGER, "No instances to process, performOperation not called");
				result = new HashMap<String, ConfiguredOperationResult>();
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		ConfigTrace.TraceOut(LOGGER);
		
		return result;	
	}
	
	/**
	 * Read relevant effectivities information, and execute the 'Extend Configured Operation'
	 * @param context_iv The context (user, VPMReference, etc)
	 * @param change The change involved in the Operation
	 * @param extendType The type of extend {Date, Baseline}
	 * @param configUESelectorForRangeUtility The filterables holding the instances to process
	 * @param effectivities Filled with the effectivities of the instances that could be processed
	 * @param criteriaMap The criteria map receiving the old and new instance data
	 * @return The map of instances which can be processed by the implementer
	 * @throws Exception
	 */
	public Map<String, ConfiguredOperationResult> extendOperation(Context context_iv,
			IConfigOperand change,
			CfgExtendType extendType, 
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility,
			Map<String,EffectivityCfgData> effectivities,
			ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap) throws Exception
	{
		ConfigTrace.TraceIn(LOGGER, "extendOperation");
				
		Map<String, ConfiguredOperationResult> result = null;
		// Same empty-selection rule as for Add; extendType is only used by the engine call and the
		// Baseline check of a Change operand.
		try {
			// Perform the operation
			if (configUESelectorForRangeUtility.hasInstancesToProcess()) {
				result =  performOperation(context_iv, change, extendType, configUESelectorForRangeUtility, CfgOperationType.Cfg_EXTEND, effectivities, criteriaMap );
			}
			else {
				ConfigTrace.Trace(LOGGER, "No instances to process, performOperation not called");
				result = new HashMap<String, ConfiguredOperationResult>();
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}
	
	
	
	/**
	 * Runs one configured operation on all instances to process and returns a status per instance
	 * PID. Instances rejected by the analysis or ending always false get NEED_PHYSICAL_OP, and the
	 * others get CONFIGURED. Afterwards effectivities holds the new binaries of the instances
	 * reported CONFIGURED.
	 */
	private Map<String, ConfiguredOperationResult>  performOperation(Context context_iv,
			IConfigOperand operand, 
			CfgExtendType extendType,
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility, 
			CfgOperationType operationType,
			Map<String,EffectivityCfgData> effectivities,
			ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap) throws CfgException
	{
		ConfigTrace.TraceIn(LOGGER, "performOperation");
		ConfigTrace.Trace(LOGGER, "Operation type : "+operationType);
		int cpt = 1;
		Map<String, ConfiguredOperationResult> result = new HashMap<String, ConfiguredOperationResult>();
		try {
			Map<String,IConfigOperand> toClearActionCache = new HashMap<String,IConfigOperand>();
			
			//Create a mapEffData for the filterable list
			Map<String,EffectivityCfgData> mapEffData = new HashMap<String, EffectivityCfgData>();
			
			HashMap<String,String> oldInstanceNames = new HashMap<String, String>();
			
			fillExprCfgDataAndOperandsFromInstancesToProcess( context_iv, 
					configUESelectorForRangeUtility, 
					mapEffData, 
					toClearActionCache,
					oldInstanceNames );
	
			//Display the number of changes
			ConfigTrace.Trace(LOGGER, "Nb of Changes : "+toClearActionCache.size());
			
			// The old instance data is recorded before any engine call, while mapEffData still
			// holds the binaries read from the instances. The engine results reach the criteria
			// map later through setNewInstanceData.
			criteriaMap.setOldInstanceData(oldInstanceNames, mapEffData);
			
			ExpressionContext localExpressionContext = new ExpressionContext();
			List<String> additionalXMLs = new ArrayList<String>();
			
			// Build the localExpressionCtxt and additionalXMLs list based on the changes
			extractOperandsData(context_iv,
					toClearActionCache, 
					localExpressionContext, 
					additionalXMLs);
			
			//Get the domain
			StringBuilder expressionXML = new StringBuilder();
			CfgDomain domain = getCurrentDomain(configUESelectorForRangeUtility);
			
			// The expressionXML is either extracted from the Change, or using the operand passed as argument on the operation
			Optional<ChangeRefData> inOperand = getInOperandData(context_iv,
					operand, 
					toClearActionCache, 
					localExpressionContext, 
					additionalXMLs, 
					extendType, 
					domain,
					expressionXML);
			
			// Compute the context of the dictionaries
			computePartialExpressionContextList(context_iv, 
											configUESelectorForRangeUtility,
											localExpressionContext, 
											additionalXMLs, 
											mapEffData,
											inOperand.isPresent(),
											criteriaMap);
			
			// Initialization of the Config Engine
			IConfigEngineEffectivityServices services = null;
			String xsdPath = ConfigExpressionXMLServices.getXSDPath(context_iv);
			services = ConfigServicesToolbox.getEffectivityServices(xsdPath);
			
			// Extracts the binary
			String operandBinary = getExpressionBinary(context_iv, 
					inOperand,
					services,
					configUESelectorForRangeUtility,
					localExpressionContext, 
					domain, 
					expressionXML);
			ConfigTrace.Trace(LOGGER, "Binary 1 (operand binary): "+operandBinary);
			
			//Frozen ConfigRevs in which the instances are scoped
			Map<String,List<String>>instanceIdsVsFrozenCfgRevisionPids = new HashMap<String, List<String>>();
			
			IConfigExpressionAnalysisServices iAnalyse = ConfigServicesToolbox.getExpressionAnalysisServices(xsdPath);
			
			//Analyse the binaries of mapEffData to find the instances needing a physical operation
			Map<String, ConfiguredOperationResult> physicalOperationsResult = analyzeBinaries(context_iv, 
																		iAnalyse,
																		mapEffData,
																		operationType, 
																		inOperand,
																		operandBinary,
																		instanceIdsVsFrozenCfgRevisionPids,
																		domain);
			result.putAll(physicalOperationsResult);
			
			ConfigTrace.Trace(LOGGER,"The Map being processed contains "+mapEffData.size()+" instances");
			ConfigTrace.Trace(LOGGER, ""+mapEffData);
			ConfigTrace.Trace(LOGGER, ""+result);
			// Instances already flagged by analyzeBinaries are kept out of the caller's map, so
			// the engine never operates on them. Entries the caller already put in effectivities
			// are not cleared and are sent to the engine as well.
			for (Map.Entry<String, EffectivityCfgData> entry : mapEffData.entrySet())
				if (!result.containsKey(entry.getKey())) {
					ConfigTrace.Trace(LOGGER,"Instance PID "+entry.getKey()+" can still be processed");
					effectivities.put(entry.getKey(), entry.getValue());
				}else 
					ConfigTrace.Trace(LOGGER,"Instance PID "+entry.getKey()+" can no longer be processed");
			ConfigTrace.Trace(LOGGER,"Map refreshed being processed from now on contains "+effectivities.size()+" instances");
			
			//Perform the operation on the binaries
			performEngineOperationOnBinaries(context_iv, 
					configUESelectorForRangeUtility,
					services,
					localExpressionContext, 
					effectivities, 
					operationType, 
					inOperand,
					extendType,
					expressionXML);
			//Create entries in the result Map
			boolean configuredOperationFalseAuthorized = getCfgOperationFalseAuthorizedEnvVar();
			List<String> faultyInstances = new ArrayList<String>();
			for (Map.Entry<String, EffectivityCfgData> entry : effectivities.entrySet()) {
				String iid = entry.getKey();
				EffectivityCfgData inst = entry.getValue();
				ConfigTrace.Trace(LOGGER, "Preparing the output result object for the instance PID : "+iid);
				
				//PIDs of the frozen ConfigRevs in which the instance is scoped
				List<String> pidsConfigRevsAssociated = instanceIdsVsFrozenCfgRevisionPids.get(iid);
				boolean isInFrozenConfigRev = false;
				if(pidsConfigRevsAssociated != null) {
					isInFrozenConfigRev = !pidsConfigRevsAssociated.isEmpty();
				}
				ConfigTrace.Trace(LOGGER, "The instance participates in at least one frozen CfgRev : " + isInFrozenConfigRev);
								
				// An instance is reported CONFIGURED when it sits in a frozen ConfigRev, when the
				// false-operation environment variable is set, or when its new binary is still
				// valid on the Config Change Evolution domain. Otherwise its result is false and a
				// physical deletion is requested.
				if (isInFrozenConfigRev || configuredOperationFalseAuthorized || iAnalyse.isEffectivityValidOnDomain(getCurrentDomain(configUESelectorForRangeUtility), inst.exprCompiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
					result.put(iid, new ConfiguredOperationResult(iid,ConfiguredOperationStatus.CONFIGURED));
				}else {
					//Physically delete the instance: the final expression is impacted to FALSE.
					ConfigTrace.Trace(LOGGER, "The resulting expression is false and therefore the expression is invalid at all times. We need to delete physically this instance ("+iid+")");
					result.put(iid, new ConfiguredOperationResult(iid,ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The resulting expression is false and therefore the expression is invalid at all times. We need to delete physically this instance")));
					faultyInstances.add(iid);
				}
			}
			
			//Remove from the effectivities the instances that generate a false binary and are not related to a frozen ConfigRev
			if(!faultyInstances.isEmpty()) {
				ConfigTrace.Trace(LOGGER, "Removing " + faultyInstances.size() + " elements from the map of binaries, since the operation failed for those " + faultyInstances.size() + "instances");
				// Removing the false instances keeps the caller's map and the new criteria data
				// limited to instances that can be saved as configured. Their result entries stay
				// NEED_PHYSICAL_OP.
				effectivities.keySet().removeAll(faultyInstances);
			}	
			criteriaMap.setNewInstanceData(effectivities);
			criteriaMap.display();
		} catch (CfgException e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;

		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(e, EnumCfgException.UnknownError, "error occured during apply operation");
		}
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * Puts one entry per instance to process that has instance data into mapFilterblesData,
	 * records its name, and collects into operands the Changes referenced by its effectivity.
	 * Instance IDs without instance data are skipped, so they get no result entry and are not
	 * operated.
	 */
	private void fillExprCfgDataAndOperandsFromInstancesToProcess(Context context_iv,
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility,
			Map<String, EffectivityCfgData> mapFilterblesData,
			Map<String, IConfigOperand> operands,
			HashMap<String, String> oldInstanceNames) throws Exception {
		
		ConfigTrace.TraceIn(LOGGER, "fillExprCfgDataAndOperandsFromInstancesToProcess");
		
		try {
			Set<String> instances_ids = configUESelectorForRangeUtility.extractInstancesToProcess();		
					
			for(String instanceId : instances_ids) {
			final ConfigUnifiedEffectivitiesInstanceData instanceData = 
					 (ConfigUnifiedEffectivitiesInstanceData) configUESelectorForRangeUtility.getInstanceData().get(instanceId);
			 
			 if(instanceData != null) {
				 oldInstanceNames.put(instanceId, instanceData.getInstanceName());
				 //If the instance Currently has an Effectivity
				 if (instanceData.hasEffectivity())
				 {
					ConfigTrace.Trace(LOGGER,"this instance ("+instanceId+") has an effectivity");
					mapFilterblesData.put(instanceId, instanceData.getBinaries());
					
					//Get the list of changes of the effectivity
					Map<String,IConfigOperand> mapChanges = instanceData.retrieveChanges(context_iv, operands);
					// Add the retrieved changes to the full list of operands
					if (null != mapChanges)
						operands.putAll(mapChanges); 
					
				} else {
					ConfigTrace.Trace(LOGGER,"this instance ("+instanceId+") doesn't have an effectivity");
					// An instance with no effectivity gets empty, non-null lists, so later loops
					// over couples and impacting criteria do nothing instead of failing.
					EffectivityCfgData emptyEffectivity = new EffectivityCfgData();
					emptyEffectivity.coupleToModelToExpressionData = new ArrayList<List<ExpressionData>>();
					emptyEffectivity.listOfOrderedImpactingCriteria = new ArrayList<String>();
					mapFilterblesData.put(instanceId, emptyEffectivity);
				}
			}
		  }
		}catch(Exception e) {
			ConfigTrace.Trace(LOGGER,"An error occured in fillExpressionCfgDataAndOperands");
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER);
		
	}
	
	/**
	 * Extracts the data of the Changes among the operands: their XML goes to the additional XMLs,
	 * their ChangeRefData to the expression context.
	 * @param context_iv
	 * @param operands
	 * @param localExpressionContext_iv
	 * @param additionalXMLs_ov
	 * @throws CfgException 
	 */
	private static void extractOperandsData(Context context_iv, 
			Map<String, IConfigOperand> operands,
			ExpressionContext localExpressionContext_iv,
			List<String> additionalXMLs_ov) throws CfgException {
		ConfigTrace.TraceIn(LOGGER, "extractOperandsData");
		
		//Loop on the operands to get the Changes
		for (IConfigOperand currentOperand : operands.values()){
			// Operands whose expression is not an ApplicabilityExpression are logged and skipped
			// through the ClassCastException handler. Any other failure aborts the whole loop as
			// ErrorGetSetData.
			try {
				//Get the Applicability of the Change; the cast fails when the operand is not a Change
				ApplicabilityExpression operandExpression = (ApplicabilityExpression) currentOperand.getExpression(context_iv);					
				if (null != operandExpression){
					String xmlOperand = operandExpression.getExpressionWithoutPAndOIssues(context_iv,EnumTypeExpr.TypeXML);
					//Add it to the list
					additionalXMLs_ov.add(xmlOperand);
					ConfigTrace.Trace(LOGGER,"Found a Change to add to listChangeRefs name : "+currentOperand.getName(context_iv)+"  physical ID : "+currentOperand.getPhysicalid(context_iv));
					
					//Add data from the Change to the Context
					if(	localExpressionContext_iv.listChangeRefs == null)
						localExpressionContext_iv.listChangeRefs = new ArrayList<ChangeRefData>();
					ChangeRefData chgRefData = operandExpression.generateChangeRefData(context_iv);
					localExpressionContext_iv.listChangeRefs.add(chgRefData);
				}
			} catch (ClassCastException e) {
				ConfigTrace.Trace(LOGGER,"The operand is not a Change");
			} catch (Exception e) {
				ConfigTrace.Trace(LOGGER,e);
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Error when populating the change list in extractOperandsData");
			}
		}
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * The domain is fixed to Config Change Evolution whatever the filterables hold, and the
	 * argument is not read.
	 */
	private CfgDomain getCurrentDomain(
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility) {
		ConfigTrace.Trace(LOGGER,"Decoupling is always activated, setting the domain to "
				+ "ConfigChange Evolution");
		return CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
	}
	
	/**
	 * Get the Expression XML of the operand. If it is a Change, its data is returned as a ChangeRefData,
	 * otherwise its XML is appended to continuousXML_ov.
	 * @param context_iv
	 * @param operand
	 * @param operands
	 * @param localExpressionContext_iv
	 * @param additionalXMLs_ov
	 * @param extendType
	 * @param configEvolutionDomain_iv
	 * @param continuousXML_ov
	 * @return the Optional of a ChangeRefData
	 * @throws Exception
	 */
	private Optional<ChangeRefData> getInOperandData(Context context_iv,
			IConfigOperand operand, 
			Map<String, IConfigOperand> operands,
			ExpressionContext localExpressionContext_iv,
			List<String> additionalXMLs_ov,
			CfgExtendType extendType,
			CfgDomain configEvolutionDomain_iv,
			StringBuilder continuousXML_ov) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getInOperandData");
		
		Optional<ChangeRefData> inOperand = Optional.empty();
		try {
			IMasterExpression exp = operand.getExpression(context_iv);
			if(exp instanceof ApplicabilityExpression) {
				ConfigTrace.Trace(LOGGER,"Operand is a CHANGE");
				ChangeRefData changeRef = new ChangeRefData();
				String chgUuid = operand.getPhysicalid(context_iv);
				// The operand Change is registered under its physical ID after extractOperandsData
				// has already run, so this method adds its XML itself below.
				operands.put(chgUuid, operand);
				changeRef.name = operand.getName(context_iv);
				changeRef.UUID = chgUuid;
				// The Change is handled as unpublished
				changeRef.publicationStatus = CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;
				changeRef.XMLExpression = exp.getExpressionAndDescription(context_iv, EnumTypeExpr.TypeXML, false);
								
				// P&O part: check if the applicability is read only
				ApplicabilityExpression ap=(ApplicabilityExpression)exp;
				boolean isReadOnlyApp=ap.isApplicabilityReadOnlyForCurrentUser();
				//If a Model is in issue and if the flag is disabled
				if (isReadOnlyApp && !new ConfigFlagManager(CFG_DISABLE_PNO_EFF_PROTECTION).isParameterEnabled(context_iv)) {
					ConfigTrace.Trace(LOGGER,"P&O issue on Models, so the applicability cannot be used to operate effectivities by the current user");
					ConfigTrace.TraceOut(LOGGER);
					throw new CfgException(EnumCfgException.ErrorReadOnlyMode,"Error, at least one Model in the applicability is not accessible to the current user so the user is not authorized to operate with it");
				}
				
				//Add the continuous XML of the Change to the list
				additionalXMLs_ov.add(changeRef.XMLExpression);
				// Extend Baseline on a Change: the XML has to be checked before processing it
				if(null != extendType && CfgExtendType.Cfg_Baseline == extendType) {
					checkOperandXMLForBaseline(changeRef.XMLExpression);
				}
				
				//Add data from the Change to the Context - Only in Change cases
				if(	localExpressionContext_iv.listChangeRefs == null)
					localExpressionContext_iv.listChangeRefs = new ArrayList<ChangeRefData>();

				// Add the ChangeRefData only once
				if ( ! localExpressionContext_iv.listChangeRefs.contains(changeRef)) {
					// The duplicate test relies on ChangeRefData equality, so an entry already
					// added by extractOperandsData is skipped only when equals matches it.
					localExpressionContext_iv.listChangeRefs.add(changeRef);
				}
				
				inOperand = Optional.of(changeRef);
			}else {
				ConfigTrace.Trace(LOGGER,"Operand is an EXPRESSION");
				// An expression operand produces no ChangeRefData. Its XML goes into
				// continuousXML_ov, which the caller later reuses as the operand for compiling and
				// for the engine operation. The buffer arrives empty, so it holds just this XML.
				String usedXML = exp.getExpression(context_iv, configEvolutionDomain_iv, EnumTypeExpr.TypeXML);
				
				ConfigTrace.Trace(LOGGER,"XML : "+usedXML);
				continuousXML_ov.append(usedXML);
				
				//Add the XML to the list
				additionalXMLs_ov.add(continuousXML_ov.toString());
			}
			}catch(Exception e) {
				ConfigTrace.Trace(LOGGER,"An error occured in getInOperandData");
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			
		ConfigTrace.TraceOut(LOGGER);
		return inOperand;
	}
	/**
	 * XML given for a Change operand of an Extend Baseline has to be tested before processing it.
	 * The method checks if the passed XML is valid for Extend on Baseline. For that, it checks the following:
	 * 	1. If the XML contains one single criteria of the type Product State.
	 * 	2. If the XML contains only the criteria with only the 1 value (single).
	 * 	3. If there are more than a Product State criteria, or if there are other criteria (Build Forward, Variant) we throw an exception
	 * @param xml
	 * @throws ConfigInvalidOperationException
	 */
	private void checkOperandXMLForBaseline(String xml ) throws ConfigInvalidOperationException {
		ConfigTrace.TraceIn(LOGGER, "checkOperandXMLForBaseline");
		
		int indexProductState = -1;
		int indexSingle = -1;
		
		// Whitespace is stripped first so that spaced forms such as Type = "ProductState" still
		// match the compact markers searched below. The check is plain text search on the XML, not
		// parsing.
		String parsedXML = xml.replaceAll("\\s","");
		indexProductState = parsedXML.indexOf("Type=\"ProductState\"");
		if(indexProductState < 0) {
			indexProductState = parsedXML.indexOf("Type='ProductState'");
		}
		indexSingle = parsedXML.indexOf("<Single");
		// Both markers have to be found after the first character. Otherwise the XML is rejected
		// as having no single Product State selection.
		if(indexProductState > 0 && indexSingle > 0 ) {
			// The offset 18 starts the search at the closing quote of the matched
			// Type="ProductState" token, which is 19 characters long in both quote forms. The
			// match's own "ProductState" is therefore not found again, and any later mention of
			// ProductState rejects the XML.
			String subProd = parsedXML.substring(indexProductState + 18);
			// Searching from 10 characters past the start of "<Single" skips that element's own
			// opening tag, so any second <Single element further on rejects the XML.
			String subSingle = parsedXML.substring(indexSingle + 10);
			if(subProd.contains("ProductState") || subSingle.contains("<Single")) {
				ConfigTrace.Trace(LOGGER, "The XML is not valid because more than one single Product State was found.");
				ConfigTrace.TraceOut(LOGGER);
				throw new ConfigInvalidOperationException("The XML to use for extend have more than one Model Version.");
			}else {
				// A logical operator, a tree or a multi-context view means more than one
				// criterion, which Extend Baseline does not accept even with a single Product
				// State.
				if(parsedXML.contains("<MultiContextView") || parsedXML.contains("<AND>") || parsedXML.contains("<OR>") || parsedXML.contains("<NOT>") || parsedXML.contains("<Tree>")) {
					ConfigTrace.Trace(LOGGER, "The XML is not valid because it contains more than one criteria");
					ConfigTrace.TraceOut(LOGGER);
					throw new ConfigInvalidOperationException("The XML to use for extend has unexpected criteria.");
				}else {
					ConfigTrace.Trace(LOGGER, "The XML is valid for Baseline Operations.");
				}
			}
		}else {
			ConfigTrace.Trace(LOGGER, "The XML is not valid because no single Product State was found.");
			ConfigTrace.TraceOut(LOGGER);
			throw new ConfigInvalidOperationException("The XML to use for Extend Baseline does not have a Model Version with a single selection.");
		}
		
		ConfigTrace.TraceOut(LOGGER);
	}
	
	/**
	 * Compute the continuousXMLList and the associated expressionContext.
	 * A XML builds a context of models and criteria, and those contexts are added to the expressionContext
	 * The Dictionaries (criteria & models) useful for the expressionContext as readOnly dictionaries are also listed in the expressionContext
	 * @param context_iv
	 * @param configUESelectorForRangeUtility
	 * @param localExpressionContext_iv
	 * @param additionalXMLs_iv
	 * @param fullActionMap
	 * @param createCAuseCase
	 * @param criteriaMap
	 * @throws Exception
	 */
	private void computePartialExpressionContextList(Context context_iv, 
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility,
			ExpressionContext localExpressionContext_iv,
			List<String> additionalXMLs_iv,
			Map<String,EffectivityCfgData> fullActionMap,
			boolean createCAuseCase, 
			ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap) throws Exception{
		ConfigTrace.TraceIn(LOGGER, "computePartialExpressionContextList");
		try {
			// This map is filled by each getModelContextIdsFromXML call and then handed to the
			// loader as the reference-to-xRevision-graph map.
			HashMap xrevisionGraphMap = new HashMap();
			for (int index=0 ; index < additionalXMLs_iv.size() ; index++)
				ConfigurationNavigationServices.getModelContextIdsFromXML(context_iv,additionalXMLs_iv.get(index),true,null,null,null,xrevisionGraphMap);
		
			ConfigPartialDictionaryLoader partialLoader = new ConfigPartialDictionaryLoader(true);
			ExpressionCfgData[] binaries = convertNewToOldCfgData( fullActionMap);
			// Deep traversal is used here so that the models scoped to each attached xRevision
			// graph are loaded too. The other callers pass false.
			Set<String> listAttachedModels = getAttachedModelsForInstancesToProcess(context_iv, configUESelectorForRangeUtility, true);
			ConfigTrace.Trace(LOGGER, "List of attached models : "+listAttachedModels.size()+" elements ("+listAttachedModels+")");
			ConfigTrace.Trace(LOGGER, "localExpressionContext  : "+localExpressionContext_iv);
			ConfigTrace.Trace(LOGGER, "additionalXMLs          : "+additionalXMLs_iv.size()+" elements ("+additionalXMLs_iv+")");
			ConfigTrace.Trace(LOGGER, "binaries                : "+binaries.length+" elements ("+Arrays.asList(binaries)+")");
			
			String[] xmls = additionalXMLs_iv.toArray(new String[additionalXMLs_iv.size()]);
			boolean isReadOnly = !createCAuseCase;
			if (criteriaMap != null)
				partialLoader.activateInstanceCriteriaMap(criteriaMap);
			partialLoader.setMapReferenceToxRevisionGraph(xrevisionGraphMap); 
			partialLoader.computePartialExpressionContextList(context_iv, localExpressionContext_iv, xmls, binaries, listAttachedModels.stream().collect(Collectors.toList()),isReadOnly);
	
			ConfigTrace.Trace(LOGGER, "listChangeRefs : "+localExpressionContext_iv.listChangeRefs);
			ConfigTrace.Trace(LOGGER, "List of models in the local expression context for the operand : "+localExpressionContext_iv.listDictionaries);
		}catch(Exception e) {
			ConfigTrace.Trace(LOGGER,e);
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(e, EnumCfgException.ErrorGetSetData, "An error occured in computePartialExpressionContextList");
		}
		// This check sits after the try so that its CfgException is not rewrapped as
		// ErrorGetSetData. A READ_ONLY context aborts the operation unless the P&O protection flag
		// is enabled.
		if (localExpressionContext_iv.getUsageMode()==ExpressionCtxtUsageMode.READ_ONLY) {
			boolean isReadOnly = !new ConfigFlagManager(CFG_DISABLE_PNO_EFF_PROTECTION).isParameterEnabled(context_iv);
			if (isReadOnly) {
				ConfigTrace.Trace(LOGGER,"P&O issue on Models, so the effectivity is only a read-only effectivity. We cant compute and change it");
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(EnumCfgException.ErrorReadOnlyMode,"Error, at least one Model is not accessible to the current user so the effectivities are only read-only effectivities and the user cannot operate on them");
			}
		} 
		
		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Convert the effectivity data into the former ExpressionCfgData format
	 * @param mapFilterblesData
	 * @return the converted binaries
	 */
	private ExpressionCfgData[] convertNewToOldCfgData(Map<String,EffectivityCfgData> mapFilterblesData) {
		// The array size matches the map size. Null values are skipped without advancing the
		// index, so trailing slots stay null. The order follows the map's iteration order.
		ExpressionCfgData[] ret = new ExpressionCfgData[mapFilterblesData.size()];
		int indexBinaries = 0;
		for (Map.Entry<String,EffectivityCfgData> entry : mapFilterblesData.entrySet()) {
			EffectivityCfgData inst = entry.getValue();
			
			if (inst != null) {
				
				ExpressionCfgData expressionCfgData = new ExpressionCfgData();
				
				//Loop on the couples
				for(int indexCouple = 0 ; indexCouple < inst.coupleToModelToExpressionData.size() ; indexCouple++) {
					// For each expression data, variant and then evolution criteria UUIDs are
					// appended, and model PIDs go to the dictionary list. Duplicates across
					// couples are kept.
					List<ExpressionData> couple = inst.coupleToModelToExpressionData.get(indexCouple);
					if (couple != null) {
					
						//Loop on the expressionData
							for (int indexData = 0 ; indexData < couple.size() ; indexData++) {
								ExpressionData data = couple.get(indexData);
								if (data != null) {
								
									//Get the listOfOrderedCriteriaUUID
										if (data.variant_listOfOrderedCriteriaUUID != null
												&& data.variant_listOfOrderedCriteriaUUID.size() > 0) {
											ConfigTrace.Trace(LOGGER,"variant_listOfOrderedCriteriaUUID : "+data.variant_listOfOrderedCriteriaUUID);
											expressionCfgData.listOfOrderedCriteriaUUID.addAll(data.variant_listOfOrderedCriteriaUUID);
										}
										if (data.evolution_listOfOrderedCriteriaUUID != null
												&& data.evolution_listOfOrderedCriteriaUUID.size() > 0) {
											ConfigTrace.Trace(LOGGER,"evolution_listOfOrderedCriteriaUUID : "+data.evolution_listOfOrderedCriteriaUUID);
											expressionCfgData.listOfOrderedCriteriaUUID.addAll(data.evolution_listOfOrderedCriteriaUUID);
										}
									
									//Get the listOfOrderedCriteriaDictionaries
										if (data.modelPID != null
												&& !data.modelPID.isEmpty()) {
											ConfigTrace.Trace(LOGGER,"modelPID : "+data.modelPID);
											expressionCfgData.listOfOrderedCriteriaDictionaries.add(data.modelPID);
										}
								}
							}
					}
				}
				
				//Get the impacting criteria
				if (ConfigUtil.isNotNullAndNotEmpty(inst.listOfOrderedImpactingCriteria))
					expressionCfgData.listOfOrderedImpactingCriteria.addAll(inst.listOfOrderedImpactingCriteria);
				
				//Add the new expressionCfgData to the list of binaries
				ret[indexBinaries] = expressionCfgData;				
				indexBinaries++;
			}
		}
		return ret;
	}

	/**
	 * Collects the models attached to the parent references of the instances marked to be
	 * processed, plus each reference's xRevision master PID. An instance whose parent reference
	 * has no reference data contributes nothing.
	 */
	private Set<String> getAttachedModelsForInstancesToProcess(Context context_iv,
			IConfigPrivateNavUEListOfFilterables instancesToProcessData,
			boolean traverseDeepAttachedModels_iv) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getAttachedModelsForInstancesToProcess");
		Set<String> listAttachedModels = new HashSet<String>();

		final Map<String, ConfigUnifiedEffectivitiesReferenceData> refDataMap = instancesToProcessData.getReferenceData();

		for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entry : instancesToProcessData
				.getInstanceData().entrySet()) {
			ConfigUnifiedEffectivitiesInstanceData instData = entry.getValue();
			if (instData != null && instData.isToBeProcessed()) {
				ConfigUnifiedEffectivitiesReferenceData refData = refDataMap.get(instData.getParentReferencePID());

				if (refData != null) {
					ConfigTrace.Trace(LOGGER,
							"Models attached to the reference : " + refData.getListOfAttachedModels());
					listAttachedModels.addAll(refData.getListOfAttachedModels());
					String xRevisionPID = refData.getxRevisionMasterPID();
					if (xRevisionPID != null) {
						ConfigTrace.Trace(LOGGER, "xRevision graph attached to the reference : " + xRevisionPID);
						listAttachedModels.add(xRevisionPID);
						if (traverseDeepAttachedModels_iv) {
							//Additional check of models attached to the xRef
							IxRevisionGraphMaster xRevisionGraphMaster = xRevisionGraphFactory.getIxRevisionGraphFactory(context_iv).retrieveGraphMasters(context_iv, Set.of(xRevisionPID)).get(xRevisionPID);
							if (xRevisionGraphMaster != null) {
								for (String modelId : xRevisionGraphMaster.getScope(context_iv).keySet()) {
									ConfigTrace.Trace(LOGGER, "The model PID: "+modelId+" is scoped to the xRevision: "+xRevisionPID+" attached to the root ref");
									listAttachedModels.add(modelId);
								}
							}
						}
					}
				}
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		return listAttachedModels;
	}
	
	/**
	 * Call the config engine to extract the binary of the operand
	 * @param context_iv
	 * @param inOperand
	 * @param services
	 * @param configUESelectorForRangeUtility
	 * @param localExpressionContext_iv
	 * @param domain
	 * @param continuousXML
	 * @return the compiled form of the operand, or null
	 * @throws Exception 
	 */
	private String getExpressionBinary(Context context_iv,
			Optional<ChangeRefData> inOperand, 
			IConfigEngineEffectivityServices services,
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility,
			ExpressionContext localExpressionContext_iv,
			CfgDomain domain, 
			StringBuilder continuousXML) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getExpressionBinary");
		// The engine runs on a one-entry map keyed "FAKE" with empty data, so the CONSTRAIN result
		// is the operand's own compiled form. If the engine returns no "FAKE" entry, null is
		// returned.
		EffectivityCfgData fakeEffectivityData = new EffectivityCfgData();
		Map<String,EffectivityCfgData> fakeMap = new HashMap<String,EffectivityCfgData>();
		fakeMap.put("FAKE", fakeEffectivityData);
		String ret = null;
		
		// No deep traversal here: only the directly attached models and xRevision masters are
		// candidates for the family PID.
		Set<String> listAttachedModels = getAttachedModelsForInstancesToProcess(context_iv, configUESelectorForRangeUtility, false);

		Map<String,EffectivityCfgData> mapResult = null; 
		try {
			if (inOperand.isPresent()) {
				ChangeRefData chgRef = inOperand.get();
				String operandXML = chgRef.XMLExpression;
				ConfigTrace.Trace(LOGGER,"XML expression : "+operandXML);
				chgRef.XMLExpression = operandXML;
				//Call the engine constrain
				EffectivityXMLs changeCA = new EffectivityXMLs();
				changeCA.xRevisionXML = operandXML;
				String familyPid = null;
				// Only the last model iterated from the set is kept as the family PID. With an
				// empty set familyPid stays null and the engine receives null. HashSet iteration
				// order is unspecified, so with several attached models the one passed is not
				// fixed.
				for (String attachedModelPID : listAttachedModels) {
					changeCA.xRevisionFamilyPID = attachedModelPID;
					familyPid = attachedModelPID;
				}
				mapResult = services.performOperation(localExpressionContext_iv, fakeMap, chgRef, IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN,familyPid);
			} else {
				String operandXML = continuousXML.toString();
				ConfigTrace.Trace(LOGGER,"XML expression : "+operandXML);
				EffectivityXMLs operandExpression = new EffectivityXMLs();
				operandExpression.xRevisionXML = operandXML;
				
				// Same rule as above: the last model iterated wins, and with no attached model the
				// family PID is left unset.
				for (String attachedModelPID : listAttachedModels) {
					operandExpression.xRevisionFamilyPID = attachedModelPID;
				}
				mapResult = services.performOperation(localExpressionContext_iv, fakeMap, operandExpression, IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN);
			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER,e);
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(e, EnumCfgException.ErrorGetSetData, "An error occured in getExpressionBinary");
		}
		
		EffectivityCfgData temp = mapResult.get("FAKE");
		if (temp != null) {
			ret = temp.exprCompiledForm;
		}
		ConfigTrace.Trace(LOGGER, "Expression binary : "+ret);
		ConfigTrace.TraceOut(LOGGER);
		return ret;
	}
	
	/**
	 * Builds the same fixed compiled form and single couple for every key of mapFilterblesData.
	 * Only the impacting criteria list carries chgRefData.UUID, and the input values are not read.
	 */
	private Map<String,EffectivityCfgData> simulateEngine(ChangeRefData chgRefData,
			Map<String, EffectivityCfgData> mapFilterblesData) throws Exception{
		ConfigTrace.TraceIn(LOGGER, "simulateEngine");
		String changeActionPID = chgRefData.UUID;
		ConfigTrace.Trace(LOGGER, "changeActionPID : "+changeActionPID);
		Map<String,EffectivityCfgData> ret = new HashMap<String,EffectivityCfgData>();
		
		for (String key : mapFilterblesData.keySet()) {
			EffectivityCfgData temp = new EffectivityCfgData();
			//Fixed compiled form
			temp.exprCompiledForm = "666C740404000000000101040000000000020864B174840000092465323A7E00000F480964B174840000092465323A7E00000F4803000001000001010001000002020001000003000000000100000001141A0100000103000100000000000177359400000000000100000001141A0100000103000100000000000177359400000000000100000001141A0100000103000100000000000177359400";
			
			//The listOfOrderedImpactingCriteria contains the changeActionPID
			temp.listOfOrderedImpactingCriteria = new ArrayList<String>();
			temp.listOfOrderedImpactingCriteria.add(changeActionPID);
			
			//Fixed expression data for the couple 0
			ExpressionData exprData_couple0 = new ExpressionData();
			exprData_couple0.exprDataStatus = coupleStatus.CoupleToCreate;
			exprData_couple0.coupleID = "0";
			exprData_couple0.modelPID = null;
			exprData_couple0.xRevisionFamilyPID = "64B174840000092465323A7E00000F48";
			exprData_couple0.variantExpressionBinary = null;
			exprData_couple0.evolutionExpressionBinary = "656265020100000000000000240104001300000001060000000D1D000000010100010000";
			exprData_couple0.variant_listOfOrderedCriteriaUUID = null;
			exprData_couple0.evolution_listOfOrderedCriteriaUUID = new ArrayList<String>();
			exprData_couple0.evolution_listOfOrderedCriteriaUUID.add("64B174840000092465323A7E00000F48");
			exprData_couple0.evolution_listOfOrderedCriteriaUUID.add("64B174840000092465323A7C00000F3C");
			
			//Create the coupleToModelToExpressionData member of EffectivityCfgData object
			temp.coupleToModelToExpressionData = new ArrayList<List<ExpressionData>>();
			List<ExpressionData> expressionDataList_couple = new ArrayList<ExpressionData>();
			
			//Add the new Expression Data object to the list of expressions for the couple
			expressionDataList_couple.add(exprData_couple0);
			
			//Add the couple exprDataList to the coupleToModelToExpressionData list
			temp.coupleToModelToExpressionData.add(expressionDataList_couple);
			
			ConfigTrace.Trace(LOGGER, "adding in the output map for instance "+key+" the binaries : "+temp.toString());
			ret.put(key, temp);			
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return ret;
	}

	/**
	 * Loop on binaries : 
	 * CUT : Analyze the binaries which contains a range based on the evolution and the impacted criteria.
	 * ADD : No analysis is done.
	 * @param context_iv
	 * @param iAnalyse
	 * @param instEffectivities : Binaries to analyze
	 * @param operationType
	 * @param inOperand
	 * @param binaryOperand
	 * @param instancesToProcessBecauseOf_ioFrozenCfgRevReferancePids
	 * @param evolutionDomain_iv
	 * @return the instances needing a physical operation
	 * @throws Exception
	 */
	private Map<String, ConfiguredOperationResult> analyzeBinaries(Context context_iv,
			IConfigExpressionAnalysisServices iAnalyse, 
			Map<String, EffectivityCfgData> instEffectivities, 
			CfgOperationType operationType,
			Optional<ChangeRefData> inOperand,
			String binaryOperand,
			Map<String,List<String>> instancesToProcessBecauseOf_ioFrozenCfgRevReferancePids, 
			CfgDomain evolutionDomain_iv)throws Exception{		
		ConfigTrace.TraceIn(LOGGER, "analyzeBinaries");	
		Map<String, ConfiguredOperationResult> out_oNeedPhyscialOperation_PID_status = new HashMap<String, ConfiguredOperationResult>();

		
		// ADD returns an empty map at once. Only CUT is analyzed, and for EXTEND the loop below
		// flags nothing.
		if (operationType == CfgOperationType.Cfg_ADD) {
			//We cant do the binary analysis since the binary is dynamically created on each instance
			ConfigTrace.Trace(LOGGER,"We skip this step since we are doing an Add operation.");
			ConfigTrace.TraceOut(LOGGER);
			return out_oNeedPhyscialOperation_PID_status;
		}
			
		try {
			//Loop on all elements of the map to analyze their binaries
			for (Map.Entry<String, EffectivityCfgData> entry : instEffectivities.entrySet()) {
				String key = entry.getKey();
				EffectivityCfgData value = entry.getValue();
				ConfigTrace.Trace(LOGGER,"Analyzing the binary of the instance : "+key);

				// CUT Operation case
				if ( operationType == CfgOperationType.Cfg_CUT) {
					// Analyze the binary for SUPPORT to delete the instance
					Map<String, ConfiguredOperationResult> oNeedPhyscialOperation_PID_status = analyzeInstanceBinaryForCut(context_iv, 
							 iAnalyse,
							 key, 
							 value, 
							 operationType, 
							 inOperand, 
							 binaryOperand, 
							 false, 
							 evolutionDomain_iv);
					// Add the instances to the result
					out_oNeedPhyscialOperation_PID_status.putAll(oNeedPhyscialOperation_PID_status);
				}
				
			}
		}catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER);
		return out_oNeedPhyscialOperation_PID_status;
	}
	
	/**
	 * Returns at most one entry, for key, with NEED_PHYSICAL_OP; an empty map means the instance
	 * can be cut. ConfigInvalidOperationException is thrown, aborting the whole operation rather
	 * than flagging one instance, when the current binary is already false or when an expression
	 * operand does not intersect it.
	 */
	private Map<String, ConfiguredOperationResult> analyzeInstanceBinaryForCut(Context context_iv,
			IConfigExpressionAnalysisServices iAnalyse, 
			String key, 
			EffectivityCfgData value, 
			CfgOperationType operationType, 
			Optional<ChangeRefData> inOperand, 
			String binaryOperand,
			boolean participatesInAtLeastOneFrozenCfgRev_iv,
			CfgDomain evolutionDomain_iv) throws Exception {
		Map<String, ConfiguredOperationResult> toRemoveBecauseOfThisInstance =  new HashMap<String, ConfiguredOperationResult>();
		ConfigTrace.TraceIn(LOGGER, "analyzeInstanceBinaryForCut");
		// 	When the instance has no effectivity yet, we can continue.

		if ( value != null && !value.exprCompiledForm.isEmpty() ) {

			/* compare the current binary with the input binary */
			try {	
				boolean configuredOperationFalseAuthorized = getCfgOperationFalseAuthorizedEnvVar();
				
				// Binary of the instance on which the operation should be performed
				String instanceBinary = value.exprCompiledForm;
				ConfigTrace.Trace(LOGGER, "Binary 2 (current instance binary): "+instanceBinary);
				boolean isEffValidResultOnEvolDomain = iAnalyse.isEffectivityValidOnDomain(evolutionDomain_iv, instanceBinary, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
				ConfigTrace.Trace(LOGGER, "Is the current instance valid on the evolution domain: "+(isEffValidResultOnEvolDomain?"YES":"NO"));
				
				//It is forbidden to operate a false binary (e.g.: bringing it to something else that false)
				//Such instances are reported as impossible to process.
				if (!isEffValidResultOnEvolDomain) {
					ConfigTrace.Trace(LOGGER,"The instance PID = "+key+" is FALSE and cannot be cut again");
					throw new ConfigInvalidOperationException("The instance PID = "+key+" is FALSE and cannot be cut again");			    	
				}
				// Intersection compares the instance's current view with the operand's projected
				// view. The equality test below compares both current views.
				boolean isIntersect = iAnalyse.isIntersect(instanceBinary,binaryOperand,
						CfgExpressionView.CFG_EXPRVIEW_CURRENT,
						CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
				ConfigTrace.Trace(LOGGER, "isIntersect is "+isIntersect);
				
				if (isIntersect) {
					boolean isEqual = iAnalyse.isEqual(instanceBinary,binaryOperand,
							CfgExpressionView.CFG_EXPRVIEW_CURRENT,
							CfgExpressionView.CFG_EXPRVIEW_CURRENT);
					ConfigTrace.Trace(LOGGER, "isEqual is "+isEqual);
					// An equal range means the cut would leave nothing, that is, an always-false
					// expression.
					if (isEqual) {
						if(inOperand.isPresent()){
							// This case is the situation where we try to cut the applicability to nothing.
							// The result binary is always false, we do not check if it participates in a frozen configrev.
							// We cant cut an applicability to nothing since "always false effectivity" is not allowed.
							ConfigTrace.Trace(LOGGER, "Need physical operation: The current expression is always false since we have an effectivity such as CA1 & !CA1. Physical operation needed");
							String errorSentence = ConfigErrorMessageService.getNLSErrorMessage(context_iv, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieAreEqual", "Effectivity's Expression is equal to Applicability : we cannot apply this operation.");
							toRemoveBecauseOfThisInstance.put(key,  new ConfiguredOperationResult(key,ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of(errorSentence)));
						} else {
							//We are in the case where we presumably try to drop from the expression criteria.
							if(participatesInAtLeastOneFrozenCfgRev_iv) {
								//We do not ask physical deletion to the client in this case
								ConfigTrace.Trace(LOGGER, "The instance participates in at least one frozen ConfigRev. We do not ask for the physical "
										  + "deletion. We will proceed with this instance and set its effectivity to 'FALSE'");
							}else if(!configuredOperationFalseAuthorized) { //Non authorized context 
								ConfigTrace.Trace(LOGGER, "Need physical operation: The resulting expression is false and therefore the expression is invalid at all times, which is not tolerable under Auth. Context");
									toRemoveBecauseOfThisInstance.put(key,  new ConfiguredOperationResult(key,ConfiguredOperationStatus.NEED_PHYSICAL_OP,Optional.of("The resulting expression is false and therefore the expression is invalid at all times.")));
							}else {
								//Authorized context
								ConfigTrace.Trace(LOGGER, "We authorize the creation of an effectivity always false thanks to the environment variable");
							}
						}
					}
				} else {
					// The binary of the current instance doesnt intersect with the input binary
					ConfigTrace.Trace(LOGGER, "There is no intersection between the effectivity ("+"evolution) range and the Work Under applicability (evolution) range");
					// With a Change operand, no intersection is not an error. Nothing is flagged,
					// and the engine still runs the cut on this instance.
					if(!inOperand.isPresent()){
						// With an expression operand, the operation cannot be performed without intersection
						ConfigTrace.Trace(LOGGER, "There is no intersection between the instance's effectivity range of PID : "+key+" and the range of the Authoring Context");
						throw new ConfigInvalidOperationException("There is no intersection between the instance's effectivity range of PID : "+key+" and the range of the Authoring Context");									
					}				
				}
			} catch (ConfigInvalidOperationException e){
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			} catch (Exception e) {
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(e, EnumCfgException.ErrorGetSetData, "An error occured in analyzeInstanceBinaryForAddCut");
			}
		} else {
			ConfigTrace.Trace(LOGGER, "Operation is allowed on the instance "+key+" since the Compiled Form is empty on the Filterable");
		}
		
		ConfigTrace.TraceOut(LOGGER);
		return toRemoveBecauseOfThisInstance;
	}

	private boolean getCfgOperationFalseAuthorizedEnvVar() {
		final String CFGAPPLICABILITY_FALSEOPERATION_AUTHORIZED_KEY = "CFG_ConfiguredOperationFalseAuthorized";
		boolean value;

		// Only the presence of the variable matters. Any value, even "false", authorizes
		// operations that end in an always-false expression.
		if (null != (Sys.getEnvEx(CFGAPPLICABILITY_FALSEOPERATION_AUTHORIZED_KEY)))
			{
			ConfigTrace.Trace(LOGGER, "configuredOperationFalseAuthorized is true");
			value = true;
		}
		else
			{
			ConfigTrace.Trace(LOGGER, "configuredOperationFalseAuthorized is false");
			value = false;
		}

		return value;
	}

	

	/**Will call the performOperation on the engine.
	 * add : The binary of the Change is added on each of the binary of the list
	 * cut : The binary of the Change is removed on each of the binary of the list
	 * extend : The binary of each element of the list is extended, on a baseline when requested
	*/
	private void performEngineOperationOnBinaries(Context context_iv, 
			IConfigPrivateNavUEListOfFilterables configUESelectorForRangeUtility, 
			IConfigEngineEffectivityServices engineService_iv, 
			ExpressionContext exprCtxt_iv, 
			Map<String, EffectivityCfgData> effectivitiesToConvert_iov, 
			CfgOperationType operationType, 
			Optional<ChangeRefData> chgRefData_iv, 
			CfgExtendType extendType_iv, 
			StringBuilder continuousXML_iv) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "performEngineOperationOnBinaries");
				
		// With a null or empty map the engine is not called and the map is left as it is.
		if (effectivitiesToConvert_iov == null
				|| effectivitiesToConvert_iov.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "There is no instances to process here");
		} else {
			//Initialisation of the CfgOperationType
			IConfigExpressionOperationServices.CfgOperationType engineOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
			// ADD maps to CONSTRAIN. EXTEND becomes EXTEND_BASELINE only for Cfg_Baseline, so a
			// null extend type gives a plain EXTEND. Any other type keeps CONSTRAIN.
			switch(operationType) {
			case Cfg_EXTEND :
				if(extendType_iv == CfgExtendType.Cfg_Baseline)
					engineOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND_BASELINE;
				else
					engineOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND;
				break;
			case Cfg_CUT :
				engineOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CUT;
				break;
			case Cfg_ADD :
				engineOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
				break;
			default:
				break;
			}

			try {
				//Get engine result
				Map<String, EffectivityCfgData> effectivitiesAfterOperation = null;
				Set<String> xRevisionsContainedInAppli = getAttachedModelsForInstancesToProcess(context_iv, configUESelectorForRangeUtility, false);
				for (String iid : effectivitiesToConvert_iov.keySet()) {
					ConfigTrace.Trace(LOGGER, "instance PID : "+iid+"  old binary : "+effectivitiesToConvert_iov.get(iid).exprCompiledForm);
				}
				ConfigTrace.Trace(LOGGER, "localExpressionContext : "+exprCtxt_iv.toString());
				if (chgRefData_iv.isPresent()) {
					String xRevision = null;
					// The last xRevision iterated is the one passed to the engine, and it is null
					// when no model is attached.
					for (String xRev : xRevisionsContainedInAppli) {
						xRevision = xRev;
					}
					effectivitiesAfterOperation = engineService_iv.performOperation(exprCtxt_iv, effectivitiesToConvert_iov, chgRefData_iv.get(), engineOperationType, xRevision);
				} else {
					String continuousXML = continuousXML_iv.toString();
					ConfigTrace.Trace(LOGGER,"XML expression : "+continuousXML);
					EffectivityXMLs operandExpression = new EffectivityXMLs();
					operandExpression.xRevisionXML = continuousXML;
					// The last xRevision iterated is kept as the family PID; with an empty set it
					// is left unset.
					for (String xRev : xRevisionsContainedInAppli) {
						operandExpression.xRevisionFamilyPID = xRev;
					}
					effectivitiesAfterOperation = engineService_iv.performOperation(exprCtxt_iv, effectivitiesToConvert_iov, operandExpression, engineOperationType);
				}

				// Engine results overwrite entries by instance PID. Instances missing from the
				// result keep their old data, and extra keys returned by the engine are added to
				// the caller's map.
				for (String iid : effectivitiesAfterOperation.keySet()) {
					EffectivityCfgData inst = effectivitiesAfterOperation.get(iid);
					ConfigTrace.Trace(LOGGER, "instance PID : "+iid+"  new binary : "+inst.exprCompiledForm);
					//Update the effectivities
					effectivitiesToConvert_iov.put(iid, inst);
				}
			}catch (Exception e) {	
				// Engine exceptions become a CfgException carrying an NLS message. Any other
				// failure is wrapped as ErrorConfigEngineOutput.
				if (e instanceof CfgEngineException) {
					CfgException cfgE = CfgException.buildFromCfgEngineException_withNLSErrorMsg(context_iv, (CfgEngineException) e);
					ConfigTrace.TraceOut(LOGGER);
					throw cfgE;
				} else {
					ConfigTrace.Trace(LOGGER, e);
					ConfigTrace.TraceOut(LOGGER);
					throw new CfgException(e,EnumCfgException.ErrorConfigEngineOutput,"An error occured in performEngineOperationOnBinaries");
				}
			}
		}
		ConfigTrace.TraceOut(LOGGER);
	}
	
	
}
