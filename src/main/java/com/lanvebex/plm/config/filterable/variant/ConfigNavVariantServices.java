package com.lanvebex.plm.config.filterable.variant;

import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.calnera.apps.domain.util.MqlUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Helpers that read model, model version and xRevision allocation data for configured navigation.
 * Each call traces entry and exit under the ConfigExpressionModeler key.
 */
public class ConfigNavVariantServices {
	private static String traceKey = "ConfigExpressionModeler";

	/**
	 * constructor of this class
	 */
	public ConfigNavVariantServices(){
		// The constructor holds no state and only traces, so instances can be created freely.
		ConfigTrace.TraceIn(traceKey, "ConfigNavVariantServices");
		ConfigTrace.TraceOut(traceKey);
	}

	// ========================================================================
	/**
	 * given an exposed object pid,
	 * 1/ find out if it is attached to xRevision graph
	 * 2/ obtain the list of models it is attached to
	 * 
	 * note that in TP&R world it makes sense to focus only on 1 model or 1 version
	 * of model but in xRevision world a given xRevision element can be allocated to
	 * multiple models/model versions. So need to handle multiple models/model version
	 * 
	 * @param context
	 * @param exposedObjectPID
	 * @param Models
	 * @return
	 */
	public String getAttachedObjects(Context context, String exposedObjectPID, Set<String> Models) throws Exception{
		ConfigTrace.TraceIn(traceKey, "getAttachedObjects");
		
		String xRevisionGraphMasterPID = null;
		// get the passed in kinOf Model or kindOf Reference
		StringList busSelectables = new StringList();
		busSelectables.add("physicalid"); 
		busSelectables.add("type"); 
		busSelectables.add("from["+xRevisionStrings.relxRevisionContext+"]");
		busSelectables.add("from["+xRevisionStrings.relxRevisionContext+"].to.physicalid" );
		// IRPC
		busSelectables.add("attribute[PLMReference.V_hasConfigContext]");	
		// ER+Derivation
		busSelectables.add("from[Configuration Context]"); 
		busSelectables.add("from[Configuration Context].to.physicalid"); 
		// path 
		busSelectables.add("from.paths[Configuration Context].path.element[0]");

		BusinessObjectWithSelectList BOWSL = null;
		StringList objectIds = new StringList();
		objectIds.add(exposedObjectPID);
		boolean isPromoteConnection = false;
		BOWSL = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelectables, isPromoteConnection);

		int nbObjects = BOWSL.size();
		for(int i=0;i<nbObjects;i++){
			BusinessObjectWithSelect bws = (BusinessObjectWithSelect)BOWSL.getElement(i);
			String objectPID         = bws.getSelectData("physicalid");				
			String objectType        = bws.getSelectData("type");		
			String xRevisionGraphMasterExist = bws.getSelectData("from["+xRevisionStrings.relxRevisionContext+"]");
			xRevisionGraphMasterPID  = bws.getSelectData("from["+xRevisionStrings.relxRevisionContext+"].to.physicalid");
			String hasIRPCModels     = bws.getSelectData("attribute[PLMReference.V_hasConfigContext]");
			String hasERModels       = bws.getSelectData("from[Configuration Context]");
			StringList listOfContextModels    = bws.getSelectDataList("from[Configuration Context].to.physicalid");
			StringList listOfMatchingPathData = bws.getSelectDataList("from.paths[Configuration Context].path.element[0]");
			// An empty select value means no xRevision graph, and it is turned into null so
			// callers test only for null. The value returned is the one from the last row read,
			// and only one id is queried.
			if(null != xRevisionGraphMasterPID && xRevisionGraphMasterPID.isEmpty()){xRevisionGraphMasterPID = null;}
			ConfigTrace.Trace(traceKey, "Reference " + objectPID + " (" + objectType + ") has xRevision graph : " + xRevisionGraphMasterExist + " xRevision graph PID : " + xRevisionGraphMasterPID);
			ConfigTrace.Trace(traceKey, "                                           has IRPC Models : " + hasIRPCModels + "   has ER Models : " + hasERModels);
			ConfigTrace.Trace(traceKey, "                                           has path Models : " + listOfMatchingPathData);
			
			// Sources are tried in a fixed order: the IRPC flag first, then Configuration Context
			// targets, then Configuration Context paths. Only the first source that has data adds
			// to Models, so a reference with both IRPC and Configuration Context only reports its
			// VPMCfgContext models.
			if(null != hasIRPCModels && hasIRPCModels.equalsIgnoreCase("TRUE")) {
				ConfigTrace.Trace(traceKey, "The reference has at least one Model attached with VPMCfgContext");
				retrieveModelsFromReference(context, objectPID, Models);
			} else if (listOfContextModels != null && listOfContextModels.size()>0) {
				ConfigTrace.Trace(traceKey, "The reference has at least one Model attached with Configuration Context");
				Models.addAll(listOfContextModels);
			} else if (null != listOfMatchingPathData && listOfMatchingPathData.size()>0) {
				ConfigTrace.Trace(traceKey, "The reference has at least one Model attached with path");
				// this maybe complicated because path data is 
				// physicallId,type,physicalId,type,physicalId,type
				// we need to pick only model elements
				for (int k=0;(k<listOfMatchingPathData.size());k++) {
					// Only entries with at least three comma-separated fields add a model, and the
					// value at index 2 is the one taken. For example, "x,y,z" adds "z". Shorter
					// entries are skipped without error.
					String actualModelPath = listOfMatchingPathData.get(k);
					String[] justModels = actualModelPath.split(",");
					if (justModels!= null && justModels.length>=3) {
						// types are not returned (but we know the 2nd element is the physicalId of the model)
						Models.add(justModels[2]);
					}
				}
			}
		}
		ConfigTrace.TraceOut(traceKey);
		return xRevisionGraphMasterPID;
	}
	/**
	 * retrieve VPMCfgContext attached to the passed in reference (which can hold several models/model versions)
	 * in OOTB, we can only open 1 Model at a time, however in xRevision world, cross model traceability is allowed
	 * so here consider the latter case to construct a unique list
	 * 
	 * @param context
	 * @param referencePID
	 * @param Models
	 * @throws Exception
	 */
	private void retrieveModelsFromReference(Context context, String referencePID, Set<String> Models) throws Exception {
		ConfigTrace.TraceIn(traceKey, "retrieveModelsFromReference");
		// first obtain the VPMCfgContext physical id
		String[] onePIDForWhereClause = new String[1];
		onePIDForWhereClause[0] = referencePID;
		// construct the where clause on physicalid and matchlist operator
		ConfigConfigurationsServices ccs = new ConfigConfigurationsServices();
		// The where clause is built on physicalid with a match list, so the same helper serves one
		// id here and many ids in the second query.
		StringBuffer whereClauseForMatchList = ccs.buildWhereClauseForQueryWithMatchlist("physicalid", onePIDForWhereClause);
		// temp query bus PLMReference * * where <physicalid matchlist> select from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid physicalid dump %
		String attachedProvidesSelect = new String("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
		String physicalidSelect = new String("physicalid");
		String objectType = new String("PLMReference");
		String objectName = new String("*");
		String objectRev = new String("*");
		
		ConfigTrace.Trace(traceKey, "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7 #" + objectType + "#" +objectName + "#" +objectRev + "#" +whereClauseForMatchList.toString() + "#" +attachedProvidesSelect + "#" +physicalidSelect + "#%" );
		String strQueryResultFull = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7", true, new String[] {objectType, objectName, objectRev  ,whereClauseForMatchList.toString(), attachedProvidesSelect, physicalidSelect, "%"});

		ConfigTrace.Trace(traceKey, "refQueryFull : " + strQueryResultFull);
		// An empty result means no VPMCfgContext is owned by the reference. This aborts the whole
		// lookup rather than returning no models.
		if(strQueryResultFull.isEmpty()) {
			ConfigTrace.TraceOut(traceKey);
			throw new Exception("ERROR: Unable to find contexts attached to the references");
		}
		List<String> listOfVPMCfgContexts = new ArrayList<String>();
		// to keep track
		Map<String,String> mapOfModelsPerReference = new HashMap<String,String>();
		String[] lines = strQueryResultFull.split("\n");
		for (String lineResult : lines) {
			if( lineResult == null || lineResult.isEmpty() ) continue;
			String[] row = lineResult.split("%");
			int nbOfFields = row.length;
			// Rows are split from the end because the selected values follow type, name and
			// revision. The last field is the reference physicalid and the one before it is the
			// VPMCfgContext physicalid.
			String refPhysicalIdFound       = row[nbOfFields-1];
			String modelPhysicalIdFound     = row[nbOfFields-2];
			listOfVPMCfgContexts.add(modelPhysicalIdFound);
			// The map is keyed by context id, so a context found on several rows keeps the
			// reference from the last row. It is used only for tracing in the second query.
			mapOfModelsPerReference.put(modelPhysicalIdFound, refPhysicalIdFound);
			ConfigTrace.Trace(traceKey, "");
			ConfigTrace.Trace(traceKey, "Reference physical id     : " + refPhysicalIdFound);
			ConfigTrace.Trace(traceKey, "VPMCfgContext physical id : " + modelPhysicalIdFound);
		}

		// All contexts found above are looked up in a single query instead of one query per
		// context.
		StringBuffer whereClauseForMatchListMultipleValues = ccs.buildWhereClauseForQueryWithMatchlist("physicalid", listOfVPMCfgContexts.toArray( new String[listOfVPMCfgContexts.size()] ) );
		// temp query bus VPMCfgContext * * where $whereClauseForMatchListMultipleValues select paths[SemanticRelation].path.element[0].physicalid paths[SemanticRelation].path.element[0].type physicalid dump %
		String bringAllModelsConnectedToAllVPMCfgContexts = "paths[SemanticRelation].path.element[0].physicalid";
		String bringWhatTypesWereFoundConnectedToAllVPMCfgContexts = "paths[SemanticRelation].path.element[0].type";
		String lastWhatPIDWasFoundConnectedToAllVPMCfgContexts = "physicalid";
		objectType = new String("VPMCfgContext");

		ConfigTrace.Trace(traceKey, "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8 #" + objectType + "#" +objectName + "#" +objectRev + "#" +whereClauseForMatchListMultipleValues.toString() + "#" +bringAllModelsConnectedToAllVPMCfgContexts + "#" + bringWhatTypesWereFoundConnectedToAllVPMCfgContexts + "#" + lastWhatPIDWasFoundConnectedToAllVPMCfgContexts + "#%" );
		String strQueryResultFull2 = MqlUtil.mqlCommand(context,"temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8",new String[] {objectType, objectName, objectRev  ,whereClauseForMatchListMultipleValues.toString(), bringAllModelsConnectedToAllVPMCfgContexts, bringWhatTypesWereFoundConnectedToAllVPMCfgContexts, lastWhatPIDWasFoundConnectedToAllVPMCfgContexts, "%"});

		ConfigTrace.Trace(traceKey, "queryContextsResult : " + strQueryResultFull2);

		String[] lines2 = strQueryResultFull2.split("\n");
		for (String lineResult2 : lines2) {
			if( lineResult2 == null || lineResult2.isEmpty() ) continue;
			String[] row2 = lineResult2.split("%");
			int nbOfFields = row2.length;
			String modelPhysicalIdFound     = row2[nbOfFields-1];
			String refPhysicalIdFound = mapOfModelsPerReference.get(modelPhysicalIdFound);
			ConfigTrace.Trace(traceKey, "");
			ConfigTrace.Trace(traceKey, "Reference physical id     : " + refPhysicalIdFound);
			ConfigTrace.Trace(traceKey, "VPMCfgContext physical id : " + modelPhysicalIdFound);
			// start at index 3
			boolean stopAddingPids = false;
			// Fields from index 3 onward are added as model ids until the first one that
			// isKindOfType reports as a kind of Model. With dump % the path element ids come
			// before the type values, so that value marks where the ids end. For example, a row of
			// type%name%rev%pidA%pidB%Model%Model%ctxPid adds pidA and pidB.
			for (int index=3;index<nbOfFields&&!stopAddingPids;++index) {
				String foundMatchingModelPID = row2[index];
				// check the type by looking at each path not by looking at type inside the path because this may not work if type is abstract (then some company can decide to publish path having type = some implementation )
				boolean isModel = false;
				if (ConfigInfraDicoAccess.isKindOfType(context,foundMatchingModelPID,"Model")) {
					ConfigTrace.Trace(traceKey, "we need to stop adding model pids because we found a type");
					isModel = true;
				}
				if (isModel) {
					stopAddingPids = true;
				} else {
					Models.add(foundMatchingModelPID);
					ConfigTrace.Trace(traceKey, "  attached Model physical id : " + foundMatchingModelPID);
				}
			}
		}

		ConfigTrace.TraceOut(traceKey);
	}
	/**
	 * obtain Graph Master object starting by a list of PIDs and use API to get the internal graph representation 
	 * 
	 * @param context
	 * @param xRevGraphMasterPID
	 * @return
	 * @throws Exception
	 */
	public IxRevisionGraphMaster getGraphMaster(Context context, String xRevGraphMasterPID) throws Exception {
		ConfigTrace.TraceIn(traceKey, "getGraphMaster");
		Set<String> listOfGraphMasterPIDs = new HashSet<String>();
		listOfGraphMasterPIDs.add(xRevGraphMasterPID);
		// Only one graph master id is requested. Map.get returns null when the factory returned no
		// entry for that id, so callers must handle a null graph.
		Map<String, ?> listOfMaps = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphMasters(context, listOfGraphMasterPIDs);
		// take the element registered for the requested PID
		IxRevisionGraphMaster graphMasterGraph = (IxRevisionGraphMaster) listOfMaps.get(xRevGraphMasterPID);
		ConfigTrace.TraceOut(traceKey);
		return graphMasterGraph;
	}
	
	/**
	 * for a given object id (exposed object - kindof Reference), retrieve the list of models
	 * (this API will be called on a Reference after finding out which Graph master the reference is attached to)
	 * 
	 * 2 cases: 
	 * a) you have models attached and the old w/s has shared the state
	 * b) you have model version(s) attached and the old w/s has NOT open the data and so has NOT shared the state
	 * 
	 * return list of physical ID.
	 * @param context
	 * @param exposedObjectPID
	 * @return
	 */
	public Set<String> getModelVersions(Context context, String exposedObjectPID, Map<String, String> mMVFilterForms, boolean excludeFrozenModelVersions) throws Exception {
		ConfigTrace.TraceIn(traceKey, "getModelVersions");
		// BrowseServiceCommon is resolved by name at run time, so this method throws if that class
		// or its getPolicyStates(Context, String, String, boolean) method is not on the classpath.
		// The state list is fetched again on every call.
		Class<?> cls=Class.forName("com.lanvebex.enovia.cfggovbrowseservice.BrowseServiceCommon");
		Method method;
		StringList frozen;
		method = cls.getMethod("getPolicyStates",Context.class, String.class, String.class, boolean.class);
		frozen=(StringList)method.invoke(null,context, "policy_Product", "state_Review", true);

		Set<String> listOfModelVersionPIDs = new HashSet<String>();
		// get the passed in kinOf Model or kindOf Reference
		StringList busSelectables = new StringList();
		busSelectables.add("from[Main Product].to.physicalid");
		busSelectables.add("from[Main Product].to.current");
		busSelectables.add("from[Main Product].to.attribute[Filter Compiled Form]");	
		busSelectables.add("from[Products].to.physicalid");
		busSelectables.add("from[Products].to.current");
		busSelectables.add("from[Products].to.attribute[Filter Compiled Form]");
		BusinessObjectWithSelectList BOWSL = null;
		StringList objectIds = new StringList();
		objectIds.add(exposedObjectPID);
		BOWSL = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelectables);

		int nbObjects = BOWSL.size();
		for(int i=0;i<nbObjects;i++){
			BusinessObjectWithSelect bws = (BusinessObjectWithSelect)BOWSL.getElement(i);
			StringList mainMVPID         = bws.getSelectDataList("from[Main Product].to.physicalid");				
			StringList otherMVPIDs       = bws.getSelectDataList("from[Products].to.physicalid");
			ConfigTrace.Trace(traceKey, "mainMVPID   : " + mainMVPID);
			ConfigTrace.Trace(traceKey, "otherMVPIDs : " + otherMVPIDs);
			if (mainMVPID != null && mainMVPID.size()>0) {
				// some MV found for this Reference. need the associated FilterForm, pick what corresponds
				StringList listOfStates = bws.getSelectDataList("from[Main Product].to.current");
				StringList listOfMatchedFilterForms = bws.getSelectDataList("from[Main Product].to.attribute[Filter Compiled Form]");
				// States and filter forms are read at the same index k as the ids. This relies on
				// the three select lists having the same order and length; a shorter list throws
				// IndexOutOfBoundsException.
				for (int k=0;k<mainMVPID.size();k++) {
					String listedMV = mainMVPID.get(k);
					
					String current=listOfStates.get(k);
					if(excludeFrozenModelVersions && (!excludeFrozenModelVersions || !frozen.contains(current))) {
						ConfigTrace.Trace(traceKey, "ignoring Model Version " + listedMV + " as it is frozen");
						continue;
					}
					String currentMatchedFilterForm = listOfMatchedFilterForms.get(k);
					listOfModelVersionPIDs.add(listedMV);
					ConfigTrace.Trace(traceKey, "Model Version PID : " + listedMV + "  Filter Compiled Form : " + currentMatchedFilterForm);
					// A model version reached through both Main Product and Products is put twice.
					// The Products value is written later and wins, while the set keeps a single
					// entry.
					mMVFilterForms.put(listedMV,currentMatchedFilterForm);
				}
			}
			if (otherMVPIDs != null && otherMVPIDs.size()>0 ) {
				// some MV found for this Reference. need the associated FilterForm, pick what corresponds
				StringList listOfStates = bws.getSelectDataList("from[Products].to.current");
				StringList listOfMatchedFilterForms = bws.getSelectDataList("from[Products].to.attribute[Filter Compiled Form]");
				for (int k=0;k<otherMVPIDs.size();k++) {
					String listedMV = otherMVPIDs.get(k);
					String current=listOfStates.get(k);
					if(excludeFrozenModelVersions && (!excludeFrozenModelVersions || !frozen.contains(current))) {
						ConfigTrace.Trace(traceKey, "ignoring Model Version " + listedMV + " as it is frozen");
						continue;
					}
					String currentMatchedFilterForm = listOfMatchedFilterForms.get(k);
					listOfModelVersionPIDs.add(listedMV);
					ConfigTrace.Trace(traceKey, "Model Version PID : " + listedMV + "  Filter Compiled Form : " + currentMatchedFilterForm);
					mMVFilterForms.put(listedMV,currentMatchedFilterForm);
				}
			}
		}
		ConfigTrace.TraceOut(traceKey);
		return listOfModelVersionPIDs;
	}
	/**
	 * Do not insert MV from a frozen Model
	 * @param context
	 * @param listOfModelVersionPIDs
	 * @param mMVFilterForms
	 * @param excludeFrozenModelVersions
	 * @return
	 * @throws Exception
	 */
	public Set<String> filterModelVersions(Context context, Set<String> listOfModelVersionPIDs, Map<String, String> mMVFilterForms, boolean excludeFrozenModelVersions) throws Exception {
		ConfigTrace.TraceIn(traceKey, "filterModelVersions");
		// Same reflective state lookup as getModelVersions, repeated on every call.
		Class<?> cls=Class.forName("com.lanvebex.enovia.cfggovbrowseservice.BrowseServiceCommon");
		Method method;
		StringList frozen;
		method = cls.getMethod("getPolicyStates",Context.class, String.class, String.class, boolean.class);
		frozen=(StringList)method.invoke(null,context, "policy_Product", "state_Review", true);

		Set<String> listOfFilteredModelVersionPIDs = new HashSet<String>();
		StringList listOfPidsToGet = new StringList();
		// The set is copied into a StringList because the select API takes a StringList. Each
		// returned row describes one model version.
		listOfPidsToGet.addAll(listOfModelVersionPIDs);
		// get the passed in kinOf Model or kindOf Reference
		StringList busSelectables = new StringList();
		busSelectables.add("physicalid"); 
		busSelectables.add("current"); 
		busSelectables.add("attribute[Filter Compiled Form]");	
		BusinessObjectWithSelectList BOWSL = null;
		BOWSL = BusinessObject.getSelectBusinessObjectData(context, listOfPidsToGet, busSelectables);

		int nbObjects = BOWSL.size();
		for(int i=0;i<nbObjects;i++){
			
			BusinessObjectWithSelect bws = (BusinessObjectWithSelect)BOWSL.getElement(i);
			StringList outMVPIDs       = bws.getSelectDataList("physicalid");				
			ConfigTrace.Trace(traceKey, "outMVPIDs   : " + outMVPIDs);
			if (outMVPIDs != null && outMVPIDs.size()>0) {
				// some MV found for this Reference. need the associated FilterForm, pick what corresponds
				StringList listOfStates = bws.getSelectDataList("current");
				StringList listOfMatchedFilterForms = bws.getSelectDataList("attribute[Filter Compiled Form]");
				for (int k=0;k<outMVPIDs.size();k++) {
					String listedMV = outMVPIDs.get(k);
					
					String current=listOfStates.get(k);
					if(excludeFrozenModelVersions && (!excludeFrozenModelVersions || !frozen.contains(current))) {
						ConfigTrace.Trace(traceKey, "ignoring Model Version " + listedMV + " as it is frozen");
						continue;
					}
					String currentMatchedFilterForm = listOfMatchedFilterForms.get(k);
					listOfFilteredModelVersionPIDs.add(listedMV);
					ConfigTrace.Trace(traceKey, "Model Version PID : " + listedMV + "  Filter Compiled Form : " + currentMatchedFilterForm);
					mMVFilterForms.put(listedMV,currentMatchedFilterForm);
				}
			}
		}
		ConfigTrace.TraceOut(traceKey);
		return listOfFilteredModelVersionPIDs;
	}
	// ========================================================================
	/**
	 * is the passed in object a Model or Reference ?
	 * 
	 * @param context
	 * @param exposedObjectPID
	 * @return
	 */
	public boolean isModel(Context context, String exposedObjectPID) throws Exception {
		ConfigTrace.TraceIn(traceKey, "isModel");
		// the returned value by default
		boolean answerBoolean = false;
		// get the passed in kinOf Model or kindOf Reference
		StringList busSelectables = new StringList();
		busSelectables.add("type.kindof[Model]");	
		BusinessObjectWithSelectList BOWSL = null;
		StringList objectIds = new StringList();
		objectIds.add(exposedObjectPID);
		boolean isPromoteConnection = false;
		BOWSL = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelectables, isPromoteConnection);

		int nbObjects = BOWSL.size();
		for(int i=0;i<nbObjects;i++){
			BusinessObjectWithSelect bws = (BusinessObjectWithSelect)BOWSL.getElement(i);
			String isKindOfModel         = bws.getSelectData("type.kindof[Model]");
			if (null != isKindOfModel && !isKindOfModel.isEmpty() && isKindOfModel.equalsIgnoreCase("TRUE")) {
				ConfigTrace.Trace(traceKey, "the object " + exposedObjectPID + " is a Model");
				answerBoolean = true;
			}
		}
		ConfigTrace.TraceOut(traceKey);
		return answerBoolean;
	}
	// ========================================================================
	/**
	 * Return the effectivity computed on allocation
	 * @param context
	 * @param graphPID
	 * @param targetObjectIdEffectivity
	 * @param listOfNonAllocatedFilterForms
	 * @throws Exception
	 */
	public void retrieveAllocations(Context context, String graphPID, Map<String,String> targetObjectIdEffectivity, List<String> listOfNonAllocatedFilterForms) throws Exception {
		ConfigTrace.TraceIn(traceKey, "retrieveAllocations");	
		StringList busSelectables = new StringList();
		busSelectables.add("to["+xRevisionStrings.relRevToMaster+"].from.physicalid");
		busSelectables.add("to["+xRevisionStrings.relRevToMaster+"].from." + xRevisionStrings.FilterCompiledFormRead);
		busSelectables.add("to["+xRevisionStrings.relRevToMaster+"].from.from["+xRevisionStrings.relxRevisionAllocation+"]");
		busSelectables.add("from["+xRevisionStrings.relComputedAllocation+"]." + xRevisionStrings.targetPIDAttrRead);
		busSelectables.add(		   "from["+xRevisionStrings.relComputedAllocation+"].attribute[UnifiedEffectivity.EffCompiledForm]");
		BusinessObjectWithSelectList BOWSL = null;
		StringList objectIds = new StringList();
		objectIds.add(graphPID);
		boolean isPromoteConnection = false;
		BOWSL = BusinessObject.getSelectBusinessObjectData(context, objectIds, busSelectables, isPromoteConnection);
		int nbObjects = BOWSL.size();
		for(int i=0;i<nbObjects;i++){
			BusinessObjectWithSelect bws = (BusinessObjectWithSelect)BOWSL.getElement(i);
			StringList listOfxRevPIDs       = bws.getSelectDataList("to["+xRevisionStrings.relRevToMaster+"].from.physicalid");
			StringList listOfxRevCFs        = bws.getSelectDataList("to["+xRevisionStrings.relRevToMaster+"].from." + xRevisionStrings.FilterCompiledFormRead);
			StringList listOfxRevAllocs     = bws.getSelectDataList("to["+xRevisionStrings.relRevToMaster+"].from.from["+xRevisionStrings.relxRevisionAllocation+"]");
			StringList listOfCompAllocs     = bws.getSelectDataList("from["+xRevisionStrings.relComputedAllocation+"]."		+ xRevisionStrings.targetPIDAttrRead);
			StringList listOfCompAllocCFs   = bws.getSelectDataList("from["+xRevisionStrings.relComputedAllocation+"].attribute[UnifiedEffectivity.EffCompiledForm]");
			ConfigTrace.Trace(traceKey, "listOfxRevPIDs         : " + listOfxRevPIDs);
			ConfigTrace.Trace(traceKey, "listOfxRevCFs          : " + listOfxRevCFs);
			ConfigTrace.Trace(traceKey, "listOfxRevAllocs       : " + listOfxRevAllocs);
			ConfigTrace.Trace(traceKey, "listOfCompAllocTargets : " + listOfCompAllocs);
			ConfigTrace.Trace(traceKey, "listOfCompAllocCFs     : " + listOfCompAllocCFs);
			// Revision entries are read only when the id, filter form and allocation lists have
			// equal sizes. Otherwise this block is skipped and no filter form is reported as
			// non-allocated.
			if (listOfxRevPIDs != null && listOfxRevCFs != null && listOfxRevAllocs != null && 
				listOfxRevPIDs .size() == listOfxRevCFs .size() &&
				listOfxRevPIDs .size() == listOfxRevAllocs.size()) {
				for(int j=0;j<listOfxRevPIDs.size();j++) {
 					String listedxRevPID   = listOfxRevPIDs.get(j);
					String listedxRevCF    = listOfxRevCFs .get(j);
					String listedxRevAlloc = listOfxRevAllocs.get(j);
					// compare as String
					if (null != listedxRevAlloc && !listedxRevAlloc.equalsIgnoreCase("TRUE")) {
						ConfigTrace.Trace(traceKey, "xRevision element " + listedxRevPID + " is not allocated");
						listOfNonAllocatedFilterForms.add(listedxRevCF);
					}
				}
			}
			// Computed allocations are read only when targets and effectivities pair up one to
			// one. A target listed twice keeps its last effectivity in the map.
			if (null != listOfCompAllocs && null != listOfCompAllocCFs && listOfCompAllocs.size() == listOfCompAllocCFs.size() ) {
				for(int k=0;k<listOfCompAllocs.size();k++) {
					String currentAllocTargetPID = listOfCompAllocs.get(k);
					String currentAllocCF        = listOfCompAllocCFs.get(k);
					ConfigTrace.Trace(traceKey, "Target Model Version PID " + currentAllocTargetPID + " with allocation effectivity " + currentAllocCF);
					targetObjectIdEffectivity.put(currentAllocTargetPID,currentAllocCF);
				}
			}

		}

		ConfigTrace.TraceOut(traceKey);
	}
}
