package com.lanvebex.plm.config.filterable.list;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.PathHolder;
import com.lanvebex.platform.model.SRHolder;
import com.lanvebex.platform.model.implement.nav.NavBusConnectionOxid;
import com.lanvebex.platform.model.implement.nav.NavBusObjectOxid;
import com.lanvebex.platform.model.itf.ISRService;
import com.lanvebex.platform.model.services.SemanticRelationsServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * 
 * This class handles the IRPC management for navigation between configured object and the objects it points to
 *
 */
public class ConfigNavManageIRPCListOfDependencies 
{
    private Context _context = null;
    /**
     * This map is keyed by criteria or dictionary UUID. Every UUID listed in an expression's data
     * must be a key here, or createAllNewDependencies throws.
     */
    private HashMap<String,ConfigGenericNavigationData> pointedObjects = null;

    public ConfigNavManageIRPCListOfDependencies(Context ctx, HashMap<String, ConfigGenericNavigationData> pointedObjects)
    {
        ConfigTrace.TraceIn ("ConfigExpressionModeler","ConfigNavManageIRPCListOfDependencies");
        this._context = ctx;
        this.pointedObjects = pointedObjects;
        ConfigTrace.TraceOut ("ConfigExpressionModeler");        
    }
    
    
    /**
     * Complete process to manage the IRPC, which will be used to get the dependencies between a configured object 
     * and its related objects (models, including instances). 
     * 
     * This method deletes all old dependencies in order to create a full new list, based on the current state of the database (and not with only the differential)
     * 
     */
    public void manageIRPCDependencies(StringList listOfExistingDependenciesPIDs, Map<String, String> options, Map<String, IConfigExpressionServices.ExpressionCfgData> dependencies) throws Exception
    {
        ConfigTrace.TraceIn ("ConfigExpressionModeler","manageIRPCDependencies");
        
        // Deletion runs first so the new set fully replaces the old one rather than adding to it.
        // If any deletion throws, no new relation is created.
        this.deleteAllExistingDependencies(listOfExistingDependenciesPIDs);
        
        this.createAllNewDependencies(options, dependencies);

        
        ConfigTrace.TraceOut ("ConfigExpressionModeler");        
    }
    
    
    /**
    * Delete the existing semantic relations between the effectivities and all objects in the end of the formula 
    */
    private void deleteAllExistingDependencies(StringList listOfExistingDependenciesPIDs) throws Exception
    {
        ConfigTrace.TraceIn ("ConfigExpressionModeler","deleteAllExistingDependencies");

        
        // An empty list only writes a trace, and the SR service is never fetched.
        int size = listOfExistingDependenciesPIDs.size();
        if (size == 0)
        {
            ConfigTrace.Trace ("ConfigExpressionModeler", "No existing dependencies to delete");
        }
        else
        {
            ISRService srService = SemanticRelationsServices.getSRServices();

            for (int i =0; i <size;  i++)
            {
                String oneEffectPid =  listOfExistingDependenciesPIDs.get(i);

                try
                {
                    // Each PID is assumed to be an effectivity, so the Oxid is always typed
                    // "VPMCfgEffectivity" whatever the object really is.
                    Oxid oxidOfOneEffectivity =  new Oxid (oneEffectPid, "VPMCfgEffectivity", BaseKind.businessobject);

                    srService.deleteSR(this._context, oxidOfOneEffectivity);
                }
                catch (Exception e) 
                {
                    ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : "+ e);
                    // The trace is closed before rethrowing so TraceIn/TraceOut stay paired on the
                    // failure path.
                    ConfigTrace.TraceOut ("ConfigExpressionModeler");
                    // The first failure stops the loop. Effectivities already processed keep their
                    // relations deleted, and the original exception is only traced, not chained.
                    throw new Exception ("ERROR: during deletion of the semantic relations of the effectivity "+oneEffectPid);
                }
            }
        }
        ConfigTrace.TraceOut ("ConfigExpressionModeler");

    }
    
    
    /**
     * Create the 3/4 differents IRPCs for all the effectivities related to the application in input
     * @param allArrayID  the map that associates the effectivity PIDs with the related initial application. It will be used to directly create the IRPC on the effectivity
     * @param dependencies  the map that associates all the application impacted with the expression associated to each other 
     */
    private void createAllNewDependencies(Map<String, String> allArrayID, Map<String, IConfigExpressionServices.ExpressionCfgData> dependencies) throws Exception
    {
        ConfigTrace.TraceIn ("ConfigExpressionModeler","createAllNewDependencies");

        ISRService srService = SemanticRelationsServices.getSRServices();

        //1- Retrieve the effectivity that need an update
        for (String appID : allArrayID.keySet() )
        {
            String effectPID = allArrayID.get(appID);
            // An application mapped to a null effectivity is skipped entirely, and no relation of
            // any kind is created for it.
            if (effectPID != null)
            {
                ConfigTrace.Trace ("ConfigExpressionModeler", "instancePID : "+ appID + "   effectivityPID : "+ effectPID);

                //2- get the new list of original dependencies that need to be pointed, because of this effectivity
                try 
                {
                    //2.prim-  create a first IRPC from the effectivity to the instance it applies to
                    List<PathHolder> pathsFromTheEffectivity= new ArrayList<PathHolder>();
                    
                    ConfigTrace.Trace ("ConfigExpressionModeler", "creating a semantic relation from the effectivity pointing to the instance");

                    PathHolder pathTheInstance = new PathHolder(appID);
                    pathsFromTheEffectivity.add(pathTheInstance);
                    

                    //create a link between the effectivity and the related instance
                    SRHolder srForTheInstance = new SRHolder(pathsFromTheEffectivity, "Reference7","CFG_FilterableObject");
                    // This instance relation is created for every non-null effectivity, even when
                    // the expression data below is missing.
                    this.createOneSR (this._context, srService,effectPID,srForTheInstance );
                    
                }
                catch (Exception e) 
                {
                    ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : "+ e);
                    ConfigTrace.TraceOut ("ConfigExpressionModeler");
                    throw e;
                }
                
                
                
                // With no expression data for this application, only the instance relation above
                // exists for its effectivity.
                IConfigExpressionServices.ExpressionCfgData appData = dependencies.get(appID);



                if (appData != null)
                {                   
                    //2.a- get the CF/CO that need to be poined because of this effectivity
                    try 
                    {
                        // This is an unchecked raw cast. A non-String element fails only when the
                        // loop reads it, after earlier relations have already been created.
                        List<String> criteriaUUIDsToCreateReferencesTo =    (List<String>) (List) appData.listOfOrderedCriteriaUUID;
                        // An empty list creates no relation of this kind. Otherwise one SR holds
                        // one path per criterion, in list order.
                        if (criteriaUUIDsToCreateReferencesTo.size() > 0)
                        {
                            List<PathHolder> pathsFromTheEffectivity= new ArrayList<PathHolder>();

                            for (String criteriaFormalUUID : criteriaUUIDsToCreateReferencesTo)
                            {
                                ConfigGenericNavigationData pointedObj = this.pointedObjects.get(criteriaFormalUUID);
                                if (pointedObj != null)
                                {
                                    ConfigTrace.Trace ("ConfigExpressionModeler", "creating a semantic relation for pointing criteria : "+ criteriaFormalUUID + " ("+ pointedObj.toString() + ")");
                                    
                                    fillPathsFromCfgDependencyData (pathsFromTheEffectivity, pointedObj);
                                }
                                else
                                {
                                    // An unknown UUID aborts the whole call. Relations already
                                    // created for earlier applications, and this effectivity's
                                    // instance relation, are not removed.
                                    throw new Exception ("Cannot find the criteria data for "+ criteriaFormalUUID );
                                }
                            }
                            
                            //create a link between the effectivity and the related criteria
                            SRHolder srHolderOfOneApplication = new SRHolder(pathsFromTheEffectivity, "Reference", "CFG_ExpressionCriteria");
                            this.createOneSR (this._context, srService,effectPID,srHolderOfOneApplication );
                        }
                    }
                    catch (Exception e) 
                    {
                        ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : "+ e);
                        ConfigTrace.TraceOut ("ConfigExpressionModeler");
                        throw e;
                    }
                    
                    

                    //2.b- get the Models that need to be pointed because of this effectivity
                    try 
                    {
                        // Dictionary UUIDs are resolved in the same pointedObjects map as
                        // criteria, so models must be registered there too.
                        List<String> modelDictionariesUUIDsToCreateReference = (List<String>) (List) appData.listOfOrderedCriteriaDictionaries;
                        if (modelDictionariesUUIDsToCreateReference.size() > 0)
                        {
                            List<PathHolder> pathsFromTheEffectivity= new ArrayList<PathHolder>();
                            
                            for (String criteriaFormalUUID : modelDictionariesUUIDsToCreateReference)
                            {
                                ConfigGenericNavigationData pointedObj = this.pointedObjects.get(criteriaFormalUUID);
                                if (pointedObj != null)
                                {
                                    ConfigTrace.Trace ("ConfigExpressionModeler", "creating a semantic relation for pointing model : "+ criteriaFormalUUID + " ("+ pointedObj.toString() + ")");
                                     
                                    fillPathsFromCfgDependencyData (pathsFromTheEffectivity, pointedObj);

                                }
                                else
                                {
                                    throw new Exception ("Cannot find the criteria data for "+ criteriaFormalUUID );
                                }
                            }
                            
                            // Models get their own semantics so they stay apart from the direct
                            // criteria in 2.a, even when the same pointed object shows up in both
                            // lists.
                            SRHolder srHolderOfOneApplication = new SRHolder(pathsFromTheEffectivity, "Reference", "CFG_CriteriaModel");
                            this.createOneSR (this._context, srService, effectPID,srHolderOfOneApplication);
                        }
                    }
                    catch (Exception e) 
                    {
                        ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : "+ e);
                        ConfigTrace.TraceOut ("ConfigExpressionModeler");
                        throw e;
                    }
                    
                    
                    //2.c- get the CF/CO that need to be poined because of this effectivity, because they have an impact on the retained effectivity
                    try 
                    {
                        // Impacting criteria are kept in a third SR with its own role and
                        // semantics, separate from the direct criteria in 2.a.
                        List<String> criteriaUUIDsToCreateReferences = (List<String>) (List) appData.listOfOrderedImpactingCriteria;
                        
                        if (criteriaUUIDsToCreateReferences.size() > 0)
                        {
                            List<PathHolder> pathsFromTheEffectivity= new ArrayList<PathHolder>();
                            
                            for (String criteriaUUID : criteriaUUIDsToCreateReferences)
                            {
                                //** add a link in the list between the effectivity and the existing criteria
                                ConfigGenericNavigationData pointedObj = this.pointedObjects.get(criteriaUUID);
                                if (pointedObj != null)
                                {
                                    ConfigTrace.Trace ("ConfigExpressionModeler", "creating a semantic relation for impacting criteria : "+ criteriaUUID + " ("+ pointedObj.toString() + ")");

                                    fillPathsFromCfgDependencyData (pathsFromTheEffectivity, pointedObj);

                                }
                                else
                                {
                                    throw new Exception ("Cannot find the criteria data for "+ criteriaUUID );
                                }
                            }
                                                     
                            //-> create all the needed links if whether there is at least one existing criteria
                            SRHolder srHolderOfOneApplication = new SRHolder(pathsFromTheEffectivity, "Reference4", "CFG_ExpressionImpactingCriteria");
                            this.createOneSR (this._context, srService,effectPID,srHolderOfOneApplication );
                            
                            
                        }
                    }
                    catch (Exception e) 
                    {
                        ConfigTrace.Trace ("ConfigExpressionModeler", "Exception : "+ e);
                        ConfigTrace.TraceOut ("ConfigExpressionModeler");
                        throw e;
                    }
                }

            }           
        }
        ConfigTrace.TraceOut ("ConfigExpressionModeler");
    }
    
    /**
     * Converts a cfg data (from configured object to criteria) into a path that includes a potential feature-option relation 
     * @param genericNavigationData the relations between the configured objects (including instance but also changes) and their criteria, in order to navigate
     * @param result the result that contains and will contain the path of generic navigation data
     * @throws Exception
     */
    private void fillPathsFromCfgDependencyData (List<PathHolder> result, ConfigGenericNavigationData genericNavigationData) throws Exception
    {
        ConfigTrace.TraceIn ("ConfigExpressionModeler","fillPathsFromCfgDependencyData");
        
        List pathEltList = new ArrayList<>();

        //++ add a link that contains the relationship between the Criteria and the objects to filter, when this criteria is a branching option
        if (genericNavigationData.pointedObjectBasicType.equals("Configuration Option") && genericNavigationData.relPhysicalID != null)
        {
            // The connection goes in front of the option. For example, a connected option yields a
            // two-element path of [CF-CO connection, option], while any other criterion yields the
            // one-element path [criterion].
            Oxid cfcoOxid = new Oxid(genericNavigationData.relPhysicalID, genericNavigationData.relType,BaseKind.connection) ;
            pathEltList.add( new NavBusConnectionOxid(this._context, cfcoOxid));
        }
        

        //add the Criteria (selective or not) in the link
        Oxid myCriteriaOrOptionOxid =  new Oxid (genericNavigationData.pointedObjectPhysicalID, genericNavigationData.pointedObjectType, BaseKind.businessobject);
        pathEltList.add(new NavBusObjectOxid(this._context, myCriteriaOrOptionOxid));
        
        // Each call appends exactly one PathHolder, so the caller's list ends up with one path per
        // criterion.
        result.add( new PathHolder(pathEltList));
        
        ConfigTrace.TraceOut ("ConfigExpressionModeler");        

    }
    
    

    
    /**
     * Creates one semantic relation
     * @param context  the user context
     * @param srService  the SR service container
     * @param effectivityPID  the PID of the effectivity the relation starts from
     * @param srHolder  the SR data, which contains, among other data, the triplet source/target/relation type
     */
    private void createOneSR (Context context, ISRService srService, String effectivityPID, SRHolder srHolder) throws Exception
    {
        ConfigTrace.TraceIn ("ConfigExpressionModeler","createOneSR");
        // Every relation is created from the effectivity, typed "VPMCfgEffectivity" to match the
        // type used when deleting.
        Oxid effectivityOxid =  new Oxid (effectivityPID, "VPMCfgEffectivity", BaseKind.businessobject);
        srService.createSR(context, effectivityOxid, srHolder);   
        ConfigTrace.TraceOut ("ConfigExpressionModeler");
    }

}
