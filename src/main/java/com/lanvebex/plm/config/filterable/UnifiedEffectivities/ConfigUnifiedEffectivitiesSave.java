/*
 * Persists unified effectivity data for a set of instance connections through MQL commands, then
 * records their impacting-criteria dependencies. saveEffectivities is the entry point. It checks
 * that the UnifiedEffectivity interface exists and validates the input. It then runs three passes
 * over the same PID-to-data map: adding the main interface, writing the instance attributes, and
 * creating or updating the couple connections that carry evolution and variant expressions. The
 * passes share inherited state: the instance cache mapOfInstanceData, which each pass reads to
 * decide what to skip and updates to mirror what it wrote, and the two unset sets, which are
 * cleared after the passes. The PID list gathered in the first pass feeds the dependency step and
 * a dependency-saving job, which run last.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesDependencies;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesSchemaValidator;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.util.ConfigContextUtil;
import com.lanvebex.vplm.config.util.ConfigJob;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Abstract layer over ConfigUnifiedEffectivitiesGetSet that adds the write path. The instance
 * cache, reference cache and unset sets used below are not declared in this class, so they come
 * from the superclass.
 */
public abstract class ConfigUnifiedEffectivitiesSave
        extends ConfigUnifiedEffectivitiesGetSet {

    /**
     * Builds the cache for the given connections through the superclass constructor; the two trace
     * calls only bracket the constructor on the ConfigExpressionModeler channel and do no other
     * work.
     */
    public ConfigUnifiedEffectivitiesSave (
            matrix.db.Context iContext,
            List<INavBusConnection> iCoupleILstToGet)
            throws Exception {
        super(iContext, iCoupleILstToGet);

        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUnifiedEffectivitiesSave");
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }     
    
    /**
     * No-argument form: the superclass is built through its implicit no-argument constructor, so
     * no connection list is passed and the save methods later read whatever state that constructor
     * leaves.
     */
    public ConfigUnifiedEffectivitiesSave () 
        throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUnifiedEffectivitiesSave");
        ConfigTrace.TraceOut("ConfigExpressionModeler"); 
    }       
    
    /**
     * Saves the effectivities of the instances, then their impacting criteria dependencies.
     * @param iContext
     * @param iInstancePIDToEffectivityData
     * @param iFamilyPIDToCritCfgData
     * @throws Exception
     */
    @Override
    public void saveEffectivities (
            Context                                                   iContext , 
            Map<String,EffectivityCfgData>                            iInstancePIDToEffectivityData                    , 
            ConfigPartialLoaderUnifiedEffCriteriaMap                  iFamilyPIDToCritCfgData)  
                throws Exception {
        
        // Opens a trace scope; the early exit for a missing interface, the first catch block and
        // the normal end of the method each close it with TraceOut.
        ConfigTrace.TraceIn("ConfigExpressionModeler", "saveEffectivities");
        
        // use the isCfgEffInterfaceDeclared method in order to
        // know if the interface exists on the environment
        if (!isCfgEffInterfaceDeclared(iContext)) {
            ConfigTrace.Trace("ConfigExpressionModeler", "The interface UnifiedEffectivity does not exist on the environment");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw (new Exception("The interface UnifiedEffectivity does not exist on the environment"));                    
        }
        
        // Receives the key of every entry in the input map, filled by processMainInterface; the
        // same list object is later given both to manageImpactingDependencies and to the job
        // parameters, so it must be complete before either step runs.
        StringList listPropertyPIDToConfigPIDRel = new StringList();
        try {
            ConfigUnifiedEffectivitiesSchemaValidator aValidator = new ConfigUnifiedEffectivitiesSchemaValidator();
            // Validation runs before any MQL write, against the cached instance and reference data
            // plus the requested effectivities; an exception from it goes to the catch below, so
            // none of the three passes runs.
            aValidator.validateAfterUpdate(iContext,
                                           mapOfInstanceData, 
                                           mapOfReferenceData, 
                                           iInstancePIDToEffectivityData) ;
            
            // --------------------------------------
            // effectivity ON THE MAIN INTERFACE     
            // Also collects the list of the instances to update.
            // --------------------------------------
            
            processMainInterface(
                                  iContext,
                                  iInstancePIDToEffectivityData,                            
                                  listPropertyPIDToConfigPIDRel                              );
            
            // --------------------------------------
            // SET THE EFFECTIVITY ATTRIBUTES         
            // For every instance, set the effectivity 
            // compiled form and the list of impacting 
            // criteria.
            // --------------------------------------
            processInstanceAttributes(
                                       iContext                                 ,
                                       iInstancePIDToEffectivityData            );    
            
            // --------------------------------------
            // ADD/REMOVE COUPLE OF INTERFACES AND EXPRESSIONS                  
            // --------------------------------------  
            processEffectivityCouples(iContext,
                                      iInstancePIDToEffectivityData);   
            
            // The unset sets are cleared only after all three passes succeed;
            // processEffectivityCouples reads them to decide whether to remove an evolution or
            // variant interface, so clearing them earlier would stop those removals, and after a
            // failure they keep their content for a later call.
            setOfInstancesEvolutionToUnset.clear();
            setOfInstancesVariantToUnset.clear();
        }
        catch (Exception exception) {

            // Any failure in validation or the three passes is traced, the trace scope closed, and
            // the same exception rethrown unchanged, so the dependency step and the job never run
            // after a failed pass.
            ConfigTrace.Trace("ConfigExpressionModeler","Exception : " + exception);
            ConfigTrace.TraceOut("ConfigExpressionModeler");  
            throw (exception);
        }  
        
        // ManageImpactingDependencies
        ConfigTrace.Trace("ConfigExpressionModeler","Saving the impacting criteria dependencies");
        try {
            // Runs only after the three passes have completed; it receives the PID list built by
            // processMainInterface and the family-to-criteria map supplied by the caller.
            new ConfigUnifiedEffectivitiesDependencies().manageImpactingDependencies(iContext,
                                                                                     listPropertyPIDToConfigPIDRel,
                                                                                     iFamilyPIDToCritCfgData);
        }
        catch (Exception excep) {
            // A failure here is traced and rethrown, so the job below is not started; this method
            // does not undo the attributes and couples written above.
            ConfigTrace.Trace("ConfigExpressionModeler","an error occurred during manageImpactingDependencies");
            ConfigTrace.Trace("ConfigExpressionModeler","exception : "+       excep);
            throw (excep);
        }

        // save dependencies
        ConfigTrace.Trace("ConfigExpressionModeler","Saving the dependencies using a JOB");               
        try {
            Map<String, Object>       functionParameters;
            ConfigJob                 aConfigJob;   

            // prepare input parameters
            functionParameters = new HashMap<String, Object>();                                      
            // The job receives, under these two keys, the same criteria map and PID list objects
            // that manageImpactingDependencies was given.
            functionParameters.put("unifiedEffCriteriaMap",             iFamilyPIDToCritCfgData             );
            functionParameters.put("listOfInstancePID",                 listPropertyPIDToConfigPIDRel       );

            // prepare JOB from name, function to execute and parameters
            aConfigJob = new ConfigJob( "ConfigurationSaveDependencies",
                                          "saveDependencies",  
                                          functionParameters);
            // Title and description are labels set on the job before it is run.
            aConfigJob.setTitle("ConfigurationSaveDependenciesJob");
            aConfigJob.setDescription("saving dependencies of unified effectivities");           

            // The value returned by run is used only in this trace line; an exception thrown by
            // run goes to the catch below.
            ConfigTrace.Trace("ConfigExpressionModeler","job name : "+      aConfigJob.run(iContext));
        }//try
        catch (Exception excep) {
            // A job failure is reported to the caller, and this method does not undo the
            // effectivities and impacting dependencies saved before it.
            ConfigTrace.Trace("ConfigExpressionModeler","an error occurred during saveDependencies");
            ConfigTrace.Trace("ConfigExpressionModeler","exception : "+       excep);
            throw (excep);
        }     
        ConfigTrace.TraceOut("ConfigExpressionModeler");
    }
    
    /**
     * First pass: walks every entry, records its key in the shared PID list, and adds the
     * UnifiedEffectivity interface to each eligible instance connection that lacks it. An entry is
     * eligible only when its value is non-null, the instance is present in the cache, and the
     * cache marks it as to be processed.
     */
    private void processMainInterface(
                                        Context                                                             iContext, 
                                        Map<String,EffectivityCfgData>                                      iInstancePIDToEffectivityData,
                                        StringList                                                          iListOfInstancePIDToUpdate)               
        throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "processMainInterface"); 
        
        // $1 takes the connection PID and $2 the interface name, filled from mqlArgs below.
        final String kAddInterfaceOnConnectionCommand = "mod connection $1 add interface $2";                         

        // One two-slot array is reused for every instance; both slots are overwritten before each
        // call, so no value carries over from the previous instance.
        String[]  mqlArgs = new String[2];      
        
        // for each instance
        ConfigUnifiedEffectivitiesInstanceData   oInstanceData;
        Entry<String,EffectivityCfgData>         aEntryIPIDToECfD;
        EffectivityCfgData                       oEffectivityData;
        Iterator<Entry<String,EffectivityCfgData>> iterSetOfEntries;  
        // Iteration follows the input map's own entry order, and each of the three passes walks
        // the map afresh with the same skip rules.
        iterSetOfEntries =  iInstancePIDToEffectivityData.entrySet().iterator();
        while (iterSetOfEntries.hasNext() ) {
            aEntryIPIDToECfD = iterSetOfEntries.next();    
            String instancePID = aEntryIPIDToECfD.getKey();
            // The key is added before any skip test, so instances with null data, missing from the
            // cache or not to be processed still reach the dependency step; for example, a map of
            // three entries with one null value still yields a list of three PIDs.
            iListOfInstancePIDToUpdate.add(instancePID);
            
            oEffectivityData =  aEntryIPIDToECfD.getValue();
            if (oEffectivityData == null) continue;
            
            // Instances absent from mapOfInstanceData are skipped without error, so only instances
            // loaded into the cache can get the interface.
            oInstanceData = mapOfInstanceData.get(instancePID);   
            if (oInstanceData == null               || 
                !oInstanceData.isToBeProcessed()    ) {
                continue;
            }

            // Effectivity interface should not be set up twice
            if (oInstanceData.hasEffItfInDB()) {
                // The cached flag prevents a second add on the same connection, whether the
                // interface was already in the database or was added by an earlier save through
                // the same object.
                ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("the instance ").append(instancePID)
                                  .append(" already has the interface for the effectivity").toString());
                continue;
            }
            
            try {                   
                //----------------------------------------------------------
                //  Manage EFFECTIVITY (UnifiedEffectivity interface)        
                //----------------------------------------------------------
                ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("the instance ").append(instancePID)
                                  .append(" is getting the interface for the effectivity").toString());  

                mqlArgs[0] = instancePID;  
                mqlArgs[1] = "UnifiedEffectivity";

                // Runs "mod connection <instance PID> add interface UnifiedEffectivity", with the
                // two array slots substituted into $1 and $2.
                MqlUtil.mqlCommand(iContext,
                                   kAddInterfaceOnConnectionCommand,
                                   true,
                                   mqlArgs);   
                
                //the effectivity interface has been set
                oInstanceData.setEffectivity(true);
                // Both cache flags change only after the command returns, so a later save through
                // the same object skips this instance at the check above.
                oInstanceData.setEffItfInDB(true); 
            }
            catch (Exception exception) {
                ConfigTrace.Trace("ConfigExpressionModeler","Exception : " + exception);
                ConfigTrace.Trace("ConfigExpressionModeler","Error while adding the effectivity interface on the instance " + instancePID);
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                // The original exception is only traced, and the new one carries only the instance
                // PID; the loop stops at the first failing instance, so instances handled earlier
                // in the iteration already have the interface.
                throw (new Exception ((new StringBuilder()).append("Error while adding the effectivity interface on the instance ").append(instancePID).toString()));      
            }                
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler"); 
    }
    
    /**
     * Second pass: using the same eligibility rules as the first pass, it writes four
     * UnifiedEffectivity attributes on each instance connection in one MQL command and mirrors the
     * written values into the cached instance data. It runs after the first pass, which adds the
     * UnifiedEffectivity interface whose name prefixes all four attributes.
     */
    private void processInstanceAttributes(
                                            Context                                                             iContext, 
                                            Map<String,EffectivityCfgData>                                      iInstancePIDToEffectivityData)               
            throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "processInstanceAttributes"); 
        
        // Nine placeholders: $1 is the connection PID and $2 to $9 are four attribute-name/value
        // pairs, so 1 + 4 × 2 = 9 arguments, matching mqlArgs0 built below.
        final String kModifyEffectivityAttributesOnConnectionCommand = "mod connection $1 $2 $3 $4 $5 $6 $7 $8 $9";   

        String[]                mqlArgs0    ;   
        Entry<String,EffectivityCfgData>         aEntryIPIDToECfD;
        ConfigUnifiedEffectivitiesInstanceData   oInstanceData;   
        String                  familyID;
        String                  derivedFrom;
        Iterator<Entry<String,EffectivityCfgData>> iterSetOfEntries;  
        iterSetOfEntries =  iInstancePIDToEffectivityData.entrySet().iterator();
        while (iterSetOfEntries.hasNext() ) {
          aEntryIPIDToECfD = iterSetOfEntries.next();    
          String instancePID = aEntryIPIDToECfD.getKey();
          
          EffectivityCfgData oEffectivityData = aEntryIPIDToECfD.getValue();
          // These skip rules match the first pass exactly, so both passes handle the same set of
          // instances.
          if (oEffectivityData == null) continue;
          
          oInstanceData = mapOfInstanceData.get(instancePID);   
          if (oInstanceData == null               || 
              !oInstanceData.isToBeProcessed()    ) {
              continue;
          }           
                      
            try { 
                // EFFECTIVITY FAMILY IDENTIFIER (defaults to the instance itself)
                if (ConfigUtil.isNotNullAndNotEmpty(oInstanceData.getEffFamilyID() ) ) {
                    familyID = oInstanceData.getEffFamilyID();
                }
                else {
                    // Fallback when the cached family ID is null or empty: instance P1 with no
                    // family ID is written with family ID P1, making it its own family.
                    familyID = instancePID;
                }                   

                // EFFECTIVITY DERIVED FROM (defaults to the instance itself)
                if (ConfigUtil.isNotNullAndNotEmpty(oInstanceData.getEffDerivedFrom() ) ) {
                    derivedFrom = oInstanceData.getEffDerivedFrom();
                }
                else {
                    // Same fallback for the derived-from value: with no cached value, instance P1
                    // is recorded as derived from P1.
                    derivedFrom = instancePID;
                }                  

                //----------------------------------------------------------
                //  Manage EFFECTIVITY (UnifiedEffectivity interface) 
                //----------------------------------------------------------

                // Apply all parameters to MQL command and execute it
                final String commaSeparatedValues = ConfigUtil.joinList(oEffectivityData.listOfOrderedImpactingCriteria, ",");
                // The compiled form is written as given; only the ordered criteria list is
                // flattened, joined with commas into the single string stored in
                // EffImpactingCriteria.
                ConfigTrace.Trace("ConfigExpressionModeler","on the instance " + instancePID + " setting the compiled form : " + oEffectivityData.exprCompiledForm);
                ConfigTrace.Trace("ConfigExpressionModeler","                                    setting the list of impacting criteria : " + commaSeparatedValues);
                ConfigTrace.Trace("ConfigExpressionModeler","                                    setting the effectivity family ID      : " + familyID);
                ConfigTrace.Trace("ConfigExpressionModeler","                                    setting the effectivity derived from   : " + derivedFrom);

                // A fresh nine-slot array per instance; the slot order must follow the $1 to $9
                // order, with each attribute name directly before its value.
                mqlArgs0    = new String[9];
                mqlArgs0[0] = instancePID;  
                mqlArgs0[1] = "UnifiedEffectivity.EffCompiledForm";
                mqlArgs0[2] = oEffectivityData.exprCompiledForm;
                mqlArgs0[3] = "UnifiedEffectivity.EffImpactingCriteria";
                mqlArgs0[4] = commaSeparatedValues;
                mqlArgs0[5] = "UnifiedEffectivity.EffectivityFamilyIdentifier";
                mqlArgs0[6] = familyID; 
                mqlArgs0[7] = "UnifiedEffectivity.EffectivityDerivedFrom";
                mqlArgs0[8] = derivedFrom;

                // The cache is updated only after this command returns, so when it throws, the
                // cached values for this instance keep their previous content.
                MqlUtil.mqlCommand (iContext , 
                                    kModifyEffectivityAttributesOnConnectionCommand , 
                                    mqlArgs0)                                        ;  

                // The cache keeps the same strings that were sent, including the joined criteria,
                // so later reads through the cache see what this pass wrote without reloading.
                oInstanceData.setCompiledForm(oEffectivityData.exprCompiledForm);
                oInstanceData.setImpactingCriteria(commaSeparatedValues);                
                oInstanceData.setFamilyID(familyID);                
                oInstanceData.setDerivedFrom(derivedFrom);                
              
            }
            catch (Exception exception) {                    

                // The cause is traced through the exception form of Trace and then replaced by a
                // new exception carrying only the instance PID; instances earlier in the iteration
                // already have their attributes set.
                ConfigTrace.Trace("ConfigExpressionModeler","Error while setting effectivity attributes on the instance " + instancePID);
                ConfigTrace.Trace("ConfigExpressionModeler",exception);                
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw (new Exception ((new StringBuilder()).append("Error while setting effectivity attributes on the instance ").append(instancePID).toString()));                      
            } 
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");        
    }
    
    /**
     * Third pass: for each eligible instance, walks its nested lists of couples and handles only
     * entries marked CoupleToCreate or CoupleToModify. For each one it reuses or creates the
     * UnifiedEffectivityInfo connection identified by the couple ID, and adds the evolution and
     * variant interfaces where needed. It then writes their attributes, or removes an interface on
     * unset. Finally it records the new couple state and connection PID in the cached instance
     * data.
     */
    private void processEffectivityCouples(Context iContext, Map<String,EffectivityCfgData> iInstancePIDToEffectivityData)
            throws Exception {
        
        ConfigTrace.TraceIn("ConfigExpressionModeler", "processEffectivityCouples"); 
        
        // Adding and removing an interface use the same two-argument shape: $1 the connection PID
        // and $2 the interface name.
        final String kAddInterfaceOnConnectionCommand = "mod connection $1 add interface $2";                        
        final String kRemoveInterfaceOnConnectionCommand = "mod connection $1 remove interface $2";                         

            // $1 is the relationship type, $2 the owner, $3 and $4 the from and to connections, $5
            // and $6 an attribute name and value, $7 the selected field and $8 the dump separator;
            // the returned text becomes connectionPID.
            final String kCreateConnectionCommand = "add connection $1 owner $2 fromrel $3 torel $4 $5 $6 select $7 dump $8";     

        final String kModifyEffectivityAttributesOnConnectionCommand = "mod connection $1 $2 $3";                     

            // Seven placeholders: the connection PID followed by three attribute-name/value pairs,
            // 1 + 3 × 2 = 7, used for both the evolution and the variant attributes.
            final String kModifyEffectivityAttributesOnConnectionCommand1 = "mod connection $1 $2 $3 $4 $5 $6 $7";   
        
        String[]  mqlArgs            ;  

        // The logged-in user is read once per call and becomes the owner of every connection
        // created below.
        String loggedInUsername = ConfigContextUtil.getLoggedInUsername(iContext);  
        int couples;
        int coupleSize; 
        
        List<ExpressionData>       listOfCouplePerISAPID;
        ExpressionData oExpressionData;       
        
        Entry<String,EffectivityCfgData>           aEntryIPIDToECfD;
        Iterator<Entry<String,EffectivityCfgData>> iterSetOfEntries;  
        iterSetOfEntries =  iInstancePIDToEffectivityData.entrySet().iterator();
        while (iterSetOfEntries.hasNext() ) {
            aEntryIPIDToECfD = iterSetOfEntries.next();    
            String instancePID = aEntryIPIDToECfD.getKey();
            
            EffectivityCfgData oEffectivityData = aEntryIPIDToECfD.getValue();
            if (oEffectivityData == null) continue;
            
            ConfigTrace.Trace("ConfigExpressionModeler","Current effectivity: " + oEffectivityData); 

            ConfigUnifiedEffectivitiesInstanceData oInstanceData = mapOfInstanceData.get(instancePID);   
            if (oInstanceData == null               || 
                !oInstanceData.isToBeProcessed()    ) {
                continue;
            }     
                
                List<List<ExpressionData>> coupleToModelToExpressionData  = oEffectivityData.coupleToModelToExpressionData;
                couples = coupleToModelToExpressionData.size();
                for (int i=0; i<couples; i++) {           
                    
                    // Two levels of lists: null or empty inner lists are skipped, and each element
                    // of an inner list is one couple to consider.
                    listOfCouplePerISAPID = coupleToModelToExpressionData.get(i);
                    if(listOfCouplePerISAPID == null || listOfCouplePerISAPID.size() <=0)  
                        continue;
                    
                    coupleSize = listOfCouplePerISAPID.size();
                    for (int j=0; j<coupleSize; j++) {
                        
                        // Only couples to create or to modify go further; any other status, and
                        // any null element, leaves the connection untouched and adds nothing to
                        // the cache.
                        oExpressionData = listOfCouplePerISAPID.get(j); 
                        if(oExpressionData == null                                                      ||
                           (oExpressionData.exprDataStatus != coupleStatus.CoupleToCreate               &&
                            oExpressionData.exprDataStatus != coupleStatus.CoupleToModify              )    )
                            continue;
                        
                        // get couple ID
                        String coupleID = oExpressionData.coupleID;

                        // set up the interfaces if not 
                        Object alreadyExistingHook = null;
                        // These flags record whether the existing connection already carries each
                        // interface; they stay false for a couple with no known connection, which
                        // forces the interface adds below.
                        boolean availableEvolutionInterface = false;
                        boolean availableVariantInterface = false;
                        
                        // These locals collect what this iteration writes and feed the couple data
                        // stored at the end; a domain that is not written keeps null here.
                        String addedOnModelPID = null;
                        String addedOnModelFamilyPID = null;
                        Object retour = null;
                        
                        String modifiedExprBinary_evolution = null;
                        String modifiedExprBinary_variant = null;
                        String modifiedCriteriaList_evolution = null;
                        String modifiedCriteriaList_variant = null;

                        // check if the relationship already exist : the ConfigUnifiedEffectivitiesCoupleData holds the information.
                        // it is possible that the only action is to add an interface
                        String connectionPID = oInstanceData.getRelPID(coupleID);
                        // connectionPID comes from the cached couple-to-connection mapping; a null
                        // value means no connection is known for this couple and triggers the
                        // creation below.
                        ConfigTrace.Trace("ConfigExpressionModeler","relPID: " + connectionPID); 
                        
                        ConfigUnifiedEffectivitiesCoupleData  unifiedEffectivityObjectData = oInstanceData.getCouple(coupleID);
                        if(unifiedEffectivityObjectData != null  &&
                               connectionPID != null             && 
                           !connectionPID.isEmpty())  {
                            
                            // The stored binaries of both domains decide the flags: a non-empty
                            // stored evolution binary sets the evolution flag, and likewise for
                            // the variant. For example, a non-empty evolution binary with an empty
                            // variant binary gives true and false, so only the variant interface
                            // can be added.
                            ExpressionData oPeriodData = unifiedEffectivityObjectData.getBinaries(ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
                            if(oPeriodData != null) {
                                
                                ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("the relationship already exists : ").append(connectionPID).toString());
                                if(oPeriodData.evolutionExpressionBinary !=null &&
                                   !oPeriodData.evolutionExpressionBinary.isEmpty()) {
                                    availableEvolutionInterface = true;
                                    ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("the relationship already has the evolution interface").toString());
                                }
                                
                                if(oPeriodData.variantExpressionBinary !=null              &&
                                   !oPeriodData.variantExpressionBinary.isEmpty()              ) {
                                    availableVariantInterface = true;
                                    ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("the relationship already has the variant interface").toString());
                                }
                            }
                        }

                        // Only a null PID triggers creation; the check above also needs a
                        // non-empty PID and cached couple data before it trusts the stored
                        // binaries.
                        if (connectionPID == null) {
                            // create connection
                            try {
                                ConfigTrace.Trace("ConfigExpressionModeler","relationship creation order  : " + kCreateConnectionCommand +" with " +
                                        "UnifiedEffectivityInfo" + ", " + loggedInUsername + ", " +instancePID + ", " + instancePID + ", "+ "UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier" + ", " + coupleID );

                                // The instance PID fills both $3 and $4, so the new connection
                                // runs from the instance connection to itself, and the couple ID
                                // is stored in EvolutionVariantCoupleIdentifier; selecting
                                // physicalid with "|" as dump separator makes the result hold the
                                // new connection's physical ID.
                                mqlArgs = new String[] {"UnifiedEffectivityInfo",
                                         loggedInUsername ,
                                         instancePID, 
                                         instancePID,
                                         "UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier",
                                         coupleID,
                                         "physicalid", 
                                         "|"};
                                
                                connectionPID = MqlUtil.mqlCommand(iContext,
                                                                   kCreateConnectionCommand,
                                                                   mqlArgs);
                                ConfigTrace.Trace("ConfigExpressionModeler","relationship creation result : " + connectionPID);
                            }
                            catch (Exception exception) {
                                ConfigTrace.Trace("ConfigExpressionModeler","Error while creating one effectivity rel on the instance " + instancePID);
                                ConfigTrace.TraceOut("ConfigExpressionModeler"); 
                                // The original exception is not chained; the loop stops here, and
                                // couples and instances handled before this point stay written.
                                throw (new Exception ((new StringBuilder()).append("Error while creating one effectivity rel on the instance ").append(instancePID).toString()));  }                                  
                        }

                        //-------------------------------------------
                        //  Evolution management           
                        //-------------------------------------------
                        if(oExpressionData.evolutionExpressionBinary != null  &&
                           !oExpressionData.evolutionExpressionBinary.isEmpty()) {                   

                            // add interface on connection
                            if (!availableEvolutionInterface) {
                                // Apply all parameters to MQL command and execute it
                                try
                                {                       	
                                    // Reached only when the stored couple had no evolution binary,
                                    // so the add is not repeated on a connection that already
                                    // carries the interface.
                                    mqlArgs = new String[2];
                                    mqlArgs[0] = connectionPID ;
                                    mqlArgs[1] = "UnifiedEvolutionEffectivity";
                                        
                                    MqlUtil.mqlCommand(iContext,
                                                       kAddInterfaceOnConnectionCommand,
                                                       true,
                                                       mqlArgs);   

                                }
                                catch (Exception exception)
                                {
                                    ConfigTrace.Trace("ConfigExpressionModeler","Error while adding the evolution interface on the effectivity rel " + connectionPID + " of the instance " + instancePID);
                                    ConfigTrace.TraceOut("ConfigExpressionModeler"); 
                                    throw (new Exception ((new StringBuilder()).append("Error while adding the evolution interface on the effectivity rel ").append(connectionPID).append(" of the instance ").append(instancePID).toString()));  }                                    
                            }

                            // set evolution attributes (on relationship)  
                          
                            try {

                            // Apply all parameters to MQL command and execute it
                                String commaSeparatedValues = ConfigUtil.joinList( oExpressionData.evolution_listOfOrderedCriteriaUUID, ",");  
                                ConfigTrace.Trace("ConfigExpressionModeler"," - UnifiedEvolutionEffectivity.EvolutionContextPID       : "+  oExpressionData.xRevisionFamilyPID                           );
                                ConfigTrace.Trace("ConfigExpressionModeler"," - UnifiedVariantEffectivity.ModelPID                  : "+  oExpressionData.modelPID                           );
                                ConfigTrace.Trace("ConfigExpressionModeler"," - UnifiedEvolutionEffectivity.EvolutionExprBinary       : "+    oExpressionData.evolutionExpressionBinary );
                                ConfigTrace.Trace("ConfigExpressionModeler"," - UnifiedEvolutionEffectivity.EvolutionOrderedCriteria  : "+  commaSeparatedValues                          );

                                // These locals are assigned before the choice of evolution context
                                // below, so the cached couple holds them whichever branch runs.
                                addedOnModelPID = oExpressionData.modelPID;
                                addedOnModelFamilyPID = oExpressionData.xRevisionFamilyPID;                               
                                modifiedExprBinary_evolution = oExpressionData.evolutionExpressionBinary                            ;
                                modifiedCriteriaList_evolution = commaSeparatedValues                              ;
                                
                                // the evolution context is the revision family if known, otherwise the model
                                if (oExpressionData.xRevisionFamilyPID != null && !oExpressionData.xRevisionFamilyPID.isEmpty()) 
                                {                                            
                                    mqlArgs = new String[] {connectionPID,                                          
                                                            "UnifiedEvolutionEffectivity.EvolutionContextPID"                        ,         
                                                            oExpressionData.xRevisionFamilyPID                           ,          
                                                            "UnifiedEvolutionEffectivity.EvolutionExprBinary"                        ,
                                                            oExpressionData.evolutionExpressionBinary    ,  
                                                            "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria"                   ,
                                                            commaSeparatedValues};                               
                                    MqlUtil.mqlCommand(iContext,
                                                       kModifyEffectivityAttributesOnConnectionCommand1,
                                                       mqlArgs);   
                                } 
                                else if (oExpressionData.modelPID != null && !oExpressionData.modelPID.isEmpty()) 
                                {
                                    // When both the revision family PID and the model PID are null
                                    // or empty, neither branch runs and no evolution attribute is
                                    // written, though the interface may have been added above; for
                                    // example, family F and model M give context F, while an empty
                                    // family and model M give context M.
                                    mqlArgs = new String[] {connectionPID,                                          
                                                            "UnifiedEvolutionEffectivity.EvolutionContextPID"         ,           
                                                            oExpressionData.modelPID                           ,     
                                                            "UnifiedEvolutionEffectivity.EvolutionExprBinary"           ,
                                                            oExpressionData.evolutionExpressionBinary          ,  
                                                            "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria"      ,
                                                            commaSeparatedValues}                                    ;                                                               
                                    MqlUtil.mqlCommand(iContext,
                                                       kModifyEffectivityAttributesOnConnectionCommand1,
                                                       mqlArgs);   
                                }

                            }
                            catch (Exception exception)
                            {
                                ConfigTrace.Trace("ConfigExpressionModeler","Error while setting evolution attributes on the effectivity rel " + connectionPID + " of the instance " + instancePID);
                                ConfigTrace.TraceOut("ConfigExpressionModeler"); 
                                throw (new Exception ((new StringBuilder()).append("Error while setting evolution attributes on the effectivity rel ").append(connectionPID).append(" of the instance ").append(instancePID).toString())); }  
                        }//if(evolutionExpressionBinary != null && !evolutionExpressionBinary.isEmpty())

                        /** in case of "unset", the evolution expression data is not set.*/
                        else
                        {
                            /** if instance is still in the list of instances to unset evolution portion of the couple,
                            * then remove the interface
                            */ 
                            if(setOfInstancesEvolutionToUnset.contains(instancePID) &&
                               availableEvolutionInterface                             ) {
                                // Removal needs both conditions: the instance is queued for
                                // evolution unset and the stored couple had an evolution binary;
                                // an instance queued for unset whose connection never had the
                                // interface is left as it is.
                                try {
                                    ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("Unset - removing the evolution interface on the effectivity rel ").
                                                      append(connectionPID).append(" of the instance ").append(instancePID).toString()); 
                                    
                                    mqlArgs    = new String[2];
                                    mqlArgs[0] = connectionPID ;
                                    mqlArgs[1] = "UnifiedEvolutionEffectivity";
                                    
                                    MqlUtil.mqlCommand(iContext,
                                                       kRemoveInterfaceOnConnectionCommand,
                                                       true,
                                                       mqlArgs);                                       
                                }
                                catch (Exception exception) {
                                    ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("Error while removing the evolution interface on the effectivity rel ").
                                                      append(connectionPID).append(" of the instance ").append(instancePID).toString());
                                    ConfigTrace.TraceOut("ConfigExpressionModeler"); 
                                    throw (new Exception ((new StringBuilder()).append("Error while removing the evolution interface on the effectivity rel ").
                                                          append(connectionPID).append(" of the instance ").append(instancePID).toString())); }                                
                            }
                        }//else

                        //-------------------------------------------
                        //  Variant management            
                        //-------------------------------------------                  
                        if(oExpressionData.variantExpressionBinary != null &&
                           !oExpressionData.variantExpressionBinary.isEmpty())  {

                            // add interface on connection
                            if (!availableVariantInterface) {
                                // Apply all parameters to MQL command and execute it
                                try
                                {       
                                    // As for evolution, this add is reached only when the stored
                                    // couple had no variant binary, on the connection found or
                                    // created above.
                                    mqlArgs    = new String[2];
                                    mqlArgs[0] = connectionPID ;
                                    mqlArgs[1] = "UnifiedVariantEffectivity";
                                    
                                    MqlUtil.mqlCommand(iContext,
                                                       kAddInterfaceOnConnectionCommand,
                                                       true,
                                                       mqlArgs);                                                       
                                }
                                catch (Exception exception)
                                {
                                    ConfigTrace.Trace("ConfigExpressionModeler","Error while adding the variant interface on the effectivity rel " + connectionPID + " of the instance " + instancePID); 
                                    ConfigTrace.TraceOut("ConfigExpressionModeler"); 
                                    throw (new Exception ((new StringBuilder()).append("Error while adding the variant interface on the effectivity rel ").append(connectionPID).append(" of the instance ").append(instancePID).toString()));  }                                  
                            }

                            // set variant attributes (on relationship)                  
                            try {
                                // Apply all parameters to MQL command and execute it
                                String commaSeparatedValues = ConfigUtil.joinList( oExpressionData.variant_listOfOrderedCriteriaUUID, ",");  
                                ConfigTrace.Trace("ConfigExpressionModeler"," - UnifiedVariantEffectivity.ModelPID               : "+  oExpressionData.modelPID                           );
                                ConfigTrace.Trace("ConfigExpressionModeler"," - UnifiedVariantEffectivity.VariantExprBinary      : "+  oExpressionData.variantExpressionBinary              );
                                ConfigTrace.Trace("ConfigExpressionModeler"," - UnifiedVariantEffectivity.VariantOrderedCriteria : "+  commaSeparatedValues      );

                                // The variant branch sets addedOnModelPID from the same modelPID
                                // field the evolution branch used; the model family PID is set
                                // only by the evolution branch.
                                addedOnModelPID = oExpressionData.modelPID;
                                modifiedExprBinary_variant = oExpressionData.variantExpressionBinary                             ;
                                modifiedCriteriaList_variant = commaSeparatedValues                         ;
                                
                                // Unlike the evolution context, ModelPID is written directly from
                                // modelPID, with no choice between sources.
                                mqlArgs = new String[] {connectionPID,                                      
                                                        "UnifiedVariantEffectivity.ModelPID"                             ,
                                                        oExpressionData.modelPID                          ,           
                                                        "UnifiedVariantEffectivity.VariantExprBinary"                           ,                                             
                                                        oExpressionData.variantExpressionBinary                           ,                                           
                                                        "UnifiedVariantEffectivity.VariantOrderedCriteria"              ,
                                                        commaSeparatedValues}                                    ;                                               
                                MqlUtil.mqlCommand(iContext,
                                                   kModifyEffectivityAttributesOnConnectionCommand1,
                                                   mqlArgs);                                               
                            }
                            catch (Exception exception)
                            {
                                ConfigTrace.Trace("ConfigExpressionModeler","Error while setting variant attributes on the effectivity rel " + connectionPID + " of the instance " + instancePID);
                                ConfigTrace.TraceOut("ConfigExpressionModeler"); 
                                throw (new Exception ((new StringBuilder()).append("Error while setting variant attributes on the effectivity rel ").append(connectionPID).append(" of the instance ").append(instancePID).toString()));  }  
                        }//if (variantExpressionBinary != null && !variantExpressionBinary.isEmpty())

                        /** in case of "unset", the variant expression data is not set.*/
                        else
                        {
                            /* if instance is still in the list of instances to unset variant portion of the couple,
                            * then remove the interface
                            */
                            if(setOfInstancesVariantToUnset.contains(instancePID) &&
                               availableVariantInterface                             ) {
                                // Mirrors the evolution unset: the variant interface is removed
                                // only for instances in setOfInstancesVariantToUnset whose stored
                                // couple had a non-empty variant binary.
                                try {
                                    ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("Unset - removing the variant interface on the effectivity rel ").
                                                      append(connectionPID).append(" of the instance ").append(instancePID).toString()); 
                                    
                                    mqlArgs    = new String[2];
                                    mqlArgs[0] = connectionPID ;
                                    mqlArgs[1] = "UnifiedVariantEffectivity";
                                    
                                    MqlUtil.mqlCommand(iContext,
                                                       kRemoveInterfaceOnConnectionCommand,
                                                       true,
                                                       mqlArgs);                                                       
                                }
                                catch (Exception exception) {
                                    ConfigTrace.Trace("ConfigExpressionModeler",(new StringBuilder()).append("Error while removing the variant interface on the effectivity rel ").
                                                      append(connectionPID).append(" of the instance ").append(instancePID).toString());
                                    ConfigTrace.TraceOut("ConfigExpressionModeler"); 
                                    throw (new Exception ((new StringBuilder()).append("Error while removing the variant interface on the effectivity rel ").
                                                          append(connectionPID).append(" of the instance ").append(instancePID).toString())); }                                
                            }
                        }

                        ConfigTrace.Trace("ConfigExpressionModeler","done"); 
                        // The cached couple is replaced by one built from this iteration's values;
                        // a domain not written in this pass, including an unset one, is stored
                        // with null binary and criteria values.
                        oInstanceData.addCouple(coupleID, 
                                                new ConfigUnifiedEffectivitiesCoupleData(connectionPID          ,  
                                                                                         addedOnModelPID        ,  
                                                                                         addedOnModelFamilyPID  ,
                                                                                         coupleID                ,
                                                          modifiedExprBinary_evolution  ,
                                                         modifiedExprBinary_variant    ,
                                                  
                                                          modifiedCriteriaList_evolution, 
                                                          modifiedCriteriaList_variant)   );                      
                        // The couple-to-connection mapping receives the PID found or created, so a
                        // later save through the same object reuses this connection instead of
                        // creating another.
                        oInstanceData.addCoupleToRelPID(coupleID, connectionPID);
                    }//for (int j=0; j<coupleSize; j++)
                }//for (int i=0; i<couples; i++) 
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler"); 
    }    
}
