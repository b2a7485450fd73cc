package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityXMLs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityXMLs.XMLsPerModel;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Abstract layer over ConfigUnifiedEffectivitiesRead. The maps, sets and flag it reads and clears,
 * such as mapOfInstanceData, setOfActiveInstances and isReadOnly, are inherited, so one object
 * carries state from call to call, and a read-only read leaves it unable to write.
 */
public abstract class ConfigUnifiedEffectivitiesGetSet extends ConfigUnifiedEffectivitiesRead
{
    /**
     * Hands the context and the relationships to explore to the superclass constructor; the trace
     * calls are the only extra work done here.
     */
    public ConfigUnifiedEffectivitiesGetSet(Context context, List<INavBusConnection> i_listRelsToExplore) throws Exception
    {
        super(context,i_listRelsToExplore);
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUnifiedEffectivitiesGetSet");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Relies implicitly on the superclass no-argument constructor and only traces; this
     * constructor stores no context or relationships itself.
     */
    public ConfigUnifiedEffectivitiesGetSet() throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUnifiedEffectivitiesGetSet");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /**
     * Lets only whitelisted callers read with i_isReadOnly true: isCallerAuthorized scans the
     * whole call stack, and an unlisted caller gets a plain Exception rather than a CfgException.
     * On success isReadOnly is set on this object before reading and is never reset in this class,
     * so a later setEffectivities on the same object throws ErrorInputParameter.
     */
    public Map<String,List<String>> getReadOnlyEffectivities(Context context,CfgDomain eDomainToQuery,EnumTypeExpr eTypeXMLs,CfgExpressionView cfgXMLView) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getReadOnlyEffectivities");
        Map<String,List<String>> mapOfEffectivitiesToReturn=null;
        //Before returning the effectivities, need to check if the caller is allowed to read in read-only mode
        //A dedicated function is used to check that this function is called by an allowed function
        if (isCallerAuthorized())
        {
            isReadOnly = true;
            mapOfEffectivitiesToReturn = getEffectivities(context, true,eDomainToQuery, eTypeXMLs, cfgXMLView);
        }
        else
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "It is not authorized to call getReadOnlyEffectivities");
            // The explicit throw paths in this class call TraceOut first, so each TraceIn on the
            // trace channel is matched.
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception ("It is not authorized to call getReadOnlyEffectivities");
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return mapOfEffectivitiesToReturn;
    }

    /** 
    * get the function authorized to call getReadOnlyEffectivities in read-only mode
    * these are for specific cases where we know that we need read-only effectivities
    * 
    * @return Map<String, Set<String>>, the key is the name of the class requesting read-only effectivities,
    *                                       the value is the set of functions that are allowed to call getReadOnlyEffectivities
    * 
    */
    private Map<String, Set<String>> getAuthorizedClassNamesToCallers()
    {
        // Rebuilt on every call: maps a fully qualified class name to the method names of that
        // class allowed to appear on the stack. Matching is by exact string, so renaming or moving
        // either listed class, or its getEffectivities method, removes its permission.
        Map<String, Set<String> > mapAuthorizedClassNamesToCallers = new HashMap<String, Set<String> >();
        Set<String> authorizedCallers = new HashSet<String>();
        authorizedCallers.add("getEffectivities");
        mapAuthorizedClassNamesToCallers.put("com.lanvebex.plm.config.odt.UnifiedEffectivities.ConfigUnifiedEffectivitiesBasicScenario04",authorizedCallers);
        // A fresh set per key, so adding a method for one class never grants it to the other.
        authorizedCallers = new HashSet<String>();
        authorizedCallers.add("getEffectivities");
        mapAuthorizedClassNamesToCallers.put("com.lanvebex.plm.config.pcs.PCSxRevisionSetBigExpressions",authorizedCallers);
        
        return mapAuthorizedClassNamesToCallers;
    }
    
    /** 
    * checks if the caller is authorized to use getReadOnly,
    * if not and it asks for it : should not be allowed
    * 
    * @return boolean, is the caller allowed to use getReadOnly
    * 
    */
    private boolean isCallerAuthorized() throws Exception
    {
        // Returns true as soon as any frame matches an authorized class and method pair, not only
        // the direct caller. Example: a stack of getStackTrace, isCallerAuthorized,
        // getReadOnlyEffectivities, then
        // ConfigUnifiedEffectivitiesBasicScenario04.getEffectivities matches at index 3. Frames of
        // this class never match because its name is not a key. A stack with no match leaves
        // false.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "isCallerAuthorized");
        boolean isAuthorized = false;
        Map<String, Set<String>> mapAuthorizedClassNamesToCallers = getAuthorizedClassNamesToCallers();
        //need to get the call stack to see all the methods that end up calling getReadOnlyEffectivities
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Shared default for getOrDefault, so an unlisted class yields an empty set instead of
        // null and contains simply fails.
        Set<String> emptySetOfCallers = new HashSet<String>();
        // Starts at 1 because index 0 usually holds Thread.getStackTrace itself; the loop then
        // walks every remaining frame until the first match.
        for (int iStackElem=1; iStackElem<stackTraceElements.length;iStackElem++) {
            StackTraceElement myStackTraceElement = stackTraceElements[iStackElem];

            String className = myStackTraceElement.getClassName();
            String methodName = myStackTraceElement.getMethodName();
            
            ConfigTrace.Trace("ConfigExpressionModeler", "iStackElem: "+iStackElem+ "  className : "+className+ "  methodName : "+ methodName);
            Set<String> currentSetOfCaller = mapAuthorizedClassNamesToCallers.getOrDefault(className,emptySetOfCallers);
            // Frames carry only the method name, not its signature, so any overload with a listed
            // name in a listed class also matches.
            if (currentSetOfCaller.contains(methodName))
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "The caller is authorized to call getReadOnlyEffectivities");
                isAuthorized=true;
                //need to get out of the for loop since we have found a caller that is authorized
                break;
            }
        }
        ConfigTrace.Trace("ConfigExpressionModeler", "Authorization to call getReadOnlyEffectivities : "+ (isAuthorized?"yes":"no"));
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return isAuthorized;
    }
    
    /**
     * Runs one pass over all active instances. Only when that pass flags an error and more than
     * one instance was active does it fall back to chunked retries, whose results overwrite the
     * error entries in the same map. Instances without binaries for the domain get no entry,
     * corrupted instances carry an error text, and invalid input PIDs map to the single string
     * ERROR. Exceptions from licence checks, readData or an unsupported domain propagate
     * unchanged.
     */
    public Map<String, List<String>> getEffectivities(Context context,boolean i_isReadOnly,CfgDomain domainToQuery,EnumTypeExpr eTypeXMLs,CfgExpressionView cfgXMLView) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "getEffectivities");
        Map<String, List<String>> mapOfEffectivitiesToReturn = null;
        try
        {
            // Receives only a marker from internalGetEffectivities; just its emptiness is tested.
            Set<String> errorInstances=new HashSet<String>();
            mapOfEffectivitiesToReturn = internalGetEffectivities(context,i_isReadOnly,domainToQuery,eTypeXMLs,cfgXMLView,errorInstances);
            // A single active instance that fails is not retried, since splitting cannot isolate
            // anything further; its entry keeps the error message.
            if (errorInstances.size()>0 && setOfActiveInstances.size()>1)
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "There was an error, now process instances in smaller chunks");
                //need to prepare the list of active instances
                List<String> inputList = new ArrayList<String> ();
                // Rebuilds the active list in mapOfInstanceData iteration order, so chunk contents
                // follow that order rather than the order of setOfActiveInstances.
                for (String current : mapOfInstanceData.keySet())
                {
                    if (setOfActiveInstances.contains(current))
                    {
                        inputList.add(current);
                    }
                }
                int nbInstances = inputList.size();
                ConfigTrace.Trace("ConfigExpressionModeler", "there was an error in the processing of "+nbInstances+ " instances");
                // For example, 50 failed instances give chunks of 11 (11, 11, 11, 11, 6), while 8
                // give chunks of 1.
                int newListSize = computeListSize(nbInstances);
                //now need to treat the input List in smaller chunks
                ConfigTrace.Trace("ConfigExpressionModeler", "split the input list into smaller lists of size "+newListSize+ " instances");
                // Mutates mapOfEffectivitiesToReturn in place and leaves setOfActiveInstances
                // empty on return, hence the restore that follows.
                splitInputList(context,mapOfEffectivitiesToReturn,inputList,newListSize,i_isReadOnly,domainToQuery,eTypeXMLs,cfgXMLView);
                //now reset setOfActiveInstances
                this.setOfActiveInstances.clear();
                for (String current : inputList)
                {
                    setOfActiveInstances.add(current);
                }
            }
            else
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "no processing error, return");
            }
        }
        catch (Exception e)
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            // Rethrows unchanged after closing the trace; the chunked path is reached only through
            // errorInstances, never through an exception.
            throw e;
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return mapOfEffectivitiesToReturn;
    }

    /** 
    * compute the new size of the input list of instances to process
    * 
    * @return int, the new size of the input list
    * 
    */
    private int computeListSize(int nbInstances) throws Exception
    {
        // Turns a failed count into a chunk size that gives about five chunks: 10 or fewer gives
        // 1, otherwise nbInstances/5 + 1 with integer division. Worked: 11 gives 3 (chunks 3, 3,
        // 3, 2), and 100 gives 21 (21, 21, 21, 21, 16). For any count above 10 the size is
        // strictly smaller than the count, and zero or a negative count also gives 1, so recursive
        // splitting always shrinks and ends at single instances.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "computeListSize");
        ConfigTrace.Trace("ConfigExpressionModeler", "nbInstances : "+nbInstances);
        int newListSize=1;
        if (nbInstances<=10)
        {
            newListSize=1;
        }
        else
        {
            newListSize = (nbInstances/5) + 1;
        }
        ConfigTrace.Trace("ConfigExpressionModeler", "newListSize : "+newListSize);
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return newListSize;
    }
    
    /** 
    * here we get the initial input list of instances to process and process it in smaller chunks if necessary
    * 
    * @return nothing
    * 
    */
    private void splitInputList(Context context,Map<String,List<String>> i_mapOfEffectivities,List<String> inputList,int newListSize,boolean i_isReadOnly,CfgDomain domainToQuery,EnumTypeExpr eTypeXMLs,CfgExpressionView cfgXMLView) throws Exception
    {
        // Narrows setOfActiveInstances to one chunk at a time, because internalGetEffectivities
        // and computeExpressionContext process only instances in that set. Each chunk's results
        // are put into i_mapOfEffectivities, replacing earlier entries for the same PIDs. A chunk
        // that fails again with more than one member is split recursively with its own computed
        // size. Exceptions thrown by a pass are not caught here and abort the whole retry.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "splitInputList");
        ConfigTrace.Trace("ConfigExpressionModeler", "inputList size : "+inputList.size());
        ConfigTrace.Trace("ConfigExpressionModeler", "newListSize    : "+newListSize);
        List<String> smallerInputList = new ArrayList<String>();
        //now treat the list in chunks of size newListSize
        this.setOfActiveInstances.clear();
        // The set was just emptied, so the first chunk holds only its own PIDs and none left over
        // from the caller's pass.
        for (int iInstance=0; iInstance < inputList.size();iInstance++)
        {
            String currentInstancePid = inputList.get(iInstance);
            this.setOfActiveInstances.add(currentInstancePid);
            smallerInputList.add(currentInstancePid);
            // Processes the chunk once it reaches the target size; for 11 PIDs and size 3 this
            // fires after the 3rd, 6th and 9th PID.
            if (smallerInputList.size() == newListSize)
            {
                Set<String> errorInstances=new HashSet<String>();
                // Reads again with only this chunk active, so readData and the licence checks run
                // once more for every chunk.
                Map<String,List<String>> mapOfEffectivitiesForCurrentSmallList = 
                        internalGetEffectivities(context,i_isReadOnly,domainToQuery,eTypeXMLs,cfgXMLView,errorInstances);
                //check for toProcessAgain
                if (errorInstances.size()>0 && this.setOfActiveInstances.size()>1)
                {
                    // The active set equals the chunk here, so a one-instance chunk never recurses
                    // and its error text is merged as the final answer.
                    int nbInstancesSmallList = smallerInputList.size();
                    ConfigTrace.Trace("ConfigExpressionModeler", "there was an error in the processing of "+nbInstancesSmallList+ " instances");
                    int newListSizeCurrentSmallList = computeListSize(nbInstancesSmallList);
                    ConfigTrace.Trace("ConfigExpressionModeler", "split the input list into smaller lists of size "+newListSizeCurrentSmallList+ " instances");
                    // The recursive call clears and rebuilds setOfActiveInstances itself, so it
                    // must finish before the clear below resets state for the next chunk.
                    splitInputList(context,i_mapOfEffectivities,smallerInputList,newListSizeCurrentSmallList,i_isReadOnly,domainToQuery,eTypeXMLs,cfgXMLView);
                }
                else
                {
                    //need to put the result inside i_mapOfEffectivities
                    for (String current : mapOfEffectivitiesForCurrentSmallList.keySet())
                    {
                        // The merge also copies the corrupted and ERROR entries that every pass
                        // adds for non-active PIDs, which simply rewrite the same values.
                        List<String> currentList = mapOfEffectivitiesForCurrentSmallList.get(current);
                        i_mapOfEffectivities.put(current,currentList);
                    }
                }
                //need to reset some variables
                this.setOfActiveInstances.clear();
                smallerInputList.clear();
            }
        }
        //special case when the modulo is not zero
        if (smallerInputList.size()>0)
        {
            // Handles the leftover chunk shorter than newListSize, such as the last 2 of 11 PIDs
            // with size 3, with the same logic as a full chunk.
            Set<String> errorInstances=new HashSet<String>();
            Map<String,List<String>> mapOfEffectivitiesForCurrentSmallList = 
                    internalGetEffectivities(context,i_isReadOnly,domainToQuery,eTypeXMLs,cfgXMLView,errorInstances);
            //check for toProcessAgain
            if (errorInstances.size()>0 && this.setOfActiveInstances.size()>1)
            {
                int nbInstancesSmallList = smallerInputList.size();
                ConfigTrace.Trace("ConfigExpressionModeler", "there was an error in the processing of "+nbInstancesSmallList+ " instances");
                int newListSizeCurrentSmallList = computeListSize(nbInstancesSmallList);
                ConfigTrace.Trace("ConfigExpressionModeler", "split the input list into smaller lists of size "+newListSizeCurrentSmallList+ " instances");
                splitInputList(context,i_mapOfEffectivities,smallerInputList,newListSizeCurrentSmallList,i_isReadOnly,domainToQuery,eTypeXMLs,cfgXMLView);
            }
            else
            {
                //need to put the result inside i_mapOfEffectivities
                for (String current : mapOfEffectivitiesForCurrentSmallList.keySet())
                {
                    List<String> currentList = mapOfEffectivitiesForCurrentSmallList.get(current);
                    i_mapOfEffectivities.put(current,currentList);
                }
            }
            //need to reset some variables
            this.setOfActiveInstances.clear();
            smallerInputList.clear();
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /**
     * Produces one pass of results for the currently active instances. It selects the domain,
     * checks the matching GET licence and access, and reloads the data. It then collects the
     * stored binaries, criteria UUIDs and model or xRevision PIDs of each active instance, loads
     * the dictionaries through computeExpressionContext and asks the engine for XML. Dictionary or
     * engine failures do not throw: they put an error text on every instance that had binaries and
     * add a marker to errorInstances for the caller to retry.
     */
    private Map<String, List<String>> internalGetEffectivities(Context context,boolean i_isReadOnly,CfgDomain i_eDomainToQuery,EnumTypeExpr i_eTypeXMLs,CfgExpressionView i_cfgXMLView,Set<String> errorInstances) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "internalGetEffectivities");
        Map<String, List<String>> mapOfEffectivitiesToReturn=new HashMap<String, List<String>>();
        // The default is replaced in both accepted branches; any other domain throws before any
        // data is read.
        DomainToProcess domainToProcess = DomainToProcess.VariantDomain;
        if (i_eDomainToQuery == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "Domain : "+((CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION == i_eDomainToQuery)?"CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION":"CFG_DOMAIN_CONFIG_CHANGE_VARIANT"));
            try
            {
                // Licence, then access, for GET_EVOLUTION; either failure propagates unchanged and
                // no data is read.
                ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.GET_EVOLUTION);
                ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.GET_EVOLUTION);
            }
            catch (Exception e)
            {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw e;
            }
            domainToProcess = DomainToProcess.EvolutionDomain;
        }
        else if (i_eDomainToQuery == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "Domain : "+((CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT == i_eDomainToQuery)?"CFG_DOMAIN_CONFIG_CHANGE_VARIANT":"CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION"));
            try
            {
                // The same pair of checks, for GET_VARIANT.
                ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.GET_VARIANT);
                ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.GET_VARIANT);
            }
            catch (Exception e)
            {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw e;
            }
            domainToProcess = DomainToProcess.VariantDomain;
        }
        else
        {
            // Only the two config change domains are supported; any other value, including null,
            // throws a plain Exception before readData.
            ConfigTrace.Trace("ConfigExpressionModeler", "The input Domain "+i_eDomainToQuery+" is not supported");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new Exception ("The input Domain "+i_eDomainToQuery+" is not supported");
        }

        // Reloads the graph data for the chosen domain on every pass, including each chunk of a
        // retry; i_isReadOnly is forwarded unchanged.
        readData(context,i_isReadOnly,domainToProcess);

        //The first step is to call the engine to retrieve the effectivities from the binaries information
        Map<String, EffectivityCfgData> mapOfInstance2BinariesToUse = new HashMap<String, EffectivityCfgData>();
        // Engine inputs keyed by instance PID. The domain is the same requested one for every
        // entry, and the models array keeps each instance's model and xRevision PIDs in visit
        // order.
        Map<String, CfgDomain> mapOfDomainToQuerySpecificForAnInstance = new HashMap<String, CfgDomain>();
        Map<String, String[]> mapOfInstance2ModelsToUse = new HashMap<String, String[]>();
        // One ExpressionCfgData per instance with binaries, in the same visit order, used to load
        // the criteria dictionaries.
        List<ExpressionCfgData> listOfExpressionData = new ArrayList<ExpressionCfgData>();
        // Union over all instances of model and xRevision family PIDs; since this is a set, each
        // PID is loaded once.
        Set<String> staticmapOfInstance2ModelsToUse = new HashSet<String>();
        List<String> listOfOrderedUniqueAttachedModelsPIDForParticularInstancePID;
        // The checks run in this order: null data is skipped silently, corrupted data gets an
        // error text even when not active, and only then are inactive instances skipped, so
        // corrupted entries appear in every pass and every chunk.
        for (String currentInstancePID : mapOfInstanceData.keySet())
        {
            ConfigUnifiedEffectivitiesInstanceData currentInstanceData = mapOfInstanceData.get(currentInstancePID);
            if (null == currentInstanceData)
                continue;
            if (currentInstanceData.isCorrupted())
            {
                List<String> myList = new ArrayList<String>();
                myList.add("Error while retrieving the expression of the effectivity : "+currentInstanceData.getCorruptionMessage());
                mapOfEffectivitiesToReturn.put(currentInstancePID,myList);
                continue;
            }
            if (!setOfActiveInstances.contains(currentInstancePID))
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "The instance "+currentInstancePID+" is not active and is not processed now");
                continue;
            }
            // Expects the parent reference to be present in mapOfReferenceData; the value is only
            // traced.
            String xRevisionMasterPID = mapOfReferenceData.get(currentInstanceData.getParentReferencePID()).getxRevisionMasterPID();
            ConfigTrace.Trace("ConfigExpressionModeler", "xRevisionMasterPID : "+xRevisionMasterPID);
            // A null result means there is no effectivity on this domain, and such an instance
            // gets no entry in the returned map.
            EffectivityCfgData currentEffectivity = currentInstanceData.getBinaries(i_eDomainToQuery);
            if (null != currentEffectivity)
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "The instance "+currentInstancePID+" has effectivity");
                mapOfInstance2BinariesToUse.put(currentInstancePID,currentEffectivity);
                mapOfDomainToQuerySpecificForAnInstance.put(currentInstancePID,i_eDomainToQuery);
                ExpressionCfgData expressionCfgData =new ExpressionCfgData();
                List<String> listOfOrderedUniqueAttachedModelsPID = new ArrayList<String>();
                // Walks couples, then per-model expression data, appending variant criteria UUIDs
                // before evolution ones. A model PID goes into the dictionaries list, the
                // per-instance list and the shared set; an xRevision family PID goes only into the
                // per-instance list and the shared set. The per-instance list keeps every
                // occurrence, while the shared set holds each PID once.
                for (int i=0;i<currentEffectivity.coupleToModelToExpressionData.size();i++)
                {
                    List<ExpressionData>listOfModelExpressions = currentEffectivity.coupleToModelToExpressionData.get(i);
                    if (null == listOfModelExpressions)
                        continue;
                    for (int iCouple=0;iCouple<listOfModelExpressions.size();iCouple++)
                    {
                        ExpressionData currentExpressionData = listOfModelExpressions.get(iCouple);
                        if (null == currentExpressionData)
                            continue;

                        if (null != currentExpressionData.variant_listOfOrderedCriteriaUUID && currentExpressionData.variant_listOfOrderedCriteriaUUID.size()>0)
                        {
                            ConfigTrace.Trace("ConfigExpressionModeler", "variant_listOfOrderedCriteriaUUID : "+currentExpressionData.variant_listOfOrderedCriteriaUUID);
                            expressionCfgData.listOfOrderedCriteriaUUID.addAll(currentExpressionData.variant_listOfOrderedCriteriaUUID);
                        }
                        if (null != currentExpressionData.evolution_listOfOrderedCriteriaUUID && currentExpressionData.evolution_listOfOrderedCriteriaUUID.size()>0)
                        {
                            ConfigTrace.Trace("ConfigExpressionModeler", "evolution_listOfOrderedCriteriaUUID : "+currentExpressionData.evolution_listOfOrderedCriteriaUUID);
                            expressionCfgData.listOfOrderedCriteriaUUID.addAll(currentExpressionData.evolution_listOfOrderedCriteriaUUID);
                        }
                        if (null != currentExpressionData.modelPID && !currentExpressionData.modelPID.isEmpty())
                        {
                            ConfigTrace.Trace("ConfigExpressionModeler", "modelPID : "+currentExpressionData.modelPID);
                            expressionCfgData.listOfOrderedCriteriaDictionaries.add(currentExpressionData.modelPID);
                            listOfOrderedUniqueAttachedModelsPID.add(currentExpressionData.modelPID);
                            staticmapOfInstance2ModelsToUse.add(currentExpressionData.modelPID);
                        }

                        if (null != currentExpressionData.xRevisionFamilyPID && !currentExpressionData.xRevisionFamilyPID.isEmpty())
                        {
                            ConfigTrace.Trace("ConfigExpressionModeler", "xRevisionFamilyPID : "+currentExpressionData.xRevisionFamilyPID);
                            listOfOrderedUniqueAttachedModelsPID.add(currentExpressionData.xRevisionFamilyPID);
                            staticmapOfInstance2ModelsToUse.add(currentExpressionData.xRevisionFamilyPID);
                        }
                    }

                }
                // Added only for instances with binaries, so its order matches the instances sent
                // to the engine.
                listOfExpressionData.add(expressionCfgData);
                listOfOrderedUniqueAttachedModelsPIDForParticularInstancePID = listOfOrderedUniqueAttachedModelsPID;
                // The array handed to the engine is this instance's models list, in the order
                // collected above.
                mapOfInstance2ModelsToUse.put(currentInstancePID,listOfOrderedUniqueAttachedModelsPIDForParticularInstancePID.toArray(new String[listOfOrderedUniqueAttachedModelsPIDForParticularInstancePID.size()]));
            }
            else
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "The instance "+currentInstancePID+" does not have effectivity on the input domain ("+ i_eDomainToQuery+")");
            }
        }

        // With no binaries among active instances, the engine is not called, errorInstances stays
        // empty and the result holds only corrupted and invalid entries.
        if (mapOfInstance2BinariesToUse.size()>0)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "There is at least one instance with effectivity, call the engine");
            // Set by either failing step; later steps are then skipped, and the error branch below
            // marks the instances.
            boolean Error_Flag=false;
            ExpressionContext expressionContext = null;
            // Loads dictionaries (loadDictionaries true) for the collected models, with no input
            // XMLs, no partial criteria map and no XML-to-instance map; any exception is caught
            // and turned into the error flag.
            try
            {
                //need to load the different dictionaries
                expressionContext = computeExpressionContext(context,true,i_isReadOnly,null,
                        staticmapOfInstance2ModelsToUse,null,listOfExpressionData,null);
            }
            catch (Exception e)
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to load the dictionaries : "+e);
                Error_Flag=true;
            }

            if (!Error_Flag)
            {
                Map<String, List<EffectivityXMLs>> a_mapOfEffectivityXMLs=null;
                try
                {
                    // The engine returns, per instance PID, a list of EffectivityXMLs built from
                    // the stored binaries, the expression context and the requested view; the XSD
                    // path comes from ConfigExpressionXMLServices.
                    a_mapOfEffectivityXMLs = ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(context)).getEffectivitiesXMLs(
                            expressionContext,mapOfInstance2BinariesToUse, i_cfgXMLView,mapOfDomainToQuerySpecificForAnInstance,mapOfInstance2ModelsToUse);
                }
                catch (Exception e)
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call to the engine : "+e);
                    Error_Flag=true;
                }
                // A null map with no exception sets no flag, so instances with binaries get no
                // entry and no retry happens.
                if (!Error_Flag && null != a_mapOfEffectivityXMLs)
                {
                    // Options passed to formatExpression to ask for the compact view.
                    Map<String,String> compactViewPathOptions=new HashMap<String,String>();
                    compactViewPathOptions.put("CompactView",Boolean.toString(true));
                    for (String a_currentInstancePID : a_mapOfEffectivityXMLs.keySet())
                    {
                        List<EffectivityXMLs> myCurrentListOfEffectivityXMLs = a_mapOfEffectivityXMLs.get(a_currentInstancePID);
                        // Instances with a null or empty XML list get no entry at all.
                        if (null == myCurrentListOfEffectivityXMLs || 0 == myCurrentListOfEffectivityXMLs.size())
                            continue;
                        ConfigTrace.Trace("ConfigExpressionModeler", "Instance : "+ a_currentInstancePID );
                        List<String> listOfExpressionsToReturn= new ArrayList<String>();
                        //for this current instance, there is the possibility to have several xmls
                        for (int indexCurrentEffectivityXMLs=0;indexCurrentEffectivityXMLs<myCurrentListOfEffectivityXMLs.size();indexCurrentEffectivityXMLs++)
                        {
                            // Within each EffectivityXMLs, the output order is its xRevision XML
                            // first, then for each model its variant XML followed by its evolution
                            // XML; an empty string counts as absent.
                            EffectivityXMLs currentEffectivityXMLs = myCurrentListOfEffectivityXMLs.get(indexCurrentEffectivityXMLs);
                            if (null == currentEffectivityXMLs)
                                continue;
                            ConfigTrace.Trace("ConfigExpressionModeler", "currentXML : " + currentEffectivityXMLs);
                            //need to handle the case where there is a xRevision expression
                            if (null != currentEffectivityXMLs.xRevisionFamilyPID && !currentEffectivityXMLs.xRevisionFamilyPID.isEmpty()
                            && null != currentEffectivityXMLs.xRevisionXML && !currentEffectivityXMLs.xRevisionXML.isEmpty())
                            {
                                String exprToAdd=currentEffectivityXMLs.xRevisionXML;
                                // Only TypeXSLTransformed runs formatExpression; other types
                                // return the engine XML as is. A formatting failure replaces just
                                // this expression with an error text and does not set Error_Flag,
                                // so it never triggers a retry.
                                if(i_eTypeXMLs == EnumTypeExpr.TypeXSLTransformed)
                                {
                                    try
                                    {
                                            exprToAdd=ConfigExpressionXMLServices.formatExpression(context,exprToAdd,compactViewPathOptions);
                                    }
                                    catch(Exception e)
                                    {
                                        ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call format the expression : ",e);
                                        exprToAdd="Error during the call format the expression";
                                    }
                                }
                                listOfExpressionsToReturn.add(exprToAdd);
                            }
                            //for this current xml, we have 1 or more modelPID concerned
                            if (null == currentEffectivityXMLs.xmlsOfModels || 0 == currentEffectivityXMLs.xmlsOfModels.size())
                            {
                                // The xRevision XML, if any, has already been added, so only the
                                // per-model part is skipped.
                                continue;
                            }

                            for (int indexCurrentModel=0;indexCurrentModel<currentEffectivityXMLs.xmlsOfModels.size();indexCurrentModel++)
                            {
                                XMLsPerModel xmlsPerModel = currentEffectivityXMLs.xmlsOfModels.get(indexCurrentModel);
                                if (null == xmlsPerModel)
                                {
                                    continue;
                                }
                                // Entries with no model PID are skipped even if they carry XML.
                                if (null == xmlsPerModel.modelPID)
                                {
                                    continue;
                                }
                                if (null != xmlsPerModel.xmlVariant && !xmlsPerModel.xmlVariant.isEmpty())
                                {
                                    String exprToAdd=xmlsPerModel.xmlVariant;
                                    // Same formatting rule as for the xRevision XML.
                                    if(i_eTypeXMLs == EnumTypeExpr.TypeXSLTransformed)
                                    {
                                        try
                                        {
                                            exprToAdd=ConfigExpressionXMLServices.formatExpression(context,exprToAdd,compactViewPathOptions);
                                        }
                                        catch(Exception e)
                                        {
                                            ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call format the expression : ",e);
                                            exprToAdd="Error during the call format the expression";
                                        }
                                    }
                                    listOfExpressionsToReturn.add(exprToAdd);
                                }
                                if (null != xmlsPerModel.xmlEvolution && !xmlsPerModel.xmlEvolution.isEmpty())
                                {
                                    String exprToAdd=xmlsPerModel.xmlEvolution;
                                    if(i_eTypeXMLs == EnumTypeExpr.TypeXSLTransformed)
                                    {
                                        try
                                        {
                                            exprToAdd=ConfigExpressionXMLServices.formatExpression(context,exprToAdd,compactViewPathOptions);
                                        }
                                        catch(Exception e)
                                        {
                                            ConfigTrace.Trace("ConfigExpressionModeler", "Error during the call format the expression : ",e);
                                            exprToAdd="Error during the call format the expression";
                                        }
                                    }
                                    listOfExpressionsToReturn.add(exprToAdd);
                                }
                            }
                        }
                        // May store an empty list when every XML was empty or skipped.
                        mapOfEffectivitiesToReturn.put(a_currentInstancePID,listOfExpressionsToReturn);
                    }
                }
            }
            // Dictionary or engine failure: every instance with binaries gets the same single
            // error text, and the marker in errorInstances tells getEffectivities or
            // splitInputList to retry in smaller chunks.
            if (Error_Flag)
            {
                // Only non-emptiness is checked, so the marker text itself carries no meaning.
                errorInstances.add("ERROR");
                //need to put a proper output XML
                for (String current:mapOfInstance2BinariesToUse.keySet())
                {
                    List<String> listOfExpressionsToReturn= new ArrayList<String>();
                    {
                        listOfExpressionsToReturn.add("Error while retrieving the expression of the effectivity");
                    }
                    mapOfEffectivitiesToReturn.put(current,listOfExpressionsToReturn);
                }
            }
        }
        //need to complete the output with the invalid instances PID
        for (String currentPID:setOfInputInvalidInstancePID)
        {
            // Every pass adds the invalid input PIDs with the single string ERROR, overwriting any
            // entry with the same key.
            List<String> listOfExpressionsToReturn= new ArrayList<String>();
            listOfExpressionsToReturn.add("ERROR");
            mapOfEffectivitiesToReturn.put(currentPID,listOfExpressionsToReturn);
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return mapOfEffectivitiesToReturn;
    }

    /**
     * Writes new effectivities from XML, in this order: read-only flag, null and count checks,
     * invalid instances, both set licences, readData for both domains, reference configuration,
     * per-XML criteria and model checks, engine compilation, optional immutability analysis, then
     * saveEffectivities. Each failing check throws before anything is saved.
     */
    @Override
    public void setEffectivities(Context context,Map<String, Set<String>> i_mapOfInstancePIDsToSetOfEffectivityXMLs) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "setEffectivities");
        // Set by getReadOnlyEffectivities on this object, so data read that way can never be
        // written back through it.
        if (isReadOnly)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "The data is read only");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            // Thrown as ErrorInputParameter, the same code used by the input checks below.
            throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : the data is read only");
        }

        if (null == i_mapOfInstancePIDsToSetOfEffectivityXMLs)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "The input data to set expressions is null");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : the input data to set expressions is null");
        }
        // Only counts are compared, not PIDs: with 3 valid and 0 invalid input instances, any
        // 3-entry map passes here, and each key must later be found in mapOfInstanceData.
        if (i_mapOfInstancePIDsToSetOfEffectivityXMLs.size() != setOfInputValidInstancePID.size()+this.setOfInputInvalidInstancePID.size())
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "There is not the same number of input instances and sets of XMLs to set");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : there is not the same number of input instances and sets of XMLs to set");
        }        
        // Trace-only loop; a null value would throw NullPointerException here, before the
        // emptiness check below.
        for (Map.Entry<String, Set<String> > entry : i_mapOfInstancePIDsToSetOfEffectivityXMLs.entrySet()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "Instance PID : "+ entry.getKey());
            Set<String> currentSetOfExprsToSet = entry.getValue();
            for (String current : currentSetOfExprsToSet)
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "   Expression to set : "+current);    
            }
        }

        // Any invalid input instance rejects the whole call, after the count check that already
        // included them.
        int nbInvalidInstances = this.setOfInputInvalidInstancePID.size();
        if (nbInvalidInstances>0)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "There are "+nbInvalidInstances+" invalid instances");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : there are "+nbInvalidInstances+" invalid instances");
        }

        //need to check if license SET_EVOLUTION is granted
        try
        {
            // Both the SET_EVOLUTION and SET_VARIANT licence and access checks are required,
            // whatever criteria the XMLs use; the original exception is replaced by a CfgException
            // naming the missing licence.
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.SET_EVOLUTION);
            ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.SET_EVOLUTION);
        }
        catch (Exception e)
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorLicenseSetEvolutionNotGranted, "setExpressions : the license to perform Set Evolution is not granted");
        }
        //need to check if license SET_VARIANT is granted
        try
        {
            ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.SET_VARIANT);
            ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.SET_VARIANT);
        }
        catch (Exception e)
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.ErrorLicenseSetVariantNotGranted, "setExpressions : the license to perform Set Variant is not granted");
        }

        // Reads both domains in writable mode only after the licence checks, so an unlicensed
        // caller triggers no data load.
        readData(context,false,DomainToProcess.BothDomains);

        //need to check if all the references are properly configured
        try
        {
            // Checks every reference loaded in the graph, not only the parents of the input
            // instances; the first failure aborts the call.
            checkIfReferencesAreConfigured(context);
        }
        catch (Exception e)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "Some references don't have a model attached or any criteria enabled");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
        }

        //now we need to prepare the input data for the engine
        Map<String,StringList> criteriaModelNames = new HashMap<String,StringList>();
        // These two maps are passed to getModelContextIdsFromXML for every XML on the model route;
        // the xRevision route passes null instead.
        Map<String,StringList> criteriaModelContexts = new HashMap<String,StringList>();

        // Holds each input XML once, to feed the expression context; mapOfXMLToInstance records
        // which instances share an XML string.
        Set<String> listListOfInputXMLsToSet = new HashSet<String>();
        // Models and xRevision masters to load partially: each input instance's reference
        // xRevision master and attached models, plus every model and xRevision PID found in
        // existing binaries below.
        Set<String> listOfModelsOrxRevMasterPIDsToLoad = new HashSet<String>();
        Map<String, Set<String> > mapOfXMLToInstance = new HashMap<String, Set<String> >();
        // A one-element list per instance, holding the EffectivityXMLs the engine compiles.
        Map<String, List<EffectivityXMLs>> mapOfIntancePIDToEffectivityXMLs= new HashMap<String, List<EffectivityXMLs>>();

        for (Map.Entry<String, Set<String> > entry : i_mapOfInstancePIDsToSetOfEffectivityXMLs.entrySet()) {
            String currentInstancePID = entry.getKey();
            Set<String> currentSetOfExprsToSet = entry.getValue();
            // An instance with a null or empty set aborts the call; input is checked in map
            // iteration order, and nothing has been saved yet.
            if (null == currentSetOfExprsToSet || 0 == currentSetOfExprsToSet.size())
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "The instance "+currentInstancePID+" doesnt have any XML to set");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : the instance "+currentInstancePID+" doesnt have any XML to set");
            }

            List<EffectivityXMLs> currentListOfXMLs = new ArrayList<EffectivityXMLs>();
            boolean isCurrentInstanceSpecificToSomeCriteria=false;
            // Both lookups expect the PID and its parent reference to have been loaded by
            // readData.
            ConfigUnifiedEffectivitiesInstanceData currentInstanceData = mapOfInstanceData.get(currentInstancePID);
            ConfigUnifiedEffectivitiesReferenceData currentReferenceData = mapOfReferenceData.get(currentInstanceData.getParentReferencePID());
            String xRevisionMasterPid = currentReferenceData.getxRevisionMasterPID();
            listOfModelsOrxRevMasterPIDsToLoad.add(xRevisionMasterPid);
            List<String> listOfAttachedModels = currentReferenceData.getListOfAttachedModels();
            //one set of effectivity XMLs gathers all the XMLs of the instance
            EffectivityXMLs newEffXMLs = new EffectivityXMLs();

            for (String currentXMLToSet : currentSetOfExprsToSet)
            {
                listListOfInputXMLsToSet.add(currentXMLToSet);

                // Example: XML X set on instances I1 and I2 ends up as X mapped to {I1, I2}.
                Set<String> currentSetOfInstancePIDs = mapOfXMLToInstance.get(currentXMLToSet);
                if (null != currentSetOfInstancePIDs)
                {
                    currentSetOfInstancePIDs.add(currentInstancePID);
                }
                else
                {
                    currentSetOfInstancePIDs=new HashSet<String>();
                    currentSetOfInstancePIDs.add(currentInstancePID);
                    mapOfXMLToInstance.put(currentXMLToSet,currentSetOfInstancePIDs);
                }

                boolean isXMLSpecificToSomeCriteria = false;
                //need to check that the XML is well formed and return the criteria being used
                Set<ConfigurationConstants.Criteria> setOfCriteriaPresentInTheXML = new HashSet<ConfigurationConstants.Criteria>();
                // checkInputXMLForCriteria validates the XML against the reference, fills the set
                // of criteria used and returns whether the XML is specific to some criteria.
                ConfigUnifiedEffectivitiesServices aConfigUnifiedEffectivitiesServices = new ConfigUnifiedEffectivitiesServices();
                isXMLSpecificToSomeCriteria = aConfigUnifiedEffectivitiesServices.checkInputXMLForCriteria(context, currentXMLToSet, currentReferenceData,setOfCriteriaPresentInTheXML);

                // Becomes true once any XML of the instance is specific, for the CA check after
                // the loop.
                isCurrentInstanceSpecificToSomeCriteria= (isCurrentInstanceSpecificToSomeCriteria)||(isXMLSpecificToSomeCriteria);
                // Stays null on the xRevision route; on the model route it receives the single
                // model PID that checkInputXMLForModels accepts.
                String modelPidOfTheXMLforTheSecondaryXML =null; 
                //if the XML makes use of xrevisions, we don't need to compare to models attached
                if ( setOfCriteriaPresentInTheXML.contains(ConfigurationConstants.Criteria.XREVISIONS)
                        && null != xRevisionMasterPid && !xRevisionMasterPid.isEmpty() )
                {
                    //need to check that the xRevision being used in the XML is the same as the one attached to the Reference
                    checkInputXMLForModels(context,currentXMLToSet,null,null,
                            listOfAttachedModels,xRevisionMasterPid,/*scopedModel*/null);

                    // The xRevision route needs XREVISIONS in the XML and a non-empty xRevision
                    // master on the reference; the XML is checked only against that master,
                    // without the name and context maps or a scoped model.
                    newEffXMLs.xRevisionXML = currentXMLToSet;
                    newEffXMLs.xRevisionFamilyPID=xRevisionMasterPid;
                }
                else
                {
                    //need to check that the model being used in the XML is one of the model attached to the Reference
                    modelPidOfTheXMLforTheSecondaryXML = checkInputXMLForModels(context,currentXMLToSet,criteriaModelNames,criteriaModelContexts,
                            listOfAttachedModels,null, currentReferenceData.getScopedModel(context));
                    XMLsPerModel xMLsPerModel = new XMLsPerModel();
                    xMLsPerModel.modelPID=modelPidOfTheXMLforTheSecondaryXML;

                    // With FEATURES present the XML goes into the variant slot, otherwise into the
                    // evolution slot, so an XML that uses FEATURES together with other criteria is
                    // treated as variant.
                    if (setOfCriteriaPresentInTheXML.contains(ConfigurationConstants.Criteria.FEATURES))
                    {
                        xMLsPerModel.xmlVariant=currentXMLToSet;
                    }
                    else
                    {
                        xMLsPerModel.xmlEvolution=currentXMLToSet;
                    }

                    newEffXMLs.xmlsOfModels.add(xMLsPerModel);
                }
            }
            // One EffectivityXMLs gathers all XMLs of the instance. It has a single xRevision
            // slot, so with several xRevision XMLs the one visited last is kept, while each model
            // XML adds its own XMLsPerModel.
            currentListOfXMLs.add(newEffXMLs);
            mapOfIntancePIDToEffectivityXMLs.put(currentInstancePID,currentListOfXMLs); 

            //check if the instance is specific to some criteria
            if (isCurrentInstanceSpecificToSomeCriteria && currentInstanceData.isControlledByCA())
            {
                // Rejects the call when any XML of the instance is criteria-specific and the
                // instance is controlled by a CA; this runs per instance, after its XMLs have been
                // prepared, and nothing is written.
                ConfigTrace.Trace("ConfigExpressionModeler", "The instance : "+currentInstancePID+" is controlled by at least one CA");
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new CfgException(EnumCfgException.ErrorInstanceControlledByCA, "The instance : "+currentInstancePID+" is controlled by at least one CA");
            }
            // Attached models are loaded even when the XML uses the xRevision route.
            for (String current:listOfAttachedModels)
                listOfModelsOrxRevMasterPIDsToLoad.add(current);
        }

        //gather the current effectivities of the instances
        Map<String, String> oldInstanceNames =new HashMap<String, String>();
        // Old state is gathered for every loaded instance, not only those in the input, so the
        // partial loader and the engine receive all prior effectivities.
        Map<String, EffectivityCfgData> oldEffectivitiesPerInstance =new HashMap<String, EffectivityCfgData>();
        ConfigPartialLoaderUnifiedEffCriteriaMap partialLoadeCriteriaMap=new ConfigPartialLoaderUnifiedEffCriteriaMap();
        List<ExpressionCfgData> listOfExpressionData= new ArrayList<ExpressionCfgData>();
        for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entry : mapOfInstanceData.entrySet()) {
            String currentInstancePID = entry.getKey();
            ConfigUnifiedEffectivitiesInstanceData currentInstanceData=entry.getValue();
            if (null != currentInstanceData)
            {
                oldInstanceNames.put(currentInstancePID, currentInstanceData.getInstanceName());
                // Only instances whose hasEffectivity is true and whose binaries are non-null
                // contribute old data; their model and xRevision PIDs join the load set much as in
                // internalGetEffectivities.
                if (currentInstanceData.hasEffectivity())
                {
                    EffectivityCfgData currentEffectivity=currentInstanceData.getBinaries();
                    if (null != currentEffectivity)
                    {
                        ConfigTrace.Trace("ConfigExpressionModeler", "The instance "+currentInstancePID+" has effectivity");
                        oldEffectivitiesPerInstance.put(currentInstancePID,currentEffectivity);

                        ExpressionCfgData expressionCfgData =new ExpressionCfgData();
                        for (int i=0;i<currentEffectivity.coupleToModelToExpressionData.size();i++)
                        {
                            List<ExpressionData>listOfModelExpressions = currentEffectivity.coupleToModelToExpressionData.get(i);
                            if (null == listOfModelExpressions)
                                continue;
                            for (int iCouple=0;iCouple<listOfModelExpressions.size();iCouple++)
                            {
                                ExpressionData currentExpressionData = listOfModelExpressions.get(iCouple);
                                if (null == currentExpressionData)
                                    continue;

                                if (null != currentExpressionData.variant_listOfOrderedCriteriaUUID && currentExpressionData.variant_listOfOrderedCriteriaUUID.size()>0)
                                {
                                    ConfigTrace.Trace("ConfigExpressionModeler", "variant_listOfOrderedCriteriaUUID : "+currentExpressionData.variant_listOfOrderedCriteriaUUID);
                                    expressionCfgData.listOfOrderedCriteriaUUID.addAll(currentExpressionData.variant_listOfOrderedCriteriaUUID);
                                }
                                if (null != currentExpressionData.evolution_listOfOrderedCriteriaUUID && currentExpressionData.evolution_listOfOrderedCriteriaUUID.size()>0)
                                {
                                    ConfigTrace.Trace("ConfigExpressionModeler", "evolution_listOfOrderedCriteriaUUID : "+currentExpressionData.evolution_listOfOrderedCriteriaUUID);
                                    expressionCfgData.listOfOrderedCriteriaUUID.addAll(currentExpressionData.evolution_listOfOrderedCriteriaUUID);
                                }
                                if (null != currentExpressionData.modelPID && !currentExpressionData.modelPID.isEmpty())
                                {
                                    ConfigTrace.Trace("ConfigExpressionModeler", "modelPID : "+currentExpressionData.modelPID);
                                    expressionCfgData.listOfOrderedCriteriaDictionaries.add(currentExpressionData.modelPID);
                                    listOfModelsOrxRevMasterPIDsToLoad.add(currentExpressionData.modelPID);
                                }

                                if (null != currentExpressionData.xRevisionFamilyPID && !currentExpressionData.xRevisionFamilyPID.isEmpty())
                                {
                                    ConfigTrace.Trace("ConfigExpressionModeler", "xRevisionFamilyPID : "+currentExpressionData.xRevisionFamilyPID);
                                    listOfModelsOrxRevMasterPIDsToLoad.add(currentExpressionData.xRevisionFamilyPID);
                                }
                            }
                        }
                        listOfExpressionData.add(expressionCfgData);
                    }
                }
            }
        }
        // The partial loader keeps the old names and binaries now and receives the new binaries
        // after the engine call, so it holds both before saving.
        partialLoadeCriteriaMap.setOldInstanceData(oldInstanceNames,oldEffectivitiesPerInstance);
        // Builds the context without loading dictionaries and in writable mode, with the input
        // XMLs, the partial criteria map and the XML-to-instance map; any exception here
        // propagates directly.
        ExpressionContext expressionContext = computeExpressionContext(context,false,false,listListOfInputXMLsToSet,
                listOfModelsOrxRevMasterPIDsToLoad,partialLoadeCriteriaMap,
                listOfExpressionData,
                mapOfXMLToInstance);

        ///////////////////////////////////////////////////////
        //need to call the engine here
        ///////////////////////////////////////////////////////
        Map<String, EffectivityCfgData> newEffectivitiesPerInstance = null;
        // Any exception from the engine call, or from the tracing and partial-map steps below,
        // only clears this flag; the original exception is dropped, and the call ends with
        // ErrorConfigEngineOutput.
        boolean readyToSaveTheResult=true;
        try
        {
            // The engine compiles each instance's EffectivityXMLs into new binaries, given the
            // context and the old binaries. A null result makes the trace loop below throw, which
            // is caught the same way; that loop only dumps compiled forms, impacting criteria and
            // per-couple data.
            newEffectivitiesPerInstance = ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(context)).setEffectivitiesFromXMLs(
                    expressionContext, mapOfIntancePIDToEffectivityXMLs, oldEffectivitiesPerInstance);

            //once the call to the service has returned, display the new effectivities
            for (Map.Entry<String, EffectivityCfgData> entry : newEffectivitiesPerInstance.entrySet()) {
                String currentInstancePID = entry.getKey();
                EffectivityCfgData currentEffectivityCfgData=entry.getValue();
                if (null != currentEffectivityCfgData)
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "");
                    ConfigTrace.Trace("ConfigExpressionModeler", "instance                      : "+currentInstancePID);
                    ConfigTrace.Trace("ConfigExpressionModeler", "   compiled form              : "+currentEffectivityCfgData.exprCompiledForm);
                    ConfigTrace.Trace("ConfigExpressionModeler", "   list of impacting criteria : "+currentEffectivityCfgData.listOfOrderedImpactingCriteria);
                    for (int indexModel=0;indexModel<currentEffectivityCfgData.coupleToModelToExpressionData.size();indexModel++)
                    {
                        List<ExpressionData>listOfModelExpressions = currentEffectivityCfgData.coupleToModelToExpressionData.get(indexModel);
                        if (null == listOfModelExpressions || 0 == listOfModelExpressions.size())
                            continue;

                        for (int iCouple=0;iCouple<listOfModelExpressions.size();iCouple++)
                        {
                            ExpressionData currentExpressionData = listOfModelExpressions.get(iCouple);
                            if (null == currentExpressionData)
                                continue;
                            ConfigTrace.Trace("ConfigExpressionModeler", "   Model : "+currentExpressionData.modelPID+"   xRevision : "+currentExpressionData.xRevisionFamilyPID+"   Couple identifier : "+currentExpressionData.coupleID+" status : "+currentExpressionData.exprDataStatus);

                            ConfigTrace.Trace("ConfigExpressionModeler", "      evolution expression binary : "+currentExpressionData.evolutionExpressionBinary);
                            ConfigTrace.Trace("ConfigExpressionModeler", "      variant expression binary   : "+currentExpressionData.variantExpressionBinary);

                            ConfigTrace.Trace("ConfigExpressionModeler", "      evolution list of criteria  : "+currentExpressionData.evolution_listOfOrderedCriteriaUUID);
                            ConfigTrace.Trace("ConfigExpressionModeler", "      variant list of criteria    : "+currentExpressionData.variant_listOfOrderedCriteriaUUID);

                        }
                    }
                }
            }
            // The new binaries are handed to the same partial loader that is later passed to
            // saveEffectivities.
            ConfigTrace.Trace("ConfigExpressionModeler", "");

            //need to compare the original input expression with the filtered expression
            partialLoadeCriteriaMap.setNewInstanceData(newEffectivitiesPerInstance);
            partialLoadeCriteriaMap.display();
        }
        catch (Exception pExcep)
        {
            readyToSaveTheResult=false;
        }
        /////////////////////////////////////////////
        //the end of the part where we call the engine
        /////////////////////////////////////////////

        if (readyToSaveTheResult)
        {
            try
            {
                try
                {
                    //This is the safety analysis phase where we prevent from changing frozen range of validities
                    if (ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.mustRunImmutabilityChecksToDefineEffs(context))
                    {
                        //first need to gather the instances of data to check
                        ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis bundleForEvolAnalysis= ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(context,mapOfReferenceData,oldEffectivitiesPerInstance,newEffectivitiesPerInstance);
                        // The immutability analysis runs only when
                        // mustRunImmutabilityChecksToDefineEffs allows it and the bundle built
                        // from references, old binaries and new binaries has data; otherwise
                        // readyToSaveTheResult stays true and the save proceeds.
                        if (bundleForEvolAnalysis.hasDataToAnalyze())
                        {
                            ConfigTrace.Trace("ConfigExpressionModeler", "There is data to analyze regarding the immutability");
                            //call the immutability analysis
                            readyToSaveTheResult=ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.canReplaceCurrentEffsByNewOnes(context,bundleForEvolAnalysis);
                        }
                    }
                }
                catch (Exception e)
                {
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw e;
                }
                
                //need to stop here if the result is not correct
                if (!readyToSaveTheResult)
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "We cannot set the expression for the filterables because at least one effectivity would add/remove frozen criterias if we set it");
                    // The message is the localized text stored under
                    // Expression.Error.FrozenRangeOfEffImpactedBySetExpression in
                    // ExpressionStringResource, for the context locale.
                    String myErrorMsgText = EnoviaResourceBundle.getProperty(context, "ExpressionStringResource", context.getLocale(), "Expression.Error.FrozenRangeOfEffImpactedBySetExpression");
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, myErrorMsgText);
                }
            }
            catch (Exception e)
            {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw e;
            }

            try
            {
                //collect the new effectivities and save them
                saveEffectivities(context, newEffectivitiesPerInstance,partialLoadeCriteriaMap);
            }
            catch (Exception pExcep)
            {
                // A save failure is traced with its cause and replaced by ErrorDuringSave; the
                // cause is not attached to the thrown exception.
                ConfigTrace.Trace("ConfigExpressionModeler", "exception : "+pExcep);
                ConfigTrace.Trace("ConfigExpressionModeler", pExcep);
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new CfgException(EnumCfgException.ErrorDuringSave, "Error during the save of the new effectivities");
            }
        }
        else
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            // Reached when the engine step failed, so nothing is saved.
            throw new CfgException(EnumCfgException.ErrorConfigEngineOutput, "Error during the engine call to setEffectivities");
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /** 
    * Currently does nothing besides tracing the call
    * 
    * @param  context
    * @param  i_mapOfInstancePIDsToSetOfEffectivityXMLs
    * @return nothing
    * 
    */
    public void setEffectivitiesOnSpecificModels(Context context,Map<String, Set<String>> i_mapOfInstancePIDsToSetOfEffectivityXMLs) throws Exception
    {
        // The input map is neither read nor checked, so even null returns normally.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "setEffectivitiesOnSpecificModels");


        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /** 
    * Currently does nothing besides tracing the call
    * 
    * @param  context
    * @param  i_setOfModelsPIDsToRemove
    * @return nothing
    * 
    */
    public void removeModelsFromEffectivities(Context context,Set<String> i_setOfModelsPIDsToRemove) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "removeModelsFromEffectivities");


        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /** 
    * The purpose of this function is to check if the References loaded in the graph 
    * are properly configured so that we can set proper expressions
    * If a Reference does not have any models or any criteria Attached, we cannot set an expression;
    * @throw an exception if a Reference is not properly configured
    */
    private void checkIfReferencesAreConfigured(Context context) throws Exception
    {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "checkIfReferencesAreConfigured");

        try
        {
            // Stops at the first reference whose checkIfConfigured throws; a null entry in
            // mapOfReferenceData is reported as ErrorNullPointer. Exceptions are rethrown
            // unchanged after tracing.
            for (String keyReferencePID : mapOfReferenceData.keySet())
            {
                ConfigUnifiedEffectivitiesReferenceData currentReferenceData = mapOfReferenceData.get(keyReferencePID);
                if (null != currentReferenceData)
                {
                    //throw an exception if the Reference is not properly configured
                    currentReferenceData.checkIfConfigured(context);
                }
                else
                {
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new CfgException(EnumCfgException.ErrorNullPointer, "setExpressions : null pointer found");
                }
            }
        }
        catch (Exception e)
        {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }

    /** 
    * checking the models used in the input XML
    * @param listOfAttachedModels : the models attached to the Reference, a model of the XML outside of this list raises an error
    * @return the PID of the model found in the XML
    */
    private String checkInputXMLForModels(Context context,String i_currentXMLToSet,
            Map<String, StringList> criteriaModelNames,Map<String, StringList> criteriaModelContexts,
            List<String> listOfAttachedModels,String xRevisionMasterPid,String scopedModel) throws Exception
    {
        // Each model found must have status ReadSuccess and be the reference's xRevision master,
        // the scoped model or an attached model; after that, more than one model, or none, is
        // rejected as XMLNotWellFormated. The per-model checks run first, so an XML naming two
        // models, one of them not attached, fails with ErrorModelNotAttached rather than
        // XMLNotWellFormated. Since at most one entry can pass, the returned PID is that entry's.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "checkInputXMLForModels");
        String modelPidToUse =null;

        //need to identify the Models being used in the input XMLs
        Map<String,StringList> criteriaModelNamesOfCurrentXML = ConfigurationNavigationServices.getModelContextIdsFromXML(context, i_currentXMLToSet, true,criteriaModelNames,criteriaModelContexts,xRevisionMasterPid);
        ConfigTrace.Trace("ConfigExpressionModeler", "Models found on the XML criteriaModelNames    : "+criteriaModelNamesOfCurrentXML);
        if (null != criteriaModelNamesOfCurrentXML && criteriaModelNamesOfCurrentXML.size()>0)
        {
            for (String currentModelContextId : criteriaModelNamesOfCurrentXML.keySet())
            {
                // Keys are model context ids; each value is read with the status at index 0 and
                // the model PID at index 1.
                StringList modelStatusAndPID = criteriaModelNamesOfCurrentXML.get(currentModelContextId);
                String modelStatus=modelStatusAndPID.get(0);
                modelPidToUse=modelStatusAndPID.get(1);
                ConfigTrace.Trace("ConfigExpressionModeler", "Model found inside the XML : "+currentModelContextId+"  with status : "+modelStatus);
                // A missing status, or any status other than ReadSuccess, rejects the XML with
                // ErrorObjectNotFound before the attachment checks.
                if (null == modelStatus || !modelStatus.equals("ReadSuccess"))
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "Following Model has been found in the input XML expression but is not accessible or does not exist "+
                            currentModelContextId);
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new CfgException(EnumCfgException.ErrorObjectNotFound,
                            "Following Model has been found in the input XML expression but is not accessible or does not exist "+
                            currentModelContextId);
                }
                // A match with the reference's xRevision master is accepted without checking the
                // attached list.
                if (null != xRevisionMasterPid && xRevisionMasterPid.equals(modelPidToUse))
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "xRevision defined on the Reference : "+currentModelContextId);
                    continue;
                }

                ConfigTrace.Trace("ConfigExpressionModeler", "scoped Model : "+scopedModel);
                // The scoped model is accepted even when it is not attached; on the xRevision
                // route scopedModel is null.
                if (null != scopedModel && scopedModel.equals(modelPidToUse))
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", "The Model found in the input XML is the scoped Model to the graph");
                    continue;
                }
                // Any other model that is not attached to the reference rejects the XML with
                // ErrorModelNotAttached.
                if (!listOfAttachedModels.contains(modelPidToUse))
                {
                    ConfigTrace.Trace("ConfigExpressionModeler", 
                            "Following Model has been found in the input XML expression but is not attached to the Reference "+
                                    currentModelContextId);
                    ConfigTrace.TraceOut("ConfigExpressionModeler");
                    throw new CfgException(EnumCfgException.ErrorModelNotAttached,
                            "Following Model has been found in the input XML expression but is not attached to the Reference "+
                                    currentModelContextId);
                }
            }

            if (criteriaModelNamesOfCurrentXML.size()>1)
            {
                ConfigTrace.Trace("ConfigExpressionModeler", "There are "+criteriaModelNamesOfCurrentXML.size()+" models (instead of 1) retrieved from the input XML expression "+i_currentXMLToSet);
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new CfgException(EnumCfgException.XMLNotWellFormated,
                        "There are "+criteriaModelNamesOfCurrentXML.size()+" models (instead of 1) retrieved from the input XML expression "+i_currentXMLToSet);
            }
        }
        else
        {
            // An XML naming no model is rejected on both routes.
            ConfigTrace.Trace("ConfigExpressionModeler", "No model retrieved from input XML expression "+i_currentXMLToSet);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw new CfgException(EnumCfgException.XMLNotWellFormated,
                    "No model retrieved from input XML expression "+i_currentXMLToSet);
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return modelPidToUse;
    }
     
    /***********************************************************
    *   Compute the expression context used by the engine
    ***********************************************************/
    protected ExpressionContext computeExpressionContext(Context context,
            boolean loadDictionaries,boolean i_isReadOnly,
            Set<String> listListOfInputXMLsToSet,Set<String> listOfModelsOrxRevMasterPIDsToLoad,
            ConfigPartialLoaderUnifiedEffCriteriaMap partialLoadeCriteriaMap,
            List<ExpressionCfgData>listOfExpressionData,Map<String, Set<String> > mapOfXMLToInstance) throws Exception
    {
        // Builds the ExpressionContext the engine needs. The input XMLs come first in the
        // expression list, followed by one applicability XML per distinct change of the active
        // instances. Models attached to those changes are appended once each to a copy of the
        // models to load, and each change adds its reference data to listChangeRefs.
        // ConfigPartialDictionaryLoader then fills the context, activating the partial criteria
        // map and the XML-to-instance map only when they are non-null.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "computeExpressionContext");

        List<String> listOfExpressions = new ArrayList<String>();
        if (null != listListOfInputXMLsToSet)
        {
            //Make sure to remove possible duplicates
            Set<String> setLocalToRemoveDuplicatedXMLs=new HashSet<String> ();
            for (String currentInputXML : listListOfInputXMLsToSet)
            {
                if (!setLocalToRemoveDuplicatedXMLs.contains(currentInputXML))
                {
                    listOfExpressions.add(currentInputXML);
                }
                setLocalToRemoveDuplicatedXMLs.add(currentInputXML);
            }
        }

        //list of the changes used by the active instances
        List listChanges = new ArrayList();

        // A null list is passed on as null rather than as an empty array.
        ExpressionCfgData[] currentListOfExpressionData = 
                (null == listOfExpressionData) ? null : listOfExpressionData.toArray(new ExpressionCfgData[listOfExpressionData.size()]);

        // Copies the caller's set so that the change models added below do not alter it; the set
        // must be non-null, and both callers pass one.
        List<String> listOfModelsOrxRevMasterPIDs = new ArrayList<String>(listOfModelsOrxRevMasterPIDsToLoad);

        //gather the changes of the active instances
        Map<String,IConfigOperand> activeEffectivities = new HashMap<String,IConfigOperand>();
        // Keeps a change shared by several instances from adding its models, reference data and
        // XML more than once.
        Set<String> setOfProcessedChangePIDs = new HashSet<String>();
        for (ConfigUnifiedEffectivitiesInstanceData currentInstanceData : mapOfInstanceData.values())
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "Instance PID : "+currentInstanceData.getInstancePID());
            // Only changes of instances in setOfActiveInstances count, so during a chunked retry
            // only the chunk's changes are loaded.
            if (setOfActiveInstances.contains(currentInstanceData.getInstancePID()))
            {
                // retrieveChanges receives the changes gathered so far, and its result is merged
                // into them.
                Map<String,IConfigOperand> currentChangesData = currentInstanceData.retrieveChanges(context,activeEffectivities);
                if (null == currentChangesData)
                    continue;

                activeEffectivities.putAll(currentChangesData);
                for (Map.Entry<String,IConfigOperand> entry : currentChangesData.entrySet())
                {
                    String currentChangePID = entry.getKey();
                    ConfigTrace.Trace("ConfigExpressionModeler", "  using a Change PID : "+currentChangePID);
                    IMasterExpression masterExpr = entry.getValue().getExpression(context);

                    // The expression is cast to ApplicabilityExpression; a null expression skips
                    // the change without marking it processed, so another instance may still add
                    // it.
                    ApplicabilityExpression appExpr = (ApplicabilityExpression)masterExpr;
                    if (null != appExpr && !setOfProcessedChangePIDs.contains(currentChangePID))
                    {
                        //need to record the objects where for the future expression
                        List<String> listOfModelPIDs = (List<String>) (List) masterExpr.getAttachedModels(context); // the models defined on the applicabilities
                        for (String currentModelPID : listOfModelPIDs)
                        {
                            //only load a given model once
                            if (listOfModelsOrxRevMasterPIDs.contains(currentModelPID))
                            {
                                continue;
                            }
                            listOfModelsOrxRevMasterPIDs.add(currentModelPID);
                            ConfigTrace.Trace("ConfigExpressionModeler", "Adding the model/xgraph master PID : "+currentModelPID+" to the list of models to partially load");
                        }
                        //add the impacted feature in the list of changes
                        listChanges.add(appExpr.generateChangeRefData(context));
                        setOfProcessedChangePIDs.add(currentChangePID);

                        // The applicability XML is appended after the input XMLs, so the
                        // expression order is the input XMLs first, then the changes in processing
                        // order.
                        String currentExpressionAsString = appExpr.getExpressionWithoutPAndOIssues(context,EnumTypeExpr.TypeXML);
                        listOfExpressions.add(currentExpressionAsString);
                        ConfigTrace.Trace("ConfigExpressionModeler", "  adding the applicability XML to the list of XMLs : "+currentExpressionAsString);
                    }
                }
            }
        }

        ExpressionContext anExpressionContext= new ExpressionContext();
        anExpressionContext.listChangeRefs=listChanges;

        // loadDictionaries and i_isReadOnly are forwarded; the second constructor flag is always
        // false here.
        ConfigPartialDictionaryLoader aConfigInputData = new ConfigPartialDictionaryLoader(loadDictionaries,false,i_isReadOnly);
        //compute the expression context
        try
        {
            // Activate the computation mode of modified instances only
            if( null != partialLoadeCriteriaMap )
            {
                // Only setEffectivities passes these two maps; the read path leaves both null.
                aConfigInputData.activateInstanceCriteriaMap(partialLoadeCriteriaMap);
            }
            if( null != mapOfXMLToInstance )
            {
                aConfigInputData.setMapOfXMLToxRevMasterPIDs(mapOfXMLToInstance);
            }
            // An empty expression list is passed as null rather than as an empty array.
            String[] inputXMLList = ( 0 == listOfExpressions.size()) ? null : listOfExpressions.toArray(new String[0]);
            aConfigInputData.computePartialExpressionContextList(context,anExpressionContext,
                    inputXMLList,currentListOfExpressionData, listOfModelsOrxRevMasterPIDs);
        }
        catch (Exception e)
        {
            ConfigTrace.Trace("ConfigExpressionModeler", "error in computePartialExpressionContextList : "+e);

            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
        }

        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return anExpressionContext;
    }

    /**
     * Builds a new set of the PIDs whose data reports isToBeProcessed; it neither reads nor
     * changes setOfActiveInstances, and each map value must be non-null for isToBeProcessed to be
     * called.
     */
    @Override
    public Set<String> extractInstancesToProcess()
    {
        Set<String> active_instances_set = new HashSet<String>();

        for(Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> anEntry:mapOfInstanceData.entrySet())
        {
            if( anEntry.getValue().isToBeProcessed() )
            {
                active_instances_set.add(anEntry.getKey());
            }
        }
        return active_instances_set;
    }
}
