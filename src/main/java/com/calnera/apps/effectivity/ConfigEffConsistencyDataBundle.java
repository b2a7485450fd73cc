/*
 * Holds the per-instance, per-model and per-option data for an effectivity consistency analysis,
 * with every map keyed by a physical ID string. init fills the instance data and the pending set
 * from the instance compiled forms. Once instancePIDsToUsedModelPIDs holds entries,
 * fillModelPIDsToInstancePIDs builds the reverse index from it. The query methods read only
 * pending instances, and that set shrinks through setInstanceAsAnalyzed, so the same query returns
 * less as analysis goes on. setEvolCritFilterCompiledForms writes filter binaries into ModelData
 * entries that must already be in modelPIDsToData.
 */
package com.calnera.apps.effectivity;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigFilteringServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.calnera.apps.effectivity.ConfigEffConsistencyAnalysisDataLoader.EvolCritDBData;
import com.calnera.apps.effectivity.ConfigEffConsistencyAnalysisDataLoader.FilterTypeToLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class ConfigEffConsistencyDataBundle {
    
    /**
     * Trace channel name passed to every ConfigTrace call in this class.
     */
    private static final String LOGGER = "CFG_NAVSERVICES_TRACES";

    
    /**
     * Forward index from instance PID to the PIDs of the models it uses;
     * fillModelPIDsToInstancePIDs reads it, so it must be filled before that call.
     */
    Map<String, Set<String>>    instancePIDsToUsedModelPIDs   = new HashMap<>();
    Map<String, Set<String>>    usedModelPIDsToInstancePIDs    = new HashMap<>();

    Map<String, ModelData>      modelPIDsToData               = new HashMap<>();
    Map<String, InstanceData>   instancePIDsToData            = new HashMap<>();
    Map<String, OptionData>     optionPIDsToData             = new HashMap<>();
    
    /**
     * Instances not yet marked as analyzed: init adds them and setInstanceAsAnalyzed removes them;
     * every instance query below filters through this set.
     */
    Set<String> instancePIDsYetToAnalyze = new HashSet<>();
    
    
    /**
     * Each key becomes pending and gets a fresh InstanceData holding its compiled form; a second
     * call with the same PID replaces that InstanceData, dropping its domains, criteria and used
     * options.
     */
    void init (Map<String, String> pidsToCompiledFormsInstance) {
        instancePIDsYetToAnalyze.addAll( pidsToCompiledFormsInstance.keySet() );
        for ( Entry<String, String> entry : pidsToCompiledFormsInstance.entrySet()) {
            String instancePID  = entry.getKey();
            String compiledForm = entry.getValue();
            instancePIDsToData.put( instancePID, new InstanceData(instancePID, compiledForm) );
        }
    }
    /**
     * Inverts the forward index, e.g. {I1:{M1,M2}, I2:{M1}} gives {M1:{I1,I2}, M2:{I1}}; the
     * values are sets, so calling it twice adds no duplicates.
     */
    void fillModelPIDsToInstancePIDs() {
        for ( Entry<String, Set<String>> instToModels : instancePIDsToUsedModelPIDs.entrySet() ) {
            for ( String modelPID : instToModels.getValue() ) {
                usedModelPIDsToInstancePIDs.computeIfAbsent(modelPID, k -> new HashSet<>()).add(instToModels.getKey());
            }
        }
    }
    
    
    /**
     * Copy of the reverse index limited to pending instances; a model whose instances are all
     * analyzed is left out, e.g. M1:{I1,I2} with I1 analyzed gives M1:{I2}.
     */
    Map<String, Set<String>> getUsedModelPIDsToInstancesYetToAnalyze(){
        Map<String, Set<String>> res = new HashMap<>();
        for ( Entry<String, Set<String>> entry : usedModelPIDsToInstancePIDs.entrySet() ) {
            Set<String> tmpSet = entry.getValue().stream().filter( id -> instancePIDsYetToAnalyze.contains(id) ).collect(toSet());
            if( !tmpSet.isEmpty() ) {
                res.put(entry.getKey(), tmpSet);
            }
        }
        return res;
    }
    
    /**
     * Order follows HashSet iteration, so it is not stable between runs.
     */
    List<InstanceData> getInstancesYetToAnalyze(){
        return instancePIDsYetToAnalyze.stream().map( pid -> instancePIDsToData.get(pid) ).collect(toList());
    }
    
    /**
     * An instance "has evolution" when its domains include CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
     * these four queries split the pending instances on that test.
     */
    List<InstanceData> getInstancesWithoutEvolution () {
        return getInstancesYetToAnalyze().stream().filter( id -> ! id.hasEvolution() ).collect(toList());
    }
    /**
     * Keeps only pending instances whose physicalid is in instPIDs; PIDs in instPIDs that are not
     * pending are ignored.
     */
    List<InstanceData> getInstancesWithoutEvolutionIn (Set<String> instPIDs) {
        return getInstancesYetToAnalyze().stream().filter( id -> instPIDs.contains(id.physicalid) ).filter( id -> ! id.hasEvolution() ).collect(toList());
    }
    List<InstanceData> getInstancesWithEvolution () {
        return getInstancesYetToAnalyze().stream().filter( id -> id.hasEvolution() ).collect(toList());
    }
    List<InstanceData> getInstancesWithEvolutionIn (Set<String> instPIDs) {
        return getInstancesYetToAnalyze().stream().filter( id -> instPIDs.contains(id.physicalid) ).filter( id -> id.hasEvolution() ).collect(toList());
    }
    
    /**
     * For one model, maps each option PID to the instances in instPIDs that use it, e.g. I1 using
     * {O1,O2} and I2 using {O1} gives {O1:{I1,I2}, O2:{I1}}. An instance with no entry for the
     * model adds nothing. Every PID in instPIDs must have InstanceData.
     */
    Map<String, Set<String>> getOptPIDsToInstPIDsUsingOptPerModel(String modelPID, Set<String> instPIDs){
        Map<String, Set<String>> res = new HashMap<>();
        for ( String ip : instPIDs ) {
            Set<String> usedOptPIDs = instancePIDsToData.get(ip).modelPIDsToUsedOptions.getOrDefault(modelPID, new HashSet<>(0));
            ConfigTrace.Trace( LOGGER, "Instance PID: " + ip + " is using " + usedOptPIDs.size() + " options from the Model PID: " + modelPID );
            for (String optPID : usedOptPIDs) {
                res.computeIfAbsent(optPID, k -> new HashSet<>()).add(ip);
            }
        }
        return res;
    }
    
    /**
     * Every PID in instPIDs must have InstanceData; the value is the compiled form given to init.
     */
    Map<String, String> getSpecificInstancePIDsToCompiledForms( Set<String> instPIDs ){
        Map<String, String> res = new HashMap<>();
        for ( String ip : instPIDs ) {
            res.put( ip, instancePIDsToData.get(ip).compiledForm );
        }
        return res;
    }
    
    
    /**
     * Creates a fresh OptionData per entry, so an existing entry for the same PID is replaced and
     * its domains are lost.
     */
    void setOptionCompiledForms (Map<String, String> pidsToCompiledFormsOpt) {
        for ( Entry<String, String> entry : pidsToCompiledFormsOpt.entrySet()) {
            String optionPID    = entry.getKey();
            String compiledForm = entry.getValue();
            OptionData od = new OptionData(optionPID, compiledForm);
            optionPIDsToData.put(optionPID, od);
        }
    }
    
    /**
     * Every model PID key must already have ModelData. MODEL_VERSIONS filters are stored as given,
     * MANUF_PLANS filters are converted first, and any other filter type is skipped. The filtering
     * service is fetched once, before the loop.
     */
    void setEvolCritFilterCompiledForms(Map<String, List<EvolCritDBData>> modelPIDsToEvolCritDBData) throws Exception {
        
        IConfigFilteringServices filteringAPI = ConfigServicesToolbox.getFilteringServices(null);
        
        for( Map.Entry<String, List<EvolCritDBData>> entry : modelPIDsToEvolCritDBData.entrySet() ) {
            
            String modelPid = entry.getKey();
            ConfigTrace.Trace(LOGGER, "Filling the evolution criteria of the model " + modelPid);
            
            ModelData modelDataToFill = modelPIDsToData.get(modelPid);
            
            for(EvolCritDBData evolCritDbData : entry.getValue() ) {
                ConfigTrace.Trace(LOGGER, "Evolution criterion data: " + evolCritDbData.pid + " " + evolCritDbData.filterType + " " + evolCritDbData.filter );
                if(evolCritDbData.filterType == FilterTypeToLoad.MODEL_VERSIONS ) {
                    modelDataToFill.modelVersionPIDsToFilterBinaries.put(evolCritDbData.pid, evolCritDbData.filter);
                }
                else if(evolCritDbData.filterType == FilterTypeToLoad.MANUF_PLANS ) {
                    // The Manufacturing Plan binary is recomputed in 150% mode
                    String recomputedMPFilter = filteringAPI.get150FilterFromStrictCompiledBinary( evolCritDbData.filter );
                    ConfigTrace.Trace(LOGGER,"We have recomputed the MP filter binary to put it in 150% mode: " + recomputedMPFilter);
                    modelDataToFill.manufPlanPIDsToFilterBinaries.put(evolCritDbData.pid, recomputedMPFilter);
                }
            }
        }
    }
    
    /**
     * Removing a PID that is not pending has no effect.
     */
    void setInstanceAsAnalyzed(String instPID) {
        instancePIDsYetToAnalyze.remove(instPID);
    }
    
    /* --- Inner classes --- */
    
    static class ModelData{
        String physicalid;
        /**
         * Model version PID to filter binary, stored unchanged.
         */
        Map<String, String> modelVersionPIDsToFilterBinaries = new HashMap<>();
        /**
         * Manufacturing plan PID to filter binary, already converted to 150% mode.
         */
        Map<String, String> manufPlanPIDsToFilterBinaries = new HashMap<>();
        Map<String, String> manufPlanPIDsToAllocatedMVPIDs = new HashMap<>();
        
        ModelData(String physicalid){
            this.physicalid = physicalid;
        }
    }
    
    static class OptionData{
        String physicalid;
        String compiledForm;
        /**
         * Starts empty, so isAllocatedToAnyMV is false until domains are added.
         */
        Set<CfgDomain> domains = new HashSet<>(0);
        
        OptionData(String physicalid, String compiledForm){
            this.physicalid = physicalid;
            this.compiledForm = compiledForm;
        }
        
        /**
         * True only when the domains include CFG_DOMAIN_CONFIG_CHANGE.
         */
        boolean isAllocatedToAnyMV() {
            return this.domains.contains( CfgDomain.CFG_DOMAIN_CONFIG_CHANGE );
        }
    }
    
    static class InstanceData{
        String physicalid;
        String compiledForm;
        /**
         * Domains found in the instance effectivity; hasEvolution and hasVariant test it.
         */
        Set<CfgDomain> domainsInEffectivity = new HashSet<>(0);
        /**
         * Criteria found in the effectivity; hasManufPlan and hasModelVersion test it.
         */
        List<Criteria> criteriaInEffectivity = new ArrayList<>(0);
        
        /**
         * Model PID to the option PIDs this instance uses from that model;
         * getOptPIDsToInstPIDsUsingOptPerModel reads it.
         */
        Map<String, Set<String>> modelPIDsToUsedOptions = new HashMap<>();
        
        InstanceData(String physicalid, String compiledForm){
            this.physicalid = physicalid;
            this.compiledForm = compiledForm;
        }
        
        boolean hasEvolution() {
            return domainsInEffectivity.contains( CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION );
        }
        
        boolean hasVariant() {
            return domainsInEffectivity.contains( CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT );
        }
        
        boolean hasManufPlan() {
            return criteriaInEffectivity.contains( Criteria.MANUFACTURING_PLANS );
        }
        
        boolean hasModelVersion() {
            // Model versions are detected through the STATES criterion.
            return criteriaInEffectivity.contains( Criteria.STATES );
        }
    }


}
