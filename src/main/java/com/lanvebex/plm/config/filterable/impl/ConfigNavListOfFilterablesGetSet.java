package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.entity.impl.ConfiguredEntityCBP;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision.configurationRevisionExpressions;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigEffectivityIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigXMLExpressionWithIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCtxtUsageMode;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderInstanceCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigFlagManager;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Abstract class ConfigNavListOfFilterablesGetSet to get expressions and set expressions on filterables
 */
public abstract class ConfigNavListOfFilterablesGetSet extends ConfigNavListOfFilterablesRead {

	/** The list of PIDs key based list of old binaries if we have to compute a unified binary */
	protected HashMap<String, ExpressionCfgData>	listOfInstPIDWithOldBinaries = new HashMap<String, ExpressionCfgData>(0);

	/** The indicator of out of date data if we processed a Set operation */
	protected boolean								outOfDateData = false;

	/** The expression context for getExpression or setExpression if unified */
	protected ExpressionContext						unifiedExprCtxt = null;

	/** The input list of binaries if this is a unified call */
	protected ExpressionCfgData[]					unifiedBinaries = null;

	/** The input list of PIDs if this is a unified call */
	protected StringList							unifiedListOfInstancePIDs = null;

	/** The input list of models already pre-computed by instance */
	protected String[][]							modelsPerInstance = null;

	/** Whether the instance criteria map is filled and saved, unless deactivated by environment */
	protected boolean								activateInstanceCriteriaMap = System.getenv("CFG_deactivateInstanceCriteriaMap") == null;

	/** Save order by model flag */
	protected boolean								activateSaveOrderByModel = false;

	/** Whether the Configuration Revision effectivities are updated after a set, unless deactivated by environment */
	protected boolean								activateEffectivityComputation = System.getenv("CFG_deactivateCfgRevEffComputation") == null;

	/** The services to access the expression engine */
	protected IConfigExpressionServices				engineExprServices = null;

	/** The services to access the expression engine */
	protected IConfigExpressionOperationServices	engineOpServices = null;

	/** The services for analysis */
	protected IConfigExpressionAnalysisServices		engineAnalysisServices = null;

	/** The decoupling param call */
	protected boolean								decoupling = false;

	/** The models XSD path */
	protected String								XSDPath = null;

	/**
	 * Each constant selects one engine set method in setExpressionsInternal. The specific-Models
	 * one also restricts the dictionary load to the Models of the new effectivities.
	 */
	private enum methodToCall {
		call_setByListEffectivityExpressionData,
		call_setByListEffectivityExpressionDataOrderedByModel,
		call_setByListEffOnSpecificModelsExprDataOrderedByModel
	}

	/**
	 * Constructor
	 * @param context the context of the call
	 */
	public ConfigNavListOfFilterablesGetSet(Context context) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavListOfFilterablesGetSet");
		// The decoupling flag and the engine services are read once, when the object is built.
		readRuntimeFlags(context);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Read the runtime flags and logs them
	 * @param context the context of the call
	 */
	private void readRuntimeFlags(Context context) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readRuntimeFlags");

		// A failure here is only traced, and decoupling then stays false.
		try {
			// Read the Decoupling parameter and log it
			decoupling = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(context);
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", e);
		}

		if (decoupling)		ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is activated");
		else				ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is not activated");

		ConfigTrace.Trace("ConfigExpressionModeler", "Partial load of the dictionary based on XML and expression Cfg data is turned ON");

		// If any of these calls throws, the services not yet obtained stay null.
		try {
			XSDPath = ConfigExpressionXMLServices.getXSDPath(context);
			engineExprServices = ConfigServicesToolbox.getExpressionServices(context, XSDPath, decoupling);
			engineOpServices = ConfigServicesToolbox.getExpressionOperationServices(context, XSDPath, decoupling);
			engineAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(XSDPath);
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", e);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public Map<String,List<String>> getExpressions(Context context, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, boolean compactView) throws Exception {
		// compactView is passed as the string "true" or "false" under the CompactView key.
		Map<String, String> options = new HashMap<String, String>();
		options.put("CompactView", String.valueOf(compactView));
		return getExpressions(context, domain, expr, view, partialPIIDonly, partialLoad, options);
	}

	public Map<String,List<String>> getExpressions(Context context, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, Map<String, String> options) throws Exception {
		return getExpressions(context, null, domain, expr, view, partialPIIDonly, partialLoad, options);
	}

	public Map<String,List<String>> getExpressions(Context context, String configRevPID, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, Map<String, String> options) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressions");

		Map<String,List<String>> valueToReturn = null;

		// A null or empty configRevPID selects the general path. Otherwise view, partialPIIDonly,
		// partialLoad and options are ignored.
		if (ConfigUtil.isNotNullAndNotEmpty(configRevPID)) {

			// We are invoked in the context of Configuration Revision
			ConfigTrace.Trace("ConfigExpressionModeler", "Getting Expressions from the configuration revision PID : " + configRevPID);
			valueToReturn = getExpressionsForCfgRev(context, configRevPID, domain, expr);
		}
		else {
			// Invocation for the general BSF
			ConfigTrace.Trace("ConfigExpressionModeler", "Getting the \"BSF\" version of the Expressions");
			valueToReturn = getExpressionsManageErrors(context, domain, expr, view, partialPIIDonly, partialLoad, options);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return valueToReturn;
	}

	/**
	 * Get the expressions of the loaded instances from a Configuration Revision and its lower level Configuration Revisions
	 */
	private Map<String,List<String>> getExpressionsForCfgRev(Context context, String configRevPID, CfgDomain domain, EnumTypeExpr expr) throws Exception {
		// Each instance found is mapped to a single-entry list. Instances found in no revision are
		// absent from the result.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressionsForCfgRev");

		// check that the user has the roles in context to read the domain
		try {
			if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
				ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.GET_EVOLUTION);
			} else if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
				ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.GET_VARIANT);
			}
		}
		catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		// We will go down the hierarchy of Configuration Revisions until we have found all input data or we went through all Configuration revisions 
		HashSet<String>	remainingInstances = new HashSet<String>();
		HashMap<String, List<String>> mapToReturn = new HashMap<String, List<String>>();

		// remainingInstances starts with every loaded IRPC and ER instance and shrinks as
		// instances are found, so a value found at an upper level is never overwritten by a lower
		// one.
		if (listOfIRPCInstances != null)	remainingInstances.addAll(listOfIRPCInstances.keySet());
		if (listOfERInstances != null)		remainingInstances.addAll(listOfERInstances.keySet());

		HashSet<String>	currentConfigRevisions	= new HashSet<String>();
		currentConfigRevisions.add(configRevPID);

		boolean	noMore = false;

		// Walks the revisions level by level. A level continues only if it matched at least one
		// instance, because lower revisions come only from matched instances. The loop therefore
		// runs at most once per instance, plus one.
		do {
			HashSet<String>	nextLevelConfigurationRevisions = new HashSet<>(); 
			for (String currentConfigRevPID : currentConfigRevisions) {
				nextLevelConfigurationRevisions.addAll(getExpressionsForOneCfgRev(context, currentConfigRevPID, domain, expr, remainingInstances, mapToReturn));
			}

			// In any case, processing is over when there is no more instances to find
			if (remainingInstances.size() == 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "there are no more instances to check for, we can stop");
				noMore = true;
			}

			// When we have no more lower level Configuration Revisions we can stop
			if (nextLevelConfigurationRevisions.size() == 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "there are no more lower level configuration revisions, we can stop");
				noMore = true;
			} else {
				currentConfigRevisions.clear();
				currentConfigRevisions.addAll(nextLevelConfigurationRevisions);
			}
		}
		while (!noMore);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return mapToReturn;
	}

	/**
	 * Get the expressions of the remaining instances found in one Configuration Revision
	 * @return the PIDs of the next level Configuration Revisions
	 */
	private HashSet<String>	getExpressionsForOneCfgRev(Context context, String currentConfigRevPID, CfgDomain domain, EnumTypeExpr expr, HashSet<String> remainingInstances, Map<String,List<String>> mapToReturn) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressionsForOneCfgRev");

		ConfigTrace.Trace("ConfigExpressionModeler", "configurationRevisionPID : " + currentConfigRevPID);

		HashSet<String>	configRevPIDList = new HashSet<String>();

		IConfigurationRevision	acf = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevision(context, currentConfigRevPID);
		
		Map<String,configurationRevisionExpressions> exprMap = acf.getConfigurationRevisionExpressions(context, expr);
		
		if (exprMap != null) {
			Iterator<String> itPhysicalIDs = exprMap.keySet().iterator();
			while (itPhysicalIDs.hasNext()) {
				String physicalid = itPhysicalIDs.next();

				if (remainingInstances.contains(physicalid)) {
					ConfigTrace.Trace("ConfigExpressionModeler", "the instance " + physicalid + " is in the input list and is also in the configuration revision");

					configurationRevisionExpressions CRon = exprMap.get(physicalid);

					List<String>	exprValueForTheInstance = new ArrayList<String>();
					// For domains other than evolution and variant the list stays empty.
					if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
						exprValueForTheInstance.add(CRon.EvolutionExpression);
					} else if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
						exprValueForTheInstance.add(CRon.VariantExpression);
					}
						
					mapToReturn.put(physicalid, exprValueForTheInstance);
					
					// Only matched instances lead to a lower-level revision, and the set removes
					// duplicates when several instances point to the same one.
					if (CRon.nextLevelCPID != null && !CRon.nextLevelCPID.isEmpty()) {
						ConfigTrace.Trace("ConfigExpressionModeler", "next Configuration Revision : " + CRon.nextLevelCPID);
						configRevPIDList.add(CRon.nextLevelCPID);
					}
					
					// Removing the instance here also keeps later revisions of the same level from
					// reporting it.
					remainingInstances.remove(physicalid);
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return configRevPIDList;
	}

	/**
	 * Manage errors around partial dictionary. We may have to split a too large input list into smaller ones to process the expression
	 */
	private Map<String,List<String>> getExpressionsManageErrors(Context context, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, Map<String, String> options) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressionsManageErrors");

		// Process the sub-functions but process the potential error
		Map<String,List<String>> mapToReturn = null;

		try {
			Set<String>	errorInstances = new HashSet<String>();
			// errorInstances acts only as a flag: any entry means the whole unified call failed.
			mapToReturn = getExpressions_partialDico(context, domain, expr, view, partialPIIDonly, partialLoad, options, errorInstances);

			int sz = errorInstances.size();
			// The chunked retry happens only if the unified call failed while more than one
			// instance was active. A failure with a single active instance is returned as is, with
			// its placeholder values.
			if (sz > 0 && setOfActiveInstances.size() > 1) {
				ConfigTrace.Trace("ConfigExpressionModeler", "There was an error, now process instances in smaller chunks");

				// There is a processing error while processing the active input list of instances, let's process them in smaller chunks
				List<String>	inputList = new ArrayList<String>();
				// The retry list holds the instances with effectivity that are both flagged and
				// active, the same criteria computeUnifiedPartialContext uses to build the engine
				// input.
				Iterator<String>	itRefPIDs = listOfInstancesPerReference.keySet().iterator();
				while (itRefPIDs.hasNext()) {
					String refPID = itRefPIDs.next();

					List<String>	listOfInstWithEff = listOfInstancesWithEffPerReference.get(refPID);
					int sz2 = listOfInstWithEff.size();
					for (int i=0; i<sz2; i++) {
						if (listOfInstancesToProcess.get(listOfInstWithEff.get(i)) && setOfActiveInstances.contains(listOfInstWithEff.get(i)))
							inputList.add(listOfInstWithEff.get(i));
					}
				}

				sz = inputList.size();
				ConfigTrace.Trace("ConfigExpressionModeler", "there was an error in the processing of " + sz + " instances");
				int listSize = computeListSize(sz);
				ConfigTrace.Trace("ConfigExpressionModeler", "split the input list into smaller lists of size " + listSize + " instances");

				// mapToReturn still holds the error placeholders of the failed full pass, and the
				// chunk results overwrite them key by key.
				splitInputList(context, mapToReturn, inputList, listSize, domain, expr, view, partialPIIDonly, partialLoad, options);

				// splitInputList leaves the active set empty. It is rebuilt below from every
				// flagged instance with effectivity, no longer limited to the retry list.
				setOfActiveInstances.clear();

				// put back all set of instances to active so that we can continue getting expressions on the instances in the second stage of the command
				itRefPIDs = listOfInstancesPerReference.keySet().iterator();
				while (itRefPIDs.hasNext()) {
					String refPID = itRefPIDs.next();

					List<String>	listOfInstWithEff = listOfInstancesWithEffPerReference.get(refPID);
					int sz2 = listOfInstWithEff.size();
					for (int i=0; i<sz2; i++) {
						if (listOfInstancesToProcess.get(listOfInstWithEff.get(i)))
							setOfActiveInstances.add(listOfInstWithEff.get(i));
					}
				}
			} else {
				// No error, there is nothing more to do
				ConfigTrace.Trace("ConfigExpressionModeler", "no processing error, return");
			}

		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return mapToReturn;
	}

	/**
	 * Compute the size of the smaller lists used to split a list of instances in error
	 */
	private int computeListSize(int list_size) throws Exception {
		// Returns 1 for up to 10 instances, otherwise n / 5 + 1, which cuts a list into at most
		// five chunks. For example, 10 gives 1; 11 gives 3 (chunks 3, 3, 3, 2); 100 gives 21
		// (chunks 21, 21, 21, 21, 16). For n above 10 the result is below n, so repeated splitting
		// ends at chunks of one.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeListSize");

		ConfigTrace.Trace("ConfigExpressionModeler", "nbInstances : " + list_size);

		int newListSize = 1;
		if (list_size <= 10)
			newListSize = 1;
		else
			newListSize = list_size / 5 + 1;

		ConfigTrace.Trace("ConfigExpressionModeler", "newListSize : " + newListSize);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return newListSize;
	}

	/**
	 * split the input list into smaller list of "newListSize" instances
	 */
	private void splitInputList(Context context, Map<String,List<String>> mapToReturn, List<String> inputList, int newListSize, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, Map<String, String> options) throws Exception {

		// Each chunk is run through getExpressions_partialDico alone, by making
		// setOfActiveInstances hold exactly that chunk. A failing chunk of several instances is
		// split again recursively and its own results are dropped in favour of the sub-chunks. A
		// failing chunk of one instance is merged with its error placeholders.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "splitInputList");
		ConfigTrace.Trace("ConfigExpressionModeler", "inputList size : " + inputList.size());
		ConfigTrace.Trace("ConfigExpressionModeler", "newListSize    : " + newListSize);

		// as we are going to use the standard processing functions, put the set of active instances back to empty
		setOfActiveInstances.clear();

		List<String>	currentNewList = new ArrayList<String>();
		String	initialInput = null;

		int sz = inputList.size();
		for (int i=0; i<sz; i++) {
			initialInput = inputList.get(i);

			// setOfActiveInstances and currentNewList grow together, so a chunk is sent as soon as
			// it reaches newListSize entries.
			setOfActiveInstances.add(initialInput);

			currentNewList.add(initialInput);
			if (currentNewList.size() == newListSize) {

				Set<String>	errorInstances = new HashSet<String>();

				Map<String,List<String>> listToAdd = getExpressions_partialDico(context, domain, expr, view, partialPIIDonly, partialLoad, options, errorInstances);

				int sz2 = errorInstances.size();
				// A chunk with a single active instance is never split again, which bounds the
				// recursion.
				if (sz2 > 0 && setOfActiveInstances.size() > 1) {
					// there were some processing error, split the currentNewList again
					sz2 = currentNewList.size();
					ConfigTrace.Trace("ConfigExpressionModeler", "there was an error in the processing of " + sz2 + " instances");
					int subListSize = computeListSize(sz2);
					ConfigTrace.Trace("ConfigExpressionModeler", "split the input list into smaller lists of size " + subListSize + " instances");

					splitInputList(context, mapToReturn, currentNewList, subListSize, domain, expr, view, partialPIIDonly, partialLoad, options);
				} else {
					// ok we can add the list to the global data and continue
					Iterator<String>	itPhysicalIDs = listToAdd.keySet().iterator();
					while (itPhysicalIDs.hasNext()) {
						String key = itPhysicalIDs.next();

						mapToReturn.put(key, listToAdd.get(key));
					}
				}
				// Cleared after every chunk, including after a recursive call, so the next chunk
				// starts from an empty active set.
				setOfActiveInstances.clear();
				currentNewList.clear();
			}
		}

		// process the remaining instances which did not fill a complete list
		if (currentNewList.size() > 0) {

			Set<String>	errorInstances = new HashSet<String>();

			Map<String,List<String>> listToAdd = getExpressions_partialDico(context, domain, expr, view, partialPIIDonly, partialLoad, options, errorInstances);

			int sz2 = errorInstances.size();
			if (sz2 > 0 && setOfActiveInstances.size() > 1) {
				// there were some processing error, split the currentNewList again
				sz2 = currentNewList.size();
				ConfigTrace.Trace("ConfigExpressionModeler", "there was an error in the processing of " + sz2 + " instances");
				int subListSize = computeListSize(sz2);
				ConfigTrace.Trace("ConfigExpressionModeler", "split the input list into smaller lists of size " + subListSize + " instances");

				splitInputList(context, mapToReturn, currentNewList, subListSize, domain, expr, view, partialPIIDonly, partialLoad, options);
			} else {
				// ok we can add the list to the global data and continue
				Iterator<String>	itPhysicalIDs = listToAdd.keySet().iterator();
				while (itPhysicalIDs.hasNext()) {
					String key = itPhysicalIDs.next();

					mapToReturn.put(key, listToAdd.get(key));
				}
			}
			setOfActiveInstances.clear();
			currentNewList.clear();
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return;
	}
	
	/**
	 * Get the applicability Expressions on all previously input filterables\n
	 * <br>throw an exception if the user was modifying some instances links since he last called a load api on the list of filterables
	 * @return a <code>map</code> with key the physical ID of each filterable and value the list holding the expression and the decoupling status
	 */
	private Map<String,List<String>> getExpressions_partialDico(Context context, CfgDomain domain, EnumTypeExpr expr, CfgExpressionView view, boolean partialPIIDonly, boolean partialLoad, Map<String,String> options, Set<String> errorInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressions_partialDico");
		ConfigTrace.StackTrace("ConfigExpressionModeler", 10);

		// After any successful set, reading is refused until the list is reloaded. This throws a
		// plain Exception, not the CfgException used by setExpressionsInternal.
		if (outOfDateData) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The internal data is not up to date after instances have been modified, reload the list");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("setExpressions : the internal data is not up to date after instances have been modified, reload the list");
		}
		
		// check that the user has the roles in context to execute the functionality the domains
		if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");
			try {
				ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.GET_EVOLUTION);
				ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.GET_EVOLUTION);
			}
			catch (Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}

		} else if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");
			try {
				ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.GET_VARIANT);
				ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.GET_VARIANT);
			}
			catch (Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
		} else if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE");

			try {
				ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.GET_CONFIG_CHANGE);
			}
			catch (Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
		}

		// LinkedHashMap keeps the engine results first, in unified order, followed by the entries
		// added for forbidden and non-filterable instances.
		Map<String,List<String>> mapToReturn = new LinkedHashMap<String, List<String>>();

		boolean somethingFailed = false;
		ExpressionContext[]				tabContext = new ExpressionContext[1];

		// A loading failure is recorded instead of thrown, so the caller can retry in smaller
		// chunks.
		try {
			// create the partial dictionary loader object and compute the unified expression context
			computeUnifiedPartialContext(context, null, null, partialLoad, null);

			tabContext[0] = unifiedExprCtxt;
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler","Error during the call to load the dictionaries :", e);
			somethingFailed = true;
		}

		// call the engine with the unified objects
		int sz = unifiedListOfInstancePIDs.size();
		ConfigXMLExpressionWithIdentityCard cards[] = null;

		// With no instance carrying effectivity the engine is not called. The map then only
		// receives the forbidden and non-filterable entries added below.
		if (!somethingFailed && unifiedBinaries != null && unifiedBinaries.length>0) {
			// Protected call to the engine
			CfgDomain		tabDomain[] = new CfgDomain[1];
			tabDomain[0] = domain;

			try {
				String modelsPerInstanceToCheckChangeFlag[][] = null;

				// The per-instance Model arrays go to the engine only when hasChangeControl
				// returns false; otherwise null is passed.
				if (!ConfigServicesToolbox.getChangeMultiModelControlActivationParam().hasChangeControl(context)) {
					modelsPerInstanceToCheckChangeFlag = this.modelsPerInstance;
				}

				// calls coming from the configuration modeler Product or Model classes ignore the Multi Model Control flag
				StackTraceElement[] arr = Thread.currentThread().getStackTrace();
				for ( int iStackElem = 1; iStackElem < (arr.length); iStackElem++ ) {
					StackTraceElement element = arr[iStackElem];
					String className = element.getClassName();

					ConfigTrace.Trace("ConfigExpressionModeler", "iStackElem : " + iStackElem + "  className : " + className + "  methodName : " + element.getMethodName());

					if (ConfigUtil.isNNullAndEqualsIgnoreCase(className, "com.lanvebex.enovia.configuration.modeler.Product")
							|| ConfigUtil.isNNullAndEqualsIgnoreCase(className, "com.lanvebex.enovia.configuration.modeler.Model")) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The call is made from removeAllocations or addAllocations for Variant Values from Model Version, ignore the Multi Model Control flag");
						modelsPerInstanceToCheckChangeFlag = null;
					}
				}
				
				ConfigTrace.Trace("ConfigExpressionModeler", "calling getByListXMLExpressionForEffectivities");

				cards = engineExprServices.getByListXMLExpressionForEffectivities(tabContext, unifiedBinaries, view, tabDomain, partialPIIDonly, partialLoad, modelsPerInstanceToCheckChangeFlag);
			}
			catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to get the expression from the services / JNI layer :", e);
				somethingFailed = true;
			}

			if (!somethingFailed) {
				// Call to the engine worked and returned non null data, check and manage this data
				if (cards.length != sz) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Error of data, we don't get " + sz + " expressions"); 
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new Exception("not enough data");

				} else {
					// manage the data on the XMLs
					for (int i=0; i<sz; i++) {
						String instancePID = (String) unifiedListOfInstancePIDs.get(i);
						ConfigXMLExpressionWithIdentityCard cnao = cards[i];

						ConfigEffectivityIdentityCard ideci = cnao.getEffectivityDecouplingIdentityCard();

						// Decoupled takes precedence over Decouplable, and the status becomes the
						// second entry of the returned list.
						String		decouplingStatus = null;
						if (ideci.isDecoupled()) {
							decouplingStatus = "Decoupled";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decoupled");
						}
						else if (ideci.isDecouplable()) {
							decouplingStatus = "Decouplable";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decouplable");
						}
						else {
							decouplingStatus = "Non Decouplable";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is not decouplable");
						}

						String[] tabExpr = cnao.getXMLExpression();
						int nb = tabExpr.length;
						for (int k=0; k<nb; k++) {
							ConfigTrace.Trace("ConfigExpressionModeler", "instancePID : " + instancePID + "  Expression number " +(k+1)+ " : " + tabExpr[k]);
						}

						// Only the first expression returned by the engine is kept; the value
						// stays null when none is returned.
						String			valueForThisInstance = null;
						if (tabExpr != null && tabExpr.length != 0) {
							valueForThisInstance = tabExpr[0];
						}

						// If formatting fails, the unformatted XML is returned for that instance
						// and the loop goes on.
						try {
							if (expr == EnumTypeExpr.TypeXSLTransformed) {
								valueForThisInstance = ConfigExpressionXMLServices.formatExpression(context, valueForThisInstance, options);
							}
						} catch (Exception e2) {
							ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call format the expression : ", e2);
							// ignore the error and continue the loop to the next instances
						}

						List<String>	exprToReturnForInstance = new ArrayList<String>();
						exprToReturnForInstance.add(valueForThisInstance);
						exprToReturnForInstance.add(decouplingStatus);

						mapToReturn.put(instancePID, exprToReturnForInstance);
					}
				}
			}
		}

		if (somethingFailed) {
			// The ERROR marker is what the caller counts. Every unified instance then gets the
			// same two placeholder entries; mapToReturn is still empty in this branch, so nothing
			// is overwritten.
			errorInstances.add("ERROR"); 
			for (int i=0; i<sz; i++) {
				String instancePID = (String) unifiedListOfInstancePIDs.get(i);

				List<String>	exprToReturnForInstance = new ArrayList<String>();
				exprToReturnForInstance.add("Error while retrieving the expression of the effectivity");
				exprToReturnForInstance.add("ERROR");

				mapToReturn.put(instancePID, exprToReturnForInstance);
			}
		}

		// This runs on every input ID, whatever happened above. Unreadable instances always get
		// the two read-access error entries, replacing any engine result. Non-filterable instances
		// without a value get ERROR, ERROR, and other instances without effectivity get no entry.
		int nb = inputListOfPhysicalID.size();
		for (int i=0; i<nb; i++) {
			String instancePID = inputListOfPhysicalID.get(i);

			String tmp = (String) listOfForbiddenInstances.get(instancePID);
			if (tmp != null) {
				List<String>	exprToReturnForInstance = new ArrayList<String>();
				exprToReturnForInstance.add("ERROR - No Read access to the data");
				exprToReturnForInstance.add("ERROR - No Read access to the data");

				mapToReturn.put(instancePID, exprToReturnForInstance);
			}
			else {
				// a non filterable instance without any returned value is reported as an error
				boolean nonFilterable = listOfNonFilterableInstances.contains(instancePID);
				List<String>	tmp2 = mapToReturn.get(instancePID);

				if (nonFilterable && tmp2 == null) {
					List<String>	exprToReturnForInstance = new ArrayList<String>();
					exprToReturnForInstance.add("ERROR");
					exprToReturnForInstance.add("ERROR");

					mapToReturn.put(instancePID, exprToReturnForInstance);
				} 
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return mapToReturn;
	}
	
	/**
	 * Set the same applicability Expression on all previously input filterables
	 * @return a boolean indicating success or failure
	 */
	public boolean setExpressions(Context context, CfgExpressionDomain domainXML) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions");
		
		// One shared list holding the single domain is put under every input ID, so the map keys
		// are exactly the input IDs. Duplicate IDs collapse into one key and then fail the size
		// check in setExpressionsInternal.
		int sz = inputListOfPhysicalID.size();
		List<CfgExpressionDomain> listOfDomains = new ArrayList<CfgExpressionDomain>();
		listOfDomains.add(domainXML);
		Map<String, List<CfgExpressionDomain>> mapOfDomains = new HashMap<String, List<CfgExpressionDomain>>(sz);
		for (int i=0; i<sz; i++) {
			mapOfDomains.put(inputListOfPhysicalID.get(i), listOfDomains);
		}
		boolean rc = true;
		try {
			rc = setExpressions(context, mapOfDomains);
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		outOfDateData = true;

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return rc;
	}

	/**
	 * Set the applicability Expressions on all previously input filterables\n
	 * Authorized domains : Ev only, Var only, Ev + Var or Var + Ev
	 * @return a boolean indicating success or failure
	 */
	@Override
	public boolean setExpressions(Context context, Map<String,List<CfgExpressionDomain>> mapOfDomains) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions");

		boolean	rc = false;
		try {
			// setExpressionsInternal returns true or throws, so outOfDateData is raised only on
			// success.
			rc = setExpressionsInternal(context, mapOfDomains, methodToCall.call_setByListEffectivityExpressionData);

		} catch (Exception e) {
			if (e instanceof CfgException) {
				ConfigTrace.Trace("ConfigExpressionModeler", "CfgException during setExpressionsInternal : " + ((CfgException) e).getLocalizedMessage());
			}

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		outOfDateData = true;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return rc;
	}
	
	/**
	 * Set the applicability Expressions on all previously input filterables in an ordered mode by Models or on specific Models if we have an evolution expression for example\n
	 * Authorized domains : Ev only, Var only, Ev + Var or Var + Ev
	 * @return a boolean indicating success or failure
	 */
	public boolean setExpressionsOnSpecificModels(Context context, Map<String,List<CfgExpressionDomain>> mapOfDomains) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressionsOnSpecificModels");

		boolean	rc = false;

		// compute the set of instances to process via the orderedByModel function
		int nbForOrderedByModel = 0;
		// First pass: flag for the ordered-by-Model call every IRPC instance and every ER instance
		// whose effectivity is not yet ordered by Model. ER instances without effectivity, or
		// already ordered by Model, are left for the second pass.
		Iterator<String>	itRefPIDs1 = listOfInstancesPerReference.keySet().iterator();
		while (itRefPIDs1.hasNext()) {
			String refPID = itRefPIDs1.next();

			StringList			listOfInstWithEff = (StringList) listOfInstancesPerReference.get(refPID);
			int sz2 = listOfInstWithEff.size();
			for (int j=0; j<sz2; j++) {
				String instancePID = (String) listOfInstWithEff.get(j);

				// Instances that are neither IRPC nor ER keep whatever flag they already had in
				// listOfInstancesToProcess, in both passes.
				if (listOfIRPCInstances != null) {
					ConfigNavListOfInstanceData data = (ConfigNavListOfInstanceData) listOfIRPCInstances.get(instancePID);
					if (data != null) {
						ConfigTrace.Trace("ConfigExpressionModeler", "the instance " + instancePID + " is IRPC");
						listOfInstancesToProcess.put(instancePID, true);	// continue the processing for checks
						nbForOrderedByModel++;
					}
				}

				if (listOfERInstances != null) {
					ConfigNavListOfERInstanceData data = (listOfERInstances.get(instancePID) != null ? (ConfigNavListOfERInstanceData)listOfERInstances.get(instancePID) : null);
					if (data != null) {
						// we know if this one has an effectivity
						boolean notNumericEffectivity = (data.instanceHasConfigEffectivity != null && !data.instanceHasConfigEffectivity.isEmpty() && data.instanceHasConfigEffectivity.equals("TRUE"));
						// Only the exact string TRUE counts as having an effectivity.
						if (notNumericEffectivity) {
							// we know if it is a ordered by model effectivity or not
							if (data.isOrderedCriteriaInModelOrder == false) {
								ConfigTrace.Trace("ConfigExpressionModeler", "the instance " + instancePID + " is ER and has an effectivity not ordered by Model yet");
								listOfInstancesToProcess.put(instancePID, true);	// continue the processing for checks
								nbForOrderedByModel++;
							} else {
								// ordered by model so we will not process it 
								listOfInstancesToProcess.put(instancePID, false);
							}
						} else {
							// no effectivity yet so we are not treating in this function, the other function will treat them
							listOfInstancesToProcess.put(instancePID, false);
						}
					}
				}
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances to process via setByListEffectivityExpressionDataOrderedByModel : " + nbForOrderedByModel);

		if (nbForOrderedByModel > 0) {
			// The input XMLs are adjusted for the instances flagged above before the first call;
			// the second pass uses mapOfDomains unchanged.
			ConfigNavXMLMerger configMerger = new ConfigNavXMLMerger(context, this);
			HashMap<String, List<CfgExpressionDomain>> adjustedInputXMLs = new HashMap<String, List<CfgExpressionDomain>>(mapOfDomains.size());

			configMerger.updateInputXMLs(listOfInstancesToProcess, mapOfDomains, adjustedInputXMLs);

			try {
				rc = setExpressionsInternal(context, adjustedInputXMLs, methodToCall.call_setByListEffectivityExpressionDataOrderedByModel);
			} catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "setExpressionsInternal failed for setByListEffectivityExpressionDataOrderedByModel");

				if (e instanceof CfgException) {
					ConfigTrace.Trace("ConfigExpressionModeler", "CfgException during setExpressionsInternal : " + ((CfgException) e).getLocalizedMessage());
				}

				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
		}

		// compute the set of instances to process via the orderedByModel for specific Models listed in the criteria of the Evolution expression (if any)
		int nbOnSpecificModels = 0;
		// Second pass: IRPC instances and ER instances handled by the first pass are switched off.
		// ER instances without effectivity, or with Model-ordered effectivity, are switched on.
		Iterator<String>	itRefPIDs2 = listOfInstancesPerReference.keySet().iterator();
		while (itRefPIDs2.hasNext()) {
			String refPID = itRefPIDs2.next();

			StringList			listOfInstWithEff = (StringList) listOfInstancesPerReference.get(refPID);
			int sz2 = listOfInstWithEff.size();
			for (int j=0; j<sz2; j++) {
				String instancePID = (String) listOfInstWithEff.get(j);

				if (listOfIRPCInstances != null) {
					ConfigNavListOfInstanceData data = (ConfigNavListOfInstanceData) listOfIRPCInstances.get(instancePID);
					if (data != null) {
						listOfInstancesToProcess.put(instancePID, false);	// stop the processing, not treated here
					}
				}

				if (listOfERInstances != null) {
					ConfigNavListOfERInstanceData data = (listOfERInstances.get(instancePID) != null ? (ConfigNavListOfERInstanceData)listOfERInstances.get(instancePID) : null);
					if (data != null) {
						// we know if this one has an effectivity
						boolean notNumericEffectivity = (data.instanceHasConfigEffectivity != null && !data.instanceHasConfigEffectivity.isEmpty() && data.instanceHasConfigEffectivity.equals("TRUE"));
						if (notNumericEffectivity) {
							// we know if it is a ordered by model effectivity or not
							if (data.isOrderedCriteriaInModelOrder == false) {
								listOfInstancesToProcess.put(instancePID, false);	// instance has an effectivity, not by Model, so it has been processed
							} else {
								ConfigTrace.Trace("ConfigExpressionModeler", "the instance " + instancePID + " is ER and has an effectivity ordered by Model");
								listOfInstancesToProcess.put(instancePID, true);	// continue the processing for checks (on specific models)
								nbOnSpecificModels++;
							}
						} else {
							ConfigTrace.Trace("ConfigExpressionModeler", "the instance " + instancePID + " is ER and doesn't have an effectivity yet");
							listOfInstancesToProcess.put(instancePID, true);	// continue the processing for checks (on specific models)
							nbOnSpecificModels++;
						}
					}
				}
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances to process via setByListEffOnSpecificModelsExprDataOrderedByModel : " + nbOnSpecificModels);

		try {
			// rc keeps the result of the last call made, and is false only if neither pass had an
			// instance to process.
			if (nbOnSpecificModels > 0) {
				rc = setExpressionsInternal(context, mapOfDomains, methodToCall.call_setByListEffOnSpecificModelsExprDataOrderedByModel);
			}
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", "setExpressionsInternal failed for setByListEffOnSpecificModelsExprDataOrderedByModel");

			if (e instanceof CfgException) {
				ConfigTrace.Trace("ConfigExpressionModeler", "CfgException during setExpressionsInternal : " + ((CfgException) e).getLocalizedMessage());
			}

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		// outOfDateData is raised only here, after both passes. setExpressionsInternal refuses to
		// run once it is true, so raising it after the first pass would make the second pass throw
		// ErrorDataOutOfDate.
		outOfDateData = true;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return rc;
	}

	/**
	 * Set the applicability Expressions on all previously input filterables\n
	 * Authorized domains : Ev only, Var only, Ev + Var or Var + Ev
	 * @return a boolean indicating success or failure
	 */
	public boolean setExpressionsInternal(Context context, Map<String,List<CfgExpressionDomain>> mapOfDomains, methodToCall callSet) throws Exception {
		// The steps run in a fixed order: freshness, input, rights, counts, reference checks,
		// per-instance XML checks, dictionary load, engine call, immutability, save, revision
		// update. Every check throws before the engine is called, so invalid input writes nothing.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressionsInternal");
		ConfigTrace.Trace("ConfigExpressionModeler", "callSet : " + callSet);
		ConfigTrace.StackTrace("ConfigExpressionModeler", 10);

		// Because of this check, callers raise outOfDateData only after their last call to this
		// method.
		if (outOfDateData) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The internal data is not up to date after instances have been modified, reload the list");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorDataOutOfDate, "setExpressions : the internal data is not up to date after instances have been modified, reload the list");
		}

		int sz = inputListOfPhysicalID.size();
		// sz is read before this check, and the map itself is validated here.
		if (mapOfDomains == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The input data to set expressions is null");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : the input data to set expressions is null");
		}

		// domainSet gathers the domains of all instances to choose which rights to check.
		Set<CfgDomain>	domainSet = new HashSet<CfgDomain>();
		Iterator<String>	itPhys = mapOfDomains.keySet().iterator();
		while (itPhys.hasNext()) {
			String physicalid = itPhys.next();
			List<CfgExpressionDomain>	listOfDomains = mapOfDomains.get(physicalid);
			if (listOfDomains != null) {
				for(CfgExpressionDomain o : listOfDomains) {
					domainSet.add(o.ExpressionDomain);
				}
			}
		}

		// check that the user has the roles in context to execute the functionality the domains
		if (domainSet.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)) {
			// A failure of either check is reported as the license exception, whatever its
			// original cause.
			try {
				ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.SET_EVOLUTION);
				ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.SET_EVOLUTION);
			}
			catch (Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorLicenseSetEvolutionNotGranted, "setExpressions : the license to perform Set Evolution is not granted"); 
			}

		} else if (domainSet.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
			// This branch is reached only when no evolution entry exists, so when both domains are
			// present only the evolution rights are checked.
			try {
				ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.SET_VARIANT);
				ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.SET_VARIANT);
			}
			catch (Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorLicenseSetVariantNotGranted, "setExpressions : the license to perform Set Variant is not granted"); 
			}
		}
		
		// check that the number of entries in the XML map is equal to the number of instances
		if (mapOfDomains.size() != sz) {
			// Only the counts are compared; the keys are not matched against the input IDs.
			ConfigTrace.Trace("ConfigExpressionModeler", "There is not the same number of instances and couples of Domain/XML");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : there is not the same number of instances and couples of Domain/XML"); 
		}
		
		// check that all references have the "isModelElement" flag TRUE or have a criteria enabled and a model attached to them.
		try {
			// Besides validating, this stores the attached Models of ER model-element references
			// into listOfRefWithContext. It has to run before the per-reference lookup of
			// refModels below, or those references fail with ErrorNoModelAttached.
			checkRefsConfiguredWithEnabledCriteria(context);

		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Some references don't have a model attached or any criteria enabled");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		// The variables we reuse for each reference
		HashMap<String, StringList>		listOfModelsReferredInNewEffectivity = new HashMap<String, StringList>();
		// Both maps are filled by checkInputXMLs across all instances. The first one later
		// supplies the Models used to restrict the specific-Models load.
		HashMap<String, StringList>		listOfModelsReferredInEffectivityByInstance = new HashMap<String, StringList>();
		HashMap							listOfAlreadyProcessedRefsByReference = new HashMap();

		ConfigNavFilterableServices	servicesObj = new ConfigNavFilterableServices();
		Map<String, CfgEffectivityToSet>	mapToSetExpressionData = new HashMap<String, CfgEffectivityToSet>();

		// loop over references and pre-treat them
		ConfigTrace.Trace("ConfigExpressionModeler", "Loop over the references to process their instances");

		Iterator<String>	itRefPIDs = listOfInstancesPerReference.keySet().iterator();
		while (itRefPIDs.hasNext()) {
			String refPID = itRefPIDs.next();
			ConfigTrace.Trace("ConfigExpressionModeler", "Treating reference : " + refPID);

			// get the list of instances / links under the reference refPID (only the children)
			StringList			instancesList = (StringList) listOfInstancesPerReference.get(refPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "There are " + instancesList.size() + " instances under that reference");

			// get the models attached to the reference
			List<String>		refModels = listOfRefWithContext.get(refPID);
			// Every reference walked here needs at least one Model, even if none of its instances
			// is flagged.
			if (refModels == null || refModels.size() == 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "The reference " + refPID + " should have models attached but are not found");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorNoModelAttached, "The reference : " + refPID + " does not have a model attached");
			} else {
				int nb2 = refModels.size();
				for (int i2=0; i2<nb2; i2++) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Model attached on the reference : " + refModels.get(i2));
				}
			}

			int nbInst = instancesList.size();
			for (int i=0; i<nbInst; i++) {
				String instancePID = (String) instancesList.get(i);

				// Unflagged instances get no entry in mapToSetExpressionData, so neither the
				// engine nor the save sees them.
				if (!listOfInstancesToProcess.get(instancePID)) {
					// this instance was not supposed to be processed, loop
					continue;
				}

				ConfigTrace.Trace("ConfigExpressionModeler", "Processing instance : " + instancePID);
				
				// extract the XML expressions to set
				List<CfgExpressionDomain>  listOfDomains = mapOfDomains.get(instancePID);
				CfgExpressionDomain XMLInputs[] = null;

				// An instance missing from mapOfDomains, or mapped to an empty list, is skipped
				// rather than rejected.
				int nbXML = (listOfDomains == null ? 0 : listOfDomains.size());
				if (nbXML == 0) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Nothing to set on the instance : " + instancePID);
					continue;
				}

				if (nbXML > 2) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Error, we do not support to set " + nbXML + " XML on the same filterable"); 
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(EnumCfgException.ErrorTooManyDomains, "we do not support to set " + nbXML + " XML on the instance " + instancePID);
				}

				// Two XMLs must be one evolution and one variant. Both orders are accepted and
				// kept as given.
				if (nbXML == 2) {
					CfgExpressionDomain expr1 = listOfDomains.get(0);
					CfgExpressionDomain expr2 = listOfDomains.get(1);

					if (expr1.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION && expr2.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
						ConfigTrace.Trace("ConfigExpressionModeler", "setting evolution then variant");
						// no change

					} else if (expr2.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION && expr1.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
						ConfigTrace.Trace("ConfigExpressionModeler", "setting variant then evolution");
						// no change

					} else {
						ConfigTrace.Trace("ConfigExpressionModeler", "Error, this combination of domains is not supported");
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(EnumCfgException.ErrorWrongCombinationOfDomains, "this combination of domains is not supported");
					}
				}

				// checkInputXMLs fills slot n or throws, so after the checks every slot is set.
				XMLInputs = new CfgExpressionDomain[nbXML];

				// -------------------------------------------------------------------------------------------------
				// first check input XML
				// -------------------------------------------------------------------------------------------------

				int lastExpressionMade = 0;

				// first XML
				try {
					checkInputXMLs(context, 0, listOfDomains, refModels, XMLInputs, instancePID, decoupling, listOfModelsReferredInNewEffectivity, listOfModelsReferredInEffectivityByInstance);

				} catch (Exception e) {
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw e;
				}

				lastExpressionMade = ++lastExpressionMade;

				// -------------------------------------------------------------------------------------------------
				// second XML
				// -------------------------------------------------------------------------------------------------

				if (XMLInputs.length > lastExpressionMade) {
					// lastExpressionMade is 1 here, so the second XML is checked only when two
					// were given.
					try {
						checkInputXMLs(context, 1, listOfDomains, refModels, XMLInputs, instancePID, decoupling, listOfModelsReferredInNewEffectivity, listOfModelsReferredInEffectivityByInstance);

					} catch (Exception e) {
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw e;
					}

					lastExpressionMade = ++lastExpressionMade;
				}

				// pre-compute IRPC reference
				if (listOfIRPCInstances != null && listOfIRPCInstances.containsKey(instancePID)) {
					// Loading the reference fills the listOfReferences cache that
					// checkForEnabledCriteria reads next.
					getIRPCReference(context, listOfIRPCInstances.get(instancePID));
				} else if (listOfERInstances != null && listOfERInstances.containsKey(instancePID)) {
					getERReference(context, listOfERInstances.get(instancePID));
				}
				
				// pre-compute and check some attributes of the reference
				try {
					servicesObj.checkForEnabledCriteria(context, refPID, listOfReferences.get(refPID), XMLInputs, listOfAlreadyProcessedRefsByReference);

				} catch (Exception e) {
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw e;
				}

				// The old binaries come from the IRPC effectivity when the instance has one,
				// otherwise from the ER data. Null means the instance has no effectivity yet.
				ExpressionCfgData oldBinaries = null;
				String effPID = null;
				if (listOfIRPCInstWithEffectivity != null) {
					effPID = listOfIRPCInstWithEffectivity.get(instancePID);
				}

				if (effPID != null && !effPID.isEmpty()) {
					// we have got an IRPC instance and it has an effectivity
					ConfigTrace.Trace("ConfigExpressionModeler", "This IRPC instance already has an effectivity");

					ConfigNavListOfEffectivityData irpcEffectivity = (listOfIRPCEffectivities.get(effPID) != null) ? listOfIRPCEffectivities.get(effPID) : null;
					if (irpcEffectivity != null) {
						oldBinaries = irpcEffectivity.expressionData;
					}

				} else {
					ConfigNavListOfERInstanceData irpcEffectivity = null;
					if (listOfERInstances != null) {	
						irpcEffectivity = (listOfERInstances.get(instancePID) != null) ? listOfERInstances.get(instancePID) : null;
					}

					if (irpcEffectivity != null) {
						oldBinaries = irpcEffectivity.generateExpressionCfgData(context);
						if (oldBinaries != null) {
							ConfigTrace.Trace("ConfigExpressionModeler", "This ER instance already has an effectivity");
						}
					}
				}

				// Keyed by instance ID; the engine call and the immutability check both work from
				// this map.
				CfgEffectivityToSet	expressionToSet = CfgEffectivityToSet.set(oldBinaries, XMLInputs);
				mapToSetExpressionData.put(instancePID, expressionToSet);
			}
		}
		
		// -------------------------------------------------------------------------------------------------
		// Now depending on the method flag, we build the input List and we call the engine
		// -------------------------------------------------------------------------------------------------
		
		// For the specific Models call, restrict the dictionary load to the Models referred in the new effectivities
		Set<String> restrictModels = null;
		if (callSet == methodToCall.call_setByListEffOnSpecificModelsExprDataOrderedByModel) {
			restrictModels = new HashSet<String>();
			Iterator<String> itPIndex = listOfModelsReferredInNewEffectivity.keySet().iterator();
			while (itPIndex.hasNext()) {
				String index = itPIndex.next();
				StringList models = listOfModelsReferredInNewEffectivity.get(index);
				// Takes the second entry of each list holding at least two. These IDs restrict the
				// dictionary load only when every instance is ER with Model-ordered criteria.
				if (models != null && models.size() > 1) {
					String modelToAdd = (String) models.get(1);
					restrictModels.add(modelToAdd);
				}
			}
		}

		// call partial dictionary loading splitter in order to pre-load all caches
		ConfigPartialLoaderInstanceCriteriaMap		instanceCriteriaMap = new ConfigPartialLoaderInstanceCriteriaMap();

		try {
			// Reloads the unified context with the input XMLs and gives instanceCriteriaMap the
			// old binaries; fullData is false.
			computeUnifiedPartialContext(context, mapOfDomains, instanceCriteriaMap, false, restrictModels);
		} catch (Exception e2) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to load the dictionaries: ",e2);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries: " + e2.getLocalizedMessage());
		}
		
		// if there is a problem of effectivity protection the user is denied the right to set the effectivity data.
		if (unifiedExprCtxt.getUsageMode() == ExpressionCtxtUsageMode.READ_ONLY) {
			// A READ_ONLY context means at least one Model is not accessible to the user. Setting
			// is then refused unless CFG_DISABLE_PNO_EFF_PROTECTION is enabled.
			boolean activatePODataProtection = ! (new ConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_DISABLE_PNO_EFF_PROTECTION)).isParameterEnabled(context);
			if (activatePODataProtection) {
				ConfigTrace.Trace("ConfigExpressionModeler", "P&O issue on Models, so the effectivity is only a read-only effectivity. We cant compute and change it");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorReadOnlyMode, "Error, at least one Model is not accessible to the current user so the effectivity is only a read-only effectivity and we cannot change it");
			}
		}

		boolean ordered = false;
		Map engineResult = null;

		try {
			if (callSet == methodToCall.call_setByListEffectivityExpressionData) {
				// Activate a boolean to know if we remove an Allocation
				boolean flagAllocationCall = false;

				// Only for the plain set call: a removeAllocations frame of the Product modeler
				// class, compared by exact name, sets the flag.
				StackTraceElement[] arr = Thread.currentThread().getStackTrace();
				for ( int iStackElem = 1; iStackElem < (arr.length); iStackElem++ ) {
					StackTraceElement element = arr[iStackElem];
					String className = element.getClassName();
					String methodName = element.getMethodName();

					ConfigTrace.Trace("ConfigExpressionModeler", "iStackElem : " + iStackElem + "  className : " + className + "  methodName : " + methodName);

					if (className != null && className.equals("com.lanvebex.enovia.configuration.modeler.Product") && methodName != null && methodName.equals("removeAllocations")) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The call is made from removeAllocations for Variant Values from Model Version, turn the boolean to true");
						flagAllocationCall = true;
					}
				}

				engineResult = engineExprServices.setByListEffectivityExpressionData(unifiedExprCtxt, mapToSetExpressionData, flagAllocationCall);

			} else if (callSet == methodToCall.call_setByListEffectivityExpressionDataOrderedByModel) {
				// ordered is true for both ordered-by-Model calls and is passed to the save
				// object.
				engineResult = engineExprServices.setByListEffectivityExpressionDataOrderedByModel(unifiedExprCtxt, mapToSetExpressionData);
				ordered = true;


			} else if (callSet == methodToCall.call_setByListEffOnSpecificModelsExprDataOrderedByModel) {
				engineResult = engineExprServices.setByListEffOnSpecificModelsExprDataOrderedByModel(unifiedExprCtxt, mapToSetExpressionData);
				ordered = true;
			}

		} catch (Exception e) {
			// Any engine failure is reported as ErrorConfigEngineOutput naming the call.
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "Error during the engine call to " + callSet);
		}

		// -------------------------------------------------------------------------------------------------
		// Check the FU rule, before save we can verify if the set operation would change the frozen ranges
		// -------------------------------------------------------------------------------------------------
		
		Map instancesMap = new HashMap();
		// Maps each instance to the InstanceEff of its set data, as input to the immutability
		// analysis.
		Iterator<String> itIns = mapToSetExpressionData.keySet().iterator();
		while (itIns.hasNext()) {
			String instancePID = itIns.next();
			CfgEffectivityToSet ets = mapToSetExpressionData.get(instancePID);

			instancesMap.put(instancePID, ets.InstanceEff);
		}

		boolean canReplaceCurrentEffs = true;

		// The immutability analysis runs after the engine has computed the new binaries but before
		// anything is saved, so a refusal below writes nothing.
		try {
			EvolutionEffectivityImmutabilityAnalyzer analyzerImpl = new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.JavaStack);

			if (analyzerImpl.mustRunImmutabilityChecksToDefineEffs(context)) {
				DataBundleForEvolAnalysis dataToAnalyse = DataBundleForEvolAnalysis.build(context, listOfReferences, listOfRefWithContext, listOfInstancesPerReference, listOfInstancesToProcess, instancesMap, engineResult);
				if (dataToAnalyse.hasDataToAnalyze()) {

					ConfigTrace.Trace("ConfigExpressionModeler", "There is data to analyze regarding the immutability");

					canReplaceCurrentEffs = analyzerImpl.canReplaceCurrentEffsByNewOnes(context, dataToAnalyse);
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		// A single impacted effectivity blocks the whole list. The message comes from the
		// ExpressionStringResource bundle in the context locale.
		if (!canReplaceCurrentEffs) {
			// we do not change anything
			ConfigTrace.Trace("ConfigExpressionModeler", "We cannot set the expression for the filterables because at least one effectivity would add/remove frozen criterias if we set it");
			String errorMsg = EnoviaResourceBundle.getProperty(context, "ExpressionStringResource", context.getLocale(), "Expression.Error.FrozenRangeOfEffImpactedBySetExpression");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, errorMsg);
		}
		
		// -------------------------------------------------------------------------------------------------
		// Now save the new binaries of effectivity
		// -------------------------------------------------------------------------------------------------
		
		// Now, if we needed it, set the criteria map and display it
		if (activateInstanceCriteriaMap && instanceCriteriaMap != null) {
			// The criteria map receives the new data before the save that uses it.
			instanceCriteriaMap.setNewInstanceData(engineResult);
			instanceCriteriaMap.display();
		}

		// Now we have newly computed effectivities, we can save the new binaries in DB
		try {
			// The last flag is true for both ordered-by-Model calls and false for the plain set.
			ConfigNavSaveListOfFilterables	saveObject = new ConfigNavSaveListOfFilterables(context, listOfIRPCInstances, listOfIRPCInstWithEffectivity, listOfERInstances, listOfReferences, ordered);
			if (activateInstanceCriteriaMap && instanceCriteriaMap != null) {
				saveObject.saveExpressions(engineResult, instanceCriteriaMap);
			} else {
				saveObject.saveExpressions(engineResult);
			}

		} catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorDuringSave, "Error during the save of the new effectivities"); 
		}

		// Update the related Configuration Revision effectivities
		if (activateEffectivityComputation) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Now update the ConfigurationRevision effectivities of those instances, if any");

			// This runs after the new effectivities are already saved. A failure here throws
			// ErrorUpdatingCfgRev without undoing that save.
			try {
				ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevisionServices(context).updateCfgRevEffAfterEffectivityModification(context, engineResult, unifiedExprCtxt);

			} catch (Exception e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorUpdatingCfgRev, "Error during the update of Configuration Revision effectivities");
			}
		}

		// at that point everything ended successfully, return true;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		// This method only returns true; every failure throws.
		return true;
	}

	/**
	 * The loop only loads each instance's reference into the listOfReferences cache before saving.
	 * mapOfNewBinaries is saved as given, and outOfDateData is not raised here.
	 */
	public void setNewBinaries(Context context, Map<String, ExpressionCfgData> mapOfNewBinaries) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setNewBinaries");

		try {
			int nb = inputListOfPhysicalID.size();

			// Loop on the input physical IDs
			ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances to process : " + nb);

			// An empty input list returns without saving, even when mapOfNewBinaries has entries.
			if (nb <= 0) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return;
			}

			for (int j=0; j<nb; j++) {
				String physicalID = (String) inputListOfPhysicalID.get(j);

				ConfigTrace.Trace("ConfigExpressionModeler", "Processing instance number " +(j+1)+ " with physical id : " + physicalID);

				if (physicalID != null) {
					// compute the reference of the filterable instance
					ConfigNavListOfInstanceData data = (listOfIRPCInstances != null) ? (ConfigNavListOfInstanceData) listOfIRPCInstances.get(physicalID) : null;
					if (data != null) {
						ConfigTrace.Trace("ConfigExpressionModeler", "IRPC instance");
						getIRPCReference(context, data);

					} else {
						ConfigNavListOfERInstanceData dataER = (listOfERInstances != null) ? (ConfigNavListOfERInstanceData) listOfERInstances.get(physicalID) : null;
						if (dataER != null) {
							ConfigTrace.Trace("ConfigExpressionModeler", "ER instance");
							getERReference(context, dataER);

						} else {
							ConfigTrace.Trace("ConfigExpressionModeler", "Non filterable instance or forbidden to read instance");
						}
					}
				}
			}

			// Save the new binaries of effectivity in DB
			ConfigNavSaveListOfFilterables	saveObject = new ConfigNavSaveListOfFilterables(context, listOfIRPCInstances, listOfIRPCInstWithEffectivity, listOfERInstances, listOfReferences, false);
			// The flag is false: these binaries are not saved as ordered by Model.
			saveObject.saveExpressions(mapOfNewBinaries);

		} catch (Exception e) {
			// Any failure, including reference loading, is reported as ErrorDuringSave.
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorDuringSave, "Error during the save of the new effectivities"); 
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return;
	}

	/**
	 * remove the list of Models from all criteria in all instances containing criteria on those Models
	 * @param context the context of the call
	 * @param listOfModelsToRemove the Models to remove
	 * @return false if the input list is null or empty, true otherwise
	 * @throws Exception
	 */
	public boolean removeModelsFromExpressions(Context context, List<String> listOfModelsToRemove) throws Exception {

		// Returns false only for null or empty input. It also returns true when no instance
		// qualifies, in which case nothing is saved and outOfDateData is unchanged.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "removeModelsFromExpressions");
		if (listOfModelsToRemove == null) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The input list of Models to remove is null");
			return false;
		}

		int szModels = listOfModelsToRemove.size();
		if (szModels == 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "The input list of Models to remove is empty");
			return false;
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "Removing the following Models : " + listOfModelsToRemove);

		// we will process the list of instances with effectivity and which are ER
		unifiedListOfInstancePIDs = new StringList(); 

		// First, filter our instances with effectivity
		Iterator<String>	itRefPIDs = listOfInstancesWithEffPerReference.keySet().iterator();
		// Only ER instances with Model-ordered criteria qualify, and instances with an IRPC
		// effectivity are skipped. This overwrites the unified list left by a previous get.
		while (itRefPIDs.hasNext()) {
			String refPID = itRefPIDs.next();
			ConfigTrace.Trace("ConfigExpressionModeler", "Pre-treating reference for instances with effectivity : " + refPID);

			StringList			listOfInstWithEff = (StringList) listOfInstancesWithEffPerReference.get(refPID);
			ConfigTrace.Trace("ConfigExpressionModeler", "There are " + listOfInstWithEff.size() + " configured instances under that reference");

			int sz = listOfInstWithEff.size();
			for (int i=0; i<sz; i++) {
				String instancePID	= (String) listOfInstWithEff.get(i);

				String	effectivityPID = null;
				if (listOfIRPCInstWithEffectivity != null) {
					effectivityPID = (String) listOfIRPCInstWithEffectivity.get(instancePID);
				}
				boolean IRPC_Flavour = (effectivityPID != null && !effectivityPID.isEmpty());

				if (IRPC_Flavour) {
					ConfigTrace.Trace("ConfigExpressionModeler", "The instance " + instancePID + " is IRPC, it is ignored");

				} else {
					ConfigNavListOfERInstanceData	dataER = (listOfERInstances != null) ? (ConfigNavListOfERInstanceData) listOfERInstances.get(instancePID) : null;

					boolean isOrderedCriteriaModelSupported = (dataER != null && dataER.isOrderedCriteriaInModelOrder);
					if (isOrderedCriteriaModelSupported) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The instance " + instancePID + " is ER and the criteria are ordered by Model, we add it to the list");

						unifiedListOfInstancePIDs.add(instancePID);
					}
				}
			}
		}

		// res never changes. Errors below propagate as thrown, without the CfgException wrapping
		// used by the set methods.
		boolean res = true;

		int sz = unifiedListOfInstancePIDs.size();
		if (sz > 0) {
			Map<String, String> instancePIDToExternalID = new HashMap<String, String>();
			String physicalID;

			ExpressionCfgData		instBinaries;
			// A fresh context, not unifiedExprCtxt, is loaded for this operation only.
			ExpressionContext		exprContext = new ExpressionContext();

			// retrieve all current binaries of expression data for the given input list of instances
			String refsKindsTab[] = new String[sz];
			Map<String, ExpressionCfgData> expressionDataByInstanceID = new HashMap<String,ExpressionCfgData>(sz);

			for (int i=0; i<sz; i++) {
				physicalID = (String) unifiedListOfInstancePIDs.get(i);

				instBinaries = null;
				ConfigNavListOfERInstanceData	dataER = (listOfERInstances != null) ? (ConfigNavListOfERInstanceData) listOfERInstances.get(physicalID) : null;
				if (dataER != null) {
					instBinaries = dataER.generateExpressionCfgData(context);
					expressionDataByInstanceID.put(physicalID, instBinaries);
					refsKindsTab[i] = "ER";
					instancePIDToExternalID.put(physicalID, dataER.instanceExternalID);
				}

				ConfigTrace.Trace("ConfigExpressionModeler", "instance : " + physicalID + " instBinaries : " + instBinaries);
			}

			// load those expressions as the partial dictionary in the dictionary structure
			ConfigPartialLoaderInstanceCriteriaMap instanceCriteriaMap = new ConfigPartialLoaderInstanceCriteriaMap();

			boolean	fullData = false;
			// This is a partial load, restricted below to the Models to remove.
			ConfigPartialDictionaryLoader	loader = new ConfigPartialDictionaryLoader(fullData);

			// Now, if we needed it, set the criteria map
			if (activateInstanceCriteriaMap && instanceCriteriaMap != null) {
				instanceCriteriaMap.setOldInstanceData(instancePIDToExternalID, expressionDataByInstanceID);
				loader.activateInstanceCriteriaMap(instanceCriteriaMap);
			}

			// restrict the Model to reload
			Set<String> inputModelIDs = new HashSet<String>();
			int modelSz = listOfModelsToRemove.size();
			for (int i2=0; i2<modelSz; i2++) {
				inputModelIDs.add(listOfModelsToRemove.get(i2));
			}
			loader.restrictLoadForModels(inputModelIDs, refsKindsTab);

			// call partial dictionary loading splitter in order to pre-load all caches
			loader.computePartialExpressionContextList(context, exprContext, null, null, listOfModelsToRemove);

			boolean	syncThisDataForDB = true;

			// Hash map to receive the new binaries of effectivity
			Map engineResult = engineExprServices.setByListRemoveModelFromExprData(exprContext, expressionDataByInstanceID);

			if (activateInstanceCriteriaMap && instanceCriteriaMap != null) {
				instanceCriteriaMap.setNewInstanceData(engineResult);
				instanceCriteriaMap.display();
			}

			// Now we have newly computed effectivities, we can save the new binaries in DB
			ConfigNavSaveListOfFilterables	saveObject = new ConfigNavSaveListOfFilterables(context, listOfIRPCInstances, listOfIRPCInstWithEffectivity, listOfERInstances, listOfReferences, syncThisDataForDB);
			if (activateInstanceCriteriaMap && instanceCriteriaMap != null) {
				saveObject.saveExpressions(engineResult, instanceCriteriaMap);
			} else {
				saveObject.saveExpressions(engineResult);
			}

			// the internal data must be reloaded before another call
			outOfDateData = true;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return res;
	}

	/**
	 * Verify if the root reference (or the root link to an instance of the tree for ER structure) is a reference having or not models attached to it.
	 * It is configurable if and only if it has models attached to it
	 * the IRPC reference is rejected if it is a 3DPart, an XCAD reference, has no model attached or no criteria enabled
	 * @exception error shall be thrown
	 */
	@Override
	public boolean checkRefsConfiguredWithEnabledCriteria(Context context) throws Exception {

		// Throws on the first reference that fails, in map iteration order, and returns true
		// otherwise. For ER model-element references it also replaces the listOfRefWithContext
		// entry and the instanceConfigContexts with the attached Models.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkRefsConfiguredWithEnabledCriteria");

		if (listOfIRPCInstances != null) {

			Iterator<String> itInstances = listOfIRPCInstances.keySet().iterator();
			while (itInstances.hasNext()) {
				String instancePID = itInstances.next();

				ConfigNavListOfInstanceData	data = listOfIRPCInstances.get(instancePID);
				if (data != null) {
					// IRPC references are checked in this order: 3DPart usage, XCAD flag TRUE in
					// any case, no config context with CfgItf FALSE, and effectivity kind "0".
					if ("3DPart".equals(data.referenceV_Usage)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The reference : " + data.referencePID + " is a 3DPart which is not configurable");
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(EnumCfgException.Error3DPartReference, "The reference : " + data.referencePID + " is a 3DPart which is not configurable");

					} else if ("TRUE".equalsIgnoreCase(data.referenceXCAD)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "The reference : " + data.referencePID + " is an XCAD reference which is not configurable");
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(EnumCfgException.ErrorXCADReference, "The reference : " + data.referencePID + " is an XCAD reference which is not configurable");

					} else {
						// A reference without config context still passes when its CfgItf is not
						// FALSE.
						if (data.referenceHasConfigContext.equalsIgnoreCase("FALSE")) {
							// then we read CfgItf
							if (data.referenceCfgItf.equalsIgnoreCase("FALSE")) {
								ConfigTrace.Trace("ConfigExpressionModeler", "The reference : " + data.referencePID + " does not have a model attached");
								ConfigTrace.TraceOut("ConfigExpressionModeler");
								throw new CfgException(EnumCfgException.ErrorNoModelAttached, "The reference : " + data.referencePID + " does not have a model attached");
							}
						}

						if (data.referenceEffectivityKind.equalsIgnoreCase("0")) {
							// this reference does not have any criteria enabled
							ConfigTrace.Trace("ConfigExpressionModeler", "The reference : " + data.referencePID + " does not have a criteria enabled");
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new CfgException(EnumCfgException.ErrorNoEnabledCriteria, "The reference : " + data.referencePID + " does not have a criteria enabled");
						}
					}
				}
			}
		}

		// now check the ER instances
		if (listOfERInstances != null) {

			Iterator<String> itInstances = listOfERInstances.keySet().iterator();
			while (itInstances.hasNext()) {
				String instancePID = itInstances.next();

				ConfigNavListOfERInstanceData	data = listOfERInstances.get(instancePID);
				if (data != null) {
					IConfiguredEntity dataRef = getERReference(context, data);
					// A null entity means the reference is not configurable, and the instance then
					// needs config contexts of its own.
					if (dataRef != null && dataRef.isModelElement()) {
						// attached the Models attached to the part directly
						List<String> listOfAttachedModels = dataRef.getAttachedModels(context);
						if (listOfAttachedModels.size() == 0) {
							ConfigTrace.Trace("ConfigExpressionModeler", "The reference : " + data.referencePID + " does not have a model attached");
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new CfgException(EnumCfgException.ErrorNoModelAttached, "The reference : " + data.referencePID + " does not have a model attached");
						} else {
							// add them to the reference with criteria models list !
							listOfRefWithContext.put(data.referencePID, listOfAttachedModels);

							data.instanceConfigContexts = new StringList();
							data.instanceConfigContexts.addAll(listOfAttachedModels);
						}
					} else {
						// Only null fails here; an empty list passes this check.
						if (data.instanceConfigContexts == null) {
							// the instance doesn't have a model attached to it
							ConfigTrace.Trace("ConfigExpressionModeler", "The reference : " + data.referencePID + " does not have a model attached");
							ConfigTrace.TraceOut("ConfigExpressionModeler");
							throw new CfgException(EnumCfgException.ErrorNoModelAttached, "The reference : " + data.referencePID + " does not have a model attached");
						}
					}
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return true;
	}

	/**
	 * Check the domain and the Models referred in one input XML expression and store it in the array of XMLs to set
	 */
	protected boolean checkInputXMLs(Context context, int nXML, List<CfgExpressionDomain>	listOfObjects, List<String> listOfModelsAttachedToTheReference, CfgExpressionDomain XMLsToSet[], String physicalID, boolean decouplingServerEnabled, HashMap<String, StringList> listOfModelsInAlreadyKnownRefs, HashMap<String, StringList> listOfModelsInAlreadyProcessedRefs) throws Exception {
		// Returns true or throws. XMLsToSet[nXML] is written only when every check has passed.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkInputXMLs");
		ConfigTrace.Trace("ConfigExpressionModeler", "Checking XML number : " + (nXML+1));

		String	instancePID = physicalID;
		// The parameter is copied into a local that hides the field of the same name.
		boolean	decoupling = decouplingServerEnabled;

		boolean	readListOfModels = true;

		String xml = null;

		CfgExpressionDomain domainUnderCheck = listOfObjects.get(nXML);
		xml = domainUnderCheck.XMLExpression;

		ConfigTrace.Trace("ConfigExpressionModeler", "   XML to set : " + xml);
		
		if (domainUnderCheck.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
			ConfigTrace.Trace("ConfigExpressionModeler", "   on Domain  : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");

		} else if (domainUnderCheck.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
			ConfigTrace.Trace("ConfigExpressionModeler", "   on Domain  : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");

		} else if (domainUnderCheck.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
			ConfigTrace.Trace("ConfigExpressionModeler", "   on Domain  : CFG_DOMAIN_CONFIG_CHANGE");
		}

		// Evolution and variant both need decoupling, and evolution also needs the instance not to
		// be under a Change action. CONFIG_CHANGE skips both checks, and any other domain is
		// rejected.
		if (domainUnderCheck.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");

			if (!decoupling) {
				ConfigTrace.Trace("ConfigExpressionModeler", "wrong domain : decoupling is off, set Expression on Evolution is not supported");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorDecouplingNotActivated, "wrong domain : decoupling is off, set Expression on Evolution is not supported");
			}

			// check that the instance is not controlled by Change action if we want to set an Evo Expression
			try {
				isInstanceControlledByCA(context, instancePID);
			} catch (Exception e) {
				ConfigTrace.Trace("ConfigExpressionModeler", "We try to set an evolution expression on a list of objects where at least one has effectivity already containing Change (CA), it is forbidden");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}

		} else if (domainUnderCheck.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");

			if (!decoupling) {
				ConfigTrace.Trace("ConfigExpressionModeler", "wrong domain : decoupling is off, set Expression on Variant is not supported");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorDecouplingNotActivated, "wrong domain : decoupling is off, set Expression on Variant is not supported");
			}
		} else if (domainUnderCheck.ExpressionDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE");
		}

		else {
			ConfigTrace.Trace("ConfigExpressionModeler", "The input domain is not supported");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorNotUsingCorrectDomain, "The input domain is not supported");
		}

		// retrieve the models referred in the given xml
		Map	modelsReferredInExpression = ConfigurationNavigationServices.getModelContextIdsFromXML(context, xml, readListOfModels, listOfModelsInAlreadyKnownRefs, listOfModelsInAlreadyProcessedRefs);
		// Each value is a list whose first entry is the read status and whose second is the Model
		// ID compared with the Models attached to the reference.
		ConfigTrace.Trace("ConfigExpressionModeler", "Models found on the XML criteriaModelNames    : " + modelsReferredInExpression);
		
		// every Model referred in the expression must be readable and attached to the reference
		if (modelsReferredInExpression != null && modelsReferredInExpression.size() > 0) {

			Iterator<String>	itModels = modelsReferredInExpression.keySet().iterator();
			while (itModels.hasNext()) {
				String modelName = itModels.next();

				StringList infosAboutModelFromXML = (StringList) modelsReferredInExpression.get(modelName);
				String tmpInfo = (String) infosAboutModelFromXML.get(0);
				String tmpRes = (String) infosAboutModelFromXML.get(1);
				ConfigTrace.Trace("ConfigExpressionModeler", "Model found inside the XML : " + modelName + "  with status : " + tmpInfo);

				// Any status other than ReadSuccess, null included, rejects the XML.
				if (tmpInfo != null && tmpInfo.equals("ReadSuccess")) {
					// verify this Model is one attached to the reference
					if (!listOfModelsAttachedToTheReference.contains(tmpRes)) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Following Model has been found in the input XML expression but is not attached to the Reference " + modelName);
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(EnumCfgException.ErrorModelNotAttached, "Following Model has been found in the input XML expression but is not attached to the Reference " + modelName);
					}

				} else {
					ConfigTrace.Trace("ConfigExpressionModeler", "Following Model has been found in the input XML expression but is not accessible or does not exist " + modelName);
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(EnumCfgException.ErrorObjectNotFound, "Following Model has been found in the input XML expression but is not accessible or does not exist " + modelName);
				}
			}

			XMLsToSet[nXML] = domainUnderCheck;

		} else {
			// An XML that names no Model is rejected as not well formed.
			ConfigTrace.Trace("ConfigExpressionModeler", "No model retrieved from input XML expression " + xml);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.XMLNotWellFormated, "No model retrieved from input XML expression " + xml);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return true;
	}

	/**
	 * get the VPLM reference of an IRPC instance
	 */
	protected IConfiguredEntity	getIRPCReference(Context context, ConfigNavListOfInstanceData irpcData) throws Exception {
		// Returns the cached entity for the reference, building and caching it on first use, and
		// null when the reference is not configurable.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getIRPCReference");

		IConfiguredEntity	refObj = null;
		String refPID = irpcData.referencePID;
		ConfigTrace.Trace("ConfigExpressionModeler", "Ref PID : " + refPID);

		// read the reference or get it from the cache
		refObj = (IConfiguredEntity) listOfReferences.get(refPID);
		if (refObj == null ) {
			ConfiguredEntityVPLM	tmp = new ConfiguredEntityVPLM(context, refPID, irpcData.referenceID, irpcData.referenceType, irpcData.referenceRevision, irpcData.referenceName, irpcData.referenceExternalID, irpcData.referenceEffectivityKind, irpcData.referenceHasConfigContext, irpcData.referenceV_Usage, irpcData.referenceXCAD, irpcData.referenceChgHistory,
																	irpcData.referenceAuthorityControl, irpcData.referenceCfgItf, irpcData.referenceCfgEffKind);

			if (!tmp.isConfigurable()) {
				tmp = null;
				ConfigTrace.Trace("ConfigExpressionModeler", "The parent reference is not configurable (type : " + irpcData.referenceType + ")");
			}
			refObj = (IConfiguredEntity) tmp;
			((Map) listOfReferences).put(refPID, refObj);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return refObj;
	}

	/**
	 * get the CBP reference of an ER instance
	 */
	protected IConfiguredEntity	getERReference(Context context, ConfigNavListOfERInstanceData	irpcData) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getERReference");

		IConfiguredEntity	refObj = null;
		String refPID = irpcData.referencePID;

		// read the reference or get it from the cache
		refObj = (IConfiguredEntity) listOfReferences.get(refPID);
		if (refObj == null ) {
			// The ER entity counts as having a configuration context when instanceConfigContexts
			// holds at least one entry.
			String hasConfigurationContext = (irpcData.instanceConfigContexts != null && irpcData.instanceConfigContexts.size() > 0 ? "TRUE" : "FALSE");
			ConfiguredEntityCBP	tmp = new ConfiguredEntityCBP(context, refPID, irpcData.referenceID, irpcData.referenceType, irpcData.referenceRevision, irpcData.referenceName, irpcData.referenceName, hasConfigurationContext, irpcData.referenceCfgItf, irpcData.referenceEffKind);

			if (!tmp.isConfigurable()) {
				tmp = null;
			}
			refObj = (IConfiguredEntity) tmp;
			((Map) listOfReferences).put(refPID, refObj);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return refObj;
	}

	/**
	 * check that the instance is not controlled by Change action if we want to set an Evo Expression, functional rule
	 */
	@Override
	public boolean isInstanceControlledByCA(Context context, String instancePID) throws Exception {

		// Never returns true: a controlled instance throws ErrorInstanceControlledByCA, and any
		// other instance returns false.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "isInstanceControlledByCA");

		final String instPID = instancePID;

		String	effectivityPID = null;
		if (listOfIRPCInstWithEffectivity != null) {	
			effectivityPID = (String) listOfIRPCInstWithEffectivity.get(instPID);
		}

		boolean IRPC_Flavour = (effectivityPID != null && !effectivityPID.isEmpty());
		if (IRPC_Flavour) {
			ConfigNavListOfEffectivityData	irpcEffData = (listOfIRPCEffectivities.get(effectivityPID) != null) ? listOfIRPCEffectivities.get(effectivityPID) : null;

			// alreadyFoundCA is passed through to the operand lookups.
			if (irpcEffData != null && !irpcEffData.getConfigOperands(context, alreadyFoundCA).isEmpty()) {
				ConfigTrace.Trace("ConfigExpressionModeler", "The instance : " + instPID + " is controlled by at least one CA");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorInstanceControlledByCA, "The instance : " + instPID + " is controlled by at least one CA");
			}
		}

		if (listOfERInstances != null) {
			ConfigNavListOfERInstanceData	dataER = (ConfigNavListOfERInstanceData) listOfERInstances.get(instPID);

			// For ER instances any non-null result counts as controlled.
			if (dataER != null && dataER.retrieveChanges(context, alreadyFoundCA) != null) {
				ConfigTrace.Trace("ConfigExpressionModeler", "The instance : " + instPID + " is controlled by at least one CA");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgException(EnumCfgException.ErrorInstanceControlledByCA, "The instance : " + instPID + " is controlled by at least one CA");
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return false;
	}
	
	/**
	 * Compute the unified list of instances, their binaries and the unified expression context loaded with the partial dictionary
	 */
	protected void	computeUnifiedPartialContext(Context context, Map<String,List<CfgExpressionDomain>> mapOfDomains, ConfigPartialLoaderInstanceCriteriaMap instanceCriteriaMap, boolean fullData, Set<String> inputModelIDs) throws Exception {
		// Rebuilds unifiedListOfInstancePIDs, unifiedExprCtxt, unifiedBinaries and
		// modelsPerInstance for the instances that are both flagged in listOfInstancesToProcess
		// and present in setOfActiveInstances. Changing either set changes what the next get or
		// set sends to the engine.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeUnifiedPartialContext");

		String			refPID;
		Iterator<String>	itRefPIDs;
		String			physicalID;
		List<String>		listOfInstWithEffPerRef;
		boolean				hasNewInstWithEff = false;
		int sz;

		unifiedListOfInstancePIDs = new StringList();
		unifiedExprCtxt = new ExpressionContext();

		Map<String, String> listChangesPIDToName = new HashMap<String, String>(); // pid of the change already processed
		Map<String, String> modelUsedList = new HashMap<String, String>();

		// First, collect the Models attached to the references having instances to process
		itRefPIDs = listOfInstancesPerReference.keySet().iterator();
		while (itRefPIDs.hasNext()) {
			refPID = itRefPIDs.next();

			ConfigTrace.Trace("ConfigExpressionModeler", "Pre-treating reference for attached model : " + refPID);

			List<String>			listOfInstOfRef = listOfInstancesPerReference.get(refPID);

			hasNewInstWithEff = false;
			if (listOfInstOfRef != null && listOfInstOfRef.size() > 0) {
				int szchildren = listOfInstOfRef.size();
				// A reference contributes its Models only if at least one of its instances is
				// flagged and active. The loop stops at the first such instance.
				for (int survparent=0; (survparent<szchildren) && (!hasNewInstWithEff); survparent++) {
					if (listOfInstancesToProcess.get(listOfInstOfRef.get(survparent)) && setOfActiveInstances.contains(listOfInstOfRef.get(survparent)))
						hasNewInstWithEff = true;
				}
			}
			if (!hasNewInstWithEff)
				continue;

			List<String>	modelsAttachedToReference = listOfRefWithContext.get(refPID);
			if (modelsAttachedToReference != null && modelsAttachedToReference.size() > 0) {
				sz = modelsAttachedToReference.size();
				ConfigTrace.Trace("ConfigExpressionModeler", "There are " + sz + " Models attached to that reference");
				for (int i=0; i<sz; i++) {
					String modelPID = (String) modelsAttachedToReference.get(i);
					modelUsedList.put(modelPID, "Y");
					ConfigTrace.Trace("ConfigExpressionModeler", "  attached model : " + modelPID);
				}
			}
		}

		// collect the instances with effectivity to process
		itRefPIDs = listOfInstancesWithEffPerReference.keySet().iterator();
		while (itRefPIDs.hasNext()) {
			refPID = itRefPIDs.next();

			ConfigTrace.Trace("ConfigExpressionModeler", "Pre-treating reference for instances with effectivity : " + refPID);

			listOfInstWithEffPerRef = listOfInstancesWithEffPerReference.get(refPID);

			ConfigTrace.Trace("ConfigExpressionModeler", "There are " + listOfInstWithEffPerRef.size() + " configured instances under that reference");

			sz = listOfInstWithEffPerRef.size();
			for (int i=0; i<sz; i++) {
				if (listOfInstancesToProcess.get(listOfInstWithEffPerRef.get(i)) && setOfActiveInstances.contains(listOfInstWithEffPerRef.get(i))) {
					unifiedListOfInstancePIDs.add((String) listOfInstWithEffPerRef.get(i));
					ConfigTrace.Trace("ConfigExpressionModeler", "    child instance with effectivity : " + (String) listOfInstWithEffPerRef.get(i));
				}
			}
		}

		sz = unifiedListOfInstancePIDs.size();

		// full load only if all instances are ER with criteria ordered by Model
		boolean	fullLoad = true;

		Map<ChangeRefData, String> changeRefDataMap = new HashMap<ChangeRefData, String>();
		List<String> listOfXMLExpressions = new ArrayList<String>();

		// These three arrays are aligned by index with unifiedListOfInstancePIDs. Entries stay
		// null for an instance that is neither IRPC with effectivity nor ER.
		unifiedBinaries = new ExpressionCfgData[sz];
		modelsPerInstance = new String[sz][];
		String refsKindsTab[] = new String[sz];
		for (int i=0; i<sz; i++) {
			physicalID = (String) unifiedListOfInstancePIDs.get(i);

			Map	listOfChanges = null;

			boolean	IRPC_Flavour = false;
			String	effPID = null;

			if (listOfIRPCInstWithEffectivity != null) {
				effPID = (String) listOfIRPCInstWithEffectivity.get(physicalID);
			}
			IRPC_Flavour = (effPID != null && !effPID.isEmpty());

			if (IRPC_Flavour) {

				ConfigNavListOfInstanceData 	irpcInst = (listOfIRPCInstances != null) ? listOfIRPCInstances.get(physicalID) : null;
				ConfigNavListOfEffectivityData	irpcEffectivity = listOfIRPCEffectivities.get(effPID);

				if (irpcEffectivity != null && irpcInst != null) {

					List<String>	modelsAttachedToReference = listOfRefWithContext.get(irpcInst.referencePID);
					if (modelsAttachedToReference != null && modelsAttachedToReference.size() > 0) {
						int free2 = modelsAttachedToReference.size();
						modelsPerInstance[i] = new String[free2];
						for (int i2=0; i2<free2; i2++) {
							modelsPerInstance[i][i2] = (String) modelsAttachedToReference.get(i2);
						}
					}

					unifiedBinaries[i] = irpcEffectivity.generateExpressionCfgData(context, irpcInst.instanceCompiledForm);
					// The binaries read here are kept in listOfInstPIDWithOldBinaries and later
					// given as the old data to the instance criteria map.
					listOfInstPIDWithOldBinaries.put(physicalID, unifiedBinaries[i]);
					refsKindsTab[i] = "IRPC";
					listOfChanges = irpcEffectivity.getConfigOperands(context, alreadyFoundCA);
					// Any IRPC instance disables the Model restriction of the load.
					fullLoad = false;
				}

			} else {
				// special case of ER instances
				ConfigNavListOfERInstanceData	dataER = (listOfERInstances != null) ? (ConfigNavListOfERInstanceData) listOfERInstances.get(physicalID) : null;

				if (dataER != null) {

					List<String>	modelsAttachedToReference = listOfRefWithContext.get(dataER.referencePID);
					if (modelsAttachedToReference != null && modelsAttachedToReference.size() > 0) {
						int free2 = modelsAttachedToReference.size();
						modelsPerInstance[i] = new String[free2];
						for (int i2=0; i2<free2; i2++) {
							modelsPerInstance[i][i2] = (String) modelsAttachedToReference.get(i2);
						}
					}

					unifiedBinaries[i] = dataER.generateExpressionCfgData(context);
					listOfInstPIDWithOldBinaries.put(physicalID, unifiedBinaries[i]);
					refsKindsTab[i] = "ER";
					listOfChanges = dataER.retrieveChanges(context, alreadyFoundCA);

					// fullLoad stays true only while every ER instance has Model-ordered criteria;
					// with no instance at all it also stays true.
					fullLoad = fullLoad && dataER.isOrderedCriteriaInModelOrder;
				}
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "instance : " + physicalID + " unifiedBinaries[i] : " + unifiedBinaries[i]);
			
			if (listOfChanges != null) {
				Iterator itChanges = listOfChanges.values().iterator();
				while (itChanges.hasNext()) {
					try {
						IConfigOperand opr = (IConfigOperand) itChanges.next();

						ApplicabilityExpression exprChange = (ApplicabilityExpression) opr.getExpression(context);

						if (exprChange != null) {

							String modelchangePID = opr.getPhysicalid(context);

							// we take only one example per change
							String datachange = (String) listChangesPIDToName.get(modelchangePID);
							// Each Change is added once, keyed by its physical ID, even when
							// several instances refer to it.
							if (datachange == null) {

								ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs name : " + opr.getName(context) + "  physical ID : " + modelchangePID);
								changeRefDataMap.put(exprChange.generateChangeRefData(context), "Y");
								listOfXMLExpressions.add(exprChange.getExpressionWithoutPAndOIssues(context, EnumTypeExpr.TypeXML));
								listChangesPIDToName.put(modelchangePID, "Y");
							}
						}
					}
					catch(ClassCastException e){
						// A ClassCastException means the operand is not a Change, and it is
						// skipped. Other errors abort with ErrorGetSetData.
						ConfigTrace.Trace("ConfigExpressionModeler", "The operand is not a Change");
					} catch(Exception e) {
						ConfigTrace.Trace("ConfigExpressionModeler", e);
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new CfgException(e, EnumCfgException.ErrorGetSetData, "Error when populating the change list");
					}
				}
			}
		}

		// now construct the lists of Models and Changes for the engine
		List<String> listOfModelsID = new ArrayList<String>();
		// modelUsedList acts as a set, so listOfModelsID has no duplicates and no defined order.
		Iterator<String> itModels = modelUsedList.keySet().iterator();
		while (itModels.hasNext()) {
			listOfModelsID.add(itModels.next());
		}

		List<ChangeRefData> listOfChangeRefData = new ArrayList<ChangeRefData>();
		for (ChangeRefData changeRefData : changeRefDataMap.keySet()) {
			listOfChangeRefData.add(changeRefData);
		}

		// now add the XML data of the input list of domains
		Map<String, String> instancePIDToExternalID = new HashMap<String, String>();
		String[] tabOfXMLExpressions = null;
		if (mapOfDomains != null) {
			Iterator<String> itPhys = mapOfDomains.keySet().iterator();
			while (itPhys.hasNext()) {
				physicalID = itPhys.next();
				// Input XMLs are appended after the Change expressions, only for flagged and
				// active instances.
				if (listOfInstancesToProcess.get(physicalID) && setOfActiveInstances.contains(physicalID)) {
					List<CfgExpressionDomain> listOfDomains = mapOfDomains.get(physicalID);
					if (listOfDomains != null) {
						int nbDomains = listOfDomains.size();
						for (int i=0; i<nbDomains; i++) {
							CfgExpressionDomain domain = listOfDomains.get(i);
							if (domain != null) {
								listOfXMLExpressions.add(domain.XMLExpression);
								if (listOfIRPCInstances != null) {
									ConfigNavListOfInstanceData irpcInst = listOfIRPCInstances.get(physicalID);
									if (irpcInst != null) {
										instancePIDToExternalID.put(physicalID, irpcInst.instanceExternalID);
									}
								}
								if (listOfERInstances != null) {
									ConfigNavListOfERInstanceData dataER = listOfERInstances.get(physicalID);
									if (dataER != null) {
										instancePIDToExternalID.put(physicalID, dataER.instanceExternalID);
									}
								}
							}
						}
					}
				}
			}
		}

		// With no XML at all the loader receives null rather than an empty array.
		if (listOfXMLExpressions.size() > 0) {
			tabOfXMLExpressions = listOfXMLExpressions.toArray(new String[listOfXMLExpressions.size()]);
		}

		// call partial dictionary loading splitter in order to pre-load all caches
		ConfigPartialDictionaryLoader		loader = new ConfigPartialDictionaryLoader(fullData);

		// activate the map used to manage the instance criteria
		if (activateInstanceCriteriaMap && instanceCriteriaMap != null) {
			instanceCriteriaMap.setOldInstanceData(instancePIDToExternalID, listOfInstPIDWithOldBinaries);
			loader.activateInstanceCriteriaMap(instanceCriteriaMap);
		}

		// The Model restriction applies only when fullLoad holds and a Model set is given, as in
		// the specific-Models set.
		if (fullLoad && inputModelIDs != null) {
			loader.restrictLoadForModels(inputModelIDs, refsKindsTab);
		}

		try {
			loader.computePartialExpressionContextList(context, unifiedExprCtxt, tabOfXMLExpressions, unifiedBinaries, listOfModelsID);
		} catch (Exception e2) {
			ConfigTrace.Trace("ConfigExpressionModeler", "error in computePartialExpressionContextList : " + e2);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e2;
		}

		// The Change references are set on the context after loading.
		unifiedExprCtxt.listChangeRefs = listOfChangeRefData;

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return;
	}
}
