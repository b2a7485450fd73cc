/*
 * Accumulates, for one target reference, the Models to attach and the configuration criteria to
 * enable. These are merged from the reference's current state and from each source reference
 * copied onto it. initializeListOfAttachedModels and storeEnabledCriteria seed the state.
 * addAndCheckModels merges a source's Models only if they cover everything held so far, and the
 * two getters return copies that the caller applies to the reference.
 */
package com.lanvebex.plm.config.filterable.copy;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity.StructureType;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import matrix.db.Context;

public class ConfigFilterableReferenceDataToSet {

	/**
	 * Model ids held as a set, so adding a Model twice keeps one copy.
	 */
	private HashSet<String> listOfModels = new HashSet<String>();
	private HashSet<Criteria> listOfCriteria = new HashSet<Criteria>();

	public ConfigFilterableReferenceDataToSet() {
	}

	/**
	 * A null list leaves the set empty, so the first merge check then accepts any non-empty source
	 * list.
	 */
	public void initializeListOfAttachedModels (List<String> listOfAttachedModels) {
		if (listOfAttachedModels != null) {
			int size = listOfAttachedModels.size();
			for (int i = 0; i < size; i++) {
				listOfModels.add(listOfAttachedModels.get(i));
			}
		}
	}

	/**
	 * Returns true and merges only when the incoming list contains every Model already held.
	 * Example: held {A, C} with input {A, B} fails on C and nothing changes; held {A} with input
	 * {A, B} succeeds and held becomes {A, B}; an empty held set accepts any non-empty input. A
	 * null or empty input always returns false.
	 */
	public boolean addAndCheckModels (List<String> listOfModelsToAdd) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "addAndCheckModels");
		boolean hasResult = false;

		if (listOfModelsToAdd == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "null input list of Models");
		} else {
			if (listOfModelsToAdd.size() == 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "empty input list of Models");
			} else {
				// Verify that the listOfModels account for the listOfModelsToAdd
				HashSet<String> inputListOfModels = new HashSet<String>();
				inputListOfModels.addAll(listOfModelsToAdd);
				for (String modelPID : listOfModels) {
					// if one of the model is not in the input list of models, it is not possible to merge the two lists
					if (!inputListOfModels.contains(modelPID)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The Model "+modelPID+" is not in the input list");
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						return hasResult;
					}
				}
				// all models of the listOfModels are in the listOfModelsToAdd, merge the two lists 
				hasResult = true;
				int size =  listOfModelsToAdd.size();
				for (int i = 0; i < size; i++) {
					boolean hasBeenStored = listOfModels.add(listOfModelsToAdd.get(i));
					if (hasBeenStored) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Adding the Model "+listOfModelsToAdd.get(i)+" in the list");						
					}
				}
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return (hasResult);
	}

	/**
	 * Returns a fresh list, so the caller cannot change the held set; the order follows the hash
	 * set, not the order of insertion.
	 */
	public List<String> getListOfModels() {
		List<String> listOfModelsToReturn = new ArrayList<String>();
		
		for (String modelPID : listOfModels) {
			listOfModelsToReturn.add(modelPID);
		}
		
		return (listOfModelsToReturn);
	}

	/**
	 * Adds each of the seven listed criteria that the entity reports as enabled; a null entity or
	 * a non-IRPC structure adds nothing. Criteria are only ever added, so the set is the union
	 * over every link passed in.
	 */
	public void storeEnabledCriteria (Context context, IConfiguredEntity configuredReference) throws Exception {
		if (configuredReference != null) {
			// only the IRPC links carry criteria
			if (configuredReference.getStructureType() == StructureType.IRPC) {			
				// Check on the criteria to add
				if (configuredReference.isCriteriaEnabled(context, Criteria.FEATURES) == true) {
					listOfCriteria.add(Criteria.FEATURES);
				}
				if (configuredReference.isCriteriaEnabled(context, Criteria.STATES) == true) {
					listOfCriteria.add(Criteria.STATES);
				}
				if (configuredReference.isCriteriaEnabled(context, Criteria.MANUFACTURING_PLANS) == true) {
					listOfCriteria.add(Criteria.MANUFACTURING_PLANS);
				}
				if (configuredReference.isCriteriaEnabled(context, Criteria.UNITS) == true) {
					listOfCriteria.add(Criteria.UNITS);
				}
				if (configuredReference.isCriteriaEnabled(context, Criteria.GLOBAL_DATE) == true) {
					listOfCriteria.add(Criteria.GLOBAL_DATE);
				}
				if (configuredReference.isCriteriaEnabled(context, Criteria.CONTEXTUAL_DATE) == true) {
					listOfCriteria.add(Criteria.CONTEXTUAL_DATE);
				}
				if (configuredReference.isCriteriaEnabled(context, Criteria.MILESTONE) == true) {
					listOfCriteria.add(Criteria.MILESTONE);
				}
			}			
		}
	}

	/**
	 * Returns a fresh list of the collected criteria, in hash set order.
	 */
	public List<Criteria> getCriteriaList() {
		List<Criteria> listOfCriteriaToReturn = new ArrayList<Criteria>();
		
		for (Criteria criteria : listOfCriteria) {
			listOfCriteriaToReturn.add(criteria);
		}

		return (listOfCriteriaToReturn);
	}
}
