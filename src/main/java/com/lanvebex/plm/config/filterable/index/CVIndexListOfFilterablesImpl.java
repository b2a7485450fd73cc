package com.lanvebex.plm.config.filterable.index;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewConfiguredStructure;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigEffectivityIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigXMLExpressionWithIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Built once from a list of navigable instances. The constructor sorts instances into ER and IRPC
 * lists by type and builds the configured structure, which every later query reads. getExpressions
 * maps each instance PID to [expression, decoupling status], or to error markers.
 */
public class CVIndexListOfFilterablesImpl implements ICVIndexListOfFilterables {
	/**
	 * physical id of the instances read in the ID list
	 */
	private List<String> inputListOfPhysicalID = null;

	/**
	 * CV Structure for the instances
	 */
	ConfigCloudViewConfiguredStructure configStructure = null;
	
	/**
	 * boolean indicating whether the decoupling is on or not.
	 */
	private boolean decoupling = false;
	
	/**
	 * String indicating the Path for the XSD. Used to authorize the conversion of the IC3Xd into an ConfiguredEntity.
	 */
	private String XSDPath = null;

	/**
	 * Services to be used to return the expressions from their physical ids
	 */
	private IConfigExpressionServices engineExprServices = null;
	
	
	/**
	 * Build from the list of navigable instances the context to call the
	 * configuration services
	 * 
	 * @throws Exception
	 */
	public CVIndexListOfFilterablesImpl(Context context, List<INavBusConnection> listOfNaviInstances) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "CVIndexListOfFilterablesImpl");


		// listOfNaviInstances must not be null: size() on null throws a NullPointerException
		// before any trace of the content.
		int lengthBinds = listOfNaviInstances.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances : " + lengthBinds);

		/**
		 * we set for the first instances a list of ID that has the same size than the
		 * number of bindings.
		 */
		inputListOfPhysicalID = new ArrayList<String>(lengthBinds);
		ArrayList<String> listOfIRPCInstancePhysicalID = new ArrayList<String>(lengthBinds);
		ArrayList<String> listOfERInstancePhysicalID = new ArrayList<String>(lengthBinds);


		for (int i = 0; i < lengthBinds; i++) {
			INavBusConnection currentnav = listOfNaviInstances.get(i);

			// A null entry stays as null in inputListOfPhysicalID so positions match the input.
			// Later it yields a null key with ERROR/ERROR in the result, since HashMap accepts
			// null keys. The logged index is 1-based.
			if (currentnav == null) {
				ConfigTrace.Trace("ConfigExpressionModeler", "null instance at index "+(i+1));
				inputListOfPhysicalID.add(null);
			} else {
				// Every non-null entry must also implement IOxIdentifiable, or this cast throws
				// ClassCastException.
				String instanceID = ((IOxIdentifiable)currentnav).getOxid().getPhysicalid();
				String busType = ((IOxIdentifiable)currentnav).getOxid().getType() ;
				ConfigTrace.Trace("ConfigExpressionModeler", "[index "+(i+1)+"] instanceType : "+busType + "  instancePID  : "+instanceID );

				this.inputListOfPhysicalID.add(instanceID);
				// The two type checks are independent. An instance can go into both the ER and the
				// IRPC lists, and one matching neither is kept only in inputListOfPhysicalID.
				if (TypeServices.isInstanceTypeERFilterable(context, busType)) {
					ConfigTrace.Trace("ConfigExpressionModeler","this instance is ER");
					listOfERInstancePhysicalID.add(instanceID);
				}
				if (TypeServices.isInstanceTypeIRPCFilterable(context, busType)) {
					ConfigTrace.Trace("ConfigExpressionModeler","this instance is IRPC");
					listOfIRPCInstancePhysicalID.add(instanceID);
				}					
			}
		}

		// Failures in here are only traced, never thrown. Construction still succeeds, and
		// decoupling stays false, XSDPath and engineExprServices null.
		initializeComputationFlags(context);
		
		readInstances(context, listOfIRPCInstancePhysicalID, listOfERInstancePhysicalID);
		
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	private void initializeComputationFlags(Context iContext) {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "initializeComputationFlags");
		try {
			// On an exception decoupling keeps its false default.
			decoupling = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(iContext);
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", e);;
		}

		if (decoupling) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is activated");
		}else {
			ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling is not activated");
		}
		
		try {
			XSDPath = ConfigExpressionXMLServices.getXSDPath(iContext);	

			// Skipped when getXSDPath throws, leaving engineExprServices null. A later expression
			// call then fails inside the try at line 769 and every instance is reported as an
			// error.
			engineExprServices = ConfigServicesToolbox.getExpressionServices(iContext, XSDPath, decoupling);
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler", e);;
		}
		
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	
	/**
	 * call configuration to build the configured structure
	 * 
	 * @param context
	 *            the user context
	 * @param listOfIRPCInstancePhysicalID
	 * @param listOfERInstancePhysicalID
	 */
	private void readInstances(Context context,
			ArrayList<String> listOfIRPCInstancePhysicalID, 
			ArrayList<String> listOfERInstancePhysicalID) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readInstances");

		/**
		 * Call the services to read the input instances and get the expr
		 * information and construct the hashmap Call configuration service to return
		 * the ConfigCloudViewConfiguredStructure to access them
		 */
		ConfigCloudViewServices cloudViewServices = new ConfigCloudViewServices();
		// The only place configStructure is assigned; all queries after construction read it.
		configStructure = cloudViewServices.buildConfiguredStructure(context, listOfIRPCInstancePhysicalID, listOfERInstancePhysicalID);



		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Returns a list of expressions for each instance, without configuration revision.
	 * @return a list of expressions for each instance.
	 */
	public Map<String, List<String>> getExpressions(Context context, IConfigExpressionServices.CfgDomain domain, 
			EnumTypeExpr typeExpr, IConfigExpressionServices.CfgExpressionView outputExprView,
			boolean matrixSave,boolean decoupleScr,
			Map<String, String> formatParameters) throws Exception {
		// A null configuration revision always routes to doGetExpressions.
		return getExpressions(context, null /*configRevPID*/, domain, typeExpr, outputExprView, matrixSave, decoupleScr, formatParameters);
	}

	@Override
	public Map<String, List<String>> getExpressions(Context iContext, String iConfigRevPID, IConfigExpressionServices.CfgDomain typeDomain, EnumTypeExpr typeExpr,
			IConfigExpressionServices.CfgExpressionView outputExprView, boolean iStoreResult, boolean iDecouplingNeeded, Map<String, String> iformatParameters) throws Exception{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressions");
		Map<String, List<String>> expressions = null;
		
		// Null and empty PIDs are treated alike.
		if (ConfigUtil.isNotNullAndNotEmpty(iConfigRevPID)) { 
			ConfigTrace.Trace("ConfigExpressionModeler","Getting Expressions from the configuration revision PID = "+iConfigRevPID);
			expressions = getExpressionsFromCfgRev(iContext, iConfigRevPID, typeDomain);
		} else {
			ConfigTrace.Trace("ConfigExpressionModeler","Getting the \"BSF\" version of the Expressions");
			expressions = doGetExpressions(iContext, typeDomain, typeExpr, outputExprView, iStoreResult, iDecouplingNeeded, iformatParameters);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return expressions;
	}

	/**
	 * Returns a list of expressions for each instance.
	 * @return a list of expressions for each instance.
	 */
	private Map<String, List<String>> doGetExpressions(Context context, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr typeExpr,
			IConfigExpressionServices.CfgExpressionView outputExprView, boolean matrixSave, boolean decoupleScr,
			Map<String, String> formatParameters) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressions");
		ConfigTrace.StackTrace("ConfigExpressionModeler", 10);

		checkAccessToDomain(context, domain);

		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();

		CVIndexCfgGetSetData data = null;
		boolean error = false;
		
		// An exception here is not propagated; it turns every PID with cfg data into error entries
		// below.
		try {
			// Compute the global context for an instance list.
			data = computeContextAndCfgData(context, matrixSave);
			
		} catch (Exception ex) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to computeContextAndCfgData : ");
			ConfigTrace.Trace("ConfigExpressionModeler", ex);
			error = true;
		}

		// Call the services to compute all the expressions
		if (!error && data != null) {

			// One-element arrays: the same domain and the same context apply to every cfg data
			// entry.
			IConfigExpressionServices.CfgDomain[] arrDomain = new IConfigExpressionServices.CfgDomain[1];
			arrDomain[0] = domain;

			ConfigXMLExpressionWithIdentityCard[] arrOutputExpr = null;

			IConfigExpressionServices.ExpressionContext[] arrPartialexprctx = new IConfigExpressionServices.ExpressionContext[1];
			arrPartialexprctx[0] = data.exprCtxt;
			
			int mapSize = data.mapOfExprCfgData.size();
			ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances with effectivity : "+mapSize);

			if (mapSize > 0) {
				try {
					ConfigTrace.Trace("ConfigExpressionModeler", "calling getByListXMLExpressionForEffectivities");
					arrOutputExpr = engineExprServices.getByListXMLExpressionForEffectivities(
							arrPartialexprctx, data.listOfExprCfgData, outputExprView, arrDomain,
							matrixSave, decoupleScr, null);					
				} catch (Exception ex) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to get the expression from the services / JNI layer :");
					ConfigTrace.Trace("ConfigExpressionModeler", ex);
					error = true;
				}

				if (error == false) {
					// A count mismatch is the only failure in this method that reaches the caller
					// as an exception; other failures become error entries.
					if (arrOutputExpr.length != mapSize) {
						ConfigTrace.Trace("ConfigExpressionModeler", "Error of data, we don't get "+mapSize+" expressions");
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new Exception("not enough data");
					}
					int arrOutExpr_ind = 0;

					// Output i belongs to the i-th key. That holds only because listOfExprCfgData
					// was filled by iterating this same unmodified map's keySet. Changing either
					// iteration breaks the pairing.
					for (String instancePID : data.mapOfExprCfgData.keySet()) {
						ConfigXMLExpressionWithIdentityCard exprObj = arrOutputExpr[arrOutExpr_ind];

						/**
						 * We attach to the expression the effectivity data.
						 */
						ConfigEffectivityIdentityCard eff = exprObj.getEffectivityDecouplingIdentityCard();
						String effIcEff = null;
						// Decoupled is tested first, so an effectivity that is both decoupled and
						// decouplable reports "Decoupled".
						if (eff.isDecoupled()) {
							effIcEff = "Decoupled";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decoupled");
						} else if (eff.isDecouplable()) {
							effIcEff = "Decouplable";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is decouplable");
						} else {
							effIcEff = "Non Decouplable";
							ConfigTrace.Trace("ConfigExpressionModeler", "The effectivity is not decouplable");
						}
						
						String xmlExpression[] = exprObj.getXMLExpression();
						int length = xmlExpression == null ? 0 : xmlExpression.length;
						for (int i = 0; i < length; i++) {
						    ConfigTrace.Trace("ConfigExpressionModeler", "instancePID : "+instancePID+"  Expression number " + (i + 1) + " : " + xmlExpression[i]);
						}
						
						// Only the first XML expression is kept. A null or empty array gives a
						// null expression.
						String expression = null;
						if (xmlExpression != null) {
							if (xmlExpression.length != 0) 
								expression = xmlExpression[0];
							
						} 
						
						// Format the expression.
						try {
							// Only TypeXSLTransformed is formatted. A formatting failure is traced
							// and the unformatted expression is kept.
							if (typeExpr == EnumTypeExpr.TypeXSLTransformed) {
								// XML expression
								expression = ConfigExpressionXMLServices.formatExpression(context, expression, formatParameters);
							}	
						} catch (Exception ex) {
							ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call format the expression : ");
							ConfigTrace.Trace("ConfigExpressionModeler", ex);
						}
						
						/**
						 * Add to the resultMap with the key = instance PID
						 */
						List<String> listOfValues = new ArrayList<String>();
						listOfValues.add(expression);
						listOfValues.add(effIcEff);
						resultMap.put(instancePID, listOfValues);
						arrOutExpr_ind++;
					}
				}
			}
		}
		
		/**
		 * Some errors or unexisting data.
		 */
		if (error == true) {
			// Overwrites any entry already put for these PIDs with the message/ERROR pair.
			for (String instancePID : configStructure.getExprCfgData().keySet()) {
				List<String> listOfValues = new ArrayList<String>();
				listOfValues.add("Error while retrieving the expression of the effectivity");
				listOfValues.add("ERROR");
				resultMap.put(instancePID, listOfValues);
			}
		}
		
		/**
		 * Add the instance that do not have effectivity in the resultMap
		 */
		HashMap<String, String> noeffectivityinstances = configStructure.getListOfInstanceWithoutEffectivity();

		int nbInstances = inputListOfPhysicalID.size();
		for (int i = 0; i < nbInstances; i++) {
			String l_instanceID = inputListOfPhysicalID.get(i);
			
			List<String> listOfValues = resultMap.get(l_instanceID);
			// Instances known to have no effectivity are left out of the result entirely. Any
			// other input instance without a result gets ERROR/ERROR.
			if (listOfValues == null && noeffectivityinstances.get(l_instanceID) == null) {
				/**
				 * There are no expressions for this instance.
				 */
				listOfValues = new ArrayList<String>();
				listOfValues.add("ERROR");
				listOfValues.add("ERROR");
				resultMap.put(l_instanceID, listOfValues);
			}
		}
		

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return resultMap;
	}
	

	
	/**
	 * Compute the global expression context and perform the call to the migrated
	 * services.
	 * 
	 * @param iContext
	 *            user authentication object
	 * @param matrixSave
	 *            Flag to store the result into the Expression Object
	 * @return The expression context data so that services can be called
	 *         afterwards
	 * @throws Exception
	 */
	private CVIndexCfgGetSetData computeContextAndCfgData(Context iContext, boolean matrixSave) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "computeContextAndCfgData");

		/**
		 * Get the models of all the object
		 */
		ArrayList<String> listOfModels = configStructure.getListOfModels(iContext);

		/**
		 * test if there are models
		 */
		int size_models = listOfModels.size();
		// Returning null, not throwing, makes doGetExpressions skip computation without setting
		// error.
		if (size_models == 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty list of attached Models");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}


		/**
		 * 
		 * generate the listOfExprCfgData.
		 */
		HashMap<String, IConfigExpressionServices.ExpressionCfgData> listOfExprCfgData = configStructure.getExprCfgData();
		int size_cfgdata = listOfExprCfgData.size();

		if (size_cfgdata == 0) {
			/**
			 * There are instances but cfgdata is empty: nothing to compute.
			 */
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty list of expression cfg data");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return null;
		}

		/**
		 * copy the Hashmap values in the table.
		 */
		IConfigExpressionServices.ExpressionCfgData[] listCfgData = new IConfigExpressionServices.ExpressionCfgData[size_cfgdata];
		int ii = 0;
		// Fixes the array order to the map's key order; the pairing at line 786 depends on it.
		for (Iterator i = listOfExprCfgData.keySet().iterator(); i.hasNext();) {
			/**
			 * index over the instances PID of the hashmap to get the value.
			 */
			String instanceKey = (String) i.next();
			IConfigExpressionServices.ExpressionCfgData cfgdatavalue = listOfExprCfgData.get(instanceKey);
			listCfgData[ii] = cfgdatavalue;
			ii++;
		}

		/**
		 * listIdmChAct contains the consolidated list of all existing change actions.
		 */
		List<?> listIdmChAct = new ConfigCloudViewServices().getChangeRefData(iContext, listCfgData);

		String[] listOfLanguageForTransformedExpression = null;

		IConfigExpressionServices.ExpressionContext exprCtx = new IConfigExpressionServices.ExpressionContext();

		ConfigPartialDictionaryLoader dictionaryLoader = new ConfigPartialDictionaryLoader(matrixSave, false, true);
		dictionaryLoader.computePartialExpressionContextList(iContext, exprCtx, listOfLanguageForTransformedExpression, listCfgData, listOfModels);
		// Assigned after the loader runs, so this list is what the context finally holds.
		exprCtx.listChangeRefs = listIdmChAct;

		CVIndexCfgGetSetData data = new CVIndexCfgGetSetData(exprCtx, listCfgData, listOfExprCfgData);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return data;
	}

	/**
	 * Check if the user has the authorization to get the expression of the domain. A refusal closes
	 * the caller's trace before it is thrown.
	 */
	private void checkAccessToDomain(Context context, IConfigExpressionServices.CfgDomain domain) throws Exception {
		if (domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION");
			boolean isAuthAccess = ConfigPandOService.IsOperationGrantedAccess(context, ConfigPandOService.CommandName.GET_EVOLUTION);

			if (!isAuthAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}
		} else if (domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE_VARIANT");
			boolean isAuthAccess = ConfigPandOService.IsOperationGrantedAccess(context, ConfigPandOService.CommandName.GET_VARIANT);

			if (!isAuthAccess) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new CfgUnauthorizedAccessException("The user is not authorized to perform the operation");
			}
		} else if (domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Domain : CFG_DOMAIN_CONFIG_CHANGE");
		}
	}

	private Map<String, List<String>> getExpressionsFromCfgRev(Context iContext, String iConfigRevPID, IConfigExpressionServices.CfgDomain domain) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExpressionsFromCfgRev");

		checkAccessToDomain(iContext, domain);

		Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
		ConfigCloudViewServices cloudViewServices = new ConfigCloudViewServices();
		// For example, evolution queries "ro.ConfigurationBaselineEffectivity.EvolutionExprAttr".
		// Every other domain, CONFIG_CHANGE included, queries ".VariantExpression".
		String whereAttribute = "ro.ConfigurationBaselineEffectivity";
		if (domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
			//evolution
			whereAttribute +=".EvolutionExprAttr";
		} else {
			whereAttribute +=".VariantExpression";
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "We will query the index to find the following attribute on the ConfigurationBaselineEffectivities: "+whereAttribute);
		
		try {
			Map<String, String> cfrRevExprMap = cloudViewServices.getExpressionsForInstancesFromCfgRevPID(iContext, iConfigRevPID, whereAttribute);

			Set<String> instances = configStructure.getListOfInstance();
			for (Map.Entry<String, String> cfrRevExprMapEntry : cfrRevExprMap.entrySet()) {

				// Keeps only instances of this structure. Each value is a one-element list, unlike
				// the two-element lists of doGetExpressions.
				if (instances.contains(cfrRevExprMapEntry.getKey())) {
					ConfigTrace.Trace("ConfigExpressionModeler", "Adding the expression for the instance PID: " + cfrRevExprMapEntry.getKey()+" in the return map");
					resultMap.put(cfrRevExprMapEntry.getKey(), Arrays.asList(cfrRevExprMapEntry.getValue()));
				}
			}
		} catch (Exception e) {
			// Only closes the trace level before rethrowing, keeping TraceIn/TraceOut balanced.
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return resultMap;
	}
	
}
