/*
 * Copies configuration effectivities from a list of source instances onto a list of target
 * instances paired by position, and returns a map from target physical id to a result message.
 * copyEffectivities checks the two lists, then runs readInitialData, copyReferenceData and
 * copyInstanceData in that order, and these share state through the three instance fields.
 * readInitialData builds one copy record per target and loads filterable data for both sides.
 * copyReferenceData merges Models and criteria onto the target references and can veto a pair.
 * copyInstanceData gathers the source expressions of the pairs still allowed and saves them on the
 * targets in one batch.
 */
package com.lanvebex.plm.config.filterable.copy;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.StructureType;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Each call to copyEffectivities replaces all three fields, so the copy steps of one call read
 * only the data that call loaded.
 */
public class ConfigFilterableCopyServicesImpl implements IConfigFilterableCopyServices {

	/**
	 * Filterable data read from the distinct source instances; it supplies reference ids, Models,
	 * criteria, expressions and the Change Action check.
	 */
	private IConfigPrivateNavListOfFilterables listOfSourceFilterables = null;
	/**
	 * Same data for the target instances; it also provides the maps handed to the final save.
	 */
	private IConfigPrivateNavListOfFilterables listOfTargetFilterables = null;
	/**
	 * Copy records keyed by target physical id; only targets that occur once among the non-null
	 * pairs have an entry, and copyReferenceData can clear its authorizationToCopy flag.
	 */
	private HashMap <String, ConfigFilterableDataToCopy> mapOfInstances = null;
	
	public ConfigFilterableCopyServicesImpl () {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigFilterableCopyServicesImpl"); 
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Returns one message per target physical id it handled, such as an error for a repeated
	 * target, a veto from the Model check, a Change Action refusal, "Effectivity pasted
	 * successfully" or "No Effectivity". Pairs with a null member get no entry. Invalid input
	 * lists throw before anything is read, and exceptions from the reads and copy steps reach the
	 * caller.
	 */
	public Map<String, String> copyEffectivities(Context context, TypeOfCopy typeOfCopy, List<INavBusConnection> listOfSourceInstances, List<INavBusConnection> listOfTargetInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "copyEffectivities");
		ConfigTrace.StackTrace("ConfigExpressionModeler", 10);
		
		if (listOfSourceInstances == null || listOfTargetInstances == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error, one of the input lists is null");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("Input list null");
		}
		if (listOfSourceInstances.size() == 0 || listOfTargetInstances.size() == 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error, one of the input lists is empty");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("Input list empty");
		}
		// Lists are paired by index, so the sizes must match: element i of the source list is
		// copied to element i of the target list.
		if (listOfSourceInstances.size() != listOfTargetInstances.size()) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error, the two lists do not have the same number of instances");
			ConfigTrace.Trace("ConfigExpressionModeler", "Source list : "+listOfSourceInstances.size()+"  Target list : "+listOfTargetInstances.size());
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("The two input lists do not have the same number of instances");
		}
					
		HashMap<String, String> mapOfResults = new HashMap<String, String>();

		// Read the initial data and the list of expressions for further processing during the process
		try {
			// Fills mapOfInstances and both filterable lists; the catch only closes the trace
			// before rethrowing.
			readInitialData(context, listOfSourceInstances, listOfTargetInstances, mapOfResults);
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		
		// Guards the shared state that the two copy steps dereference without further checks.
		if (listOfSourceFilterables == null || listOfTargetFilterables == null || mapOfInstances == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error, the internal data is null");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("The internal data is null");
		}

		// Copy of the Models / Criteria
		copyReferenceData (context, mapOfResults);
		
		// Paste of the expressions
		copyInstanceData (context, typeOfCopy, mapOfResults);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return (mapOfResults);
	}

	/**
	 * Works in two passes: the first pairs instances by index and drops repeated targets, and the
	 * second builds the lists of source and target instances to read. It throws when no usable
	 * pair remains, since then the source list stays empty.
	 */
	private void readInitialData (Context context, List<INavBusConnection> listOfSourceInstances, List<INavBusConnection> listOfTargetInstances, HashMap <String, String> mapOfResults) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readInitialData");
		
		int size = listOfSourceInstances.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "input list size of instances : "+size);
		
		// Initialization of the main map
		mapOfInstances  = new HashMap<String, ConfigFilterableDataToCopy>(size);
		
		// Initialization of the list for IRPC and ER instances
		HashSet<String> sourceSetOfPID = new HashSet<String> (size);
		List<INavBusConnection> sourceListOfInstances = new ArrayList<INavBusConnection>(size);

		HashSet<String> targetSetOfPID = new HashSet<String> (size);
		List<INavBusConnection> targetListOfInstances = new ArrayList<INavBusConnection>(size);
		
		ConfigTrace.Trace("ConfigExpressionModeler", "First pass, loop to detect duplicates on the target instances");
		// first pass : Verify that the same target instance is not duplicated
		for (int i = 0; i < size; i++) {
			INavBusConnection sourceInstance = listOfSourceInstances.get(i);
			INavBusConnection targetInstance = listOfTargetInstances.get(i);
			
			// A pair with a null member is skipped and gets no entry in the results.
			if (sourceInstance != null && targetInstance != null) {
				String sourcePID = ((IOxIdentifiable)sourceInstance).getOxid().getPhysicalid();
				String targetPID = ((IOxIdentifiable)targetInstance).getOxid().getPhysicalid();
				ConfigTrace.Trace("ConfigExpressionModeler", "Analyzing source instance : "+sourcePID+"  and target instance : "+targetPID);
				// Example: for targets T1, T2, T1, the first T1 is stored, and the second T1
				// removes that record and marks T1 as an error, so neither of its pairs is copied;
				// a third T1 would only write the same error again.
				if (targetSetOfPID.contains(targetPID)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "The target instance "+targetPID+" is found more than once");
					if (mapOfInstances.containsKey(targetPID)) {
						mapOfInstances.remove(targetPID);
					}
					mapOfResults.put(targetPID, "Error, target instance found multiple times");
				} else {
					ConfigTrace.Trace("ConfigExpressionModeler", "no issue, adding the couple to the map");
					targetSetOfPID.add(targetPID);
					ConfigFilterableDataToCopy data = new ConfigFilterableDataToCopy();
					data.sourceInstance = sourceInstance;
					data.sourceInstancePID = sourcePID;
					data.targetInstance = targetInstance;
					data.targetInstancePID = targetPID;
					mapOfInstances.put (targetPID, data);
				}
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Second pass, loop to find duplicates on the source instances and build the lists");
		// second pass : Verify that the same source instance is not duplicated
		for (String key : mapOfInstances.keySet()) {		
			ConfigFilterableDataToCopy data = mapOfInstances.get(key);
			if (data != null) {
				targetListOfInstances.add(data.targetInstance);

				if (sourceSetOfPID.contains(data.sourceInstancePID)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Source instance already found : "+data.sourceInstancePID);
				} else {
					sourceListOfInstances.add(data.sourceInstance);					
					sourceSetOfPID.add(data.sourceInstancePID);
				}
			}
		}
		
		// Read all data from the IRPC and ER instances
		IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
		// Each side is read as a single list through the factory; the cast gives access to the
		// accessors that the copy steps use.
		if (sourceListOfInstances.size() > 0 ) {
			// Read the Models and criteria on the source list of IRPC and ER instances for further processing
			ConfigTrace.Trace("ConfigExpressionModeler", "Read the effectivities on the source list of instances");
			listOfSourceFilterables = (IConfigPrivateNavListOfFilterables)factory.createListOfFilterables(context, sourceListOfInstances);

			if (targetListOfInstances.size() > 0 ) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Read the effectivities on the target list of instances");
				listOfTargetFilterables = (IConfigPrivateNavListOfFilterables)factory.createListOfFilterables(context, targetListOfInstances);
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "Error, nothing to read in the list of target instances");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception("Error, nothing to read in the list of target instances");
			}			
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error, nothing to read in the list of source instances");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("Error, nothing to read in the list of source instances");
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * For each pair, compares the reference of the source instance with the reference of the
	 * target instance. Equal references need no change. Otherwise the target reference collects
	 * the Models of the source reference and the enabled criteria of both parent links, and these
	 * collected values are written once per target reference at the end. A pair whose Models
	 * cannot be merged has authorizationToCopy cleared, so copyInstanceData skips it.
	 */
	private void copyReferenceData (Context context, HashMap <String, String> mapOfResults) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "copyReferenceData");
		
		// One accumulator per target reference, so several targets sharing a reference are checked
		// in turn against the Models merged from the earlier sources.
		HashMap<String, ConfigFilterableReferenceDataToSet> mapOfTargetReferences = new HashMap<String, ConfigFilterableReferenceDataToSet>();
		
		// Get the lists with the configuration data
		Map<String, List<String>> sourceReferencesWithContext = listOfSourceFilterables.getListOfRefWithContext();
		Map<String, ConfigNavListOfInstanceData> sourceIRPCInstances = listOfSourceFilterables.getListOfIRPCInstances();
		Map<String, ConfigNavListOfERInstanceData> sourceERInstances = listOfSourceFilterables.getListOfERInstances();
		Map<String, IConfiguredEntity> sourceParentLinksEntities = listOfSourceFilterables.getParentsReferences(context);

		Map<String, List<String>> targetReferencesWithContext = listOfTargetFilterables.getListOfRefWithContext();
		Map<String, ConfigNavListOfInstanceData> targetIRPCInstances = listOfTargetFilterables.getListOfIRPCInstances();
		Map<String, ConfigNavListOfERInstanceData> targetERInstances = listOfTargetFilterables.getListOfERInstances();
		Map<String, IConfiguredEntity> targetParentLinksEntities = listOfTargetFilterables.getParentsReferences(context);
		
		// Manage the source Model and criteria for all target instances
		for (String targetPID : mapOfInstances.keySet()) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Target instance : "+targetPID);
			
			ConfigFilterableDataToCopy data = mapOfInstances.get(targetPID);
			if (data != null) {
				String sourcePID = data.sourceInstancePID;

				// get the target reference
				String referencePID = null;
				// The reference is looked up first among IRPC instances, then among ER instances;
				// an instance found in neither leaves referencePID null.
				ConfigNavListOfInstanceData dataOfIRPCInstance = null;
				if (targetIRPCInstances != null) {
					dataOfIRPCInstance = targetIRPCInstances.get(targetPID);
				}
				if (dataOfIRPCInstance != null) {
					referencePID = dataOfIRPCInstance.referencePID;
				} else {
					ConfigNavListOfERInstanceData dataOfERInstance = null;
					if (targetERInstances != null) {
						dataOfERInstance = targetERInstances.get(targetPID);
					}
					if (dataOfERInstance != null) {
						referencePID = dataOfERInstance.referencePID;
					}
				}
				ConfigTrace.Trace("ConfigExpressionModeler", "Target reference : "+referencePID);
				
				// get the source reference
				String sourceReferencePID = null;
				ConfigNavListOfInstanceData dataOfSourceIRPCInstance = null;
				if (sourceIRPCInstances != null) {
					dataOfSourceIRPCInstance = sourceIRPCInstances.get(sourcePID);
				}
				
				if (dataOfSourceIRPCInstance != null) {
					sourceReferencePID = dataOfSourceIRPCInstance.referencePID;
				} else {
					ConfigNavListOfERInstanceData dataOfSourceERInstance = null;
					if (sourceERInstances != null) {
						dataOfSourceERInstance = sourceERInstances.get(sourcePID);
					}
					if (dataOfSourceERInstance != null) {
						sourceReferencePID = dataOfSourceERInstance.referencePID;
					}
				}
				ConfigTrace.Trace("ConfigExpressionModeler", "Source reference : "+sourceReferencePID);
								
				// Verify the source and target reference
				if (sourcePID == null || referencePID == null || sourceReferencePID == null) {
					data.authorizationToCopy = false;
					ConfigTrace.Trace("ConfigExpressionModeler", "Processing error on the physicalids");
					mapOfResults.put (targetPID, "Error, internal null physicalids");
				} else {
					if (referencePID.equals(sourceReferencePID)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The source and target references are the same, nothing to do");
					} else {
						// Search if the target reference already exists
						ConfigFilterableReferenceDataToSet dataOnReference = mapOfTargetReferences.get(referencePID);
						// On the first visit to this target reference, it is seeded with the
						// Models already attached to it and the criteria enabled on its parent
						// link, so the merge check compares against the current state.
						if (dataOnReference == null) {
							// initialization of the data with the existing list of Models on the target PID
							List<String> listOfModels = targetReferencesWithContext.get(referencePID);
							dataOnReference = new ConfigFilterableReferenceDataToSet();
							dataOnReference.initializeListOfAttachedModels(listOfModels);
							mapOfTargetReferences.put (referencePID, dataOnReference);
							
							// list of criteria on the target link 
							IConfiguredEntity parentLink = targetParentLinksEntities.get(referencePID);
							dataOnReference.storeEnabledCriteria(context, parentLink);
						}

						// get the list of Models on the source to copy
						List<String> listOfSourceModels = sourceReferencesWithContext.get(sourceReferencePID);
						// Verify the check for the Models can be done or not
						if (!dataOnReference.addAndCheckModels(listOfSourceModels)) {
							// The merge fails when the source Models miss any Model already held
							// for this reference, or when the source reference has no Models; the
							// pair is then vetoed and the held Models stay as they were.
							data.authorizationToCopy = false;
							ConfigTrace.Trace("ConfigExpressionModeler", "Not possible to copy the effectivity because of incompatible attached Models");
							mapOfResults.put (targetPID, "Not possible to copy the effectivity because of incompatible attached Models");
						}
						
						// list of criteria on the source link to add to the target 
						IConfiguredEntity sourceParentLink = sourceParentLinksEntities.get(sourceReferencePID);
						// Source criteria are collected even when the Model check failed, so they
						// are still enabled on the target reference below.
						dataOnReference.storeEnabledCriteria(context, sourceParentLink);					
					}					
				}
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "Processing error");
				mapOfResults.put (targetPID, "Error, internal null data");
			}
		}
		
		// Set the target references
		for (String referencePID : mapOfTargetReferences.keySet()) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Target reference : "+referencePID);
			ConfigFilterableReferenceDataToSet dataOnReference = mapOfTargetReferences.get(referencePID);
			if (dataOnReference != null) {
				// The parent-link entity of the reference is the one updated; if it is absent, the
				// collected Models and criteria are dropped.
				IConfiguredEntity configuredReference = targetParentLinksEntities.get(referencePID);
				if (configuredReference != null) {
					// add the Models
					if (dataOnReference.getListOfModels().size() > 0) {
						// Passes the whole merged set, including Models that were already
						// attached.
						configuredReference.attachModels(context, dataOnReference.getListOfModels());
					}
					
					// enable the criteria on the IRPC links
					List<Criteria> listOfCriteria = dataOnReference.getCriteriaList();
					if (listOfCriteria.size() > 0) {
						// Criteria are enabled only on IRPC structures; for other types the
						// collected list is ignored.
						if (configuredReference.getStructureType() == StructureType.IRPC) {
							configuredReference.enableCriterias(context, listOfCriteria);
						}
					}
				}
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");		
	}
	
	/**
	 * Handles only the records still authorized. For each, it refuses the pair if either instance
	 * is reported as under Change Action; otherwise it takes the source expression and queues it
	 * under the target id. All queued expressions are saved together at the end, and nothing is
	 * saved when the queue stays empty.
	 */
	private void copyInstanceData (Context context, TypeOfCopy typeOfCopy, HashMap <String, String> mapOfResults) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "copyInstanceData");
		
		ConfigTrace.Trace("ConfigExpressionModeler", "Mode of copy : "+typeOfCopy);
		
		boolean hasPastedElements = false;

		// get the data on the source instances
		Map<String, ConfigNavListOfERInstanceData> sourceERInstances = listOfSourceFilterables.getListOfERInstances();
		Map<String, String> sourceIRPCInstancesWithEffectivity = listOfSourceFilterables.getListOfIRPCInstWithEffectivity();
		Map<String, ConfigNavListOfEffectivityData> sourceIRPCEffectivities = listOfSourceFilterables.getListOfIRPCEffectivities();
				
		// get the data on the target instances
		Map<String, ConfigNavListOfInstanceData> targetIRPCInstances = listOfTargetFilterables.getListOfIRPCInstances();
		Map<String, ConfigNavListOfERInstanceData> targetERInstances = listOfTargetFilterables.getListOfERInstances();
		Map<String, IConfiguredEntity> targetParentLinksEntities = listOfTargetFilterables.getParentsReferences(context);
		Map<String, String> targetIRPCInstancesWithEffectivity = listOfTargetFilterables.getListOfIRPCInstWithEffectivity();
	
		Map<String, ExpressionCfgData> mapOfExpressionsToSaveOnTarget = new HashMap<String, ExpressionCfgData>();

		// Manage the expression copy for each target instance
		for (String targetPID : mapOfInstances.keySet()) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Target instance : "+targetPID);

			ConfigFilterableDataToCopy data = mapOfInstances.get(targetPID);
			if (data != null && data.authorizationToCopy) {
				// copy the expression from the source instance to the target instance

				// get the source instance PID
				String sourceInstancePID = data.sourceInstancePID;
				
				// First verification is done : there is no Change Action on the source instance
				boolean controlledByCA = false;
				// controlledByCA becomes true only when this call throws; the value the call
				// returns is not read here.
				try {
					listOfSourceFilterables.isInstanceControlledByCA(context, sourceInstancePID);
				} catch (Exception e) {
					controlledByCA = true;
				}
				if (controlledByCA == true) {
					// error, we cannot use the source instance when it is controlled by Change Action
					ConfigTrace.Trace("ConfigExpressionModeler", "The corresponding source instance : "+sourceInstancePID+" is controlled by a CA, so copy is not possible");
					mapOfResults.put (targetPID, "The source instance is controlled by a Change Action, copy is not possible");
				} else {
					// 2nd verification is done : there is no Change Action on the target instance
					try {
						// Reached only with controlledByCA still false, so this call alone decides
						// the target case, again through an exception.
						listOfTargetFilterables.isInstanceControlledByCA(context, targetPID);
					} catch (Exception e) {
						controlledByCA = true;
					}
					if (controlledByCA == true) {
						// error, we cannot use the target instance when it is controlled by Change Action
						ConfigTrace.Trace("ConfigExpressionModeler", "The target instance : "+targetPID+" is controlled by a CA, so paste is not possible");
						mapOfResults.put (targetPID, "The target instance is controlled by a Change Action, paste is not possible");
					} else {
						// authorization for copy the expression
						// 3rd step : Get the data on source
						ExpressionCfgData expressionCfgData = null;

						// Retrieve the effectivity data on the IRPC links
						String effectivityLink = null;
						// An IRPC source with a non-empty effectivity link takes its expression
						// from the IRPC effectivity data. If that data is absent there is no
						// fallback to the ER lookup, and the pair ends as "No Effectivity".
						if (sourceIRPCInstancesWithEffectivity != null) {
							effectivityLink = sourceIRPCInstancesWithEffectivity.get(sourceInstancePID);
						}
						if (effectivityLink != null && !effectivityLink.isEmpty()) {
							ConfigNavListOfEffectivityData sourceEffectivityData = sourceIRPCEffectivities.get(effectivityLink);
							if (sourceEffectivityData != null) {
								expressionCfgData = sourceEffectivityData.expressionData;
							}
						} else {
							// retrieve the effectivities on ER links
							ConfigNavListOfERInstanceData sourceERInstance = null;
							if (sourceERInstances != null) {
								sourceERInstance = sourceERInstances.get(sourceInstancePID);
							}
							if (sourceERInstance != null) {
								// ER instances build their expression from their own instance
								// data, not from a separate effectivity entry.
								expressionCfgData = sourceERInstance.generateExpressionCfgData(context);
							}
						}
									
						if (expressionCfgData != null) {
							// The authorization has been verified previously, copy is possible
							ConfigTrace.Trace("ConfigExpressionModeler", "There is an effectivity to copy and paste");
							// Keyed by target id, so each target gets at most one expression.
							mapOfExpressionsToSaveOnTarget.put(targetPID, expressionCfgData);
							mapOfResults.put (targetPID, "Effectivity pasted successfully");
							hasPastedElements = true;
						} else {
							ConfigTrace.Trace("ConfigExpressionModeler", "There is no effectivity to copy, nothing to do");
							mapOfResults.put (targetPID, "No Effectivity");
						}
					}
				}
			}
		}
		// hasPastedElements is true exactly when at least one expression was queued.
		if (hasPastedElements == true) {
			// call the save feature
			ConfigTrace.Trace("ConfigExpressionModeler", "There are "+mapOfExpressionsToSaveOnTarget.size()+" instances to save");
			// The save is built from the target-side maps loaded by readInitialData and receives
			// all queued expressions in a single call.
			new ConfigNavSaveListOfFilterables (context, targetIRPCInstances, targetIRPCInstancesWithEffectivity, targetERInstances, targetParentLinksEntities, false).saveExpressions(mapOfExpressionsToSaveOnTarget);
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler", "Nothing was pasted, nothing to save");		
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

}
