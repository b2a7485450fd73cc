/*
 * Applies a configured Add of effectivity to a list of filterable instances, under the current
 * work-under operand: either a Change Action or an evolution. The constructor keeps the list both
 * through its public interface and through its private view. execute() reads instance and
 * reference data, gets the operand, and checks the license and frozen criteria. It then walks each
 * parent reference and decides whether that reference's child instances fall back to a physical
 * operation, stay eligible, or abort the whole Add. Per-instance outcomes build up in one status
 * map. The remaining instances go to the micro manager and are saved.
 */
package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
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
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * The Class ConfigUEAddImplementer.
 */
public class ConfigUEAddImplementer extends ConfigUEAbstractOperationImplementer {
	
	/** The filterables to add. */
	private IConfigNavUEListOfFilterables filterablesToAdd = null;

	/** The priv filterables to add. */
	private IConfigPrivateNavUEListOfFilterables privFilterablesToAdd = null;

	/** The authorize effectivities already present. */
	private boolean authorizeEffectivitiesAlreadyPresent = false;

	/**
	 * Instantiates a new config ue add implementer.
	 *
	 * @param context the context
	 * @param filterables the filterables
	 * @param authorizeEffectivitiesAlreadyPresent the authorize effectivities already present
	 */
	public ConfigUEAddImplementer(Context context, IConfigNavUEListOfFilterables filterables, boolean authorizeEffectivitiesAlreadyPresent){
		super(context);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUEAddImplementer");
		filterablesToAdd = filterables;
		// Both fields point at the same object; a non-null argument that lacks the private
		// interface fails here with a ClassCastException, while a null argument stays null and is
		// handled at the start of execute().
		privFilterablesToAdd = (IConfigPrivateNavUEListOfFilterables) filterables;
		this.authorizeEffectivitiesAlreadyPresent=authorizeEffectivitiesAlreadyPresent;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	 /* (non-Javadoc)
 	 * @see com.calnera.apps.interfaces.ICfgOperationImplementer#execute()
 	 */
 	public ConfiguredOperationGlobalResult execute() throws Exception {
	  	ConfigTrace.TraceIn("ConfigExpressionModeler", "execute");
	  	// With no list or no filterable in it, the result carries only the operation name, and no
	  	// data read, operand lookup or license check happens.
	  	if(privFilterablesToAdd == null || !privFilterablesToAdd.isThereAtLeastOneFilterable()){
	  		ConfigTrace.Trace("ConfigExpressionModeler", "No filterable instances");
	  		ConfigTrace.TraceOut("ConfigExpressionModeler");
	  		return new ConfiguredOperationGlobalResult("Add");
	  	}
	  	
	  	// Loads instance and reference data for both domains; the frozen-criteria checks and the
	  	// getInstanceData/getReferenceData maps below depend on this read having run first.
	  	privFilterablesToAdd.readData(context , false , DomainToProcess.BothDomains);
	  	
		IConfigOperand operand = null;
		try{
			// Only ConfigInvalidOperationException is traced and closed here before rethrowing;
			// other exceptions from the lookup propagate directly.
			operand = operationsTools.getWorkUnderOperand(context);
		}
		catch(ConfigInvalidOperationException e){
			ConfigTrace.Trace("ConfigExpressionModeler",e);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		
		Map<String, ConfiguredOperationResult> allInstancesStatus = null;
		try{	
			// Without an operand nothing can be added configurably, so every instance is reported
			// as NEED_PHYSICAL_OP; the frozen-criteria check on existing effectivities can still
			// throw first, and the license is not checked on this path.
			if(operand == null){
	  			ConfigTrace.Trace("ConfigExpressionModeler", "The operand is empty");
	      		checkNoFrozenCriteriaInExistingInstancesEffs(privFilterablesToAdd);
	    		ConfigTrace.TraceOut("ConfigExpressionModeler");
	  			return new ConfiguredOperationGlobalResult("Add", getStatusForAllInstances(privFilterablesToAdd,ConfiguredOperationStatus.NEED_PHYSICAL_OP,Optional.of("The operand is empty")));
	  		}
	  		
	  		// The license, access and frozen-criteria checks run only once an operand exists; the
	  		// catch below just closes the trace before rethrowing.
	  		checkCfgLicence();
	  		checkNoFrozenCriteriaInOperandExpr(operand);
		}
		catch(Exception e){
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
  		
  		allInstancesStatus = new HashMap<String, ConfiguredOperationResult>();
  		// Instances that are not filterable get NEED_PHYSICAL_OP first; later putAll calls on the
  		// same map overwrite entries whose instance PID repeats.
  		addNeedPhysicalOpResultsForNonFilterableInstances(privFilterablesToAdd, allInstancesStatus);
  		
  		
  		Map<String,ConfigUnifiedEffectivitiesInstanceData> filterablesMap = privFilterablesToAdd.getInstanceData();

  		Map<String,ConfigUnifiedEffectivitiesReferenceData> parentReferences = privFilterablesToAdd.getReferenceData();
  		Set<String> parentReferencesPIDs = parentReferences.keySet();
  		// Each parent reference ends one of three ways: its children are excluded and reported for
  		// a physical operation (continue), they stay eligible, or an exception aborts the entire
  		// Add.
  		for(String parentReferencePID : parentReferencesPIDs) {
  			ConfigUnifiedEffectivitiesReferenceData referenceData = parentReferences.get(parentReferencePID);
  
  			Set<String> parentReferenceInstances = referenceData.getChildrenInstances();
  			
  			// Check if parent reference is configurable
  			try {
  				// A non-configurable parent is not an error: its children are flagged as not to be
  				// processed and reported as NEED_PHYSICAL_OP.
  				referenceData.checkIfConfigurable(context);
  			} catch (Exception e) {
  				ConfigTrace.Trace("ConfigExpressionModeler", "The parent reference is not configurable");
  				updateInstanceMapToProcess(filterablesMap, parentReferenceInstances, false);
  				allInstancesStatus.putAll(getStatusForInstanceList(parentReferenceInstances, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The parent reference is not configurable")));
  				continue;
  			}

  			ConfigTrace.Trace("ConfigExpressionModeler", "Checking the validity of the operation");
  			try {
				// Unlike the configurable check above, a refusal here aborts the whole operation
				// rather than only this reference.
				operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, parentReferencePID);
			} catch (Exception e1) {
				ConfigTrace.Trace("ConfigExpressionModeler",e1);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e1;
			}
			
			List<String> listOfAttachedModelsPIDs = referenceData.getListOfAttachedModels();
			String xRevisionMasterPID = referenceData.getxRevisionMasterPID();
			if(ConfigUtil.isNotNullAndNotEmpty(xRevisionMasterPID)) {
				// The xRevision master PID is counted as an attached model, so a reference with
				// only that master still passes the emptiness check and takes part in
				// checkAllNeededModelsAreAttached.
				listOfAttachedModelsPIDs.add(xRevisionMasterPID);
			}
		
  			// List of models on parent reference should not be empty
  			if(listOfAttachedModelsPIDs == null || listOfAttachedModelsPIDs.isEmpty()){
  				ConfigTrace.Trace("ConfigExpressionModeler", "The list of models on the parent reference " + parentReferencePID+ " is null or empty");
				updateInstanceMapToProcess(filterablesMap, parentReferenceInstances, false);
  				allInstancesStatus.putAll(getStatusForInstanceList(parentReferenceInstances, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The list of models on the parent reference " + parentReferencePID + " is null or empty")));
  				continue;
  			}
  			try {
  				// Under a Change Action, an applicability expression whose XML form is null or
  				// empty means no xRevision graph is selected, so the Add is refused for all
  				// instances.
  				if(operationsTools.isOperandCA()) {
  					// Check operand : must not be empty
					IMasterExpression me = operand.getExpression(context);	        				
					if (me instanceof ApplicabilityExpression){
	        			final String currentExpression = me.getExpressionAndDescription(context, EnumTypeExpr.TypeXML, false);
	        			ConfigTrace.Trace("ConfigExpressionModeler", "currentExpression : " + currentExpression);
	        			
	           			if(currentExpression == null || currentExpression.isEmpty()) {
		            		// no context selected, we should not proceed with any Add, we must select a context
		            		ConfigTrace.Trace("ConfigExpressionModeler","No xRevision graph has been selected for this Change Action, the Add operation is not allowed");
		            		throw new CfgException(EnumCfgException.ErrorOperationNotAllowed,  "No xRevision graph has been selected for this Change Action, the Add operation is not allowed");
						}
					}
  					
  					checkAllNeededModelsAreAttached(operand, listOfAttachedModelsPIDs);
  					
  					// Perform a real physical add if there is only the Variant criterion
  					if(shouldPerformPhysicalOperationUnderChange(referenceData)) {
  						// we are working under a CA, but we should perform a physical operation
  						updateInstanceMapToProcess(filterablesMap, parentReferenceInstances, false);
						// Only the Change Action branch can divert a reference to a physical
						// operation for its criteria; its children are excluded and reported
						// without raising an error.
						allInstancesStatus.putAll(getStatusForInstanceList(parentReferenceInstances, ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The parent reference " + parentReferencePID + " only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action")));
						continue;
  					}
  				}
  				else {
  					// Under Evol : check the operand's context against the parent reference
  					checkAllNeededModelsAreAttached(operand, listOfAttachedModelsPIDs);
  					
					// This is the non-Change-Action branch, so isOperandCA() passes false here; a
					// criterion the reference has not enabled makes this call throw.
					checkForEnabledCriteria(referenceData, operand, operationsTools.isOperandCA());
  				}
  				
  			}
  			catch (Exception e){
  				// Any failure from the operand, model or criteria checks is traced by message only
  				// and aborts the whole Add, discarding statuses gathered so far.
  				ConfigTrace.Trace("ConfigExpressionModeler",e.getMessage());
  				ConfigTrace.TraceOut("ConfigExpressionModeler");
  				throw e;
  			}
  			
  			// Authorize effectivities already present ?
  			if(authorizeEffectivitiesAlreadyPresent){
  				// When existing effectivities are allowed, all children of this reference are
  				// flagged as to be processed and the per-instance effectivity scan is skipped.
  				updateInstanceMapToProcess(filterablesMap, parentReferenceInstances, true);
  				continue;
  			}
  			
  			Set<String> instancesNotToProcessBecauseOfEffPresence = new HashSet<String>();
  			Set<String> instancesToProcess = new HashSet<String>();
  			
  			// The operation is Add, we must not process instances which have some effectivity
  			// Let's proceed instance by instance
  			for(String filterablePID : parentReferenceInstances){
  				// Instances missing from the data map or already excluded, for example by the
  				// non-filterable pass, are skipped.
  				ConfigUnifiedEffectivitiesInstanceData iData = filterablesMap.get(filterablePID);
  				
  				// If the instance is already not to be processed or has no data, we're already OK
  				if(iData == null || !iData.isToBeProcessed()){
  					continue;
  				}
  				
  				// If the instance has an effectivity, we should not add it
  				if(iData.hasEffectivity()){
  					ConfigTrace.Trace("ConfigExpressionModeler", "Add is not possible on an effectivity that already has an effectivity. Filterable PID : "+filterablePID+" is not to be processed");
  					// An instance that already carries an effectivity cannot receive an Add; such
  					// instances are only counted here, and the error is raised after the whole
  					// reference has been scanned.
  					instancesNotToProcessBecauseOfEffPresence.add(filterablePID);
  				}
  				else{
  					ConfigTrace.Trace("ConfigExpressionModeler", "Filterable PID : "+filterablePID+" is to be processed");
  					instancesToProcess.add(filterablePID);
  				}
  			}
  			
  			// Error handling 
  			int withEffectivitySize = instancesNotToProcessBecauseOfEffPresence.size();
  			
  			// A single instance with an effectivity fails the entire operation; for example, two
  			// such instances under this reference throw "2 instances have effectivities".
  			if(withEffectivitySize != 0){
  				String errorDesc = withEffectivitySize+" instances have effectivities";
  				ConfigTrace.Trace("ConfigExpressionModeler",errorDesc); 
  				ConfigTrace.TraceOut("ConfigExpressionModeler");
  				throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, errorDesc);
  			}
			
  		} // end for(parentReferences)
  		
  		// If every reference sent its children to a physical operation, the gathered statuses are
  		// returned without the PCS check, the add or the save.
  		if(!privFilterablesToAdd.hasInstancesToProcess()){
  			ConfigTrace.Trace("ConfigExpressionModeler", "There is no instance to perform a Configured Add on");
  			ConfigTrace.TraceOut("ConfigExpressionModeler");
  			return new ConfiguredOperationGlobalResult("Add",allInstancesStatus);
  		}
  		
  		
  		// Validates the operand against the remaining instances before anything is written; a
  		// failure here propagates without tracing.
  		CfgUEOpeTools.checkOperationValidityPCS(context, operand, privFilterablesToAdd);
  		
  		// execute the operation
  		ConfigTrace.Trace("ConfigExpressionModeler", "Calling addOperation on the filterables");
  		try{
  			// The couples map and the criteria loader start empty, are filled by addOperation, and
  			// are then consumed by save, so the two calls must keep this order.
  			HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData> couples = new HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData>();
  			ConfigUEOperationMicroManager microManager = new ConfigUEOperationMicroManager();
  			ConfigPartialLoaderUnifiedEffCriteriaMap locLoader = new ConfigPartialLoaderUnifiedEffCriteriaMap();
  			allInstancesStatus.putAll(microManager.addOperation(context, operand, privFilterablesToAdd, couples, locLoader));
  			// Persists the effectivities computed by addOperation; the status map already holds
  			// their results.
  			save(context, privFilterablesToAdd, couples, locLoader);
  		}
  		catch(Exception e){
  			ConfigTrace.Trace("ConfigExpressionModeler", e);
  			ConfigTrace.TraceOut("ConfigExpressionModeler");
  			throw e;
  		}
  		
  		// The returned result holds the physical-operation fallbacks together with the
  		// per-instance outcomes of the configured add.
  		printResults("Add", allInstancesStatus);
  		ConfiguredOperationGlobalResult globalResult = new ConfiguredOperationGlobalResult("Add", allInstancesStatus);
  		ConfigTrace.TraceOut("ConfigExpressionModeler");
  		return globalResult;
	}

 	/**
 	 * Checks the license and the access rights for the configured Add operation,
 	 * depending on whether the operand is a Change Action or an evolution.
 	 *
 	 * @throws Exception the exception
 	 */
 	private void checkCfgLicence() throws Exception{
  	  
  	  // The command name follows the operand type, and the license check runs before the access
  	  // check with that same name; either check can throw and stop the Add.
  	  if(operationsTools.isOperandCA()){
  		  ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_ADD);
  		  ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_ADD);
  	  }
  	  else{
  		  ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_ADD);
  		  ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_ADD);
  	  }
    }
}
