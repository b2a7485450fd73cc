/*
 * Keeps the effectivity usage connections that go from one relationship instance, identified by
 * its physical id, to the criteria its configuration expression refers to. Desired dependencies
 * are computed from the expression data. Ordered criteria resolve to business objects or, for
 * Configuration Options, to one incoming relationship; requested dictionaries become Model
 * targets, and named effectivity criteria become targets with index "1" that are created as the
 * user agent. updateDependencies reads the existing connections of both relationship kinds,
 * compares them with the desired ones by target only, disconnects the obsolete ones and then
 * creates the missing ones, while createDependencies creates every desired one without comparing.
 * Resolved and unresolvable criteria are cached in two static maps shared by every instance, and
 * all cache access runs under the lock taken in computeDependencies.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/**
 * The Class ConfigERDependencyManager.
 */
public class ConfigERDependencyManager {
	
	/**
	 * Physical id of the relationship instance that is the fromrel end of every dependency created
	 * here, and the connection printed when existing dependencies are looked up.
	 */
	private String instancePID = null;
		
	
	// Command for creating a dependency to a business object
    private String sCmdEUfromrelto = "add connection $1 fromrel $2 to $3 $4 $5 select $6 dump $7";
	
	// Command for creating a dependency to a relationship
	private String sCmdEUfromreltorel = "add connection $1 fromrel $2 torel $3 $4 $5 select $6 dump $7";
	
	private String sCmdEC = "add connection $1 fromrel $2 to $3 ";
	

	/**
	 * Schema names resolved once when the class loads and used as relationship and attribute names
	 * in every MQL command below.
	 */
	private static final String RELATIONSHIP_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_EffectivityUsage");
	private static final String RELATIONSHIP_NAMED_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage");
	private static final String ATTRIBUTE_EFFECTIVITY_USAGE_INDEX = PropertyUtil.getSchemaProperty("attribute_EffectivityUsageIndex");
	private static final String RELATIONSHIP_EFFECTIVITY_CONTEXT = PropertyUtil.getSchemaProperty("relationship_EffectivityContext");
	
	// Known ordered criteria UUIDs, with the physical ID and type of the object to depend on
	private static HashMap listOfCriteria = new HashMap(200);
	// Ordered criteria UUIDs which were not found; only the UUID is kept
	private static HashMap listOfUnusedCriteria = new HashMap(200);
	
		
	/**
	 * Cache entry for a resolved criterion: physicalID and type describe the dependency target,
	 * which is an object or, for a Configuration Option, the chosen incoming relationship;
	 * basicType decides how a cache hit is turned into a dependency.
	 */
	private class criteriaNavigation {
		public String physicalID = null;
		public String type = null;
		public String basicType = null;
		public String pathToModelPhysicalID = null;
	}
	

	/**
	 * Instantiates a new config ER dependency manager.
	 *
	 * @param instancePID
	 *            the instance physical id
	 */
	public ConfigERDependencyManager(String instancePID) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigERDependencyManager");
		this.instancePID = instancePID;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	

	/**
	 * Delete all the dependencies of the instance.
	 *
	 * @param context
	 *            the context
	 * @return true
	 * @throws Exception
	 *             the exception
	 */
	public boolean deleteAllDependencies(Context context) throws Exception {
		// Removes both relationship kinds; findAllDependencies returns null when none exist, which
		// deleteDependencies treats as nothing to do. ret is never changed, so the method returns
		// true or throws.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteAllDependencies");
		boolean ret = true;
		
		String[] deps = findAllDependencies(context, RELATIONSHIP_EFFECTIVITY_USAGE);
		deleteDependencies(context, deps);

		deps = findAllDependencies(context, RELATIONSHIP_NAMED_EFFECTIVITY_USAGE);
		deleteDependencies(context, deps);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return ret;
	}
	
	
	
	// Step 1:  Find all the relationship ids attached to the managed instance with the relationshipName
	
	private String[] findAllDependencies(Context ictx,String relationshipType) throws Exception{
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "findAllDependencies");

		ConfigTrace.Trace("ConfigExpressionModeler", "finding dependencies of type : " + relationshipType);

		String sResult = null;
		// Builds the filter name=='<relationshipType>' that narrows the frommid select to
		// connections of that relationship name.
		StringBuffer sbuff = new StringBuffer();
		sbuff.append("name==\'");
		sbuff.append(relationshipType);
		sbuff.append("\'");

		// Prints the instance connection and selects the ids of the connections of the given type
		// that start from it, dumped as one string joined by '|', e.g. "r1|r2".
		sResult = MqlUtil.mqlCommand(ictx,"print connection $1 select $2 dump $3",new String[]{instancePID,"frommid["+relationshipType+"|"+sbuff.toString()+"].id","|"});
		ConfigTrace.Trace("ConfigExpressionModeler", "print connection $1 select $2 dump $3 with "+instancePID+" % "+"frommid["+relationshipType+"|"+sbuff.toString()+"].id" );		
		ConfigTrace.Trace("ConfigExpressionModeler", "sResult : "+sResult);		
		
		String[] effUsageIDs = null;
		// A null or empty result leaves effUsageIDs null rather than an empty array; every caller
		// tests for null.
		if (sResult != null && sResult.length() > 0) {
			// StringTokenizer skips empty tokens, so countTokens matches the number of ids filled
			// in the loop; "r1|r2" gives {"r1","r2"}.
			StringTokenizer st = new StringTokenizer(sResult, "|");
			effUsageIDs = new String[st.countTokens()];
			int i = 0;
			while( st.hasMoreTokens() ) {
				String effUsageID = st.nextToken();
				effUsageIDs[i] = effUsageID;
				ConfigTrace.Trace("ConfigExpressionModeler", "   found relationship with id : "+effUsageID );		
			    i++;			
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return effUsageIDs;
	}



	
	// Step 2 : From the relationship ids of all the discovered dependencies, retrieve all the needed attributes
		
	private List<ConfigERDependencyData> getDependenciesData(Context ictx, String[] relationshipIds,String relationshipType) throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getDependenciesData");

		// A null id array, as returned by findAllDependencies when nothing exists, gives null
		// rather than an empty list; compareDependencies reads null as no existing dependency.
		if(relationshipIds==null){
			ConfigTrace.Trace("ConfigExpressionModeler", "no relationship to retrieve");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}
		
		ConfigTrace.Trace("ConfigExpressionModeler", "number of relationshipIds : "+relationshipIds.length);
		List<ConfigERDependencyData> deps = new ArrayList<ConfigERDependencyData>();
		// Both ends are selected because a dependency points either to a business object (to.*) or
		// to a relationship (torel.*); the branch below tests to.physicalid first and falls back
		// to torel.
		StringList busSelect = new StringList();
		busSelect.add("id");
		busSelect.add("attribute["+ATTRIBUTE_EFFECTIVITY_USAGE_INDEX+"]");
		busSelect.add("to.physicalid");
		busSelect.add("to.type");
		busSelect.add("torel.physicalid");
		busSelect.add("torel.type");
		
		  // One batched query for all relationship ids; each result row is read through the same
		  // select strings listed above.
		  RelationshipWithSelectList results = Relationship.getSelectRelationshipData(ictx, relationshipIds, busSelect);
		  
		  int len = results.size();
	      for (int i = 0; i < len; i++) {
	    	  RelationshipWithSelect result = (RelationshipWithSelect) results.getElement(i);
	    	 
	    	  String _relId= result.getSelectData("id");
	    	  String _idx= result.getSelectData("attribute["+ATTRIBUTE_EFFECTIVITY_USAGE_INDEX+"]");
	    	  String _pointtophysid = result.getSelectData("to.physicalid");
	    	  String _pointtotype = result.getSelectData("to.type");
	    	  String _pointtorelphysid = result.getSelectData("torel.physicalid");
	    	  String _pointtorefrom = result.getSelectData("torel.type");
	    	  

	    		ConfigTrace.Trace("ConfigExpressionModeler", "dependency id : "+_relId);
	    		ConfigTrace.Trace("ConfigExpressionModeler", "   index                : "+_idx);
	    			
	    		ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to pid      : "+_pointtophysid);
		    	ConfigTrace.Trace("ConfigExpressionModeler", "   pointing to type     : "+_pointtotype);
		    		
		    	ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel pid   : "+_pointtorelphysid);
		    	ConfigTrace.Trace("ConfigExpressionModeler", "   pointing torel type  : "+_pointtorefrom);
					 
	    	// EffUsageID keeps the connection id, which is what deleteDependencies needs if this
	    	// dependency turns out to be obsolete.
	    	ConfigERDependencyData data = new ConfigERDependencyData();
	    	data.EffUsageID = _relId;
	    	// A non-empty to.physicalid marks a business object target; EffUsageBusObj is not set
	    	// in this branch.
	    	if (_pointtophysid!=null && !_pointtophysid.isEmpty()) {
	    		data.EffUsageTarget = _pointtophysid;
	    		// Only EffectivityUsage connections keep the real target type; for any other
	    		// relationship type the fixed label "ChangeAction basic type" is stored, the same
	    		// label computeNamedEffectivitiesDependencies gives the new named ones.
	    		if (relationshipType.equals(RELATIONSHIP_EFFECTIVITY_USAGE)) {
	    			data.EffUsageTargetType = _pointtotype;
	    		} else {
	    			data.EffUsageTargetType = "ChangeAction basic type";
	    		}
	    			data.EffUsageIndex = _idx;	
	    		
	    	} else {	
	    		// Otherwise the target is a relationship whose physical id and type come from
	    		// torel, and the dependency is flagged as not pointing to a business object.
	    		data.EffUsageTarget = _pointtorelphysid;
	    		data.EffUsageTargetType = _pointtorefrom;
	    		data.EffUsageIndex = _idx;
	    		data.EffUsageBusObj=false;
	    	}
			
	    	ConfigTrace.Trace("ConfigExpressionModeler", "Adding existing dependency : "+data.toString());

	    	deps.add(data);
		}		
	      
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return deps;
	}
	
	
	// Step 3 : Delete the given dependencies
		
	private void deleteDependencies(Context ictx, String[] effUsageIDs) throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteDependencies");
		
		if(effUsageIDs!=null){
			ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to delete : "+effUsageIDs.length);
		}else{
			ConfigTrace.Trace("ConfigExpressionModeler", "no dependency to delete");
		}
		
		// The RPE flag MX_ALLOW_EFFECTIVITY_USAGE_DELETE is set on the context before all given
		// ids are disconnected in one call; nothing in this method clears it afterwards.
		if(effUsageIDs!=null){
			PropertyUtil.setRPEValue(ictx, "MX_ALLOW_EFFECTIVITY_USAGE_DELETE", "true", false);
			DomainRelationship.disconnect(ictx, effUsageIDs,false);
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	
	// Higher level API to update dependencies and keep those already existing
	public String updateDependencies(Context contextWrapper, IConfigExpressionServices.ExpressionCfgData rawData,boolean hasExistingEffectivities) throws Exception{
		// Existing dependencies are read only when the caller says the instance already has an
		// effectivity; with false, any connections that do exist are neither read nor deleted.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "updateDependencies");
		
		
		ConfigTrace.Trace("ConfigExpressionModeler","Dependencies from instance : " + instancePID);
		ConfigTrace.Trace("ConfigExpressionModeler","Are there existing dependencies to find : " + hasExistingEffectivities);

		// With hasExistingEffectivities false both existing lists stay null, so
		// compareDependencies marks every computed dependency for creation and nothing is deleted.
		List<ConfigERDependencyData> existingDeps = null;
		List<ConfigERDependencyData> existingDepsOfNamedEffectivities = null;
		
		if (hasExistingEffectivities) {
			ConfigTrace.Trace("ConfigExpressionModeler","The instance already has an effectivity, so there are existing dependencies to check");
			String[] deps = this.findAllDependencies(contextWrapper,RELATIONSHIP_EFFECTIVITY_USAGE);
			existingDeps = getDependenciesData(contextWrapper,deps,RELATIONSHIP_EFFECTIVITY_USAGE);
			
			deps = this.findAllDependencies(contextWrapper,RELATIONSHIP_NAMED_EFFECTIVITY_USAGE);
			existingDepsOfNamedEffectivities = getDependenciesData(contextWrapper,deps,RELATIONSHIP_NAMED_EFFECTIVITY_USAGE);
		} 

		// The desired state is computed after the existing one is read; computeDependencies may
		// query the database and fill the static caches on the way.
		List<ConfigERDependencyData> depsData = computeDependencies(contextWrapper, rawData);
		List<ConfigERDependencyData> depsDataOfNamedEffectivities = computeNamedEffectivitiesDependencies(contextWrapper, rawData);			
		
		List<ConfigERDependencyData> depsDataToCreate = new ArrayList<ConfigERDependencyData>();
		List<ConfigERDependencyData> depsDataToDelete = new ArrayList<ConfigERDependencyData>();
		// Each relationship kind is compared separately, so a target held as EffectivityUsage does
		// not satisfy a NamedEffectivityUsage dependency, or the reverse.
		compareDependencies(existingDeps, depsData, depsDataToCreate, depsDataToDelete);

		List<ConfigERDependencyData> depsDataToCreateOfNamedEffectivities = new ArrayList<ConfigERDependencyData>();
		List<ConfigERDependencyData> depsDataToDeleteOfNamedEffectivities = new ArrayList<ConfigERDependencyData>();
		compareDependencies(existingDepsOfNamedEffectivities, depsDataOfNamedEffectivities, depsDataToCreateOfNamedEffectivities, depsDataToDeleteOfNamedEffectivities);

		String[] deps;
		
		// Obsolete connections are disconnected before any new ones are created, each kind in one
		// batch built from the EffUsageID values.
		int nbDepsToDelete = depsDataToDelete.size();
		if (nbDepsToDelete > 0) {
			deps = new String[nbDepsToDelete];
			for (int i=0; i< nbDepsToDelete; i++){
				deps[i] = depsDataToDelete.get(i).EffUsageID;
			}
			deleteDependencies(contextWrapper, deps);
		}
		
		int nbDepsToDeleteOfNamedEffectivities = depsDataToDeleteOfNamedEffectivities.size();
		if (nbDepsToDeleteOfNamedEffectivities > 0) {
			deps = new String[nbDepsToDeleteOfNamedEffectivities];
			for (int i=0; i< nbDepsToDeleteOfNamedEffectivities; i++){
				deps[i] = depsDataToDeleteOfNamedEffectivities.get(i).EffUsageID;
			}
			deleteDependencies(contextWrapper, deps);
		}
		
		createDependencies(contextWrapper, depsDataToCreate);

		createNamedEffectivitiesDependencies(contextWrapper, depsDataToCreateOfNamedEffectivities);

		// The returned string is fixed, and the string returned by the private createDependencies
		// is not used.
		String rules = new String("Deprecated");
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return rules;

		
	}
	
	/**
	 * Compares by EffUsageTarget only: an existing dependency whose target is also desired is kept
	 * even if its index or type differ. Example: existing targets {A, B} and desired {B, C} put A
	 * in depsDataToDelete and C in depsDataToCreate, leaving B untouched. The two output lists are
	 * appended to, never cleared.
	 */
	private void compareDependencies(List<ConfigERDependencyData> existingDeps, List<ConfigERDependencyData> depsData, List<ConfigERDependencyData> depsDataToCreate, List<ConfigERDependencyData> depsDataToDelete) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "compareDependencies");
		// A null existing list, from no effectivity or no connection found, means every desired
		// dependency is new; depsData itself must not be null.
		if(existingDeps==null){
			ConfigTrace.Trace("ConfigExpressionModeler", "No existing dependency, all the new ones have to be created");
			depsDataToCreate.addAll(depsData);
		} else {
			// Preformat for speeding up the comparison
			int newDepsCount = depsData.size();
			// Maps used as sets: each target maps to itself, so a null get means the target is
			// absent, and duplicate targets collapse into one key.
			HashMap targets = new HashMap(newDepsCount);
			for (int i=0; i< newDepsCount; i++) {
				ConfigERDependencyData dep = depsData.get(i);
				targets.put(dep.EffUsageTarget, dep.EffUsageTarget);
			}

			// Check of the existing ones
			int nbExistingDeps = existingDeps.size();
			for (int i=0; i< nbExistingDeps; i++){
				ConfigERDependencyData depExisting = existingDeps.get(i);
				String target = (String) targets.get(depExisting.EffUsageTarget);
				if (target==null) {							
					ConfigTrace.Trace("ConfigExpressionModeler", "Existing dependency to delete : "+depExisting.toString());
					depsDataToDelete.add(depExisting);
				}
			}

			// Preformat for speeding up the comparison
			int existingDepsCount = existingDeps.size();
			HashMap existingTargets = new HashMap(existingDepsCount);
			for (int i=0; i< existingDepsCount; i++) {
				ConfigERDependencyData dep = existingDeps.get(i);
				existingTargets.put(dep.EffUsageTarget, dep.EffUsageTarget);
			}
			
			// Check of the new ones
			int nbNewDeps = depsData.size();
			// A desired target that appears twice in depsData and not among the existing ones is
			// added once per occurrence, so both copies are created.
			for (int i=0; i< nbNewDeps; i++){
				ConfigERDependencyData depNew = depsData.get(i);
				String existingTarget = (String) existingTargets.get(depNew.EffUsageTarget);
				if (existingTarget==null) {							
					ConfigTrace.Trace("ConfigExpressionModeler", "New dependency to create : "+depNew.toString());
					depsDataToCreate.add(depNew);
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	
	
	// Higher level API : compute the dependencies from the expression data
	// and create them between the ordered criteria and the instance.
	public String createDependencies(Context contextWrapper, IConfigExpressionServices.ExpressionCfgData rawData ) throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "createDependencies");
		ConfigTrace.Trace("ConfigExpressionModeler","Dependencies from instance "+instancePID);
		
		// EffectivityUsage connections are created before NamedEffectivityUsage ones, so an
		// exception in the first call stops the second.
		String rules = createDependencies(contextWrapper, computeDependencies(contextWrapper, rawData));
		createNamedEffectivitiesDependencies(contextWrapper, computeNamedEffectivitiesDependencies(contextWrapper, rawData));

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return rules;
	}
	
	/**
	 * Issues one add connection per dependency from the instance connection, setting
	 * EffectivityUsageIndex to the dependency index. The id printed by the select and dump is only
	 * traced, and the returned string stays empty.
	 */
	private String createDependencies(Context contextWrapper, List<ConfigERDependencyData> dependencies) throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "createDependencies");
		String rules = new String();
		
		ConfigTrace.Trace("ConfigExpressionModeler", "number of dependencies to create : "+dependencies.size());
		for( ConfigERDependencyData _dpd : dependencies) {
								
			String cmdEUFromRelToRes=null;
			// EffUsageBusObj picks the command: both take the same seven arguments in the same
			// order and differ only in 'to' for an object versus 'torel' for a relationship.
			if(_dpd.EffUsageBusObj){
				ConfigTrace.Trace("ConfigExpressionModeler", "1 bo. executing " + sCmdEUfromrelto 
						+ " with " + RELATIONSHIP_EFFECTIVITY_USAGE 
						+ " % " + instancePID  
						+ " % " + _dpd.EffUsageTarget
						+ " % " + ATTRIBUTE_EFFECTIVITY_USAGE_INDEX
						+ " % " + _dpd.EffUsageIndex
						);

				cmdEUFromRelToRes = MqlUtil.mqlCommand(contextWrapper, 
						sCmdEUfromrelto, 
						true, // collectPrinting 
						new String[]{
						RELATIONSHIP_EFFECTIVITY_USAGE, // $1
						instancePID, // $2
						_dpd.EffUsageTarget, // $3 To "pid"
						ATTRIBUTE_EFFECTIVITY_USAGE_INDEX, // $4 attribute[EffectivityUsageIndex]
						_dpd.EffUsageIndex, // $5 index value
						"id", // $6
						"|" // $7 dump separator
						});

				ConfigTrace.Trace("ConfigExpressionModeler", "1 bo. result : "+cmdEUFromRelToRes);

			}else{
				ConfigTrace.Trace("ConfigExpressionModeler", "1 rel. executing " + sCmdEUfromreltorel 
						+ " with " + RELATIONSHIP_EFFECTIVITY_USAGE 
						+ " % " + instancePID  
						+ " % " + _dpd.EffUsageTarget
						+ " % " + ATTRIBUTE_EFFECTIVITY_USAGE_INDEX
						+ " % " + _dpd.EffUsageIndex
						);

				cmdEUFromRelToRes = MqlUtil.mqlCommand(contextWrapper, 
						sCmdEUfromreltorel, 
						true, // collectPrinting 
						new String[]{
						RELATIONSHIP_EFFECTIVITY_USAGE, // $1
						instancePID, // $2
						_dpd.EffUsageTarget, // $3 To "pid"
						ATTRIBUTE_EFFECTIVITY_USAGE_INDEX, // $4 attribute[EffectivityUsageIndex]
						_dpd.EffUsageIndex, // $5 index value
						"id", // $6
						"|" // $7 dump separator
						});

				ConfigTrace.Trace("ConfigExpressionModeler", "1 rel. result : "+cmdEUFromRelToRes);

			}

		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return rules;
	}
	
	/**
	 * Creates NamedEffectivityUsage connections from the instance connection to each target,
	 * always with 'to', never 'torel', and with the index stored in each dependency.
	 */
	private void createNamedEffectivitiesDependencies(Context ictx, List<ConfigERDependencyData> dependenciesToCreate) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "createNamedEffectivitiesDependencies");
		
		int size = dependenciesToCreate.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "number of named effectivities dependencies to create : "+size);

		// Create all those dependency relations as the user agent
		if (size > 0)
		{
			// The context is switched to the user agent only when there is something to create;
			// the finally block pops it even when an MQL call throws, so the caller's user is
			// restored.
			ContextUtil.pushContext(ictx, 
											PropertyUtil.getSchemaProperty(ictx, "person_UserAgent" ), 
											"", 
											"");
			try {
		
			Iterator<ConfigERDependencyData> itCreate = dependenciesToCreate.iterator();
			ConfigERDependencyData iDependencyData = null;
			while (itCreate.hasNext())
			{
				iDependencyData = itCreate.next();
				
				ConfigTrace.Trace("ConfigExpressionModeler", "add connection $1 fromrel $2 to $3 $4 $5");
				ConfigTrace.Trace("ConfigExpressionModeler", RELATIONSHIP_NAMED_EFFECTIVITY_USAGE+ " / "+
											instancePID+ " / "+
											iDependencyData.EffUsageTarget+ " / "+
											ATTRIBUTE_EFFECTIVITY_USAGE_INDEX + " / "+ 
											iDependencyData.EffUsageIndex);

				// Unlike the EffectivityUsage commands, no select or dump is requested and the
				// command result is ignored.
				MqlUtil.mqlCommand(ictx, 
											"add connection $1 fromrel $2 to $3 $4 $5", 
											new String[]{
											RELATIONSHIP_NAMED_EFFECTIVITY_USAGE, // $1
											instancePID, // $2
											iDependencyData.EffUsageTarget, // $3 To "pid"
											ATTRIBUTE_EFFECTIVITY_USAGE_INDEX, // $4 attribute[EffectivityUsageIndex]
											iDependencyData.EffUsageIndex // $5 index value
											});
			}
			
			} finally {
				ContextUtil.popContext(ictx);
			}
		}
		

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
	}
	// Find the order and target of the dependency to create
	private List<ConfigERDependencyData> computeDependencies(Context ictx, IConfigExpressionServices.ExpressionCfgData rawData) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependencies");
		
		List<ConfigERDependencyData> dependencies = null;
		// Both static caches are shared by all instances, so lookup and cache updates run under
		// one lock on listOfCriteria; listOfUnusedCriteria is read and written only inside this
		// lock.
		synchronized (listOfCriteria) {
			dependencies = computeDependenciesNewDeps(ictx, rawData);
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
		return dependencies;
	}
	
	
	// Find the target of the named effectivity dependencies to create; every one gets the index "1"
	
	@SuppressWarnings("unchecked")
	private List<ConfigERDependencyData> computeNamedEffectivitiesDependencies(Context ictx, IConfigExpressionServices.ExpressionCfgData rawData) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeNamedEffectivitiesDependencies");
		
		// Each entry of listOfOrderedImpactingCriteria becomes a dependency exactly as given, with
		// no lookup and no check that it exists; the list must not be null, and an empty list
		// yields an empty result.
		List<ConfigERDependencyData> dependenciesToCreate = new ArrayList<ConfigERDependencyData>();
		// The cast through raw List reads the field as List<String>; a non-String element would
		// raise ClassCastException in the for-each loop below.
		List<String> ordered = (List<String>) (List) rawData.listOfOrderedImpactingCriteria;
		if(ordered.size()>0) {
			for (String criteriaUUID : ordered) {
				ConfigERDependencyData namedDep = new ConfigERDependencyData();
				namedDep.EffUsageTarget = criteriaUUID;
				namedDep.EffUsageTargetType = "ChangeAction basic type";
				namedDep.EffUsageIndex = "1";
				ConfigTrace.Trace("ConfigExpressionModeler", "Named Effectivity Dependency : " + namedDep.toString());
				dependenciesToCreate.add(namedDep);
			}
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
		return dependenciesToCreate;
	}

	


	/**
	 * Builds the EffectivityUsage dependencies in two steps: ordered criteria, resolved from the
	 * cache or by one batched lookup of the unknown ones, then requested dictionaries not already
	 * targeted as a Model. It reads and writes both static caches, so it relies on the lock taken
	 * in computeDependencies.
	 */
	@SuppressWarnings("unchecked")
	private List<ConfigERDependencyData> computeDependenciesNewDeps(Context ictx, IConfigExpressionServices.ExpressionCfgData rawData) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeDependenciesNewDeps");
		
		List<ConfigERDependencyData> dependencies = new ArrayList<ConfigERDependencyData>();
		// Only step 2 increments dependencyindex, so every criterion dependency from step 1
		// carries index "1", and the dictionaries added in step 2 are numbered 1, 2, 3 in order.
		int dependencyindex = 1;
		
		List<String> ordered;
		List<String> dictionaries;
		ConfigERDependencyData dep;
		criteriaNavigation namedDep;

		// models already targeted by a dependency
		List<String> dictionaryList = new ArrayList<String>();
		
		ordered = (List<String>) (List) rawData.listOfOrderedCriteriaUUID;
		dictionaries = (List<String>) (List) rawData.listOfOrderedCriteriaDictionaries;
		
		// Number of ordered UUIDs found in neither cache; it sizes the lookup array, so the
		// counting loop and the filling loop below must apply the same test.
		int targetsCount = 0;

		// step 1 check which of the ordered criteria are known
		
		if(ordered.size()>0) {
			// Count of unknown criteria
			for (String criteriaUUID : ordered) {
				namedDep = (criteriaNavigation) listOfCriteria.get(criteriaUUID);
				if (namedDep==null) {
					boolean existing = listOfUnusedCriteria.get(criteriaUUID)!=null;
					if(!existing){
						ConfigTrace.Trace("ConfigExpressionModeler", "Ordered Criteria UUID "+criteriaUUID+" is unknown");
						targetsCount++;
					}
				}
			}

			// targets stays null when every UUID is cached; the filling loop then never writes to
			// it, because it applies the same test.
			String[] targets = null;
			if (targetsCount > 0) {
				targets = new String[targetsCount];
			}
			int unknownIndex = 0;
			// collect the unknown criteria and create the dependencies to the known ones
			for (String criteriaUUID : ordered) {
				// A known criterion gets its dependency from the cache without a database call; a
				// UUID in the unused cache is skipped and gets no dependency.
				namedDep = (criteriaNavigation) listOfCriteria.get(criteriaUUID);
				if (namedDep==null) {
					boolean existing = listOfUnusedCriteria.get(criteriaUUID)!=null;
					if(!existing){
						targets[unknownIndex]=criteriaUUID;
						unknownIndex++;
					}
					continue;
				}
				dep = new ConfigERDependencyData();
				dep.EffUsageTarget = namedDep.physicalID;
				dep.EffUsageTargetType = namedDep.type;
				dep.EffUsageIndex = Integer.toString(dependencyindex);
				// A cached Configuration Option target is a relationship, so it is later created
				// with torel; a cached Model is recorded so step 2 does not add it again as a
				// dictionary.
				if (namedDep.basicType.equals("Configuration Option")) {
					dep.EffUsageBusObj=false;
				} else {
					dep.EffUsageBusObj=true;
					if (namedDep.basicType.equals("Model") && !dictionaryList.contains(namedDep.physicalID)) {
						dictionaryList.add(namedDep.physicalID);
					}
				}
				ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries hash map (" + namedDep.basicType + ") : " + dep.toString());
				dependencies.add(dep);
			}

			if (targetsCount > 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Looking for "+targetsCount+" unknown criteria");

				StringList namedSelect = new StringList();
				namedSelect.add("physicalid");
				namedSelect.add("type");

				// Physical ids of the found Configuration Option objects, resolved afterwards to
				// one of their incoming relationships.
				StringList coTypesToBeReturned = new StringList();

				// One batched query over all unknown UUIDs; each object returned is classified by
				// its type.
				BusinessObjectWithSelectList dataList = BusinessObject.getSelectBusinessObjectData(ictx, targets, namedSelect);
				
				ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : "+dataList.size());
				// each found object is cached with its physical id and type
				for (int i=0; i<dataList.size(); i++) {
					BusinessObjectWithSelect bws = (BusinessObjectWithSelect) dataList.getElement(i);
					String objPID = bws.getSelectData("physicalid");
					String objType = bws.getSelectData("type");
					
					ConfigTrace.Trace("ConfigExpressionModeler", "objPID : "+objPID+"  objType : "+objType);
					
					// Configuration Option kinds are checked first and deferred; the other kinds
					// are tried in the order Products, Model, Manufacturing Plan, Milestone, and
					// the first match sets basicType.
					if(ConfigInfraDicoAccess.isKindOfType(ictx, objType, "Configuration Option")) {
						coTypesToBeReturned.add(objPID);
					}else{
						// create the dependency to this object
						dep = new ConfigERDependencyData();
						dep.EffUsageTarget = objPID;
						dep.EffUsageTargetType = objType;
						dep.EffUsageIndex = Integer.toString(dependencyindex);
						dep.EffUsageBusObj=true;
						
						boolean targetExists = true;
						
						namedDep = new criteriaNavigation();
						namedDep.physicalID = objPID;
						namedDep.type = objType;
						
						// and its type
						if(ConfigInfraDicoAccess.isKindOfType(ictx, objType, "Products")) {
							namedDep.basicType="Hardware Product";
						} else if(ConfigInfraDicoAccess.isKindOfType(ictx, objType, "Model")) {
							namedDep.basicType="Model";
							if(!dictionaryList.contains(objPID))
							{
								dictionaryList.add(objPID);
							}
						} else if(ConfigInfraDicoAccess.isKindOfType(ictx, objType, "Manufacturing Plan")) {
							namedDep.basicType="Manufacturing Plan";
						} else if(ConfigInfraDicoAccess.isKindOfType(ictx, objType, "Milestone")) {
							namedDep.basicType="Milestone";
						} else {
							ConfigTrace.Trace("ConfigExpressionModeler", "This object is not a Hardware Product (Products), a Model, a Configuration Option, a Manufacturing Plan or a Milestone");
							// An object of any other type gets no dependency and no cache entry,
							// so its UUID is marked unused below.
							targetExists=false;
						}
						
						if(targetExists==true){
							ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID : " + dep.toString());						
							dependencies.add(dep);
							
							// The cache key is the physicalid returned by the query, not the
							// requested UUID; if the two differ, the UUID is still missing from
							// listOfCriteria afterwards.
							listOfCriteria.put(objPID,namedDep);
						}							
					}
					
				}
				
				// the Configuration Options are resolved separately
				if (coTypesToBeReturned.size() > 0) {
					// The returned index equals the one passed in, so step 2 numbering is
					// unchanged.
					dependencyindex = computeNewDependenciesForConfigOptions(ictx, coTypesToBeReturned, dependencies, dependencyindex);
				}
			}
			
			// Any ordered UUID still absent from listOfCriteria is recorded as unused, whether the
			// lookup returned nothing for it, an unhandled type, a Configuration Option without an
			// incoming connection, or an object under a different id. Later calls skip such a UUID
			// in both loops above without querying again, and nothing in this class removes it.
			for (String criteriaUUID : ordered) {
				namedDep = (criteriaNavigation) listOfCriteria.get(criteriaUUID);
				if (namedDep==null) {
					listOfUnusedCriteria.put(criteriaUUID,"unused");
					ConfigTrace.Trace("ConfigExpressionModeler", "Ordered Criteria UUID "+criteriaUUID+" has not been found, it must be a logicalid, it is unused");
				}
			}
		}
		
		// step 2 add all the requested dictionaries which is not already a dependency to an ordered criteria
		for (String _dictionary : dictionaries) {
			if(!dictionaryList.contains(_dictionary)) {
				dep = new ConfigERDependencyData();
				dep.EffUsageTarget = _dictionary;
				dep.EffUsageTargetType = "Model";
				dep.EffUsageIndex = Integer.toString(dependencyindex);
				dep.EffUsageBusObj = true;
				ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaDictionaries : " + dep.toString());
				dependencies.add(dep);
				dictionaryList.add(_dictionary);
				dependencyindex++;
			}
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return dependencies;
	}

	
	/**
	 * For each Configuration Option object, creates a dependency to one incoming "Configuration
	 * Options" relationship and caches it under the object's physicalid. An object without such a
	 * relationship is skipped. Returns dependencyindex unchanged.
	 */
	private int computeNewDependenciesForConfigOptions(Context ictx, StringList coTypesToBeReturned, List<ConfigERDependencyData> dependencies, int dependencyindex) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeNewDependenciesForConfigOptions");
		
		ConfigERDependencyData dep;
		
		int size = coTypesToBeReturned.size();
		// The only caller passes a non-empty list, so this early return acts as a guard.
		if (size==0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "No Configuration Options found");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return dependencyindex;
		}
		
		// Copies the ids into the array form that the batched query takes.
		String[] objects = new String[size];
		int index = 0;
		
		Iterator itr = coTypesToBeReturned.iterator();
		while (itr.hasNext()) {
			objects[index] = (String)itr.next();
			index++;
		}

		StringList namedSelect = new StringList();
		namedSelect.add("physicalid");
		namedSelect.add("type");
		// selectLastCF reads these three select lists by the same position, so an entry at one
		// position is taken to describe the same incoming connection in each list.
		namedSelect.add("to[Configuration Options].physicalid");
		namedSelect.add("to[Configuration Options].type");
		namedSelect.add("to[Configuration Options].from.revision");

		BusinessObjectWithSelectList dataList = BusinessObject.getSelectBusinessObjectData(ictx,objects, namedSelect,false);
		
		String objPID = null;
		String objType = null;
		String relCOPID = null;
		String relCOType = null;
		StringList selCFReturnedVal = null;
		
		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : "+dataList.size());
		for (int i=0; i<dataList.size(); i++) {
			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) dataList.getElement(i);
			objPID = bws.getSelectData("physicalid");
			objType = bws.getSelectData("type");
			
			StringList relCOPIDs = bws.getSelectDataList("to[Configuration Options].physicalid");
			if (relCOPIDs == null || relCOPIDs.isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler", "objPID : "+objPID+" has no incoming Configuration Options connection");
				continue;
			}
			selCFReturnedVal = selectLastCF(relCOPIDs,
												bws.getSelectDataList("to[Configuration Options].type"), 
												bws.getSelectDataList("to[Configuration Options].from.revision")
												);
			// get(0) is the chosen relationship's physical id and get(1) its type.
			relCOPID = (String)selCFReturnedVal.get(0);
			relCOType = (String)selCFReturnedVal.get(1);

			ConfigTrace.Trace("ConfigExpressionModeler", "objPID : "+objPID+"  objType : "+objType+"  relCOPID : "+relCOPID+"  relCOType : "+relCOType);
										
			dep = new ConfigERDependencyData();
			// The dependency points at the relationship, not at the option object, hence
			// EffUsageBusObj false and the torel command.
			dep.EffUsageTarget = relCOPID;
			dep.EffUsageTargetType = relCOType;
			dep.EffUsageIndex = Integer.toString(dependencyindex);
			dep.EffUsageBusObj=false;
			ConfigTrace.Trace("ConfigExpressionModeler", "listOfOrderedCriteriaUUID (Configuration Option) : " + dep.toString());
			dependencies.add(dep);
			
			// and its type
			criteriaNavigation _navigator = new criteriaNavigation();
			_navigator.physicalID=relCOPID;
			_navigator.type=relCOType;
			_navigator.basicType="Configuration Option";
			
			// Cached under the option object's physicalid with basicType "Configuration Option",
			// so a later call resolves that id from the cache to the same relationship without
			// querying.
			listOfCriteria.put(objPID,_navigator);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return dependencyindex;
	}

	// Pick the connection whose "from" object has the highest revision
	private StringList selectLastCF(StringList relCOPIDList, StringList relCOTypeList, StringList relCFRevList) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "selectLastCF");
		
		ConfigTrace.Trace("ConfigExpressionModeler", "relCOPIDList  : "+relCOPIDList);
		ConfigTrace.Trace("ConfigExpressionModeler", "relCOTypeList : "+relCOTypeList);
		ConfigTrace.Trace("ConfigExpressionModeler", "relCFRevList  : "+relCFRevList);
		
		String lastRev = null;
		int index=0;
		StringList result = new StringList();
		
		// A single connection is returned directly, without reading revisions.
		if(relCOPIDList.size()==1 && relCOTypeList.size()==1) {
			result.add((String)relCOPIDList.get(0));
			result.add((String)relCOTypeList.get(0));
		} else {
			// Otherwise the highest revision wins by String.compareTo, which is lexicographic and
			// keeps the first entry on ties: revisions {"B","A","C"} give index 2, while
			// {"9","10"} give index 0 because "10" sorts before "9".
			int size = relCFRevList.size();
			for (int i = 0; i < size; i++) {
				String revision = (String)relCFRevList.get(i);
				
				if (i == 0)
					lastRev = revision;
				else {
					int intRevision = revision.compareTo(lastRev);
					if (intRevision > 0) {
						lastRev = revision;
						index=i;
					}
				}
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "last revision : "+lastRev);
			// The result always has two elements, the relationship physical id and then its type,
			// both taken from the winning position.
			result.add((String)relCOPIDList.get(index));
			result.add((String)relCOTypeList.get(index));
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return result;
	}

}
