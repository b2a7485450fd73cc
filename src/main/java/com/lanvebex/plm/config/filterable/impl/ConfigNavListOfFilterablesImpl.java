/*
 * Holds a list of product structure instances keyed by physical id and answers configuration
 * questions about them: whether each is IRPC, ER or not filterable, whether it has an effectivity,
 * which criteria and domains it uses, which change operations apply and which frozen evolutions
 * match it. The constructor classifies each input connection, then builds the IRPC data, then the
 * ER data, and then the expression data used by the engine services. Most queries read inherited
 * maps filled at that point. Many of them first fill listOfConfigNavFilterable lazily, or compute
 * a unified expression context (unifiedExprCtxt, unifiedBinaries, listOfInstPIDWithOldBinaries)
 * before calling an engine service. Input order is kept in inputListOfPhysicalID, which also keeps
 * a null slot for each null input connection.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.plm.config.expression.itf.ConfigExpressionCriteria;
import com.lanvebex.plm.config.expression.itf.ConfigListOfExpressionCriteria;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression.CfgOperation;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.plm.config.expression.services.immutability.ModelImmutabilityServices;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigDecouplingActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices.CfgInclusion;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperationStack;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.FalseStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgPartialEffectivityFromCAs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.EffStatusForConfigRev;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.modelData;
import com.lanvebex.vplm.config.services.modelItemData;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.modeler_integration.ConfigNavEffExtractForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables.FrozenEvolutionsInfo;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Fields such as listOfIRPCInstances, listOfERInstances, listOfInstancesToProcess, unifiedExprCtxt
 * and the engine service objects are not declared in this class, so they come from
 * ConfigNavListOfFilterablesConfOp; the constructor creates several of those maps before the build
 * methods read them.
 */
public class ConfigNavListOfFilterablesImpl extends ConfigNavListOfFilterablesConfOp {

	/**
	 * Name of the trace channel passed to each ConfigTrace call in this class.
	 */
	static private final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Insertion order follows the input list. getMapOfINavBusConnection hands out this same map,
	 * and removeAllNonFilterableInstances deletes entries from it.
	 */
	private Map<String, INavBusConnection> listOfINavBusConnection = null; // Key is the Instance physical id, value is
																	// its INavBusConnection object

	public ConfigNavListOfFilterablesImpl(Context context, List<INavBusConnection> listOfInstancesBusConnection) throws Exception{
		super(context);
		ConfigTrace.TraceIn(LOGGER, "ConfigNavListOfFilterablesImpl");

		// An empty input list leaves every map empty, yet the IRPC, ER and expression build steps
		// below still run.
		int nbInstances = listOfInstancesBusConnection.size();
		ConfigTrace.Trace(LOGGER, "Number of instances : "+nbInstances);

		// Every collection is presized to the input count. Insertion-ordered maps are used where
		// later code depends on input order, for example the key order of
		// listOfConfigNavFilterable, which copyExpressions matches against a positional list.
		inputListOfPhysicalID = new ArrayList<>(nbInstances);
		listOfConfigNavFilterable = new LinkedHashMap<>(nbInstances); 
		listOfINavBusConnection = new LinkedHashMap<>(nbInstances); 
		ArrayList<String> listOfIRPCInstances = new ArrayList<>(nbInstances);
		ArrayList<String> listOfERInstances =  new ArrayList<>(nbInstances);
		listOfForbiddenInstances = new HashMap<>(nbInstances);
		listOfInstancesToProcess = new HashMap<>(nbInstances);
		listOfReferences = new HashMap<>(nbInstances);
		listOfRefWithContext = new HashMap<>(nbInstances);
		listOfInstancesWithEffPerReference = new LinkedHashMap<>(nbInstances);
		listOfInstancesPerReference = new LinkedHashMap<>(nbInstances);
		listOfNonFilterableInstances = new HashSet<>(nbInstances);

		for(int i=0;i<nbInstances;i++) {

			INavBusConnection intfBusConnection= listOfInstancesBusConnection.get(i);

			// A null connection only gets a null slot in inputListOfPhysicalID, so positions still
			// match the caller's list; it gets no entry in any map.
			if ( intfBusConnection != null )
			{
				String instancePID = ((IOxIdentifiable) intfBusConnection).getOxid().getPhysicalid();
				String instanceType = ((IOxIdentifiable) intfBusConnection).getOxid().getType();

				ConfigTrace.Trace(LOGGER,"[index "+(i+1)+"] instanceType : "+instanceType);
				ConfigTrace.Trace(LOGGER,"[index "+(i+1)+"] instancePID  : "+instancePID);

				// A repeated physical id adds a second slot to this list. The maps below keep one
				// entry for it: the last connection wins, and the key keeps its first position.
				inputListOfPhysicalID.add(instancePID);
				// The null value is a placeholder that fillListOfConfigNavFilterable later
				// replaces; until then the key is already counted by size().
				listOfConfigNavFilterable.put(instancePID, null);
				listOfINavBusConnection.put(instancePID, intfBusConnection);

				// Every instance starts flagged to process, and only the non-filterable branch
				// turns the flag off. ER is tested before IRPC, so a type that qualifies for both
				// is handled as ER only.
				listOfInstancesToProcess.put(instancePID, true);

				// non filterable instances are flagged as not to process
				if (TypeServices.isInstanceTypeERFilterable(context, instanceType) == true)
				{
					ConfigTrace.Trace(LOGGER,"  this instance is ER");
					listOfERInstances.add(instancePID);
				}
				else if (TypeServices.isInstanceTypeIRPCFilterable(context, instanceType) == true)
				{
					ConfigTrace.Trace(LOGGER,"  this instance is IRPC");
					listOfIRPCInstances.add(instancePID);
				}
				else
				{
					ConfigTrace.Trace(LOGGER,"  this instance not filterable");
					listOfInstancesToProcess.put(instancePID, false);
					listOfNonFilterableInstances.add(instancePID);
				}
			}
			else
			{
				ConfigTrace.Trace(LOGGER,"null instance at index "+(i+1));
				inputListOfPhysicalID.add(null);
			}
		}

		// Both build steps run in this order, and both run before fillCfgExprData.
		buildIRPCConfigNavFilterables(context, listOfIRPCInstances);
		buildERConfigNavFilterables(context, listOfERInstances);

		//fill listOfConfigNavFilterable map and arrays required to call services and JNI layer
		fillCfgExprData(context);

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * If the filterables are not yet computed they are filled first. A failure there is discarded,
	 * so the count is taken from whatever the map holds at that point, placeholder keys included.
	 */
	@Override
	public int size() {
		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {			
		}

		return listOfConfigNavFilterable.size();
	}

	/**
	 * Uses the same lazy fill as size(). Returns true only when listOfConfigNavFilterable holds no
	 * key after the fill attempt.
	 */
	@Override
	public boolean isEmpty() {
		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {
		}
		return (listOfConfigNavFilterable.size() == 0) ? true : false;
	}

	/**
	 * Resolves the connection to its physical id and delegates to the id-based getFilterable. A
	 * null connection yields null without any lookup.
	 */
	public IConfigNavFilterable getFilterable(INavBusConnection instance) {
		if (instance == null) return null;

		String intancePID = ((IOxIdentifiable) instance).getOxid().getPhysicalid();
		return getFilterable(intancePID);
	}

	/**
	 * ER membership is checked first, so an id present in both maps gives FALSE. An empty result
	 * means the id is in neither map, as for a non-filterable or unknown instance.
	 */
	@Override
	public Optional<Boolean>  isIRPCInstance(String instancePID) {

		Optional<Boolean> result = Optional.empty();

		if ((getListOfERInstances() != null) && (getListOfERInstances().containsKey(instancePID) == true))
		{
			result = Optional.of(Boolean.FALSE);
		}
		else if ((getListOfIRPCInstances() != null) && (getListOfIRPCInstances().containsKey(instancePID) == true))
		{
			result = Optional.of(Boolean.TRUE);
		}

		return result;     
	}

	/**
	 * Method to know if an instance has an effectivity or not
	 * First, the instance should be either IRPC or ER filterable. 
	 * Then we check either the IRPC case (over Effectivities) or ER case.
	 */
	@Override
	public Optional<Boolean>  doesInstanceHaveEffectivity(String instancePID) {

		Optional<Boolean> result = Optional.empty();

		// IRPC is tested first here, the reverse of isIRPCInstance. An IRPC instance has an
		// effectivity when listOfIRPCInstWithEffectivity maps it to a non-empty key.
		if ((getListOfIRPCInstances() != null) && (getListOfIRPCInstances().containsKey(instancePID) == true))
		{
			if (ConfigUtil.isNullOrEmpty(getListOfIRPCInstWithEffectivity().get(instancePID)) == true)
			{
				ConfigTrace.Trace(LOGGER,"The IRPC instance PID : "+instancePID+" does not have an effectivity");
				result = Optional.of(Boolean.FALSE);
			}
			else
			{
				ConfigTrace.Trace(LOGGER,"The IRPC instance PID : "+instancePID+" has an effectivity");
				result = Optional.of(Boolean.TRUE);
			}
		}
		else if ((getListOfERInstances() != null) && (getListOfERInstances().containsKey(instancePID) == true))
		{
			ConfigNavListOfERInstanceData erInstanceData = getListOfERInstances().get(instancePID);

			String instanceHasConfigEffectivity = erInstanceData.instanceHasConfigEffectivity;

			// Any ER flag other than a case-insensitive "true" ends in this branch: null, "",
			// "false" and "yes" all give FALSE. The next branch is therefore reached only for
			// "true".
			if ( (ConfigUtil.isNullOrEmpty(instanceHasConfigEffectivity) == true) ||
					(Boolean.valueOf(instanceHasConfigEffectivity) == false) )
			{
				ConfigTrace.Trace(LOGGER,"The ER instance PID : "+instancePID+" does not have an effectivity");
				result = Optional.of(Boolean.FALSE);
			}
			else if (Boolean.valueOf(instanceHasConfigEffectivity) == true)
			{
				ConfigTrace.Trace(LOGGER,"The ER instance PID : "+instancePID+" has an effectivity");
				result = Optional.of(Boolean.TRUE);
			}

		}
		return result;  
	}

	/**
	 * Returns one list for each non-null input physical id. The list holds either a single marker
	 * ("UnsupportedType" or "NoEff") or the domains the engine reads from the instance's compiled
	 * binary. The license check runs first, and its exception is passed on unchanged.
	 */
	public Map<String, List<String>> getValuatedDomains(Context icontext) throws Exception{

		ConfigTrace.TraceIn(LOGGER,"getValuatedDomains");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(icontext, CommandName.GET_VALUATED_DOMAINS);
		}catch(Exception e) {
			throw e;
		}

		Map<String, List<String>> result = new HashMap<>();
		try {
			// Null slots of inputListOfPhysicalID are skipped, so they get no entry in the result.
			int nbInstances = inputListOfPhysicalID.size();
			for (int i=0; i<nbInstances; i++) {
				String pid = inputListOfPhysicalID.get(i);
				ConfigTrace.Trace(LOGGER, "ConfigNavListOfFilterablesImpl : getValuatedDomains - Going to process for "+pid+" instances");

				if (pid != null)
				{
					List<String> currentInstanceResult = new ArrayList<String>();

					// check if the instance is IRPC, if IRPCData is not null
					String binaryCompiledForm = null;
					ConfigNavListOfInstanceData IRPCData = null;

					if (listOfIRPCInstances != null)
					{
						IRPCData = listOfIRPCInstances.get(pid);
					}

					// For an IRPC instance, a reference whose V_Usage is "3DPart", or whose XCAD
					// flag is "TRUE" in any case, gives "UnsupportedType" before the effectivity
					// flag is read. Otherwise a "FALSE" flag gives "NoEff", and any other flag
					// value leads to reading the instance compiled form.
					if (IRPCData != null)
					{
						// check if the XCAD or 3Dpart, if yes, its UnsupportedType
						if (("3DPart".equals(IRPCData.referenceV_Usage) == true) || 
								("TRUE".equalsIgnoreCase(IRPCData.referenceXCAD) == true))
						{
							currentInstanceResult.add("UnsupportedType");
						}
						else if (IRPCData.instanceHasConfigEffectivity.equalsIgnoreCase("FALSE"))
						{
							ConfigTrace.Trace(LOGGER, "ConfigNavListOfFilterablesImpl : getValuatedDomains - instance "+pid+" is IRPC instance and does not have an effectivity");	
							currentInstanceResult.add("NoEff");
						}
						else
						{
							// get the domains
							binaryCompiledForm = IRPCData.instanceCompiledForm;
						}
					}
					else
					{
						// For an instance that is not IRPC, an ER instance with a "FALSE" flag
						// gives "NoEff"; otherwise its effectivity compiled form is read. An id
						// found in neither map is reported as "UnsupportedType".
						ConfigNavListOfERInstanceData ERData = null;
						if (listOfERInstances != null)
						{
							ERData = listOfERInstances.get(pid);
						}
						if (ERData != null)
						{
							// check if the instance has an effectivity
							if (ERData.instanceHasConfigEffectivity.equalsIgnoreCase("FALSE"))
							{
								ConfigTrace.Trace(LOGGER, "ConfigNavListOfFilterablesImpl : getValuatedDomains - instance "+pid+" is ER instance and does not have an effectivity");	
								currentInstanceResult.add("NoEff");
							}
							else
							{
								binaryCompiledForm = ERData.instanceEffCompiledForm;
							}
						}
						else
						{
							ConfigTrace.Trace(LOGGER, "ConfigNavListOfFilterablesImpl : getValuatedDomains ERROR - instance "+pid+" not filterable");	
							currentInstanceResult.add("UnsupportedType");
						}
					}

					// The engine is asked only for instances that reached a compiled form. For
					// example, a binary that valuates two domains yields a two-element list of
					// their toString values, while an instance that got a marker keeps that single
					// string.
					if (binaryCompiledForm != null)
					{
						ConfigTrace.Trace(LOGGER, "ConfigNavListOfFilterablesImpl : getValuatedDomains - instance "+pid+", Binary : "+binaryCompiledForm);		
						CfgDomain[] instanceValuatedDomains = engineExprServices.getValuatedDomainsFromBinary(binaryCompiledForm);
						for (int k=0; k<instanceValuatedDomains.length; k++)	{
							currentInstanceResult.add(instanceValuatedDomains[k].toString());
						}
					}

					result.put(pid, currentInstanceResult);
					ConfigTrace.Trace(LOGGER, "ConfigNavListOfFilterablesImpl : getValuatedDomains - instance "+pid+" Holding domains : "+currentInstanceResult);
				}

			}
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "ConfigNavListOfFilterablesImpl : getValuatedDomains - Error : "+e.getMessage());
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
		return result;
	}


	/**
	 * Returns a new list in key order after the same lazy fill as size(). Entries still null after
	 * a failed fill appear as null elements.
	 */
	@Override
	public List<IConfigNavFilterable> getFilterables() {
		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {			
		}

		return new ArrayList<>(listOfConfigNavFilterable.values()); 
	}

	/**
	 * Groups filterables by parent reference, following the order of listOfInstancesPerReference.
	 * An instance id with no filterable becomes a null element of its group.
	 */
	@Override
	public Map<String, List<IConfigNavFilterable>> getFilterablesByParentReference() {
		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {
		}
		Map<String, List<IConfigNavFilterable>> result = new LinkedHashMap<>(listOfInstancesPerReference.size());

		for (String iterKey : listOfInstancesPerReference.keySet()){

			result.put(iterKey,(List<IConfigNavFilterable>) listOfInstancesPerReference.get(iterKey).stream().map(instancePID -> listOfConfigNavFilterable.get(instancePID)).collect(Collectors.toList()));
		}

		return result; 
	}

	/**
	 * parentReference must be a key of listOfInstancesPerReference. For any other value, get
	 * returns null and the stream call throws NullPointerException.
	 */
	@Override
	public List<INavBusConnection> getInstanceNavBusesFromParentReference(String parentReference) {
		return  listOfInstancesPerReference.get(parentReference).stream().map(instancePID -> listOfINavBusConnection.get(instancePID)).collect(Collectors.toList());
	}

	/**
	 * Returns the live map, so changes made by a caller are seen here, and
	 * removeAllNonFilterableInstances shrinks the map the caller holds.
	 */
	@Override 
	public Map<String, INavBusConnection> getMapOfINavBusConnection() {
		return listOfINavBusConnection; 
	}


	/**
	 * Expressions are matched by position to the key order of listOfConfigNavFilterable; for the
	 * map built in the constructor, that is the input order without null connections. A null
	 * element skips its instance: keys [A, B, C] with expressions [e1, null, e3] copy e1 to A and
	 * e3 to C. The list needs at least as many elements as there are keys, or get throws.
	 */
	@Override
	public void copyExpressions(Context icontext, List<IFilterableExpression> listOfCfgExpressions) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"copyExpressions");
		int i =0;
		try {
			// Unlike size(), a failure of the lazy fill here is rethrown after the trace block is
			// closed.
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {			
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		Set<String> myListOfKeys = listOfConfigNavFilterable.keySet();
		for (String myKey : myListOfKeys) {
			IFilterableExpression cfgExpression = listOfCfgExpressions.get(i);
			if ( cfgExpression != null)
				((IConfigPrivateNavFilterable)listOfConfigNavFilterable.get(myKey)).copyExpression(icontext, cfgExpression);
			i++;
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Uses the same positional matching as copyExpressions, but calls copyExpressionPCS on each
	 * filterable.
	 */
	@Override
	public void copyExpressionsPCS(Context icontext, List<IFilterableExpression> listOfCfgExpressions) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"copyExpressionsPCS");

		int i =0;
		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {			
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		Set<String> myListOfKeys = listOfConfigNavFilterable.keySet();	
		for (String myKey : myListOfKeys) {
			IFilterableExpression cfgExpression = listOfCfgExpressions.get(i);
			if ( cfgExpression != null)
				((IConfigPrivateNavFilterable)listOfConfigNavFilterable.get(myKey)).copyExpressionPCS(icontext,cfgExpression);
			i++;
		}
		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Connections are taken from the filterables, not from listOfINavBusConnection, so instances
	 * whose filterable is still null are left out of the result.
	 */
	@Override
	public List<INavBusConnection> getNavBusConnections(Context icontext) throws Exception {

		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {			
		}

		List<INavBusConnection> myBusConnectionList = new ArrayList<>();
		Set<String> myListOfKeys = listOfConfigNavFilterable.keySet(); 
		for (String myKey : myListOfKeys) {
			if (listOfConfigNavFilterable.get(myKey)!=null) {
				myBusConnectionList.add(((IConfigNavFilterable)listOfConfigNavFilterable.get(myKey)).getNavBusConnection(icontext));
			}

		} 
		return myBusConnectionList;
	}

	/**
	 * Returns a copy of the keys in map order after the lazy fill; null input slots never appear
	 * in it.
	 */
	@Override
	public List<String> getPhysicalidList(Context icontext) throws Exception { 
		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {			
		}
		return new ArrayList<String>(listOfConfigNavFilterable.keySet());
	}

	/**
	 * Returns the inherited listOfReferences map itself, after the same lazy fill.
	 */
	@Override
	public Map<String, IConfiguredEntity> getParentsReferences (Context icontext) throws Exception { 
		try {
			if (unitaryCfgNavFilterableComputed == false) {
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch (Exception e) {			
		}
		return listOfReferences;
	}

	@Override
	public String getXSDPath() { 
		return this.XSDPath;
	}

	@Override
	public boolean isDecouplingOn() { 
		return this.decoupling; 
	}

	/**
	 * The context is computed only while unifiedExprCtxt is null; otherwise the stored context is
	 * returned as it is.
	 */
	@Override
	public ExpressionContext getUnifiedPartialContext(Context context) throws Exception {
		if (unifiedExprCtxt == null ) {
			computeUnifiedPartialContext(context, null, null, false, null);
		}
		return unifiedExprCtxt;
	}

	/**
	 * Recomputes on every call, with the fourth argument set to true, and replaces the stored
	 * unifiedExprCtxt that getUnifiedPartialContext would otherwise reuse.
	 */
	public ExpressionContext getUnifiedPartialContextWithDescription(Context context) throws Exception {
		computeUnifiedPartialContext(context, null, null, true, null);
		return unifiedExprCtxt;
	}

	@Override
	public Map<String, List<String>> getListOfRefWithContext() {
		return listOfRefWithContext;
	}

	/**
	 * This getter and those around it return the inherited maps themselves, not copies.
	 */
	@Override
	public Map<String, ConfigNavListOfInstanceData> getListOfIRPCInstances() {
		return listOfIRPCInstances;
	}


	@Override
	public Map<String, ConfigNavListOfERInstanceData> getListOfERInstances() {
		return listOfERInstances;
	}

	@Override
	public Map<String, String> getListOfIRPCInstWithEffectivity() {
		return listOfIRPCInstWithEffectivity;
	}

	@Override
	public Map<String, ConfigNavListOfEffectivityData> getListOfIRPCEffectivities() {
		return this.listOfIRPCEffectivities;
	}

	@Override
	public Map<String, List<String>> getListOfInstancesPerReference() {
		return listOfInstancesPerReference;
	}

	/**
	 * May add an id that was never an input; isInstanceToProcess then reports it with the value
	 * given here.
	 */
	@Override
	public void setInstanceToProcess(String instancePID, boolean toProcess) {
		listOfInstancesToProcess.put(instancePID, toProcess);
	}

	/**
	 * Returns, for each instance with an effectivity, its criteria split into dictionary, variant
	 * and evolution criteria. It first gathers the models attached to any reference; if there are
	 * none, the result is empty and no binary is read. The binaries are sent to
	 * ConfigPartialDictionaryLoader, whose per-model data is turned into ConfigExpressionCriteria
	 * stored by id. Each instance's ordered ids are then looked up in that store.
	 */
	public Map<String, ConfigListOfExpressionCriteria>  getUsedCriteria(Context context) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"getUsedCriteria");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.GET_USED_CRITERIA);
		}catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		
		StringList listOfConfiguredInstances = new StringList();

		// Used as a set of model ids; the "Y" value only marks presence.
		Map<String, String> modelsWithInstances = new HashMap<String, String>(); 

		for (String refPID : listOfInstancesPerReference.keySet()){
			ConfigTrace.Trace(LOGGER,"Pre-treating reference for attached model : "+refPID);

			List<String> modelsListforRefPID = listOfRefWithContext.get(refPID);

			if ((modelsListforRefPID != null) && (modelsListforRefPID.size() > 0))
			{
				int nbModels = modelsListforRefPID.size();
				ConfigTrace.Trace(LOGGER,"There are " +nbModels+ " Models attached to that reference");

				for (int i = 0; i < nbModels; i++) {

					//for each attached model 
					String currentModel = modelsListforRefPID.get(i);
					modelsWithInstances.put(currentModel,"Y" );

					ConfigTrace.Trace(LOGGER,"  attached model : "+currentModel );
				}
			}

		}

		Map<String, ConfigListOfExpressionCriteria> result = new HashMap<String, ConfigListOfExpressionCriteria>();

		if (modelsWithInstances.size() > 0) {
			// Instances are collected reference by reference in insertion order. An instance added
			// twice through addInstanceWithEffInListOfInstancesWithEffPerReference appears twice
			// and is processed twice.
			for (String refPID : listOfInstancesWithEffPerReference.keySet()){
				ConfigTrace.Trace(LOGGER,"Pre-treating reference for instances with effectivity : "+refPID);
				List<String> listOfChildInstPID = listOfInstancesWithEffPerReference.get(refPID);
				int nbChildInstances = listOfChildInstPID.size();

				ConfigTrace.Trace(LOGGER,"There are " +nbChildInstances+ " configured instances under that reference");

				for (int j = 0; j < nbChildInstances; j++) {
					listOfConfiguredInstances.add(listOfChildInstPID.get(j));
					ConfigTrace.Trace(LOGGER,"child instance with effectivity : "+listOfChildInstPID.get(j) );

				}
			}

			int nbTotalInstances = listOfConfiguredInstances.size();	
			ExpressionCfgData[] allBinaries = null;

			ConfigTrace.Trace(LOGGER,"number of instances with effectivity : "+ nbTotalInstances);
			// allBinaries stays null when no instance has an effectivity, and is then passed to
			// the loader as null.
			if (nbTotalInstances > 0) {
				allBinaries = new ExpressionCfgData[nbTotalInstances];


				// allBinaries[i] lines up with listOfConfiguredInstances. A slot stays null when
				// neither the IRPC effectivity data nor the ER data has the instance.
				for (int i=0; i<nbTotalInstances;i++) {
					String instPid = listOfConfiguredInstances.get(i);

					// An instance counts as IRPC only when listOfIRPCInstWithEffectivity gives a
					// non-empty key, which is then looked up in listOfIRPCEffectivities. Every
					// other instance is looked up in the ER data.
					String instToEffMapKey = null;
					if (listOfIRPCInstWithEffectivity != null)
					{
						instToEffMapKey = listOfIRPCInstWithEffectivity.get(instPid);
					}

					// is a IRPC instance
					if ((instToEffMapKey != null) && (instToEffMapKey.isEmpty() == false))
					{
						ConfigNavListOfEffectivityData data = listOfIRPCEffectivities.get(instToEffMapKey);
						if (data != null)
						{
							allBinaries[i] = data.expressionData;
						}
					}
					else { // Instance is ER
						ConfigNavListOfERInstanceData data = null;

						if (listOfERInstances != null)
						{
							data = listOfERInstances.get(instPid);
						}

						if (data != null)
						{
							allBinaries[i] = data.generateExpressionCfgData(context);
						}
					}

					ConfigTrace.Trace(LOGGER,"instance : "+instPid+" allBinaries[i] : "+allBinaries[i]);
				}
			}

			// take all the Models 
			ArrayList<String> modelsList = new ArrayList<String>();
			for (String modelPid : modelsWithInstances.keySet()) {

				modelsList.add(modelPid);
			}

			ConfigPartialDictionaryLoader configPartialLoader = new ConfigPartialDictionaryLoader(false);
			//used criteria
			Map<String,modelData> allUsedCriteria = configPartialLoader.getListOfCriteria(context, allBinaries, modelsList);

			Map<String, ConfigExpressionCriteria> storedCriteria= new HashMap<String, ConfigExpressionCriteria>();

			// create the criteria 
			for (String modelPid : allUsedCriteria.keySet()) {

				modelData data= allUsedCriteria.get(modelPid);
				// The model itself is stored as a criteria with an empty revision, keyed by its
				// physical id, so the dictionary ids of an instance can find it.
				ConfigExpressionCriteria currentCriteria = new ConfigExpressionCriteria(data.modelType, data.modelName, "", data.modelPID);	

				// In the calls below, configuration features are keyed by logical id (the false
				// flag) and every other kind by physical id. The UUID lookup further down relies
				// on those keys.
				storedCriteria.put(data.modelPID, currentCriteria);


				//Manage product states
				processListOfCriteria(data.listOfProductStates, storedCriteria, true);
				//Manage ConfigFeatures
				processListOfCriteria(data.listOfConfigFeatures, storedCriteria, false);
				//Manage ConfigOptions
				processListOfCriteria(data.listOfConfigOptions, storedCriteria, true);
				//Manage ConfigMilestoneTracks
				processListOfCriteria(data.listOfMilestoneTracks, storedCriteria, true);
				//Manage ConfigMilestones
				processListOfCriteria(data.listOfMilestones, storedCriteria, true);
				//Manage ConfigManufacturingPlans
				processListOfCriteria(data.listOfManufacturingPlans, storedCriteria, true);
				//Manage ConfigBuilds
				processListOfCriteria(data.listOfBuilds, storedCriteria, true);


			}

			// This second pass regenerates ER data with generateExpressionCfgData instead of
			// reusing allBinaries.
			for (int i =0; i< nbTotalInstances; i++) {
				String instPid = listOfConfiguredInstances.get(i);

				ExpressionCfgData currentInstData = null;

				String instToEffMapKey = null;
				if (listOfIRPCInstWithEffectivity != null)
				{
					instToEffMapKey = listOfIRPCInstWithEffectivity.get(instPid);
				}

				// is a IRPC instance
				if ((instToEffMapKey != null) && (instToEffMapKey.isEmpty() == false))
				{
					ConfigNavListOfEffectivityData data = listOfIRPCEffectivities.get(instToEffMapKey);
					if (data != null)
					{
						currentInstData = data.expressionData;
					}
				}
				else { // Instance is ER
					ConfigNavListOfERInstanceData data = null;

					if (listOfERInstances != null)
					{
						data = listOfERInstances.get(instPid);
					}

					if (data != null)
					{
						currentInstData = data.generateExpressionCfgData(context);
					}
				}

				// Instances whose data could not be found get no entry in the result.
				if (currentInstData != null) {
					ConfigListOfExpressionCriteria listOfCriteria = new ConfigListOfExpressionCriteria();

					if (currentInstData.listOfOrderedCriteriaDictionaries != null) {
						int nbDictionaries = currentInstData.listOfOrderedCriteriaDictionaries.size();
						for (int j =0; j< nbDictionaries; j++ ) {
							String idtoAnalyze = currentInstData.listOfOrderedCriteriaDictionaries.get(j);
							ConfigExpressionCriteria currentCriteria = storedCriteria.get(idtoAnalyze);
							if (currentCriteria != null) {
								listOfCriteria.addDictionaryCriteria(currentCriteria);	
							}
						}

					}
					if (currentInstData.listOfOrderedCriteriaUUID!= null) {
						int nbUUID = currentInstData.listOfOrderedCriteriaUUID.size();
						for (int j =0; j< nbUUID; j++ ) {
							String idtoAnalyze = currentInstData.listOfOrderedCriteriaUUID.get(j);
							ConfigExpressionCriteria currentCriteria = storedCriteria.get(idtoAnalyze);
							if (currentCriteria != null) {
								// Only the exact types "Configuration Feature" and "Configuration
								// Option" go to the variant list; every other stored type goes to
								// the evolution list.
								if ( currentCriteria.getType().equals("Configuration Feature") || currentCriteria.getType().equals("Configuration Option"))
									listOfCriteria.addVariantCriteria(currentCriteria);
								else
									listOfCriteria.addEvolutionCriteria(currentCriteria);	
							}
						}

					}

					result.put(instPid, listOfCriteria);
				}
			}
		}

		ConfigTrace.TraceOut(LOGGER);

		return result;
	}

	/**
	 * Adds one ConfigExpressionCriteria per item to the given map, keyed by the item's physical
	 * id, or by its logical id when usePID is false. An item whose key matches an earlier entry
	 * replaces it, so the order of the calls above decides which one stays.
	 */
	private void processListOfCriteria(HashMap<String,modelItemData> criteriaList, Map<String, ConfigExpressionCriteria> prodState, boolean usePID)
	{
		if (criteriaList.size() > 0) {

			for (String idtoAnalyze : criteriaList.keySet()) {

				modelItemData currentData = criteriaList.get(idtoAnalyze);
				ConfigExpressionCriteria currentCriteria = new ConfigExpressionCriteria(currentData.itemType, currentData.itemName, currentData.itemRevision, currentData.itemPID);	

				if (usePID == true)
					prodState.put(currentData.itemPID, currentCriteria);
				else
					prodState.put(currentData.itemLogicalID,currentCriteria);
			}	

		}



	}

	/**
	 * Gathers models and instances the same way as getUsedCriteria, but sends only the
	 * compiled-form strings, keyed by instance id, to the engine's
	 * getEnabledCriteriaFromCompiledForm. When no reference has an attached model, it returns null
	 * rather than an empty map.
	 */
	@Override
	public Map<String, List<Criteria>> getUsedCriteriaTypes(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"getUsedCriteriaTypes");
		try {
			ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.GET_USED_CRITERIA);
		}catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		Map<String, List<Criteria>> result = null;
		
		StringList listOfConfiguredInstances = new StringList();
		// Keyed by instance id, so an instance listed twice is sent once.
		Map<String, String> mapOfBinaries = new HashMap<String, String>();

		Map<String, String> modelsWithInstances = new HashMap<String, String>(); 

		for (String refPID : listOfInstancesPerReference.keySet()){
			ConfigTrace.Trace(LOGGER,"Pre-treating reference for attached model : "+refPID);

			List<String> modelsListforRefPID = listOfRefWithContext.get(refPID);

			if ((modelsListforRefPID != null) && (modelsListforRefPID.size() > 0))
			{
				int nbModels = modelsListforRefPID.size();
				ConfigTrace.Trace(LOGGER,"There are " +nbModels+ " Models attached to that reference");

				for (int i = 0; i < nbModels; i++) {

					//for each attached model 
					String currentModel = modelsListforRefPID.get(i);
					modelsWithInstances.put(currentModel,"Y" );

					ConfigTrace.Trace(LOGGER,"  attached model : "+currentModel );
				}
			}

		}

		if (modelsWithInstances.size() > 0) {
			for (String refPID : listOfInstancesWithEffPerReference.keySet()){
				ConfigTrace.Trace(LOGGER,"Pre-treating reference for instances with effectivity : "+refPID);
				List<String> listOfChildInstPID = listOfInstancesWithEffPerReference.get(refPID);
				int nbChildInstances = listOfChildInstPID.size();

				ConfigTrace.Trace(LOGGER,"There are " +nbChildInstances+ " configured instances under that reference");

				for (int j = 0; j < nbChildInstances; j++) {
					listOfConfiguredInstances.add(listOfChildInstPID.get(j));
					ConfigTrace.Trace(LOGGER,"child instance with effectivity : "+listOfChildInstPID.get(j) );

				}
			}

			int nbTotalInstances = listOfConfiguredInstances.size();	

			ConfigTrace.Trace(LOGGER,"number of instances with effectivity : "+ nbTotalInstances);
			if (nbTotalInstances > 0) {

				for (int i =0; i< nbTotalInstances; i++) {
					String instPid = listOfConfiguredInstances.get(i);

					String instToEffMapKey = null;
					if (listOfIRPCInstWithEffectivity != null)
					{
						instToEffMapKey = listOfIRPCInstWithEffectivity.get(instPid);
					}

					// is a IRPC instance
					if ((instToEffMapKey != null) && (instToEffMapKey.isEmpty() == false))
					{
						ConfigNavListOfEffectivityData data = listOfIRPCEffectivities.get(instToEffMapKey);
						if (data != null)
						{
							mapOfBinaries.put(instPid, data.expressionData.exprCompiledForm);
						}
					}
					else { // Instance is ER
						ConfigNavListOfERInstanceData data = null;

						if (listOfERInstances != null)
						{
							data = listOfERInstances.get(instPid);
						}

						if (data != null)
						{
							mapOfBinaries.put(instPid, data.generateExpressionCfgData(context).exprCompiledForm); 
						}
					}
				}
			}

			ConfigurationNavFactory navigFactory = new ConfigurationNavFactory();
			
			result = navigFactory.getIConfigExpressionsEngineServices().getEnabledCriteriaFromCompiledForm(context, mapOfBinaries);
		}

		ConfigTrace.TraceOut(LOGGER);

		return result;
	}

	/**
	 * Builds, for each input instance, the part of its effectivity that the given change actions
	 * account for, as a compiled form plus evolution and variant XML. The unified context is
	 * recomputed first with the same flag as getUnifiedPartialContextWithDescription. The engine
	 * is called only when listOfInstPIDWithOldBinaries has entries. Input instances without a
	 * result get an empty photo, so every non-null input id has an entry.
	 */
	public Map<String, ConfigNavEffExtractForConfigurationRevision> getCfgRevEffectivityData(Context context, List<String> listOfCAPIDs) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"getCfgRevEffectivityData");
		computeUnifiedPartialContext(context, null, null, true, null);
		ConfigTrace.Trace(LOGGER,"List of CAs : "+listOfCAPIDs);
		String[] listOfCAs = listOfCAPIDs.toArray(new String[0]);
		// Filled by the engine with per-instance statuses, which are only traced here as
		// incoherent instances.
		Map<String, EffStatusForConfigRev> statusMap = new HashMap<>();
		Map<String, CfgPartialEffectivityFromCAs> result = null;
		if (listOfInstPIDWithOldBinaries != null && listOfInstPIDWithOldBinaries.size() > 0)
			result = engineExprServices.computePartialEffectivitiesFromCAList(unifiedExprCtxt,
					listOfInstPIDWithOldBinaries, listOfCAs,
					CfgExpressionView.CFG_EXPRVIEW_PROJECTED, statusMap);
		else
			result = new HashMap<>();
		for (String iterKey : statusMap.keySet()) {
			EffStatusForConfigRev statusForCfgRev = statusMap.get(iterKey);
			ConfigTrace.Trace(LOGGER,"**** Incoherent instance "+iterKey+" : "+statusForCfgRev);
		}

		Map<String, ConfigNavEffExtractForConfigurationRevision> resultForCfgRev = new HashMap<>();

		for (String iterKey : result.keySet()) {
			CfgPartialEffectivityFromCAs value = result.get(iterKey);

			// A null engine value gives no entry here, so that instance gets an empty photo in the
			// pass below.
			if (value != null) {
				String evolutionXML =  value.evolutionXML ;
				String variantXML =  value.variantXML   ;
				String compiledForm = value.effCompiledForm;
				boolean isDecouplable = value.isDecouplable;


				ConfigTrace.Trace(LOGGER,"   current instance PID : "+iterKey);
				ConfigTrace.Trace(LOGGER,"        eff decouplable : "+isDecouplable);
				ConfigTrace.Trace(LOGGER,"          compiled form : "+compiledForm);
				ConfigTrace.Trace(LOGGER,"          evolution XML : "+evolutionXML);
				ConfigTrace.Trace(LOGGER,"          variant XML   : "+variantXML  );

				ConfigNavEffExtractForConfigurationRevision cfgRevEff = new ConfigNavEffExtractForConfigurationRevision();

				cfgRevEff.compiledForm = compiledForm;
				cfgRevEff.evolutionExpression = evolutionXML;
				cfgRevEff.variantExpression = variantXML;
				cfgRevEff.isDecouplable = isDecouplable;
				
				resultForCfgRev.put(iterKey, cfgRevEff);
			}
		}
		
		//instances without an effectivity get an empty photo
		for (int i=0; i<inputListOfPhysicalID.size();i++) {
			String pid = inputListOfPhysicalID.get(i);

			if (pid != null) {
				ConfigNavEffExtractForConfigurationRevision cfgRevEff = resultForCfgRev.get(pid);
				if (cfgRevEff == null) {
					ConfigTrace.Trace(LOGGER,"   current instance PID : "+pid+" doesnt have an effectivity, store an empty photo");
					cfgRevEff = new ConfigNavEffExtractForConfigurationRevision();
					cfgRevEff.compiledForm = "";
					cfgRevEff.evolutionExpression =  "";
					cfgRevEff.variantExpression  =  ""  ;
					resultForCfgRev.put(pid, cfgRevEff);
				}


			}

		}
		ConfigTrace.TraceOut(LOGGER);
		return resultForCfgRev;
	}

	/**
	 * Returns the live listOfInstPIDWithOldBinaries map; rejectGivenChangeAction removes entries
	 * from it through this reference.
	 */
	@Override
	public Map<String, ExpressionCfgData> getMapOfBinaries() throws Exception {
		return listOfInstPIDWithOldBinaries;
	}

	/**
	 * Returns, for each instance, its ordered stacks of change operations converted to
	 * CfgOperation. The engine's outer list is matched by position to unifiedListOfInstancePIDs,
	 * and each inner ChangeOperationStack becomes one list of operations.
	 */
	@Override
	public Map<String, List<List<CfgOperation>>> getOperationsStack(Context icontext) throws CfgException{
		ConfigTrace.TraceIn(LOGGER,"getOperationsStack");
		Map<String, List<List<CfgOperation>>> result = new HashMap<>();

		List<List<ChangeOperationStack>> stackOfStackOfChanges2D = null;

		try {
			// The unified context is computed here only when none exists yet, and an empty
			// unifiedBinaries then returns an empty map. When a context already exists, the engine
			// is called directly even if there are no binaries.
			if (unifiedExprCtxt == null) {
				getUnifiedPartialContext(icontext);

				if (unifiedBinaries.length == 0) {
					ConfigTrace.Trace(LOGGER,"Unified binaries list is empty. It might be due to the fact that there is no instance to process (instanceToProcess map empty)");
					ConfigTrace.TraceOut(LOGGER);
					return result;
				}
			}

			// A null or empty engine result raises a CfgException below, unlike the early empty
			// return above.
			stackOfStackOfChanges2D = engineOpServices.getOrderedStackOfChanges2D(this.unifiedExprCtxt, this.unifiedBinaries, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
		}catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(e, EnumCfgException.ErrorConfigEngineOutput, "Error in getOrderedStackOfChanges2D");
		}

		if ((null == stackOfStackOfChanges2D) || (stackOfStackOfChanges2D.isEmpty() == true))
		{
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "ERROR : unexpected output for getOrderedStackOfChanges");
		}

		for (int i=0;i<stackOfStackOfChanges2D.size();i++) {
			List<ChangeOperationStack> changeOperationList = stackOfStackOfChanges2D.get(i);
			List<List<CfgOperation>> currentList = new ArrayList<>();
			for (int j=0;j<changeOperationList.size();j++) {
				ChangeOperationStack myChangeStack = changeOperationList.get(j);
				List<ChangeOperation> myOpList =  myChangeStack.getOperationStack();
				List<CfgOperation> myNewList = new ArrayList<>();
				for (ChangeOperation op : myOpList) {
					CfgOperation myOp = new CfgOperation();
					// Both the baseline extend and the plain extend map to Cfg_EXTEND, a constrain
					// becomes Cfg_ADD and a cut becomes Cfg_CUT. Any other engine type leaves
					// operationType as the new CfgOperation set it.
					switch (op.operationType){
					case CFG_OPERATION_CONSTRAIN : myOp.operationType = CfgOperationType.Cfg_ADD;
					break;
					case CFG_OPERATION_CUT : myOp.operationType = CfgOperationType.Cfg_CUT;
					break;
					case CFG_OPERATION_EXTEND_BASELINE : myOp.operationType = CfgOperationType.Cfg_EXTEND;
					break;
					case CFG_OPERATION_EXTEND : myOp.operationType = CfgOperationType.Cfg_EXTEND;
					break;
					}
					// The operand comes from alreadyFoundCA, looked up by change physical id, and
					// is null when that map lacks the change.
					myOp.operand = alreadyFoundCA.get(op.changePhysicalId);
					ConfigTrace.Trace(LOGGER,"Operation type : "+myOp.operationType+"  Operand : "+op.changePhysicalId);
					myNewList.add(myOp);
				}
				currentList.add(myNewList);
			}

			// Position i in the engine output is paired with the i-th entry of
			// unifiedListOfInstancePIDs.
			result.put(unifiedListOfInstancePIDs.get(i), currentList);
		}
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * Method to check if an instance has any ADD or EXTEND operation
	 * in order to put a Positive or Negative setting in the Cfg Rev
	 */
	public Map<String, String> getOperationsStackForCfgRev(Context icontext) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"getOperationsStackForCfgRev");

		Map<String, String> result = new HashMap<>();

		Map<String, List<List<CfgOperation>>> stackResult = getOperationsStack(icontext);

		for (String iterKey : stackResult.keySet()) {
			// For example, an instance whose stacks are [[CUT], [CUT, EXTEND]] stops at the EXTEND
			// and gets "Positive", while one with only CUT operations, or with empty stacks, gets
			// "Negative". Only instances returned by getOperationsStack appear in the result.
			boolean posOperation = false;
			List<List<CfgOperation>> allStack = stackResult.get(iterKey);

			if (allStack != null)
			{
				for (int i=0;i<allStack.size() && posOperation == false;i++) {
					List<CfgOperation>  stackList = allStack.get(i);
					if ( stackList != null ) {
						for ( int j=0; j < stackList.size() && posOperation == false;j++) {
							CfgOperation operation = stackList.get(j);
							if ((operation.operationType == CfgOperationType.Cfg_ADD) || 
									(operation.operationType == CfgOperationType.Cfg_EXTEND)) {
								ConfigTrace.Trace(LOGGER, "The instance "+iterKey+" has a ADD or EXTEND operation");
								posOperation = true;
							}
						}
					}
				}
			}


			if (posOperation == true)
				result.put(iterKey, "Positive");
			else
				result.put(iterKey, "Negative");
		}

		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	@Override
	public boolean isInstanceToProcess(String instanceToProcess) {
		// Unknown ids, such as null input slots or removed instances, count as not to process.
		return listOfInstancesToProcess.getOrDefault(instanceToProcess, false);
	}

	/**
	 * Walks the physical ids in map order and stops at the first one flagged to process.
	 */
	@Override
	public boolean hasInstancesToProcess(Context context) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"hasInstancesToProcess");
		for (String pid : getPhysicalidList(context)) {
			if (isInstanceToProcess(pid) == true) {
				ConfigTrace.Trace(LOGGER,"At least one instance has to be processed");
				ConfigTrace.TraceOut(LOGGER);
				return true;
			}
		}
		ConfigTrace.Trace(LOGGER,"No instance has to be processed");
		ConfigTrace.TraceOut(LOGGER);
		return false;
	}

	@Override
	public Set<String> extractInstancesToProcess(Context context) throws Exception{
		Set<String> result = new HashSet<>();
		// Performs the same scan as hasInstancesToProcess without stopping early, and returns a
		// new set.
		for (String pid : getPhysicalidList(context)) {
			if (isInstanceToProcess(pid) == true)
				result.add(pid);
		}
		return result;
	}

	@Override
	public Set<String> getListOfNonFilterableInstances(){
		return this.listOfNonFilterableInstances;
	}

	@Override
	public  Map<String, IConfigOperand>   getAlreadyFoundCA() {
		return this.alreadyFoundCA;
	}

	@Override
	public void addInstanceWithEffInListOfInstancesWithEffPerReference(String refPid, String instPid) {
		// computeIfAbsent creates a StringList for a new reference. An id already present is
		// appended again, not deduplicated.
		List<String> instList = listOfInstancesWithEffPerReference.computeIfAbsent(refPid, k-> new StringList());
		instList.add(instPid);
	}

	/**
	 * The two storages are updated independently. The IRPC effectivity is updated when the
	 * instance maps to a non-empty effectivity key, and the ER data whenever the id is in
	 * listOfERInstances. An id found in neither is left unchanged without error.
	 */
	@Override
	public void replaceSourceCAByTargetCAForInstance(Context context, String instPid, String sourceCAPid, String targetCAPid) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"replaceSourceCAByTargetCAForInstance");

		ConfigTrace.Trace(LOGGER, "updating the instance "+instPid);

		String instToEffMapKey = null;
		if (listOfIRPCInstWithEffectivity != null)
		{
			instToEffMapKey = listOfIRPCInstWithEffectivity.get(instPid);
		}

		// is a IRPC instance
		if ((instToEffMapKey != null) && (instToEffMapKey.isEmpty() == false))
		{
			ConfigNavListOfEffectivityData data = listOfIRPCEffectivities.get(instToEffMapKey);
			if (data != null)
			{
				data.replaceSourceCAByTargetCA(sourceCAPid, targetCAPid); 
			}
		}

		if (listOfERInstances != null)
		{
			ConfigNavListOfERInstanceData data = listOfERInstances.get(instPid);

			if (data != null)
			{
				data.replaceSourceCAByTargetCA(sourceCAPid, targetCAPid);
			}
		}

		ConfigTrace.TraceOut(LOGGER);
	} 


	/**
	 * Reports, for each instance, whether its effectivity becomes false for the target change
	 * action. It refuses to run while outOfDateData is set, recomputes the unified context, and
	 * asks the engine only when unifiedBinaries is non-empty. It then gives NoExpression to each
	 * input id that has no engine answer and no entry in listOfForbiddenInstances.
	 */
	public Map<String, FalseStatus>  getFalseStatusForTargetCA(Context context, String targetCAPid) throws Exception{
		ConfigTrace.TraceIn(LOGGER,"getFalseStatusForTargetCA");
		ConfigTrace.StackTrace(LOGGER,10);

		ConfigTrace.Trace(LOGGER,"getFalseStatusForTargetCA for CA " + targetCAPid);

		// The exception message tells callers to reload the list when this flag is set.
		if (outOfDateData == true)
		{
			ConfigTrace.Trace(LOGGER,"The internal data is not up to date after instances have been modified, reload the list");
			ConfigTrace.TraceOut(LOGGER);
			throw new Exception("setExpressions : the internal data is not up to date after instances have been modified, reload the list");
		}

		Map<String,FalseStatus> listOfFalseStatus = new HashMap<>();

		try {
			// The context is recomputed on each call here rather than reused.
			computeUnifiedPartialContext(context, null, null, false, null);

		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER,"Error during the call to load the dictionaries :");		
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		if ((unifiedBinaries != null) && (unifiedBinaries.length > 0))
		{
			try {
				ConfigTrace.Trace(LOGGER,"calling isEffectivityFalseForCA");		

				listOfFalseStatus = engineOpServices.isEffectivityFalseForCA(this.unifiedExprCtxt, this.listOfInstPIDWithOldBinaries, targetCAPid);
			} catch (Exception e) {
				ConfigTrace.Trace(LOGGER,"Error during the call to get the expression from the services / JNI layer :");
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
		}

		int nbInstances = inputListOfPhysicalID.size(); 
		// For example, inputs [A, B, C] with an engine answer for A and with C forbidden give A
		// its engine status, B NoExpression, and C no entry.
		for(int i=0;i<nbInstances;i++){
			String pid = inputListOfPhysicalID.get(i);
			if ((listOfFalseStatus.containsKey(pid) == false) &&
					(listOfForbiddenInstances.get(pid) == null))
			{
				listOfFalseStatus.put(pid, FalseStatus.NoExpression);
			}
		}

		ConfigTrace.TraceOut(LOGGER);

		return listOfFalseStatus;
	} 


	/**
	 * Applies privileges by default.
	 */
	public Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context) throws Exception {
		return getFrozenCriteriaPresenceInEffectivities(context, true);
	}

	/**
	 * Maps each analyzed instance to whether its effectivity uses frozen criteria. The context is
	 * recomputed first, and a failure there is replaced by an ErrorLoadDictionary CfgException.
	 * References, attached models, instances per reference, to-process flags and binaries are
	 * bundled for EvolutionEffectivityImmutabilityAnalyzer, with an empty map as the bundle's last
	 * input.
	 */
	public Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context context, boolean applyPrivileges) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"getFrozenCriteriaPresenceInEffectivities");
		ConfigTrace.Trace(LOGGER, "Apply P&O priviledges: " +applyPrivileges);

		try {
			computeUnifiedPartialContext(context, null, null, false, null);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : ");		
			ConfigTrace.Trace(LOGGER,e);

			throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
		}


		DataBundleForEvolAnalysis data = DataBundleForEvolAnalysis.build(
				context,
				getParentsReferences(context),
				getListOfRefWithContext(),
				getListOfInstancesPerReference(),
				this.listOfInstancesToProcess,
				getMapOfBinaries(), 
				new HashMap<>());

		// Finally process all the data
		Map<String, Boolean> results = new HashMap<>();
		// When there is nothing to analyze, every instance flagged to process gets FALSE, and
		// instances flagged false get no entry.
		if (data.hasDataToAnalyze()) {
			ConfigTrace.Trace(LOGGER, "There is data to analyze regarding the immutability");

			EvolutionEffectivityImmutabilityAnalyzer analyzer = 
					new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.JavaStack);

			Map<String, Boolean> presenceOfFrozenCriteria =
					analyzer.doInstancesContainFrozenCriteria(context, data, applyPrivileges);

			for (Entry<String, Boolean> entryPresence: presenceOfFrozenCriteria.entrySet()) {
				String pid = entryPresence.getKey();
				Boolean presence = entryPresence.getValue();

				if (presence != null) {
					results.put(pid, presence);
				}
				else {
					// A null presence is reported as no frozen criteria used.

					results.put(pid, Boolean.FALSE);
				}
			}
		}
		else {
			ConfigTrace.Trace(LOGGER, "There is nothing to analyze regarding the immutability");

			//Every instance to process is reported without frozen criteria
			for (Entry<String, Boolean> entryInstance : listOfInstancesToProcess.entrySet()) {
				if (entryInstance.getValue()) {
					results.put(entryInstance.getKey(), Boolean.FALSE);
				}
			}
		}

		ConfigTrace.Trace(LOGGER, "Results: " +results);

		ConfigTrace.TraceOut(LOGGER);

		return results;
	}

	/**
	 * Builds the same bundle as getFrozenCriteriaPresenceInEffectivities, but asks the analyzer
	 * for one answer over all instances, with no privileges flag. Returns false when there is
	 * nothing to analyze.
	 */
	@Override
	public boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"hasAnyFrozenCriteriaPresenceInEffectivities");

		try {
			computeUnifiedPartialContext(context, null, null, false, null);
		} catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : ");		
			ConfigTrace.Trace(LOGGER,e);

			throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
		}

		DataBundleForEvolAnalysis data = DataBundleForEvolAnalysis.build(
				context,
				getParentsReferences(context),
				getListOfRefWithContext(),
				getListOfInstancesPerReference(),
				this.listOfInstancesToProcess,
				getMapOfBinaries(), 
				new HashMap<>());

		// Finally process all the data
		boolean results = false;
		try {
			// check if the models attached to the references contain frozen criteria
			if (data.hasDataToAnalyze()) {
				ConfigTrace.Trace(LOGGER, "There is data to analyze regarding the immutability");

				EvolutionEffectivityImmutabilityAnalyzer analyzer = 
						new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.JavaStack);

				results = analyzer.doesAnyInstanceContainFrozenCriteria(context, data);
			}
		}catch (Exception e) {
			ConfigTrace.Trace(LOGGER, e.getMessage());
			ConfigTrace.Trace(LOGGER,e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.Trace(LOGGER, "Has any frozen criteria presence in effectivities: " +results);

		ConfigTrace.TraceOut(LOGGER);

		return results;
	}

	/**
	 * Removes the given change action from the effectivities of the instances it impacts, saves
	 * the new binaries, and updates the configuration revisions that hold the change. Engine
	 * exceptions are turned into a CfgException that carries the change id; other exceptions are
	 * traced and rethrown.
	 */
	@Override
	public void rejectGivenChangeAction(Context context, String changeActionPid) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"rejectGivenChangeAction");
		try {
			ExpressionContext exprCtxt = getUnifiedPartialContext(context);

			//We have to get a ChangeRefData object for the Change we are working on. To do so, we need an applicabilityExpression object
			//We build it from the Change physical id
			ConfigTrace.Trace(LOGGER, "We get the applicabilityExpression object from the Change PID");
			ApplicabilityExpression applExpr = new ApplicabilityExpression(context, new HolderBusExpression(context, changeActionPid));
			ChangeRefData changeRefData = applExpr.generateChangeRefData(context);

			List<String> listOfChangesPid = Arrays.asList(changeActionPid);
			List<ChangeRefData> listOfChangeRefData = Arrays.asList(changeRefData);
			// The change's own ChangeRefData is added to the unified context before the engine is
			// asked to reject the change.
			exprCtxt.addChangeRefData(listOfChangesPid, listOfChangeRefData);

			// This is the stored listOfInstPIDWithOldBinaries itself, so the removal below also
			// drops the non-impacted instances from it for later calls.
			Map<String, ExpressionCfgData> mapOfBinaries = getMapOfBinaries();
			if (mapOfBinaries == null || mapOfBinaries.isEmpty()) {
				ConfigTrace.Trace(LOGGER, "There is no binary that have been computed. The instances are either all non-filterable, or none have an effectivity");
				ConfigTrace.Trace(LOGGER, "Nothing to do anymore.");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}

			Set<String> instancesToRemoveFromInitialMap = new HashSet<>();
			
			for (Entry<String, ExpressionCfgData> entry : mapOfBinaries.entrySet()) {
				String instancePid = entry.getKey();
				ExpressionCfgData expressionCfgData = entry.getValue();
				// For example, with binaries for A and B where only A lists the change among its
				// impacting criteria, B is removed and only A is sent to the engine.
				if (!expressionCfgData.listOfOrderedImpactingCriteria.contains(changeActionPid)) {
					ConfigTrace.Trace(LOGGER, "The instance "+instancePid+" does not have the Change we are rejecting in its list of impacting criteria");
					ConfigTrace.Trace(LOGGER, "We remove this instance from the input list");
					instancesToRemoveFromInitialMap.add(instancePid);
				}
			}
			
			// Ids are gathered first and removed after the loop, because removing through keySet
			// while iterating entrySet would throw ConcurrentModificationException.
			mapOfBinaries.keySet().removeAll(instancesToRemoveFromInitialMap);
			if (mapOfBinaries.isEmpty()) {
				ConfigTrace.Trace(LOGGER, "There is no more binary to compute: nothing to do anymore");
				ConfigTrace.TraceOut(LOGGER);
				return;
			}
			
			// A new operation service is built from the current XSD path and decoupling setting
			// instead of using engineOpServices.
			IConfigDecouplingActivation decouplingParam = ConfigServicesToolbox.getDecouplingParam();
			IConfigExpressionOperationServices engineOpService = ConfigServicesToolbox.getExpressionOperationServices(context,
					ConfigExpressionXMLServices.getXSDPath(context), decouplingParam.isDecouplingActivated(context));
			
			ConfigTrace.Trace(LOGGER,"Now calling the service with "+mapOfBinaries.size()+" binaries");

			Map<String, ExpressionCfgData> modifiedInstances = engineOpService.rejectCAForGivenInstances(exprCtxt, changeActionPid, mapOfBinaries);

			ConfigTrace.Trace(LOGGER,"We have "+modifiedInstances.size()+" binaries to update for the instances due to the reject of the Change Action PID: "+changeActionPid);
			// Only the binaries returned by the engine are saved.
			ConfigNavSaveListOfFilterables saveInstances = new ConfigNavSaveListOfFilterables(context, getListOfIRPCInstances(), getListOfIRPCInstWithEffectivity(), getListOfERInstances(), getParentsReferences(context), true/*mainSkipCACheck*/);
			saveInstances.saveExpressions(modifiedInstances);
			
			//We update the configuration revision objects containing the rejected Change
			ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevisionServices(context)
					.manageImpactOfRejectCAOnCfgRevs(context, modifiedInstances, exprCtxt);
			ConfigTrace.Trace(LOGGER,"We successfully performed and saved the rejection of the Change Action for the instances");
		}catch(CfgEngineException exc) {
			CfgException cfgExcepToThrow = CfgException.buildFromCfgEngineException_withParameterizedNLSErrorMsg(context, exc, changeActionPid, null);
			ConfigTrace.TraceOut(LOGGER);
			throw cfgExcepToThrow;
		}catch(Exception e) {
			ConfigTrace.Trace(LOGGER, e.getMessage());
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * For each input instance, lists per model the frozen Model Versions, Manufacturing Plans and
	 * Units whose filter binary is included in the instance's effectivity. Models come from
	 * modelPid when it is given, otherwise from the models attached to the instance's reference. A
	 * modelVerPid narrows the Model Version check to that one version and leaves plans and units
	 * empty; it also requires modelPid.
	 */
	public Map<String, Map<String, FrozenEvolutionsInfo>> getFrozenEvolutionsFromListOfInstances(Context context, String modelPid, String modelVerPid) throws Exception {
		ConfigTrace.TraceIn(LOGGER,"getFrozenEvolutionsFromListOfInstances");

		Map<String, Map<String, FrozenEvolutionsInfo>> result = new HashMap<>();

		try {
			ConfigTrace.Trace(LOGGER, "Input parameters of the API : Model physical id = "+modelPid+", Model Version physical id = "+modelVerPid);

			// Checking of if inputs are correct
			if (ConfigUtil.isNotNullAndNotEmpty(modelVerPid) && ConfigUtil.isNullOrEmpty(modelPid)) {
				throw new Exception("Model physical id is required in input if the Model Version physical id is present in input.");
			}

			// Get the list of all attached Models to the references of all the instances that are being processed
			Set<String> allAttachedModels = new HashSet<>();
			for (List<String> attachedModels : getListOfRefWithContext().values()) {
				allAttachedModels.addAll(attachedModels);
			}
			ConfigTrace.Trace(LOGGER, "Unique list of Models for all the references of input instances are - "+allAttachedModels.toString());

			// Get the final unique list of Models to look for frozen criteria 
			Set<String> modelsToLookForFrozenEvo = new HashSet<>();
			// When modelPid is given, only that model is loaded, even if the references attach
			// other models or none.
			if (ConfigUtil.isNotNullAndNotEmpty(modelPid)) {
				modelsToLookForFrozenEvo.add(modelPid);
			} else {
				modelsToLookForFrozenEvo = allAttachedModels;
			}
			ConfigTrace.Trace(LOGGER, "List of Models for which to get all the frozen evolutions - "+modelsToLookForFrozenEvo.toString());


			// Get the list of frozen evolutions of each Model
			Map<String, Map<String, Object>> frozenCriteriaListByModels = ModelImmutabilityServices.getFrozenCriteriaListByModels(context, modelsToLookForFrozenEvo);

			ConfigTrace.Trace(LOGGER, "List of instances that are being processed - "+inputListOfPhysicalID.toString());
			// Each id is looked up in the IRPC data first and then in the ER data.
			// getIRPCReference or getERReference runs before referencePID is read.
			for (String currentInstancePid : inputListOfPhysicalID) {
				String currentInstanceEffectivity = "";
				String currentInstanceReferencePid = ""; 

				if (listOfIRPCInstances != null && listOfIRPCInstances.containsKey(currentInstancePid)) {
					ConfigNavListOfInstanceData instData = listOfIRPCInstances.get(currentInstancePid);

					if (instData != null)
					{
						getIRPCReference(context, instData);

						currentInstanceEffectivity = instData.instanceCompiledForm;
						currentInstanceReferencePid = instData.referencePID;
					}
				}
				else if (listOfERInstances != null && listOfERInstances.containsKey(currentInstancePid)) {
					ConfigNavListOfERInstanceData instData = listOfERInstances.get(currentInstancePid);

					if (instData != null)
					{
						getERReference(context, instData);

						currentInstanceEffectivity = instData.instanceEffCompiledForm;
						currentInstanceReferencePid = instData.referencePID;
					}
				}

				// Get the criteria types which are enabled on the reference of current instance
				IConfiguredEntity reference = listOfReferences.get(currentInstanceReferencePid);

				// Instances whose reference is not in listOfReferences (null slots, non-filterable
				// instances) are skipped.
				if (reference == null) {
					ConfigTrace.Trace(LOGGER, "No reference found for instance "+currentInstancePid+", skipped");
					continue;
				}
				// A disabled criteria type keeps an empty frozen list below and only receives its
				// "not enabled" marker.
				boolean productStatesAreEnabled = reference.isCriteriaEnabled(context, Criteria.STATES);
				boolean manufacturingPlansAreEnabled = reference.isCriteriaEnabled(context, Criteria.MANUFACTURING_PLANS);
				boolean unitsAreEnabled = reference.isCriteriaEnabled(context, Criteria.UNITS);

				ConfigTrace.Trace(LOGGER, "Criterias which are enabled on parent reference "+currentInstanceReferencePid+" are : Model Versions = "+productStatesAreEnabled+", Manufacturing Plans = "+manufacturingPlansAreEnabled+", Units = "+unitsAreEnabled);

				// The engine's inclusion check takes a map of compiled forms. This map holds only
				// the current instance, so the result is read back under the same id.
				Map<String, String> currentInstanceCompiledForm = new HashMap<String, String>();
				currentInstanceCompiledForm.put(currentInstancePid, currentInstanceEffectivity);

				// Model Pid (key) & Info of frozen criteria (value)
				Map<String, FrozenEvolutionsInfo> frozenEvolutionsForInstance = new HashMap<>();

				// At this stage we have effectivity of current instance
				// Get total list of frozen criteria for the Model from List of Models
				List<String> ModelListForCurrentRef = new ArrayList<>();

				if (ConfigUtil.isNotNullAndNotEmpty(modelPid)) {
					ModelListForCurrentRef.add(modelPid);
				} else {
					// A reference with no attached model yields an empty list, and the instance
					// then gets an empty map in the result.
					ModelListForCurrentRef = getListOfRefWithContext().getOrDefault(currentInstanceReferencePid, new ArrayList<>());
				}

				ConfigTrace.Trace(LOGGER, "List of Models attached to parent reference "+currentInstanceReferencePid+" are : "+ModelListForCurrentRef);

				// Now iterate on each Model, to get its frozen criteria and then filter them for current instance
				for (String currentModelPid : ModelListForCurrentRef) {
					// The model name is read from the database for each model and instance pair,
					// and is used in traces and to recompute missing filters.
					String modelName = new BusinessObject(currentModelPid).select(context, "name");
					Map<String, Object> frozenCriteriaListForModel = frozenCriteriaListByModels.getOrDefault(currentModelPid, new HashMap<>(0));

					// Models with no frozen-criteria data are skipped and get no
					// FrozenEvolutionsInfo.
					if (frozenCriteriaListForModel.isEmpty()) {
						ConfigTrace.Trace(LOGGER, "Empty attributes regarding frozen criteria for the model "+modelName+", PID: "+currentModelPid);
						continue; 
					}

					List<Map<Object, Object>> frozenModelVersionList = new ArrayList<>();
					List<Map<Object, Object>> frozenUnitList = new ArrayList<>();
					List<Map<Object, Object>> frozenManufacturingPlanList = new ArrayList<>();

					if (productStatesAreEnabled) {
						frozenModelVersionList = (List<Map<Object, Object>>) frozenCriteriaListForModel.get("frozenModelVersions");
					}

					// In case a Model Version is chosen in the inputs, then dont choose any frozen plan or unit
					if (ConfigUtil.isNullOrEmpty(modelVerPid)) {
						if (manufacturingPlansAreEnabled) {
							frozenManufacturingPlanList = (List<Map<Object, Object>>)  frozenCriteriaListForModel.get("frozenManufPlans");
						}

						if (unitsAreEnabled) {
							frozenUnitList = (List<Map<Object, Object>>) frozenCriteriaListForModel.get("frozenUnits");
						}

					}

					// Frozen Model Versions are kept when their filter binary is included in the current instance's effectivity.
					// If the "Filter Compiled Form" attribute of a Model Version is empty, it is recomputed manually.
					// When a Model Version physical id is given in input, only that Model Version is checked.
					Set<String> frozenModelVersionPidListResult = new HashSet<>();
					// Model Versions without a stored filter are collected first, so their filters
					// can be computed in a single call below.
					HashSet<String> modelVersionsWithNoFilterAttribute = new HashSet<>();
					for (Map<Object, Object> currentFrozenModelVersion : frozenModelVersionList) {
						String currentFrozenMvPid = (String) currentFrozenModelVersion.get("physicalid");
						String filterCompiledForm = (String) currentFrozenModelVersion.get("attribute[Filter Compiled Form]");

						// Prepare the MV list whose Filter Attribute is blank
						if (ConfigUtil.isNullOrEmpty(filterCompiledForm)) {
							ConfigTrace.Trace(LOGGER, "Warning, the Filter Compiled Form attribute of the MV "+currentFrozenMvPid+" is empty");
							ConfigTrace.Trace(LOGGER, "We will recompute it manually for this algorithm");
							modelVersionsWithNoFilterAttribute.add(currentFrozenMvPid);
						}
					}

					Map<String, String> manuallyRecomputedFilters = new HashMap<>();
					if (!modelVersionsWithNoFilterAttribute.isEmpty()) {
						// The computed filters are kept by Model Version id and replace the empty
						// attribute in the loop that follows.
						for (Entry<String, String> entry : new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(context, modelName, currentModelPid, modelVersionsWithNoFilterAttribute, true).entrySet()) {
							String manuallyComputedFilter = entry.getValue();

							ConfigTrace.Trace(LOGGER, "The Filter Compiled Form computed for MV "+entry.getKey()+": "+manuallyComputedFilter);

							manuallyRecomputedFilters.put(entry.getKey(), manuallyComputedFilter);
						}
					}	

					for (Map<Object, Object> currentFrozenModelVersion : frozenModelVersionList) {
						String currentFrozenMvPid = (String) currentFrozenModelVersion.get("physicalid");
						String filterCompiledForm = (String) currentFrozenModelVersion.get("attribute[Filter Compiled Form]");

						if (ConfigUtil.isNullOrEmpty(filterCompiledForm)) {
							filterCompiledForm = (String)manuallyRecomputedFilters.get(currentFrozenMvPid);
						}

						// The flag starts true, so a frozen item counts as included whenever the
						// instance has no effectivity; the engine decides only when the instance
						// has a compiled form. For example, an instance with an empty effectivity
						// and frozen Model Versions M1 and M2 gets both.
						boolean isFrozenMvIncipientOfCurrentInstance = true;
						// Without modelVerPid, every frozen Model Version is tested.
						if (!(ConfigUtil.isNotNullAndNotEmpty(modelVerPid))) {
							if (ConfigUtil.isNotNullAndNotEmpty(currentInstanceEffectivity)) {
								// In case only Model physical id is provided as input then get all its frozen evo
								Map<String, CfgInclusion> inclusionResultMap = new HashMap<>(currentInstanceCompiledForm.size());

								engineAnalysisServices.isFilterIncludedIn(filterCompiledForm, currentInstanceCompiledForm, inclusionResultMap);

								isFrozenMvIncipientOfCurrentInstance = inclusionResultMap.get(currentInstancePid).equals(CfgInclusion.Cfg_Included) ? true : false;
							}

							if (isFrozenMvIncipientOfCurrentInstance) {
								frozenModelVersionPidListResult.add(currentFrozenMvPid);
								ConfigTrace.Trace(LOGGER, "Frozen Model Version "+currentFrozenMvPid+" is included in a instance "+currentInstancePid+" effectivity = "+isFrozenMvIncipientOfCurrentInstance);
							}

						} else {
							// In case both Model and Model Version physical id are provided as input, then match to see if current MV's pid is same as input MV physical id
							if (currentFrozenMvPid.equals(modelVerPid)) {
								// Only the Model Version matching modelVerPid is tested, and the
								// loop stops after it whether or not it is included.
								if (ConfigUtil.isNotNullAndNotEmpty(currentInstanceEffectivity)) {
									// Inclusion is only checked when the instance has an effectivity
									Map<String, CfgInclusion> inclusionResultMap = new HashMap<>(currentInstanceCompiledForm.size());

									engineAnalysisServices.isFilterIncludedIn(filterCompiledForm, currentInstanceCompiledForm, inclusionResultMap);

									isFrozenMvIncipientOfCurrentInstance = inclusionResultMap.get(currentInstancePid).equals(CfgInclusion.Cfg_Included) ? true : false;
								}

								if (isFrozenMvIncipientOfCurrentInstance) {
									frozenModelVersionPidListResult.add(currentFrozenMvPid);
								}
								break;
							}
						}
					}

					Set<String> frozenManufacturingPlanPidListResult = new HashSet<>();
					for (Map<Object, Object> currentFrozenManufacturingPlan : frozenManufacturingPlanList) {
						String currentFrozenManufacturingPlanPid = (String) currentFrozenManufacturingPlan.get("physicalid");
						String filterCompiledForm = (String) currentFrozenManufacturingPlan.get("attribute[Filter Compiled Form]");

						// Plans and units follow the same rule: an item is included when the
						// instance has no effectivity, and otherwise only when the engine reports
						// Cfg_Included.
						boolean isFrozenPlanIncipientOfCurrentInstance = true;
						if (ConfigUtil.isNotNullAndNotEmpty(currentInstanceEffectivity)) {
							Map<String, CfgInclusion> inclusionResultMap = new HashMap<>(currentInstanceCompiledForm.size());

							engineAnalysisServices.isFilterIncludedIn(filterCompiledForm, currentInstanceCompiledForm, inclusionResultMap);

							isFrozenPlanIncipientOfCurrentInstance = inclusionResultMap.get(currentInstancePid).equals(CfgInclusion.Cfg_Included) ? true : false;
						}

						if (isFrozenPlanIncipientOfCurrentInstance) {
							frozenManufacturingPlanPidListResult.add(currentFrozenManufacturingPlanPid);
							ConfigTrace.Trace(LOGGER, "Frozen Manufacturing Plan "+currentFrozenManufacturingPlanPid+" is included in a instance "+currentInstancePid+" effectivity = "+isFrozenPlanIncipientOfCurrentInstance);
						}
					}

					Set<String> frozenUnitPidListResult = new HashSet<>();
					for (Map<Object, Object> currentFrozenUnit : frozenUnitList) {
						String currentFrozenUnitPid = (String) currentFrozenUnit.get("physicalid");
						String filterCompiledForm = (String) currentFrozenUnit.get("attribute[Filter Compiled Form]");

						boolean isFrozenUnitIncipientOfCurrentInstance = true;
						if (ConfigUtil.isNotNullAndNotEmpty(currentInstanceEffectivity)) {
							Map<String, CfgInclusion> inclusionResultMap = new HashMap<>(currentInstanceCompiledForm.size());

							engineAnalysisServices.isFilterIncludedIn(filterCompiledForm, currentInstanceCompiledForm, inclusionResultMap);

							isFrozenUnitIncipientOfCurrentInstance = inclusionResultMap.get(currentInstancePid).equals(CfgInclusion.Cfg_Included) ? true : false;
						}

						if (isFrozenUnitIncipientOfCurrentInstance) {
							frozenUnitPidListResult.add(currentFrozenUnitPid);
							ConfigTrace.Trace(LOGGER, "Frozen Unit "+currentFrozenUnitPid+" is included in a instance "+currentInstancePid+" effectivity = "+isFrozenUnitIncipientOfCurrentInstance);
						}
					}

					// Building of the final Result:
					// a criteria type which is not enabled gets the value "XXX criteria is not enabled." in its list

					if (!productStatesAreEnabled) {
						// The marker text goes into the id set itself, where callers see it in
						// place of ids. Because the matching frozen list stayed empty, the marker
						// is the set's only element.
						frozenModelVersionPidListResult.add("Model Versions criteria is not enabled.");
					}
					if (!manufacturingPlansAreEnabled) {
						frozenManufacturingPlanPidListResult.add("Manufacturing Plans criteria is not enabled.");
					}
					if (!unitsAreEnabled) {
						frozenUnitPidListResult.add("Units criteria is not enabled.");
					}

					// Entries are keyed by model id, so several models give several entries for
					// the same instance.
					frozenEvolutionsForInstance.put(currentModelPid, new FrozenEvolutionsInfo(frozenModelVersionPidListResult, frozenManufacturingPlanPidListResult, frozenUnitPidListResult));
				}

				result.put(currentInstancePid, frozenEvolutionsForInstance);
			}

			ConfigTrace.Trace(LOGGER,"Output of the getFrozenEvolutionsFromListOfInstances() API : "+result.toString());
		}catch (Exception e) {
			ConfigTrace.Trace(LOGGER, "Error - "+e.getMessage());
			ConfigTrace.Trace(LOGGER,e);

			// The error is traced and rethrown, and the finally block closes the trace on every
			// path.
			throw e;
		} finally {
			ConfigTrace.TraceOut(LOGGER);
		}

		return result;
	} 

	/**
	 * Removes each instance flagged non-filterable in the constructor from the shared maps and
	 * lists, and returns their connections. A reference left with no instance is removed from
	 * listOfReferences and listOfInstancesPerReference. The flag set is cleared at the end, so a
	 * second call returns an empty list.
	 */
	public List<INavBusConnection> removeAllNonFilterableInstances() {
		ConfigTrace.TraceIn(LOGGER, "removeAllNonFilterableInstances");
		if (this.listOfNonFilterableInstances == null) {
			ConfigTrace.TraceOut(LOGGER);
			return new ArrayList<INavBusConnection>(0);
		}
		// Each connection is read before its entry is removed from listOfINavBusConnection.
		List<INavBusConnection> nonFilterables = new ArrayList<>(listOfNonFilterableInstances.size());
		for (String nonFilterablePid : this.listOfNonFilterableInstances) {
			nonFilterables.add(listOfINavBusConnection.get(nonFilterablePid));
			listOfINavBusConnection.remove(nonFilterablePid);
			if (listOfInstancesToProcess != null) listOfInstancesToProcess.remove(nonFilterablePid);
			if (listOfConfigNavFilterable != null) listOfConfigNavFilterable.remove(nonFilterablePid);
			// List.remove(Object) removes only the first slot that holds this id.
			if (inputListOfPhysicalID != null) inputListOfPhysicalID.remove(nonFilterablePid);

			if (listOfForbiddenInstances != null) listOfForbiddenInstances.remove(nonFilterablePid);

			if (listOfIRPCInstances != null) listOfIRPCInstances.remove(nonFilterablePid);
			if (listOfERInstances != null) listOfERInstances.remove(nonFilterablePid);

			// For example, a reference R listing [X, Y] with X non-filterable keeps [Y]; if it
			// listed only [X], its list becomes empty and R is queued for removal.
			Set<String> refsToRemove = new HashSet<>();
			if (listOfInstancesPerReference != null) {
				for (Entry<String, List<String>> iterEntry : listOfInstancesPerReference.entrySet()) {
					if (iterEntry.getValue() != null && iterEntry.getValue().contains(nonFilterablePid)) {
						iterEntry.getValue().remove(nonFilterablePid);
						if (iterEntry.getValue().isEmpty()) {
							ConfigTrace.Trace(LOGGER, "Ref PID: "+iterEntry.getKey()+" must be removed because it does no longer have "
									+ "instances referenced in the internal lists");
							refsToRemove.add(iterEntry.getKey());
						}
					}
				}
			}
			//clean the data structures with the references representing objects that are to be removed
			refsToRemove.stream().forEach(refToDelete -> {
				if (listOfReferences != null) listOfReferences.remove(refToDelete);
				if (listOfInstancesPerReference != null) listOfInstancesPerReference.remove(refToDelete);
			});
		}
		this.listOfNonFilterableInstances.clear();

		for (INavBusConnection instance : nonFilterables) {
			ConfigTrace.Trace(LOGGER, "Instance removed: "+((IOxIdentifiable) instance).getOxid().getId());
		}

		ConfigTrace.TraceOut(LOGGER);
		return nonFilterables;
	}

	/**
	 * Null connections are filtered out and the rest are passed in map order to the unified
	 * effectivities factory; toList returns an unmodifiable list. When xRevisionData is false, the
	 * result is null.
	 */
	@Override
	public IConfigNavUEListOfFilterables getUEListOfFilterables(Context context) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getUEListOfFilterables");
		IConfigNavUEListOfFilterables listOfUEFilterables = null;

		if ( xRevisionData == true) { //UE list is only built when revision data exists
			List<INavBusConnection> cleanedConnections = listOfINavBusConnection.values().stream()
					.filter(iter -> iter != null)
					.toList();

			ConfigUnifiedEffectivitiesFactory uEFactory = ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(context);

			listOfUEFilterables = uEFactory.createListOfFilterables(context, cleanedConnections);
		}
		else {
			ConfigTrace.Trace(LOGGER, "no xRevision data, returning null");
		}
		ConfigTrace.TraceOut(LOGGER);
		return listOfUEFilterables;
	}
}
