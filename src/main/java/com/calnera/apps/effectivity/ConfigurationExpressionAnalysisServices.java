package com.calnera.apps.effectivity;

import com.lanvebex.plm.config.expression.factory.ConfigNavListOfChangeObjectsFactory;
import com.lanvebex.plm.config.expression.itf.ConfigExpressionFactory;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewDictionaryServices;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices.CfgResult;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionBounds;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEvolutionIntervals;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class is used to analyze the content of Configuration Expression.
 */
public class ConfigurationExpressionAnalysisServices implements IConfigurationExpressionAnalysisServices {

	/**
	 * This is the trace channel name passed to ConfigTrace, not a logger object.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";


	/**
	 * This method is used to get main infos about an expression evolution part (EVOLUTION CONFIGURATION).
	 * The method takes as an input a list of physical ids (expression holders) and give as an output the evolution bounds infos per models,
	 * or the error/warning message if there is no bounds.
	 *
	 * @param context the ENOVIA <code>Context</code> object.
	 * @param expressionHolderId {@link String[]} that is the array of the id of the Change Action or Change Order for which the user is looking for bounds.
	 * @param withRange {@link Boolean} false means that user wants to get intervals that would be evolution criteria, true means only version + revision are expected.
	 * @return {@link CfgEvolutionExpressionBoundsInfos} that provides founded bounds for the input or error/warning message if something goes wrong.
	 * @throws An {@link Exception} is thrown if there is an issue.
	 * <li> No expression holder found get bounds for. </li>
	 * <li> Business Object Does Not Exist for one of the physicalid in input expression holders list. </li>
	 * <li> getevolutionExpressionBoundAnalysis is only available for Change Action and Change Order.Not implemented yet for other expression holder types.</li>
	 */
	@Override
	public CfgEvolutionExpressionBoundsInfos getevolutionExpressionBoundAnalysis(Context context,
			String[] expressionHolderId, boolean withRange) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "getevolutionExpressionBoundAnalysis");

		CfgEvolutionExpressionBoundsInfos cfgEvolutionExpressionBoundsInfos = new CfgEvolutionExpressionBoundsInfos();

		try {
			
			// A null or empty array is rejected before any database query.
			if (expressionHolderId == null || expressionHolderId.length < 1) {
				throw new Exception("No expression holder found get bounds for.");
			}

			BusinessObjectWithSelectList businessObjectWithSelectList = null;

			try {
				StringList selectBusinesStmts = new StringList();
				selectBusinesStmts.add("physicalid");
				selectBusinesStmts.add("type.kindof[Change Action]");
				selectBusinesStmts.add("type.kindof[Change Order]");
				// Any failure of the bulk select is reported as a missing object; the original
				// exception is not kept.
				businessObjectWithSelectList = BusinessObject.getSelectBusinessObjectData(context, expressionHolderId, selectBusinesStmts, false);
			} catch (Exception e) {
				ConfigTrace.Trace( LOGGER, "\"Business Object Does Not Exist\" for one of the physicalid in input expression holders list.");
				throw new Exception("\"Business Object Does Not Exist\" for one of the physicalid in input expression holders list.");
			}

			// Objects are matched by their selected physicalid, so the loop does not depend on
			// input order.
			for (int i = 0; i < businessObjectWithSelectList.size(); i++) {

				BusinessObjectWithSelect businessObjectWithSelect = (BusinessObjectWithSelect) businessObjectWithSelectList.getElement(i);

				String piid = businessObjectWithSelect.getSelectData("physicalid");
				// parseBoolean ignores case and returns false for null or any other text, so an
				// unreadable select counts as "not this kind".
				Boolean isAction = Boolean.parseBoolean(businessObjectWithSelect.getSelectData("type.kindof[Change Action]"));
				Boolean isChangeOrder = Boolean.parseBoolean(businessObjectWithSelect.getSelectData("type.kindof[Change Order]"));
				
				if (isAction || isChangeOrder) {

					BusinessObject changeObject = new BusinessObject(piid);
					IApplicabilityExpression applicabilityExpression = ConfigExpressionFactory.initApplicabilityExpression(context, changeObject);

					if (null == applicabilityExpression) {
						ConfigTrace.Trace( LOGGER, "No applicability found for Change Action or Change Order. " + piid);
						// A missing applicability only adds a warning for this id, and the loop
						// goes on to the next holder.
						cfgEvolutionExpressionBoundsInfos.setWarningMessages(piid, "No applicability found for Change Action or Change Order.");
					} else {
					
						// withRange is passed through unchanged to the applicability expression.
						CfgEvolutionBounds cfgEvolutionBounds = applicabilityExpression.getExpressionBoundsForEvolution(context, withRange);
	
						if (cfgEvolutionBounds == null) {
							ConfigTrace.Trace( LOGGER, "There is no Evolution expression. " + piid);
							cfgEvolutionExpressionBoundsInfos.setWarningMessages(piid, "There is no Evolution expression.");
						} else {
	
							// The conversion can throw on an empty or unknown interval, which ends
							// the whole call.
							CfgEvolutionExpressionBounds bounds = getBoundsFromCfgEvolutionBounds(cfgEvolutionBounds);
							cfgEvolutionExpressionBoundsInfos.setExpressionForEvolution(piid, bounds);
						}
					}
					
				} else {
					// A single holder that is neither a Change Action nor a Change Order aborts
					// the whole call, and results already gathered for earlier ids are lost.
					throw new Exception("getevolutionExpressionBoundAnalysis is only available for Change Action and Change Order."
							+ "Not implemented yet for other expression holder types.");
				}

			}
			
		} finally {
			// The finally block keeps TraceOut paired with TraceIn on every exit, including the
			// exceptions above.
			ConfigTrace.TraceOut(LOGGER);
		}

		return cfgEvolutionExpressionBoundsInfos;
	}

	/**
	 * This method is used to get main infos about an expression evolution part (EVOLUTION CONFIGURATION).
	 * The method takes as an input a list of physical ids (Change Actions or Change Orders) and give as an output the evolution bounds infos per models,
	 * or the error/warning messages if there are no bounds to fetch.
	 *
	 * @param context the ENOVIA <code>Context</code> object.
	 * @param cfgChangeIds {@link Set} that is the set of the ids of the Change Actions or Change Orders for which the user is looking for bounds.
	 * @param withRange {@link Boolean} false means that user wants to get intervals that would be evolution criteria, true means only version + revision are expected.
	 * @return {@link CfgEvolutionExpressionBoundsInfos} that provides founded bounds for the input or error/warning messages if something goes wrong.
	 * @throws An {@link Exception} is thrown if there is no change object in the input list.
	 */
	@Override
	public CfgEvolutionExpressionBoundsInfos getEvolutionExpressionBoundAnalysis(Context context,
			Set<String> cfgChangeIds, boolean withRange) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "getEvolutionExpressionBoundAnalysis");

		CfgEvolutionExpressionBoundsInfos cfgEvolutionExpressionBoundsInfos = new CfgEvolutionExpressionBoundsInfos();
		// A null or empty set is an error here, whereas getChangesIntersectingWithFilter returns
		// an empty result for empty input.
		if(cfgChangeIds!=null && !cfgChangeIds.isEmpty()) {
			// The factory takes a List, so the set is copied; the order follows the set's
			// iteration.
			List<String> cfgChangeIdsList = new ArrayList<String>(cfgChangeIds);
			ConfigNavListOfChangeObjectsFactory cfgNavListOfChangeObjectFactory = new ConfigNavListOfChangeObjectsFactory();

			// Keys are change ids; a null value means that change has no applicability and becomes
			// a warning instead of bounds.
			Map<String, CfgEvolutionBounds> cfgBoundsPerChanges = cfgNavListOfChangeObjectFactory.createListOfChangeObjects(context,cfgChangeIdsList).getExpressionBoundsForEvolution(context, withRange);
			for(Map.Entry<String,CfgEvolutionBounds> boundsEntry: cfgBoundsPerChanges.entrySet()) {
				CfgEvolutionBounds cfgEvolutionBounds = boundsEntry.getValue();
				if (cfgEvolutionBounds == null) {
					ConfigTrace.Trace( LOGGER, "There is no applicability for the Change Object PID = " + boundsEntry.getKey());
					cfgEvolutionExpressionBoundsInfos.setWarningMessages(boundsEntry.getKey(), "There is no applicability for this Change Object");
				}
				else {
					ConfigTrace.Trace( LOGGER, "Bounds = " + boundsEntry.getValue());
					CfgEvolutionExpressionBounds bounds = getBoundsFromCfgEvolutionBounds(boundsEntry.getValue());
					cfgEvolutionExpressionBoundsInfos.setExpressionForEvolution(boundsEntry.getKey(), bounds);
				}
			}
		} else {
			// There is no finally block in this method, so the trace is closed here before
			// throwing.
			ConfigTrace.TraceOut(LOGGER);
			throw new Exception("No expression holder found get bounds for.");
		}

		ConfigTrace.TraceOut(LOGGER);
		return cfgEvolutionExpressionBoundsInfos;
	}

	/**
	 * This method is used to transform return values of {@link IConfigExpressionServices#getExpressionBoundsForEvolution(Context, boolean)} in annother more readable model.
	 *
	 * @param cfgEvolutionBounds {@link CfgEvolutionBounds} the returned object from {@link IConfigExpressionServices#getExpressionBoundsForEvolution(Context, boolean)}
	 * @return {@link CfgEvolutionExpressionBounds} An object with clearer structure in comparison with {@link CfgEvolutionBounds} from {@link IConfigExpressionServices#getExpressionBoundsForEvolution(Context, boolean)}
	 * @throws Exception Exception with the following messages : "Unexpected to have no interval for this evolution expression." / "Unexpected type " + currentInterval.type + " for the evolution interval"
	 */

	private static CfgEvolutionExpressionBounds getBoundsFromCfgEvolutionBounds(CfgEvolutionBounds cfgEvolutionBounds) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "getBoundsFromCfgEvolutionBounds");

		CfgEvolutionExpressionBounds cfgEvolutionExpressionBounds = new CfgEvolutionExpressionBounds();

		// Error messages and intervals are copied independently, so one model may get an error
		// while another gets bounds.
		if (cfgEvolutionBounds.modelPIDToErrorMessage != null) {

			for (Map.Entry<String, String> entry : cfgEvolutionBounds.modelPIDToErrorMessage.entrySet()) {

				cfgEvolutionExpressionBounds.setErrorMessages(entry.getKey(), entry.getValue());
			}

		} else {
			ConfigTrace.Trace(LOGGER, "There is no Warning message for the current expression.");
		}

		if (cfgEvolutionBounds.modelPIDToIntervals != null) {


			for (Map.Entry<String, CfgEvolutionIntervals[]> entry : cfgEvolutionBounds.modelPIDToIntervals.entrySet()) {

				CfgEvolutionIntervals[] currentIntervals = entry.getValue();
				// An empty interval array for a model aborts the conversion of the whole
				// expression.
				if(currentIntervals.length < 1) {
					throw new Exception("Unexpected to have no interval for this evolution expression.");
				}
				
				// Bounds keep the same order and index as the input intervals.
				CfgBounds[] cfgBounds = new CfgBounds[currentIntervals.length];
				
				for (int intervalPos = 0; intervalPos < currentIntervals.length; intervalPos++) {

					CfgEvolutionIntervals currentInterval = currentIntervals[intervalPos];
					
					Criteria crit = Criteria.STATES;
					// Check type
					try {
					if ((crit = Criteria.valueOf(currentInterval.type)) == null){

						throw new Exception("Unexpected type " + currentInterval.type + " for the evolution interval");
					} else {
						crit = Criteria.valueOf(currentInterval.type);
					}
					} catch (IllegalArgumentException | NullPointerException e) {
						throw new Exception("Unexpected type " + currentInterval.type + " for the evolution interval");
					}

					CfgBoundElement from = null;
					CfgBoundElement to = null;

					// A missing end of the interval stays null in the resulting CfgBounds.
					if (currentInterval.from != null) {
						from = new CfgBoundElement(currentInterval.from.identifier, currentInterval.from.value, currentInterval.from.isIncluded);
					}
					if (currentInterval.to != null) {
						to = new CfgBoundElement(currentInterval.to.identifier, currentInterval.to.value, currentInterval.to.isIncluded);
					}

					CfgBounds cfgCurrentBounds = new CfgBounds(crit, from, to);
					cfgBounds[intervalPos] = cfgCurrentBounds;
					
				}

				cfgEvolutionExpressionBounds.setExpressionForModel(entry.getKey(), cfgBounds);
			}

		} else {

			ConfigTrace.Trace(LOGGER, "There is no Evolution interval found for the current expression.");

		}

		ConfigTrace.TraceOut(LOGGER);

		return cfgEvolutionExpressionBounds;
	}

	/**
	 * This extension point is used to find out the input list of changes (Activities/orders) that are intersecting with a specific filter.
	 *
	 * @param context The context
	 * @param pMapChanges a Map containing the list of change objects
	 * @param pFilter The specified filter.
	 * @return  a Set of change ids that are intersecting with the filter
	 * @throws Exception in case of an error
	 */
	public Set<String> getChangesIntersectingWithFilter(Context context, Map<String, String> pMapChanges, String pFilter) throws Exception
	{
		ConfigTrace.TraceIn( LOGGER, "getChangesIntersectingWithFilter");
		
		Set<String> result = new HashSet<>();
		// if no change, nothing to calculate...
		if(pMapChanges == null || pMapChanges.isEmpty()) 
		{    
			ConfigTrace.Trace( LOGGER, "Change container is null or empty, nothing to analyze here...");
			ConfigTrace.TraceOut( LOGGER );
			return result;
		}
		
		// creation of XML Services
		IConfigExpressionAnalysisServices xmlServices = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
		
		Iterator<Map.Entry<String, String>> changeIterator = pMapChanges.entrySet().iterator();
		
		while (changeIterator.hasNext()) 
		{
			Map.Entry<String, String> entry = changeIterator.next(); 
			// The filter is the first argument and the change expression the second; both are read
			// in the current view.
			boolean isIntersect = xmlServices.isIntersect(pFilter, entry.getValue(), CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
			if(isIntersect) 
			{
				ConfigTrace.Trace( LOGGER, "Change PID = " + entry.getKey() + " isIntersect with the filter");
				// The result is a set, so the iteration order of pMapChanges does not matter.
				result.add(entry.getKey());
			}
		}
		ConfigTrace.TraceOut( LOGGER );
		
		return result;
	}

	/**
	 * This method is used to find out Evolution expression usages for Model Versions amon Model Version Filters of instances linked with its model.
	 *
	 * @param context the ENOVIA <code>Context</code> object.
	 * @param modelVersionIds set of the PIDs of the input model versions
	 * @param criterionUsage criterion usage type
	 * @return map between MV pid and the list of the usages
	 * @throws Exception if operation fails
	 */
	@Override
	public Map<String, List<ModelVersionUsageResult>> getModelVersionUsageInEffectivities(Context context, Set<String> modelVersionIds, EvolutionCriterionUsage criterionUsage) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getModelVersionUsageInEffectivities");
		// BOTH sets both flags; any other value, including null, leaves the matching flag false
		// and skips that analysis.
		boolean bIncluded = criterionUsage == EvolutionCriterionUsage.INCLUDED || criterionUsage == EvolutionCriterionUsage.BOTH;
		boolean bMentioned = criterionUsage == EvolutionCriterionUsage.MENTIONED || criterionUsage == EvolutionCriterionUsage.BOTH;
		Map<String, List<ModelVersionUsageResult>> processingResults = new HashMap<>();
		// collect Model Version information
		Map<String, Map<String, String>> mapMVsInfo = queryModelVersionsForUsageAnalysis(context, modelVersionIds);
		// services to navigate from MVs to models
		ConfigCloudViewDictionaryServices mvDictionaryServices = new ConfigCloudViewDictionaryServices();
		ConfigCloudViewServices cloudViewServices = new ConfigCloudViewServices();
		// creation of Expression Analysis Services
		IConfigExpressionAnalysisServices analysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
		// navigate to the models
		Map<String, Map<String, String>> mapMVsToModels = mvDictionaryServices.navigateFromModelVersionToModel(context, new ArrayList<>(modelVersionIds));
		// process results
		for (Map.Entry<String, Map<String, String>> entryMVToModel : mapMVsToModels.entrySet()) {
			String mvId = entryMVToModel.getKey();
			// The mvInfo lookup needs every Model Version returned by the navigation to also come
			// back from the query, keyed by the same physicalid; the input ids must therefore be
			// physical ids.
			Map<String, String> mvInfo = mapMVsInfo.get(mvId);
			String nodeIndex = mvInfo.get("nodeIndex");
			String mvFilter = mvInfo.get("filter");
			String modelId = entryMVToModel.getValue().get("physicalid");
			ArrayList<ModelVersionUsageResult> modelVersionUsage = new ArrayList<>();
			// The entry is stored before instances are fetched, so a Model Version whose model has
			// no instances still appears with an empty list.
			processingResults.put(mvId, modelVersionUsage);
			ConfigTrace.Trace(LOGGER, "Fetching instances in structures attaching the Model PID: " + modelId + ", got from the MV PID: " + mvId);
			ConfigTrace.Trace(LOGGER, "The Model Version filter: " + mvFilter);
			// looking for instances
			StringList stringList = StringList.create("ro.PLMInstance.V_EffectivityCompiledForm");
			Map<String, Map<String, String>> mapInstances;
			try {
				mapInstances = cloudViewServices.navigateFromModelToInstances(context, modelId, stringList);
			} catch (Exception e) {
				// Closes the trace opened by TraceIn before the exception leaves the method.
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			if (ConfigUtil.isNullOrEmpty(mapInstances)) {
				ConfigTrace.Trace(LOGGER, "No instances found");
				continue;
			}
			Set<String> includedRelationIds = new HashSet<>();
			Set<String> mentionedRelationIds = new HashSet<>();
			// Only instances with a compiled effectivity go in this map, so an instance without
			// effectivity can be reported as INCLUDED but never as MENTIONED.
			Map<String, String> instanceToExpression = new HashMap<>(mapInstances.size());
			for (Map.Entry<String, Map<String, String>> instanceToFormula : mapInstances.entrySet()) {
				String instanceId = instanceToFormula.getKey();
				Map<String, String> formulaInfo = instanceToFormula.getValue();
				String instanceFormula = formulaInfo.get("ro.PLMInstance.V_EffectivityCompiledForm");
				ConfigTrace.Trace(LOGGER, "Instance PID: " + instanceId + ", compiled form: " + instanceFormula);
				if (!ConfigUtil.isNullOrEmpty(instanceFormula)) {
					instanceToExpression.put(instanceId, instanceFormula);
					// The instance formula is passed first and the Model Version filter second.
					if (bIncluded && analysisServices.isIntersect(instanceFormula, mvFilter, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
						ConfigTrace.Trace(LOGGER, "	Intersect with the MV's filter");
						includedRelationIds.add(instanceId);
					}
				} else {
					// no effectivity is valid
					if (bIncluded) {
						ConfigTrace.Trace(LOGGER, "No effectivity means valid for all the evolution criteria. So the instance is valid for this MV");
						includedRelationIds.add(instanceId);
					}
				}
			}
			if (bMentioned) {
				// nodeIndex comes from the Model Version's Node Index attribute.
				Map<String, CfgResult> mapLinksToResult = analysisServices.isModelVersionABound(modelId, nodeIndex, instanceToExpression);
				for (Map.Entry<String, CfgResult> mapLinksToResultPair: mapLinksToResult.entrySet()) {
					String linkId = mapLinksToResultPair.getKey();
					CfgResult result = mapLinksToResultPair.getValue();
					// Only CFG_TRUE marks a link as mentioning the Model Version; every other
					// result is ignored.
					if (result == CfgResult.CFG_TRUE) {
						mentionedRelationIds.add(linkId);
					}
				}
			}
			// navigate to linked objects
			Set<String> allLinksIds = new HashSet<>();
			// The union lets each relationship be selected only once even when it is both included
			// and mentioned.
			allLinksIds.addAll(includedRelationIds);
			allLinksIds.addAll(mentionedRelationIds);
			StringList toOnlyIds = StringList.create("physicalid", "from.physicalid", "to.physicalid");
			// Instance ids from the model navigation are used directly as relationship ids here,
			// so each instance is a relationship whose from and to ends are reported.
			for (Object link : Relationship.getSelectRelationshipData(context, StringList.create(allLinksIds), toOnlyIds, false)) {
				RelationshipWithSelect relationshipWS = (RelationshipWithSelect) link;
				String relationId = relationshipWS.getSelectData("physicalid");
				String fromId = relationshipWS.getSelectData("from.physicalid");
				String toId = relationshipWS.getSelectData("to.physicalid");
				// This is the same list that was stored as modelVersionUsage.
				List<ModelVersionUsageResult> results = processingResults.get(mvId);
				// A relationship found in both sets yields two results for this MV, one INCLUDED
				// and one MENTIONED.
				if (includedRelationIds.contains(relationId)) {
					results.add(new ModelVersionUsageResult(fromId, toId, relationId, EvolutionCriterionUsage.INCLUDED ));
				}
				if (mentionedRelationIds.contains(relationId)) {
					results.add(new ModelVersionUsageResult(fromId, toId, relationId, EvolutionCriterionUsage.MENTIONED ));
				}
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		return processingResults;
	}

	/**
	 * Queries Model Version information required for evolution expression usage analysis.
	 *
	 * @param context the ENOVIA <code>Context</code> object.
	 * @param modelVersionIds set of Model Version PIDs
	 * @return map between Model Version PID and its node index and filter
	 * @throws MatrixException
	 * @throws Exception
	 */
	private Map<String, Map<String, String>> queryModelVersionsForUsageAnalysis(Context context, Set<String> modelVersionIds) throws MatrixException, Exception {
		// Name, revision and the parent product's name and id are needed to build the single Model
		// Version filter; physicalid becomes the map key.
		StringList resultsForGetInfo = StringList.create("physicalid", "name", "attribute[Node Index]", "revision", "to[Products].from.name", "to[Products].from.physicalid");
		BusinessObjectWithSelectList boNodesInfo = BusinessObject.getSelectBusinessObjectData(context, StringList.create(modelVersionIds),  resultsForGetInfo, false);
		// The size is only a capacity hint; objects missing from the query result simply get no
		// entry.
		Map<String, Map<String, String>> mapMVsInfo = new HashMap<>(modelVersionIds.size());
		ConfigFilterBinaryServices filterServices = new ConfigFilterBinaryServices();
		for (Object curObject : boNodesInfo) {
			BusinessObjectWithSelect bws = (BusinessObjectWithSelect) curObject;
			String pid = bws.getSelectData("physicalid");
			String name = bws.getSelectData("name");
			String nodeIndex = bws.getSelectData("attribute[Node Index]");
			String version = bws.getSelectData("revision");
			String productName = bws.getSelectData("to[Products].from.name");
			String productPid = bws.getSelectData("to[Products].from.physicalid");
			// Map.of throws NullPointerException on a null value, so both the Node Index and the
			// generated filter must be non-null here; the inner map it builds is immutable.
			mapMVsInfo.put(pid, Map.of("nodeIndex", nodeIndex,
									   "filter", filterServices.generateSingleModelVersionFilterBin(context, productName, productPid, name, version, true)));
		}
		return mapMVsInfo;
	}
}
