package com.lanvebex.plm.config.filterable.list;

import com.lanvebex.plm.config.expression.storage.ConfigNavERDependencyData;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderCriteriaData;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderCriteriaStatus;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderInstanceCriteriaMap;
import com.lanvebex.vplm.config.services.modelData;
import com.lanvebex.vplm.config.services.modelItemData;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * Keeps the effectivity usage and named effectivity usage relationships that go from instance
 * relationships to their targets in line with the instances' expressions. It has two modes: full
 * recompute against existing relationships (two-argument constructor) and partial-loader deltas
 * (one-argument constructor).
 */
public class ConfigNavManageERListOfDependencies {

    private Context context = null;
    /**
     * Keyed by criterion UUID. It is null when built with the one-argument constructor, and only
     * the full-recompute methods read it.
     */
    private HashMap<String /* ACCUUID */, ConfigGenericNavigationData> listOfCriteria = null;
    
    /**
     * Resolved once at class load. Each name serves both as the relationship type and in the
     * name=='...' filters.
     */
    private static final String RELATIONSHIP_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_EffectivityUsage");
    private static final String RELATIONSHIP_NAMED_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage");
    private static final String ATTRIBUTE_EFFECTIVITY_USAGE_INDEX = PropertyUtil.getSchemaProperty("attribute_EffectivityUsageIndex");
    
    /**
     * Parameters: $1 relationship type, $2 instance relationship PID it starts from, $3 target
     * PID, $4 and $5 attribute name and value, $6 selectable, $7 dump separator. This form ends on
     * a business object.
     */
    private String sCmdEUfromrelto = "add connection $1 fromrel $2 to $3 $4 $5 select $6 dump $7";
    /**
     * Same parameters as above, but $3 is a relationship PID.
     */
    private String sCmdEUfromreltorel = "add connection $1 fromrel $2 torel $3 $4 $5 select $6 dump $7";
    
    /**
     * Constructor
     * @param iContext : database context
     * @param iListOfCriteria : list of criteria
     */
    public ConfigNavManageERListOfDependencies(Context iContext,HashMap<String, ConfigGenericNavigationData> iListOfCriteria) {
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavManageERListOfDependencies");
        this.context = iContext;
        this.listOfCriteria = iListOfCriteria;
    	ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

	/**
	 * Manages the dependencies for a set of instances whose expressions are listed in the input parameter.
	 * @param iExistingInstances : list of instances PIDs for which we have to check if they already have some
	 *                             dependencies on effectivities
	 * @param iInstances : list of instances PIDs for which we have to compute the effectivity usage dependencies
	 * @param iInstancesExpressionsMap : map containing the expressions of all the instances 
	 * @throws Exception : exception if something goes wrong while creating the dependencies
	 */
	public void manageERDependencies(StringList iExistingInstances, StringList iInstances, Map<String, IConfigExpressionServices.ExpressionCfgData> iInstancesExpressionsMap) throws Exception {
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "manageERDependencies");
		
		// 1/ find existing dependencies for the existing instances 
		
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> existingEffUsageDeps = null;
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> existingNamedDeps = null; 
		
		// When no instance already has an effectivity, both existing maps stay null and every
		// computed dependency is created without querying the database.
		if (iExistingInstances.size() > 0 ) {
	    	ConfigTrace.Trace("ConfigExpressionModeler", "Some instances already have an effectivity, so there are existing dependencies to check");
			HashMap<String /* instPID */,StringList /* relPIDs */> EffUsagePIDsPerInstance_temp = null;
			HashMap<String /* instPID */,StringList /* relPIDs */> NamedEffsPIDsPerInstance_temp = null;

			EffUsagePIDsPerInstance_temp = findAllDependencies(iExistingInstances, RELATIONSHIP_EFFECTIVITY_USAGE);
			existingEffUsageDeps = getDependenciesData(EffUsagePIDsPerInstance_temp, RELATIONSHIP_EFFECTIVITY_USAGE);

			NamedEffsPIDsPerInstance_temp = findAllDependencies(iExistingInstances, RELATIONSHIP_NAMED_EFFECTIVITY_USAGE);
			existingNamedDeps = getDependenciesData(NamedEffsPIDsPerInstance_temp, RELATIONSHIP_NAMED_EFFECTIVITY_USAGE);
		}
		
		// 2/ compute new dependencies for all the instances 

		//   2.1/ effectivity usage (model, options, features) 
		
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> newEffUsageDeps = computeDependencies(iInstances, iInstancesExpressionsMap);
		
		//   2.2/ named effectivities
		
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> newNamedDeps = computeNamedEffectivitiesDependencies(iInstances, iInstancesExpressionsMap);

		// 3/ compare existing dependencies with new dependencies and build the lists of elements to delete and to create  

		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> effUsageToCreate = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> effUsageToDelete = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		// Only instances in iInstances are compared and updated; an instance listed only in
		// iExistingInstances keeps its relationships as they are.
		compareDependencies(iInstances, existingEffUsageDeps, newEffUsageDeps, effUsageToCreate, effUsageToDelete);

		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> namedToCreate = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> namedToDelete = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		compareDependencies(iInstances, existingNamedDeps, newNamedDeps, namedToCreate, namedToDelete);
		
		// 4/ delete and create all the dependencies
		
		deleteOldDependencies(effUsageToDelete);
		// Deletions run before creations. For one instance the two sets never share a target, so
		// in this method the order does not change the result.
		deleteOldDependencies(namedToDelete);
		createDependencies(effUsageToCreate);
		createNamedEffectivitiesDependencies(namedToCreate);

		
    	ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Finds all the dependencies of a given type for some instances
	 * @param iInstances : list of instances PIDs for which we have to compute the effectivity usage dependencies
	 * @param iRelType : relationship type of the dependencies to find
	 * @return map containing for each instance a list of physical IDs relationships found for the given instance and given relationship type
	 * @throws Exception
	 */
	private HashMap<String /*instPID*/, StringList /*relPID*/> findAllDependencies(StringList iInstances, String iRelType) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "findAllDependencies");
		ConfigTrace.Trace("ConfigExpressionModeler", "finding dependencies of type : "+iRelType);
		
		StringBuffer sbWhereClause = new StringBuffer();
		sbWhereClause.append("name=='");
		sbWhereClause.append(iRelType);
		sbWhereClause.append("'");

		HashMap<String /*instPID*/, StringList /*relPID*/> result = new HashMap<String /*instPID*/, StringList /*relPID*/>();
		
		int iInstancesCount = iInstances.size();
		for (int i = 0; i < iInstancesCount; i++) {
			StringList lRelPIDs = new StringList();
			String lInstPID = iInstances.get(i);

            String sCmdConnection = "print connection $1 select $2 dump $3";
            // For relationship type T this reads frommid[T|name=='T'].physicalid, which returns
            // the PIDs of T relationships starting from the instance, with '|' between them.
            String sRelationships = "frommid["+iRelType+"|"+sbWhereClause.toString()+"].physicalid";
            String sReturn = MqlUtil.mqlCommand(context, sCmdConnection, new String[]{lInstPID, sRelationships,"|"});
			ConfigTrace.Trace("ConfigExpressionModeler", sCmdConnection+" with "+lInstPID+" % "+sRelationships);
			ConfigTrace.Trace("ConfigExpressionModeler", "sResult : "+sReturn);
			    		
            if (sReturn != null && sReturn.length() > 0) 
            {
                // StringTokenizer skips empty tokens, so an empty or separator-only result gives
                // an empty list.
                StringTokenizer sTokenizer = new StringTokenizer(sReturn,"|");
                while (sTokenizer.hasMoreTokens())
                {
                	String lRelPID = sTokenizer.nextToken();
                	lRelPIDs.add(lRelPID);
    				ConfigTrace.Trace("ConfigExpressionModeler", "   found relationship with PID : "+lRelPID);
                }
            }

            // Every instance gets an entry even when nothing is found, so later lookups can tell
            // "looked up, none found" (empty list) from "not looked up" (null).
            result.put(lInstPID, lRelPIDs);
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

	/**
	 * Gets the dependencies data for all the relationships PIDs of each instance
	 * @param iEffUsagePIDsPerInstance : relationships PIDs found for each instance
	 * @param iRelType : relationship type of the dependencies
	 * @return map containing the list of dependencies data for each instance, or null if there is no input map
	 * @throws Exception
	 */
	private HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> getDependenciesData(HashMap<String /* instPID */,StringList /* relPIDs */> iEffUsagePIDsPerInstance, String iRelType) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getDependenciesData");
		
		// A null return lets compareDependencies treat the instances as having no existing
		// dependency.
		if (iEffUsagePIDsPerInstance == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "no relationship to retrieve");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}
		
		StringList lRelationshipPIDs = new StringList();
		for (String lInstPID : iEffUsagePIDsPerInstance.keySet()) {
			StringList lPIDs = iEffUsagePIDsPerInstance.get(lInstPID);
			for (int i=0 ; i<lPIDs.size() ; i++) {
				lRelationshipPIDs.add(lPIDs.get(i));
			}
		}

		// The PIDs of all instances are fetched in a single call rather than one call per
		// instance.
		String[] lRelationshipPIDArray = (String[]) lRelationshipPIDs.toArray(new String[0]);
		ConfigTrace.Trace("ConfigExpressionModeler", "number of relationshipPIDs : "+lRelationshipPIDArray.length);
		
		// build a map with the data of all the dependencies per PID
		HashMap<String /*dependencyPID*/,ConfigNavERDependencyData> lEffUsageDataPerPID = new HashMap<String /*dependencyPID*/,ConfigNavERDependencyData>();
		
		StringList objSelect = new StringList();
		objSelect.add("physicalid");
		objSelect.add("to.physicalid");
		objSelect.add("to.type");
		objSelect.add("torel.physicalid");
		objSelect.add("torel.type");
		
		RelationshipWithSelectList lRelUsagesWithSelect = Relationship.getSelectRelationshipData(context ,lRelationshipPIDArray, objSelect);
		int nb = lRelUsagesWithSelect.size();
		for (int i=0 ; i<nb ; i++) {
			RelationshipWithSelect lRelationshipData = (RelationshipWithSelect)lRelUsagesWithSelect.getElement(i);
			String lPID = lRelationshipData.getSelectData("physicalid");
			String lToPID = lRelationshipData.getSelectData("to.physicalid");
			String lToType = lRelationshipData.getSelectData("to.type");
			String lToRelPID = lRelationshipData.getSelectData("torel.physicalid");
			String lToRelType = lRelationshipData.getSelectData("torel.type");
			ConfigTrace.Trace("ConfigExpressionModeler", "dependency PID : "+lPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to pid      : "+lToPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to type     : "+lToType);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel pid   : "+lToRelPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel type  : "+lToRelType);
			
			ConfigNavERDependencyData lDepData = new ConfigNavERDependencyData();
			lDepData.EffUsagePID = lPID;
			// A non-empty to.physicalid means the relationship ends on a business object.
			// Otherwise it ends on a relationship, so the torel values are used and EffUsageBusObj
			// is false, matching the torel creation form.
			if (lToPID != null && !lToPID.isEmpty()) {
				lDepData.EffUsageTarget = lToPID;
				if (iRelType.equals(RELATIONSHIP_EFFECTIVITY_USAGE)) {
					lDepData.EffUsageTargetType = lToType;
				} else { // we assume here that we work with a Named Effectivity on a Change Action
					// For named effectivity usage the type is fixed whatever to.type holds. In
					// this class comparisons use only EffUsageTarget, so this value only appears
					// in traces.
					lDepData.EffUsageTargetType = "Change Action";
				}
			} else {
				lDepData.EffUsageTarget = lToRelPID;
				lDepData.EffUsageTargetType = lToRelType;
				lDepData.EffUsageBusObj = false;
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "Adding existing dependency : "+lDepData.toString());
			lEffUsageDataPerPID.put(lPID, lDepData);
		}
		
		// the final map is built using this map per PID
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> lEffUsageDataPerInst = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		for (String lInstPID : iEffUsagePIDsPerInstance.keySet()) {
			StringList lPIDs = iEffUsagePIDsPerInstance.get(lInstPID);
			List<ConfigNavERDependencyData> lDeps = new ArrayList<ConfigNavERDependencyData>();
			for (int i=0 ; i<lPIDs.size() ; i++) {
				ConfigNavERDependencyData lDep =  lEffUsageDataPerPID.get(lPIDs.get(i));
				// A PID that returned no data is skipped rather than added as an empty dependency.
				if (lDep != null) lDeps.add(lDep);
			}
			lEffUsageDataPerInst.put(lInstPID, lDeps);
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return lEffUsageDataPerInst;
	}
	
	/**
	 * Computes the dependencies to create for all the instances in the given list
	 * @param iInstances : list of instances PIDs for which we have to compute the effectivity usage dependencies
	 * @param iInstancesExpressionsMap : map containing the expressions of all the instances 
	 * @return map containing the list of dependencies data for each instance
	 * @throws Exception
	 */
	private HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> computeDependencies(StringList iInstances, Map<String, ExpressionCfgData> iInstancesExpressionsMap) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependencies");
		
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> lEffUsageDataPerInstance = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		
		int iInstancesCount = iInstances.size();
		for (int i = 0; i < iInstancesCount; i++) {
			String lInstPID = iInstances.get(i);
			ExpressionCfgData lInstanceExpression  = iInstancesExpressionsMap.get(lInstPID);
			// An instance without an expression gets no entry in the result map.
			if (lInstanceExpression != null) {
				
				List lDictionaries = new ArrayList();
				
				List lDeps = new ArrayList();
				
				if (lInstanceExpression.listOfOrderedCriteriaUUID.size() > 0) {
					for (String lACCUUID : (List<String>) lInstanceExpression.listOfOrderedCriteriaUUID) {
						ConfigGenericNavigationData lCriteria =  listOfCriteria.get(lACCUUID);
						if (lCriteria != null) {
							boolean lAddIt = true;
							ConfigNavERDependencyData lDepData = new ConfigNavERDependencyData();
							lDepData.EffUsageTarget = lCriteria.pointedObjectPhysicalID;
							lDepData.EffUsageTargetType = lCriteria.pointedObjectType; 
							// A connected configuration option is targeted through its relationship
							// (relPhysicalID), not the option object, which is why creation uses
							// the torel form. Features and milestone holders get no dependency at
							// all.
							if (lCriteria.pointedObjectBasicType.equals("Configuration Option") && lCriteria.relPhysicalID != null) {
								lDepData.EffUsageTarget = lCriteria.relPhysicalID;
								lDepData.EffUsageTargetType = lCriteria.relType;
								lDepData.EffUsageBusObj = false;
							} else if (lCriteria.pointedObjectBasicType.equals("Configuration Feature")) {
								lAddIt = false;
							} else if (lCriteria.pointedObjectBasicType.equals("Milestone Holder")) {
								lAddIt = false;
							} else {
								lDepData.EffUsageBusObj = true;
								// Models reached through criteria are remembered so that the
								// dictionary loop below does not add a second dependency to the
								// same model.
								if (lCriteria.pointedObjectBasicType.equals("Model") && !lDictionaries.contains(lCriteria.pointedObjectPhysicalID)) {
									lDictionaries.add(lCriteria.pointedObjectPhysicalID);
								}
							}
							if (lAddIt) {
								ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID hash map ("+lCriteria.pointedObjectBasicType+") : "+lDepData.toString());
								lDeps.add(lDepData);
							}
						}
					}
				}
				
				// Adds one Model dependency per dictionary not already covered. For example, if
				// criteria point at model M1 and the dictionaries are [M1, M2, M2], only M2 is
				// added here, and only once.
				for (String lDictionaryDepPID : (List<String>) lInstanceExpression.listOfOrderedCriteriaDictionaries) {
					if (!lDictionaries.contains(lDictionaryDepPID)) {
						ConfigNavERDependencyData lDepData = new ConfigNavERDependencyData();
						lDepData.EffUsageTarget = lDictionaryDepPID;
						lDepData.EffUsageTargetType = "Model";
						lDepData.EffUsageBusObj = true;
						ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries : "+lDepData.toString());
						lDeps.add(lDepData);
						lDictionaries.add(lDictionaryDepPID);
					}
				}
	
				lEffUsageDataPerInstance.put(lInstPID, lDeps);
			}
		}	
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return lEffUsageDataPerInstance;
	}
	
	/**
	 * Compute the named effectivities dependencies to create for all the instances in the given list
	 * @param iInstances : list of instances PIDs for which we have to compute the effectivity usage dependencies
	 * @param iInstancesExpressionsMap : map containing the expressions of all the instances 
	 * @return map containing the list of named effectivities dependencies data for each instance
	 * @throws Exception
	 */
	private HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> computeNamedEffectivitiesDependencies(StringList iInstances, Map<String, ExpressionCfgData> iInstancesExpressionsMap) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeNamedEffectivitiesDependencies");
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> lEffUsageDataPerInstance = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();

		int iInstancesCount = iInstances.size();
		for (int i = 0; i < iInstancesCount; i++) {
			String lInstPID = iInstances.get(i);
			
			ExpressionCfgData lInstanceExpression  = iInstancesExpressionsMap.get(lInstPID);
			if (lInstanceExpression != null) {
				List lDeps = new ArrayList();
				// Named dependencies come from listOfOrderedImpactingCriteria, not from the
				// ordered criteria used for effectivity usage. The target type is the pointed
				// object's basic type, and EffUsageBusObj is left as constructed.
				if (lInstanceExpression.listOfOrderedImpactingCriteria.size() > 0) {
					for (String lACCUUID : (List<String>) lInstanceExpression.listOfOrderedImpactingCriteria) {
						ConfigGenericNavigationData lCriteria = listOfCriteria.get(lACCUUID);
						if (lCriteria != null) {
							ConfigNavERDependencyData lDepData = new ConfigNavERDependencyData();
							lDepData.EffUsageTarget = lCriteria.pointedObjectPhysicalID;
							lDepData.EffUsageTargetType = lCriteria.pointedObjectBasicType; 
							ConfigTrace.Trace("ConfigExpressionModeler", "Adding future dependency : "+lDepData.toString());
							lDeps.add(lDepData);
						}
					}
				}
				lEffUsageDataPerInstance.put(lInstPID, lDeps);	
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return lEffUsageDataPerInstance;
	}
	
	/**
	 * Compare the list of existing dependencies with the list of the new dependencies to create
	 * @param iInstances : list of instances PIDs for which we have to compare the dependencies
	 * @param iExistingDependencies : existing dependencies of the given instances
	 * @param iNewDependencies : dependencies to create for the same instances
	 * @param oListOfDependenciesToCreate : dependencies to create for all the instances (only the ones which are not existing)
	 * @param oListOfDependenciesToDelete : dependencies to delete for all the instances (the ones that are obsolete)
	 * @throws Exception
	 */
	private void compareDependencies(StringList iInstances, HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> iExistingDependencies, HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> iNewDependencies, HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> oListOfDependenciesToCreate, HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> oListOfDependenciesToDelete) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "compareDependencies");

		int iInstancesCount = iInstances.size();
		for (int i = 0; i < iInstancesCount; i++) {
			String lInstPID = iInstances.get(i);
			
			List<ConfigNavERDependencyData> lExistingDeps = null;
			if (iExistingDependencies != null) lExistingDeps = iExistingDependencies.get(lInstPID);
			
			List<ConfigNavERDependencyData> lNewDeps = iNewDependencies.get(lInstPID);
			// No new expression: the stored expression is not rewritten, so its relationships stay.
			if (lNewDeps == null) continue;
			
			List<ConfigNavERDependencyData> lDepsToCreate = new ArrayList<ConfigNavERDependencyData>();
			List<ConfigNavERDependencyData> lDepsToDelete = new ArrayList<ConfigNavERDependencyData>();
			
			compareDependenciesForOneInstance(lExistingDeps, lNewDeps, lDepsToCreate, lDepsToDelete);
			
			// Every instance with a new expression gets an entry in both outputs, possibly an empty
			// list; the delete and create steps do nothing for empty lists.
			oListOfDependenciesToCreate.put(lInstPID, lDepsToCreate);
			oListOfDependenciesToDelete.put(lInstPID, lDepsToDelete);
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Compare the list of existing dependencies with the list of the new dependencies to create
	 * @param iExistingDependencies : existing dependencies of one instance
	 * @param iNewDependencies : dependencies to create for the same instance
	 * @param oDepsToCreate : dependencies to create for this instance (only the ones which are not existing)
	 * @param oDepsToDelete : dependencies to delete for this instance (the ones that are obsolete)
	 * @throws Exception
	 */
	private void compareDependenciesForOneInstance(List<ConfigNavERDependencyData> iExistingDependencies, List<ConfigNavERDependencyData> iNewDependencies, List<ConfigNavERDependencyData> oDepsToCreate, List<ConfigNavERDependencyData> oDepsToDelete) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "compareDependenciesForOneInstance");
		
		// A null list means the instance was not part of the existing-instances lookup. An
		// instance that was looked up but has no relationship gets an empty list instead and goes
		// through the comparison, which then only creates.
		if (iExistingDependencies == null) { // there is no effectivity on this instance so all the new one above have to be created.
			ConfigTrace.Trace("ConfigExpressionModeler", "No existing dependency, all the new ones have to be created");
			if (iNewDependencies != null) oDepsToCreate.addAll(iNewDependencies);
			
		} else {

			// 1/ Look for existing dependency to delete.

			int lNewDepsCount = iNewDependencies.size();
			// Matching uses EffUsageTarget alone and ignores the type. Existing {A, B} and new {B,
			// C} give A to delete and C to create, while the relationship to B is kept untouched.
			// Both maps are used as sets, so a null get means absent.
			HashMap<String,String> lNewDepsPerPointedObjectPID = new HashMap<String,String>(lNewDepsCount);
			for (int j = 0 ; j < lNewDepsCount ; j++) {
				ConfigNavERDependencyData lNewDep = iNewDependencies.get(j);
				lNewDepsPerPointedObjectPID.put(lNewDep.EffUsageTarget, lNewDep.EffUsageTarget);
			}


			int lExistingDepsCount = iExistingDependencies.size();
			for (int j = 0 ; j < lExistingDepsCount ; j++) {
				ConfigNavERDependencyData lExistingDep = iExistingDependencies.get(j);
				String lCreatedDepPID = lNewDepsPerPointedObjectPID.get(lExistingDep.EffUsageTarget);
				if (lCreatedDepPID == null) { // this dependency has to be deleted
					ConfigTrace.Trace("ConfigExpressionModeler", "Existing dependency to delete : "+lExistingDep.toString());
					oDepsToDelete.add(lExistingDep);
				}
			}

			// 2/ Look for new dependency to create.
			
			lExistingDepsCount = iExistingDependencies.size();
			HashMap<String,String> lExistingDepsPerPointedObjectPID = new HashMap<String,String>(lExistingDepsCount);
			for (int j = 0 ; j < lExistingDepsCount ; j++) {
				ConfigNavERDependencyData lExistingDep = iExistingDependencies.get(j);
				lExistingDepsPerPointedObjectPID.put(lExistingDep.EffUsageTarget, lExistingDep.EffUsageTarget);
			}


			lNewDepsCount = iNewDependencies.size();
			for (int j = 0 ; j < lNewDepsCount ; j++) {
				ConfigNavERDependencyData lNewDep = iNewDependencies.get(j);
				String lExistingDepPID = lExistingDepsPerPointedObjectPID.get(lNewDep.EffUsageTarget);
				if (lExistingDepPID == null) { // this dependency has to be created
					ConfigTrace.Trace("ConfigExpressionModeler", "New dependency to create : "+lNewDep.toString());
					oDepsToCreate.add(lNewDep);
				}
			}
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Deletes the dependencies that are defined in the list for each instance.
	 * @param iDependenciesToDelete : list of dependencies to delete for all the instances defined in the map
	 * @throws Exception
	 */
	private void deleteOldDependencies(HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> iDependenciesToDelete) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteOldDependencies");
		for (String lInstPID : iDependenciesToDelete.keySet()) {

			List<ConfigNavERDependencyData /*deps*/> lDepsToDelete = iDependenciesToDelete.get(lInstPID);
			if (lDepsToDelete != null) {
				int lDepsToDeleteCount = lDepsToDelete.size();
				if (lDepsToDeleteCount > 0) {
					String[] lPIDList = new String[lDepsToDeleteCount];
					for (int j = 0 ; j < lDepsToDeleteCount ; j++) {
						// In the full-recompute mode these PIDs come from existing relationships.
						// In the partial-loader mode they are filled in by
						// findAndDeleteDependencies and can be unset.
						lPIDList[j] = lDepsToDelete.get(j).EffUsagePID;
					}
					deleteDependencies(lPIDList);
				}
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");	
	}

	/**
	 * Deletes the dependencies which PIDs are provided in input parameter
	 * @param iDeps : array of dependencies PIDs
	 * @throws Exception
	 */
	private void deleteDependencies(String[] iDeps) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteDependencies");

		if (iDeps != null) ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to delete : "+iDeps.length);
		else ConfigTrace.Trace("ConfigExpressionModeler", "no dependency to delete");
		
		if (iDeps != null) {

			List<String> lOrientedDeps = new ArrayList<String>();

			ConfigTrace.Trace("ConfigExpressionModeler", "We are about to delete the following relationships IDs: ");

			for (int i=0 ; i<iDeps.length ; i++) {
				ConfigTrace.Trace("ConfigExpressionModeler", "   " + iDeps[i]);
				// Null PIDs are dropped. If none remain, neither the RPE flag nor the disconnect
				// happens.
				if (iDeps[i] == null) {
					ConfigTrace.Trace("ConfigExpressionModeler", "We found an element equal to null. Cleaning it from the array");
				} else {
					lOrientedDeps.add(iDeps[i]);
				}
			}

			// Set the RPE flag allowing the effectivity usage deletion before disconnecting the relationships
			if (!lOrientedDeps.isEmpty()) {
				// Set only when at least one relationship will actually be disconnected.
				PropertyUtil.setRPEValue(context, "MX_ALLOW_EFFECTIVITY_USAGE_DELETE", "true", false);
				DomainRelationship.disconnect(context, (String[])lOrientedDeps.toArray(new String[0]), false);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}


    /**
     * Creates the dependencies provided as input for all the instances defined in the map, based on their target (business object or relationship)
     * @param iDependenciesToCreate : list of dependencies to create for all the instances defined in the map
     * @throws Exception
     */
    private void createDependencies(HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> iDependenciesToCreate) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createDependencies");

		for (String lInstPID : iDependenciesToCreate.keySet()) {
			List<ConfigNavERDependencyData /*deps*/> lDepsToCreate = iDependenciesToCreate.get(lInstPID);
			String sReturn;
			int lDepsToCreateCount = lDepsToCreate.size();
			ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to create for instance "+lInstPID+" : "+lDepsToCreateCount);
			for (ConfigNavERDependencyData lDepToCreate : lDepsToCreate) {
				// EffUsageBusObj chooses between the "to" form for an object target and the
				// "torel" form for a relationship target. Every relationship gets usage index 0,
				// and the returned physicalid is only traced.
				if (lDepToCreate.EffUsageBusObj) { // the target of the dependency is a business object
					ConfigTrace.Trace("ConfigExpressionModeler", "- bo. executing "+sCmdEUfromrelto+" with "+RELATIONSHIP_EFFECTIVITY_USAGE+" % "+lInstPID+" % "+lDepToCreate.EffUsageTarget+" % "+ATTRIBUTE_EFFECTIVITY_USAGE_INDEX+" % 0");
					sReturn = MqlUtil.mqlCommand(context, sCmdEUfromrelto, true, new String[]{RELATIONSHIP_EFFECTIVITY_USAGE, lInstPID, lDepToCreate.EffUsageTarget, ATTRIBUTE_EFFECTIVITY_USAGE_INDEX, "0", "physicalid","|"});
					ConfigTrace.Trace("ConfigExpressionModeler", "- bo. result : "+sReturn);
				} else { // the target of the dependency is a relationship (configuration option)
					ConfigTrace.Trace("ConfigExpressionModeler", "- rel. executing "+sCmdEUfromreltorel+" with "+RELATIONSHIP_EFFECTIVITY_USAGE+" % "+lInstPID+" % "+lDepToCreate.EffUsageTarget+" % "+ATTRIBUTE_EFFECTIVITY_USAGE_INDEX+" % 0");
					sReturn = MqlUtil.mqlCommand(context, sCmdEUfromreltorel, true, new String[]{RELATIONSHIP_EFFECTIVITY_USAGE, lInstPID, lDepToCreate.EffUsageTarget, ATTRIBUTE_EFFECTIVITY_USAGE_INDEX, "0", "physicalid","|"});
					ConfigTrace.Trace("ConfigExpressionModeler", "- rel. result : "+sReturn);
				}
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
	
	/**
	 * Creates the named effectivities dependencies defined in the input parameter for all the instances
	 * @param iNamedDependenciesToCreate : list of named effectivities dependencies to create for all the instances defined 
	 * @throws Exception
	 */
	private void createNamedEffectivitiesDependencies(HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> iNamedDependenciesToCreate) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "createNamedEffectivitiesDependencies");
		for (String lInstPID : iNamedDependenciesToCreate.keySet()) {
			List<ConfigNavERDependencyData /*deps*/> lDepsToCreate = iNamedDependenciesToCreate.get(lInstPID);
			int lDepsToCreateCount = lDepsToCreate.size();
			ConfigTrace.Trace("ConfigExpressionModeler", "number of named effectivities dependencies to create for instance "+lInstPID+" : "+lDepsToCreateCount);
			
			if (lDepsToCreateCount > 0) {
				// Connections are created as the User Agent. The context is pushed only when the
				// instance has something to create, and popped after that instance's loop.
				ContextUtil.pushContext(context, PropertyUtil.getSchemaProperty(context,"person_UserAgent"),"","");
				try {
				for (ConfigNavERDependencyData lDepToCreate : lDepsToCreate) {
					ConfigTrace.Trace("ConfigExpressionModeler", "add connection $1 fromrel $2 to $3 $4 $5");
					ConfigTrace.Trace("ConfigExpressionModeler", RELATIONSHIP_NAMED_EFFECTIVITY_USAGE+" / "+lInstPID+" / "+lDepToCreate.EffUsageTarget+" / "+ATTRIBUTE_EFFECTIVITY_USAGE_INDEX+" / 0");
					// Named effectivity targets always use the "to" form, so each EffUsageTarget
					// here must be a business object PID. The usage index is set to 0, as in
					// createDependencies.
					MqlUtil.mqlCommand(context, "add connection $1 fromrel $2 to $3 $4 $5", new String[]{RELATIONSHIP_NAMED_EFFECTIVITY_USAGE, lInstPID, lDepToCreate.EffUsageTarget, ATTRIBUTE_EFFECTIVITY_USAGE_INDEX, "0"});
				}
				} finally {
				ContextUtil.popContext(context);
				}
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
    /**
     * Constructor
     * @param iContext : database context
     */
    public ConfigNavManageERListOfDependencies(Context iContext) {
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavManageERListOfDependencies");
        this.context = iContext;
    	ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    
    /**
     * In this mode, only criteria marked toCreate or toDelete become dependencies, and nothing is
     * compared with existing relationships. listOfCriteria is not read, so this overload fits the
     * one-argument constructor.
     */
    public void manageERDependencies(StringList iInstances, ConfigPartialLoaderInstanceCriteriaMap iInstanceCriteriaMap) throws Exception {
    	ConfigTrace.TraceIn("ConfigExpressionModeler", "manageERDependencies");
		
    	HashMap<String /* instPID */, HashSet<ConfigPartialLoaderCriteriaData>> listOfCriteriaPerInstance = iInstanceCriteriaMap.getListOfCriteriaPerInstance();
    	HashMap<String /* crit. PID */,Object> lListOfCriteria = iInstanceCriteriaMap.getListOfCriteriaData();
    	
		// Create the dependencies hash maps 
		
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> lDepsToCreateData = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> lDepsToDeleteData = new HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>>();
		
    	// Compute all the model dependency to create or delete
		
		int nbInst = iInstances.size();
	    for (int i=0 ; i<nbInst ; i++) {
			String lInstPID = iInstances.get(i);
			
			List<ConfigNavERDependencyData /*deps*/> lDepsToCreate = new ArrayList<ConfigNavERDependencyData /*deps*/>();
			List<ConfigNavERDependencyData /*deps*/> lDepsToDelete = new ArrayList<ConfigNavERDependencyData /*deps*/>();

			HashSet<ConfigPartialLoaderCriteriaData> lNewCriteria = listOfCriteriaPerInstance.get(lInstPID);
			if (lNewCriteria != null) {
				Iterator itrCritToCreate = lNewCriteria.iterator(); 
				while (itrCritToCreate.hasNext()) {
					
					ConfigPartialLoaderCriteriaData currentCriteria = (ConfigPartialLoaderCriteriaData)itrCritToCreate.next();
					
					if (currentCriteria != null && (currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toDelete || currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toCreate)) {
						ConfigNavERDependencyData lNewDepData = new ConfigNavERDependencyData();
						boolean lAddIt = false;
						
						ConfigTrace.Trace("ConfigExpressionModeler", "currentCriteria.physicalID : "+currentCriteria.physicalID);
						Object lData = lListOfCriteria.get(currentCriteria.physicalID);
						
						// Models target modelPID, and configuration options target the CFCOLinkPID
						// relationship with EffUsageBusObj false. Features get no dependency, and
						// any other model item targets itemPID. Criteria data that is missing or
						// of another class produces nothing.
						if (lData != null && lData instanceof modelData) { // the criteria is a model
							lNewDepData.EffUsageTarget = ((modelData)lData).modelPID;
							lAddIt = true;
							ConfigTrace.Trace("ConfigExpressionModeler", "found a Model");
						} else if (lData != null && lData instanceof modelItemData) { // the current criteria is a model item
							if (((modelItemData)lData).itemType.equals("Configuration Feature")) { // case of the features, no dependency added
								lAddIt = false;
								ConfigTrace.Trace("ConfigExpressionModeler", "found a Configuration Feature");
							} else if (((modelItemData)lData).itemType.equals("Configuration Option")) { // case of the configuration options
								lNewDepData.EffUsageTarget = ((modelItemData)lData).CFCOLinkPID;
								lNewDepData.EffUsageBusObj = false;
								lAddIt = true;
								ConfigTrace.Trace("ConfigExpressionModeler", "found a Configuration Option");
							} else { // others (business objects from a model)
								lNewDepData.EffUsageTarget = ((modelItemData)lData).itemPID;
								lAddIt = true;
								ConfigTrace.Trace("ConfigExpressionModeler", "found a "+((modelItemData)lData).itemType+" with PID : "+lNewDepData.EffUsageTarget);
							}
						}

						if (lAddIt) {
							// Add it to the dependencies map
							if (currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toDelete) {
								lDepsToDelete.add(lNewDepData);
							} else if (currentCriteria.status == ConfigPartialLoaderCriteriaStatus.toCreate) {
								lDepsToCreate.add(lNewDepData);
							}
						}
					}
				}
			}			
			
			// Only instances with something to do get an entry, so the steps below query and touch
			// no other instance.
			if (lDepsToCreate.size() > 0) lDepsToCreateData.put(lInstPID, lDepsToCreate);
			if (lDepsToDelete.size() > 0) lDepsToDeleteData.put(lInstPID, lDepsToDelete);
		}
		
		// Then create the new EUs
		
		createDependencies(lDepsToCreateData);
		
		// Finally search and delete the EUs marked as toDelete
		// The ef usage PIDs are not kept in the instance-criteria, so we have to get them back,
		// using the criteria PIDs toDelete.  
		
		findAndDeleteDependencies(lDepsToDeleteData);
		
    	ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /**
	 * Finds the effectivity usage relationships matching the given dependencies of each instance and deletes them
	 * @param iDepsToDelete : dependencies to delete for each instance
	 * @throws Exception
	 */
	private void findAndDeleteDependencies(HashMap<String /*instPID*/, List<ConfigNavERDependencyData /*deps*/>> iDepsToDelete) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "findAndDeleteDependencies");
		
		HashMap<String /*EF usage PID*/,String /*inst PID*/> lordependencyPerEFUPID = new HashMap<String /*EF usage PID*/,String /*inst PID*/>();

		StringList lEFUsagePIDList = new StringList(); // list of all the expression relationships PID
		
		HashMap<String /*inst PID*/,HashMap<String /*EF Usage Target*/,ConfigNavERDependencyData /*deps*/>> lDepsToDeletePerInstance = new HashMap<String /*inst PID*/,HashMap<String /*EF Usage Target*/,ConfigNavERDependencyData /*deps*/>>();
		
		// Builds frommid[EU|name=='EU']. using the effectivity usage type; the selectable name is
		// appended for each query.
		StringBuffer sbWhereClause = new StringBuffer();
		sbWhereClause.append("frommid[");
		sbWhereClause.append(RELATIONSHIP_EFFECTIVITY_USAGE);
		sbWhereClause.append("|name=='");
		sbWhereClause.append(RELATIONSHIP_EFFECTIVITY_USAGE);
		sbWhereClause.append("'].");

		// Get all the EU related to iDepsToDelete criteria
		
		for (String lInstPID : iDepsToDelete.keySet()) {

			List<ConfigNavERDependencyData /*deps*/> lDepsToDelete = iDepsToDelete.get(lInstPID);
			
			// build the map with all deps to delete per instance
			if (lDepsToDelete != null) {
				HashMap<String /*EF Usage Target*/,ConfigNavERDependencyData /*deps*/> lDepsToDeletePerEfUsageTarget = new HashMap<String /*EF Usage Target*/,ConfigNavERDependencyData /*deps*/>();
				
				int lDepsToDeleteCount = lDepsToDelete.size();
				for (int j = 0 ; j < lDepsToDeleteCount ; j++) {
					ConfigNavERDependencyData lDep = lDepsToDelete.get(j);
					// Keyed by target, so of two dependencies with the same target only the last
					// is kept.
					if (lDep != null) lDepsToDeletePerEfUsageTarget.put(lDep.EffUsageTarget, lDep);
				}

				lDepsToDeletePerInstance.put(lInstPID, lDepsToDeletePerEfUsageTarget);
			}
			
            String sCmdConnection = "print connection $1 select $2 dump $3";
            String sRelationships = sbWhereClause.toString()+"physicalid";
            // One query per instance with deletions, listing all of its effectivity usage
            // relationships whatever their target.
            String sReturn = MqlUtil.mqlCommand(context, sCmdConnection, new String[]{lInstPID, sRelationships,"|"});
			ConfigTrace.Trace("ConfigExpressionModeler", sCmdConnection+" with "+lInstPID+" % "+sRelationships);
			ConfigTrace.Trace("ConfigExpressionModeler", "sResult : "+sReturn);
			    		
			HashMap<String /*obj PID*/,String /*Expression PID*/> lEFUsagePIDPerObjPID = new HashMap<String /*obj PID*/,String /*Expression PID*/>();
			
            if (sReturn != null && sReturn.length() > 0) 
            {
                StringTokenizer sTokenizer = new StringTokenizer(sReturn,"|");
                while (sTokenizer.hasMoreTokens())
                {
                	String lEFUsagePID = sTokenizer.nextToken();
                	lEFUsagePIDList.add(lEFUsagePID);
                	
                	// Records the owning instance of each relationship so that the batch result
                	// below can be routed back to it.
                	lordependencyPerEFUPID.put(lEFUsagePID,lInstPID);
                }
            }
		}

		String[] lEFUsagePIDArray = (String[]) lEFUsagePIDList.toArray(new String[0]);
		ConfigTrace.Trace("ConfigExpressionModeler", "number of relationshipPIDs : "+lEFUsagePIDArray.length);
		
		HashMap<String /*dependencyPID*/,ConfigNavERDependencyData /*deps*/> lDataPerDepsPID = new HashMap<String /*dependencyPID*/,ConfigNavERDependencyData /*deps*/>();
		
		StringList objSelect = new StringList();
		objSelect.add("physicalid");
		objSelect.add("to.physicalid");
		objSelect.add("to.type");
		objSelect.add("torel.physicalid");
		objSelect.add("torel.type");
		
		RelationshipWithSelectList lRelUsagesWithSelect = Relationship.getSelectRelationshipData(context ,lEFUsagePIDArray, objSelect);
		int nb = lRelUsagesWithSelect.size();
		for (int i=0 ; i<nb ; i++) {
			RelationshipWithSelect lRelationshipData = (RelationshipWithSelect)lRelUsagesWithSelect.getElement(i);
			String lPID = lRelationshipData.getSelectData("physicalid");
			String lToPID = lRelationshipData.getSelectData("to.physicalid");
			String lToType = lRelationshipData.getSelectData("to.type");
			String lToRelPID = lRelationshipData.getSelectData("torel.physicalid");
			String lToRelType = lRelationshipData.getSelectData("torel.type");
			ConfigTrace.Trace("ConfigExpressionModeler", "dependency PID : "+lPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to pid      : "+lToPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to type     : "+lToType);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel pid   : "+lToRelPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel type  : "+lToRelType);
			
			// The lookup goes through the owning instance first, so a target shared by two
			// instances updates the dependency of the right instance.
			String lInstPID = lordependencyPerEFUPID.get(lPID);
			
			if (lInstPID != null) {
				HashMap<String /*EF Usage Target*/,ConfigNavERDependencyData /*deps*/> lDepsToDeletePerEfUsageTarget = lDepsToDeletePerInstance.get(lInstPID);
				
				if (lDepsToDeletePerEfUsageTarget != null) {
					// A relationship ending on a business object is matched on to.physicalid.
					// Otherwise it ends on a relationship, such as a configuration option link,
					// and is matched on torel.physicalid, mirroring the targets chosen in
					// manageERDependencies.
					if (lToPID != null && !lToPID.isEmpty()) {
						ConfigNavERDependencyData lDepToDelete = lDepsToDeletePerEfUsageTarget.get(lToPID);
						if (lDepToDelete != null) {
							lDepToDelete.EffUsagePID = lPID;
							ConfigTrace.Trace("ConfigExpressionModeler", "updating existing dependency to delete (tophysicalid) : "+lDepToDelete.toString());
						}
					} else {
						ConfigNavERDependencyData lDepToDelete = lDepsToDeletePerEfUsageTarget.get(lToRelPID);
						if (lDepToDelete != null) {
							lDepToDelete.EffUsagePID = lPID;
							ConfigTrace.Trace("ConfigExpressionModeler", "updating existing dependency to delete (torelphysicalid) : "+lDepToDelete.toString());
						}
					}
				}
			}
		}
		// The dependency objects passed here are the same ones whose EffUsagePID was filled in
		// above, so the delete uses the relationship PIDs found by the query. A dependency that
		// matched no relationship keeps the PID it was built with, and deleteDependencies drops
		// null entries.
		deleteOldDependencies(iDepsToDelete);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
    
}
