/*
 * Runs a variant-only effectivity consistency check: for each pending instance it checks each
 * option the instance's compiled form uses against the filter of each model version in the
 * instance's config context, and reports the option when it is not included. analyze runs its
 * steps in a fixed order: report instances without effectivity, load the model version filters,
 * group instances under their first config context model, gather the options each instance uses
 * and load their compiled forms, then check every option and model version pair. Each step reads
 * the caches the steps before it filled, so the order matters. The checks stop early once
 * shouldStopAnalysis returns true, and the outcome and consistent instances are reported either
 * way.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.List;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfigEffConsistencyVarOnlyAnalyzer extends ConfigAbstractEffConsistencyAnalyzer {
    
    /**
     * Trace channel name passed to every ConfigTrace call in this class.
     */
    private static final String LOGGER = "CFG_NAVSERVICES_TRACES";
	
    // --- Cache Structures ---
	private IConfigPrivateNavListOfFilterables filterables;
	
    /**
     * Model version PID to filter compiled form; filled before grouping and read in
     * analyzeInstance. A model version the loader did not return maps to null.
     */
    private Map<String, String> modelVersionPIDsToFilterCompiledForms = new HashMap<>();
    /**
     * Instances grouped under their model; performAnalysis walks this map, so instances are
     * checked model by model.
     */
    private Map<String, DataPerModel> modelPIDsToData             = new HashMap<>();
    private Map<String, DataPerOption> optionPIDsToData           = new HashMap<>();
    
    private class DataPerModel {
        private String modelPID;
        private Map<String, DataPerInstance> instancesUsingThisModel_PIDsToData = new HashMap<>();
        
        private DataPerModel ( String modelPID ) {
            this.modelPID = modelPID;
        }
    }
    
    /**
     * usedModelVersionPIDs comes from the instance config context and usedOptionPIDs from its
     * compiled form; together they give the pairs checked in analyzeInstance.
     */
    private class DataPerInstance {
        private String instancePID;
        private Set<String> usedModelVersionPIDs = new HashSet<>();
        private Set<String> usedOptionPIDs = new HashSet<>();
        
        private DataPerInstance ( String instancePID ) {
            this.instancePID = instancePID;
        }
    }
    
    private class DataPerOption {
        private String optionPID;
        private String compiledForm;
        
        public DataPerOption( String optPID ) {
            this.optionPID = optPID;
        }
    }
    
    
    
    
    // --- Main methods ---
    ConfigEffConsistencyVarOnlyAnalyzer(Context ctx, Map<String, String> pidsToCompiledFormsInstance, IConfigExpressionServices.CfgExpressionView pExpressionView, boolean analyzeInstancesWithEvolution, IConfigPrivateNavListOfFilterables filterables ) throws Exception {
        super (ctx, pidsToCompiledFormsInstance, pExpressionView, analyzeInstancesWithEvolution);
        // Kept for the load steps, which read it only after construction.
        this.filterables = filterables;
    }
    
    @Override
    IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis analyze() throws Exception {
        
        ConfigTrace.TraceIn(LOGGER, "analyze");
        ConfigTrace.Trace(LOGGER, "Starting a variant-only analysis on " + instancePIDsYetToAnalyze.size() + " instances");
        
        // 0. Reporting the instances without effectivity
        reportConsistentInstWithoutEff();
        
        // 1. Grouping the data
        loadModelVersionFilterCompiledForms();
        // Must run before loadUsedOptionsData, which only visits models and instances already in
        // modelPIDsToData.
        setModelsAndInstancesData();
        
        // 2. Retrieving the Option compiled forms for each instance
        loadUsedOptionsData(); 
        
        // 3. Performing the analysis itself, instance by instance
        performAnalysis();
        
        
        ConfigTrace.TraceOut(LOGGER);
        // The result holds whatever the report calls recorded, including a partial run that
        // stopped early.
        return analysis;
    }
    
    
    
    // --- Core methods ---
    
    private void loadModelVersionFilterCompiledForms() throws MatrixException {
        ConfigTrace.TraceIn(LOGGER, "loadModelVersionFilterCompiledForms");
        // Set of the model version PIDs used by pending instances, so each filter is loaded once
        // even when instances share a model version; instances in filterables that are not pending
        // are skipped.
        Set<String> usedModelVersionPIDs = filterables.getListOfERInstances().values().stream()
                .filter( id -> instancePIDsYetToAnalyze.contains( id.instancePID ) )
                .map(  id -> id.instanceConfigContextModelVersions ).flatMap( List::stream )
                .collect( Collectors.toSet() ); 
        
        // putAll merges with what is already cached.
        modelVersionPIDsToFilterCompiledForms.putAll( dataLoader.loadMVFilterCompiledFormsFromMVs(usedModelVersionPIDs) );
        ConfigTrace.TraceOut(LOGGER);
    }
    
    private void setModelsAndInstancesData() {
        ConfigTrace.TraceIn(LOGGER, "setModelsAndInstancesData");
        
        for (String instancePID : instancePIDsYetToAnalyze) {
        	ConfigNavListOfERInstanceData instance = filterables.getListOfERInstances().get(instancePID);
        	
            // Only the first config context is taken as the instance's model; an empty context
            // list makes get(0) throw.
            String modelPID = instance.instanceConfigContexts.get(0);
            
            StringList usedMVPIDs = instance.instanceConfigContextModelVersions;
            // Creates the model and instance entries on first use and adds the model version PIDs
            // to a set, so duplicates collapse.
            modelPIDsToData.computeIfAbsent( modelPID, k -> new DataPerModel(k) ).instancesUsingThisModel_PIDsToData.computeIfAbsent( instancePID, k -> new DataPerInstance(k) ).usedModelVersionPIDs.addAll( usedMVPIDs );
        }
        
        ConfigTrace.TraceOut(LOGGER);
    }
    
    
    private void loadUsedOptionsData() throws Exception{
        ConfigTrace.TraceIn(LOGGER, "loadUsedOptionsData" );
        readUsedOptionPIDsFromInstCompiledForms();
        loadOptionCompiledForms();
        ConfigTrace.TraceOut(LOGGER);
    }
    
    private void readUsedOptionPIDsFromInstCompiledForms()throws Exception{
        
        ConfigTrace.TraceIn(LOGGER, "readUsedOptionPIDsFromInstCompiledForms");
        for ( Entry<String, DataPerModel> entry : modelPIDsToData.entrySet() ) {
            Set<String> instancesUsingThisModelPIDs = entry.getValue().instancesUsingThisModel_PIDsToData.keySet();
            // Fetches the compiled forms of only this model's instances, so options are read per
            // model.
            Map<String, String> pidsToCompiledForms = dataBundle.getSpecificInstancePIDsToCompiledForms( instancesUsingThisModelPIDs );
            String modelPID = entry.getKey();
            setUsedOptionsPerInstance( modelPID, getUsedOptionsPerInstance(modelPID, pidsToCompiledForms) );
        }
        ConfigTrace.TraceOut(LOGGER);
    }
    
    /**
     * Merges option PIDs into the existing sets and creates missing model or instance entries
     * instead of failing.
     */
    private void setUsedOptionsPerInstance( String modelPID, Map<String, Set<String>> instPIDsToUsedOptPIDs) {
        DataPerModel perModDat = modelPIDsToData.computeIfAbsent( modelPID, k -> new DataPerModel(k) );
        for ( Entry<String, Set<String>> entry : instPIDsToUsedOptPIDs.entrySet() ) {
            perModDat.instancesUsingThisModel_PIDsToData.computeIfAbsent( entry.getKey(), k -> new DataPerInstance(k) ).usedOptionPIDs.addAll( entry.getValue() );
        }
    }
    
    private void loadOptionCompiledForms() throws MatrixException {
        
        ConfigTrace.TraceIn(LOGGER, "loadOptionCompiledForms");
        // Union of the options of all instances and models, so the loader gets each option PID
        // once, e.g. I1:{O1,O2} and I2:{O2} give {O1,O2}.
        Set<String> usedOptionPIDs = new HashSet<>();
        for ( DataPerModel perModData : modelPIDsToData.values() ) {
            usedOptionPIDs.addAll( 
                    perModData.instancesUsingThisModel_PIDsToData.values().stream()
                            .map( perInstData -> perInstData.usedOptionPIDs )
                            .flatMap( Collection::stream )
                            .collect( Collectors.toSet() )
                    );
        }
        setOptionCompiledForms( dataLoader.loadOptionsCompiledForm( usedOptionPIDs ) );
        ConfigTrace.TraceOut(LOGGER);
    }
    
    private void setOptionCompiledForms( Map<String, String> optPIDsToCompiledForms ) {
        
        for ( Entry<String, String> entry : optPIDsToCompiledForms.entrySet() ) {
            // A later value for the same option PID overwrites the compiled form.
            optionPIDsToData.computeIfAbsent( entry.getKey(), optPID -> new DataPerOption(optPID) ).compiledForm = entry.getValue();
        }
    }
    
    
    private void performAnalysis() throws Exception {
        
        ConfigTrace.TraceIn(LOGGER, "performAnalysis");
        
        // The labeled break leaves both loops at once; the reports after the loops still run on
        // the partial results.
        models:
        for ( DataPerModel perModDat : modelPIDsToData.values() ) {
            
            for ( DataPerInstance perInstDat : perModDat.instancesUsingThisModel_PIDsToData.values() ) {
                String instancePID = perInstDat.instancePID;
                // Used only in the traces here; analyzeInstance does not take the compiled form.
                String instCompiledForm = instancePIDsToCompiledForms.get(instancePID);
                ConfigTrace.Trace( LOGGER, "Analyzing instance PID: " + instancePID + " for the Model: " + perModDat.modelPID );
                ConfigTrace.Trace( LOGGER, "Instance compiled form: " + instCompiledForm );
                ConfigTrace.Trace( LOGGER, "Option used size: " + perInstDat.usedOptionPIDs.size() );
                analyzeInstance(perModDat, perInstDat);
                if( shouldStopAnalysis() ) {break models;}
            }
        }
        reportAnalysisOutcome();
        reportConsistentInstances();
        ConfigTrace.TraceOut( LOGGER );
    }
    
    private void analyzeInstance( DataPerModel perModDat, DataPerInstance perInstDat) throws Exception {
        
        ConfigTrace.TraceIn(LOGGER, "analyzeInstance");
        
        options:
        for ( String optPID : perInstDat.usedOptionPIDs ) {
            // Relies on loadOptionCompiledForms having stored an entry for every used option.
            String optCompiledForm = optionPIDsToData.get(optPID).compiledForm;
            ConfigTrace.Trace( LOGGER, "Option compiled form: " + optCompiledForm );
            // The inclusion API takes a map of PID to compiled form, so each option is sent alone
            // and its result can be tied to it.
            Map<String, String> mapTmp = new HashMap<>();
            mapTmp.put( optPID, optCompiledForm );
            
            for ( String mvPID : perInstDat.usedModelVersionPIDs ) {
                ConfigTrace.Trace( LOGGER, "We will perform isFilterIncludedIn with the Model Version PID: " + mvPID + " filter compiled form" );
                String mvFilterCompiledForm = modelVersionPIDsToFilterCompiledForms.get(mvPID);
                ConfigTrace.Trace( LOGGER, "Model Version filter compiled form: " + mvFilterCompiledForm );
                
                // A new map for each model version, so results from one model version do not carry
                // into the next.
                Map<String, IConfigExpressionAnalysisServices.CfgInclusion> pidToInclusionRes = new HashMap<>();
                ConfigTrace.Trace( LOGGER, "Using the isFilterIncludedIn API" );
                ConfigTrace.Trace( LOGGER, "Option compiled form    should include    the Model Version filter" );
                // Fills pidToInclusionRes with one inclusion verdict per PID in mapTmp, here only
                // the current option.
                configExpressionAnalysisServices.isFilterIncludedIn( mvFilterCompiledForm, mapTmp, pidToInclusionRes );
                
                // Any verdict other than Cfg_Included is an inconsistency. An empty result map
                // passes, since allMatch on an empty stream is true. The report is made per
                // failing model version, so one option can be reported several times for the same
                // instance.
                if ( ! ( pidToInclusionRes.values().stream().allMatch( inclusion -> inclusion == IConfigExpressionAnalysisServices.CfgInclusion.Cfg_Included ) ) ) {
                    reportInconsistency( perModDat.modelPID, perInstDat.instancePID, optPID);
                }
                // Skips the remaining model versions and options of this instance; performAnalysis
                // checks again right after and stops the outer loops.
                if( shouldStopAnalysis() ) {break options;}
            }
        }
        
        ConfigTrace.TraceOut(LOGGER);
    }


}
