/*
 * Manages the unified effectivities attached to a list of instance connections. It can remove them
 * entirely or for one domain, report which domains and criteria types are set, detect frozen
 * evolution criteria, reject a change action, and find change stacks in which two given changes
 * both act. Most operations first call readData to fill the inherited mapOfInstanceData and
 * mapOfReferenceData. They then gather each instance's effectivity binaries along with the
 * criteria UUIDs and model or family PIDs those binaries use, and call computeExpressionContext
 * with them. Writes go through checkCanSetNewExpression first, which throws when the immutability
 * analyzer refuses the change, before saveEffectivities or unsetEffectivity modify anything. The
 * remaining methods split, copy or paste the in-memory instance data between list objects.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * 
 * Class to manipulate the effectivities of the unified effectivities case
 *
 */
public class ConfigUnifiedEffectivitiesImpl extends ConfigUnifiedEffectivitiesSave {

    /**
     * Trace channel used by every ConfigTrace call in this class. Each public method opens with
     * TraceIn on it and calls TraceOut on every exit path, including just before rethrowing, so
     * the trace nesting stays balanced even when a method fails.
     */
    private static final String LOGGER = "ConfigExpressionModeler";

    /**
     * Delegates all setup from the context and connections to the superclass; this body only emits
     * the trace pair.
     */
    public ConfigUnifiedEffectivitiesImpl(Context i_context, List<INavBusConnection> i_listOfINavBusConnections) throws Exception {
        super(i_context, i_listOfINavBusConnections);
        ConfigTrace.TraceIn(LOGGER, "ConfigUnifiedEffectivitiesImpl");
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Creates an empty list with no connections. split and deepCopyOfList build their result with
     * it and then fill its inherited maps and sets by direct field access.
     */
    public ConfigUnifiedEffectivitiesImpl() throws Exception {
        ConfigTrace.TraceIn(LOGGER, "ConfigUnifiedEffectivitiesImpl");
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Removes the whole effectivity from every instance in the list and returns per-instance
     * status maps as built by unsetEffectivity. All instances with binaries are first checked
     * together against frozen criteria, each paired with a null new effectivity. A single refusal
     * therefore throws before any connection is modified.
     */
    public Map<String, Map<String,String>> unsetEffectivities(Context i_context) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "unsetEffectivities");
        //TODO might be reduced to a domain to improve performances
        readData(i_context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);

        Map<String,Map<String,String>> rCfgReturnMap = new HashMap<>();

        try {
            Map<String, String> mapOfInstanceNameToUnset = new HashMap<>();
            Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfEffectivityDataToUnset = new HashMap<>();
            // Same keys as the old-effectivity map but with every value null; a null new
            // effectivity stands for removal when old and new data are compared by
            // checkCanSetNewExpression.
            Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfEffectivityDataNullToChack = new HashMap<>();
            // Model PIDs, or the cross-revision family PID of an entry that has no model PID,
            // whose dictionaries computeExpressionContext is asked to load for the check.
            Set<String> setOfModelOrFamilyPID = new HashSet<>();
            List<IConfigExpressionServices.ExpressionCfgData> listOfExpressionCfgDataActual = new ArrayList<>();
            Iterator<Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData>> iterator = mapOfInstanceData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> pair = iterator.next();
                String instancePID = pair.getKey();
                ConfigUnifiedEffectivitiesInstanceData instanceData = pair.getValue();
                IConfigEngineEffectivityServices.EffectivityCfgData effectivityCfgDataOld = instanceData.getBinaries();
                // Instances without binaries take no part in the frozen-criteria check, but they
                // are still passed to unsetEffectivity in the final loop and receive whatever
                // status it reports.
                if (effectivityCfgDataOld == null) {
                    continue;
                }
                mapOfInstanceNameToUnset.put(instancePID, instanceData.getInstanceName());
                mapOfEffectivityDataToUnset.put(instancePID, effectivityCfgDataOld);
                mapOfEffectivityDataNullToChack.put(instancePID, null);

                // One ExpressionCfgData per instance collects the variant and evolution criteria
                // UUIDs and the model dictionaries of all its couple entries. The list keeps one
                // element per instance; entries from different instances are not merged.
                IConfigExpressionServices.ExpressionCfgData rExpressionCfgData = new IConfigExpressionServices.ExpressionCfgData();

                Iterator<List<IConfigEngineEffectivityServices.ExpressionData>> iter = instanceData.getBinaries().coupleToModelToExpressionData.iterator();
                while (iter.hasNext()) {
                    List<IConfigEngineEffectivityServices.ExpressionData> listOfExpressionData = iter.next();
                    for (IConfigEngineEffectivityServices.ExpressionData expressionData: listOfExpressionData) {
                        if (ConfigUtil.isNotNullAndNotEmpty(expressionData.variant_listOfOrderedCriteriaUUID)) {
                            rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(expressionData.variant_listOfOrderedCriteriaUUID);
                        }
                        if (ConfigUtil.isNotNullAndNotEmpty(expressionData.evolution_listOfOrderedCriteriaUUID)) {
                            rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(expressionData.evolution_listOfOrderedCriteriaUUID);
                        }
                        // A model PID takes precedence here: the family PID is collected only when
                        // the model PID is null or empty. The domain-specific methods below
                        // collect both PIDs independently instead.
                        if (ConfigUtil.isNotNullAndNotEmpty(expressionData.modelPID)) {
                            rExpressionCfgData.listOfOrderedCriteriaDictionaries.add(expressionData.modelPID);
                            setOfModelOrFamilyPID.add(expressionData.modelPID);
                        } else if (ConfigUtil.isNotNullAndNotEmpty(expressionData.xRevisionFamilyPID)) {
                            setOfModelOrFamilyPID.add(expressionData.xRevisionFamilyPID);
                        }
                    }
                }
                listOfExpressionCfgDataActual.add(rExpressionCfgData);
            }

            // When no instance has binaries, the dictionary load and the frozen check are skipped,
            // and the loop below only gathers per-instance statuses.
            if (!mapOfEffectivityDataToUnset.isEmpty()) {
                // check the frozen criteria before unsetting
               ConfigPartialLoaderUnifiedEffCriteriaMap rLoaderMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();
               // The loader map receives the instance names and the current effectivities, keyed
               // by instance PID, as its old data; no new data is set on it in this method.
               rLoaderMap.setOldInstanceData(mapOfInstanceNameToUnset, mapOfEffectivityDataToUnset);

               // The returned context is discarded. Any failure while building it propagates and
               // aborts the unset before the check or any database change.
               computeExpressionContext(i_context, false, false, null, setOfModelOrFamilyPID, rLoaderMap, listOfExpressionCfgDataActual, null);
               // Throws a CfgException when the analyzer refuses the removal, so no instance is
               // unset unless all of them pass together.
               checkCanSetNewExpression(i_context, mapOfEffectivityDataToUnset, mapOfEffectivityDataNullToChack);
            }
            // Unset by using unsetEffectivity
            for (String instancePID : mapOfInstanceData.keySet()) {
                // Each instance key is unset one at a time. Every call rereads the data and
                // returns a map keyed by its own PID, whose inner map is copied into the aggregate
                // result when present.
                Map<String, Map<String, String>> tempCfgReturnMap = this.unsetEffectivity(i_context, instancePID);
                Map<String, String> tempMap = tempCfgReturnMap.get(instancePID);
                if(tempMap != null) {
                    rCfgReturnMap.put(instancePID, tempMap);
                }
            }
        } catch (Exception eX) {
            // The exception is traced and rethrown unchanged; TraceOut is called here because the
            // normal TraceOut below is skipped on this path.
            ConfigTrace.Trace(LOGGER, "Error inside unsetEffectivities : " + eX);
            ConfigTrace.TraceOut(LOGGER);
            throw eX;
        }

        ConfigTrace.TraceOut(LOGGER);
        return rCfgReturnMap;
    }

    /*
     * Unset the effectivity of a given instance
     * Remove the effectivity interface from the connection and disconnect the related couples
     * Note : it only unsets the instance, does NOT apply the unsetEffectivityForDomain with the domain "config_change_evolution" to the related NavBus of the input instancePID 
     */
    @Override
    public Map<String, Map<String, String>> unsetEffectivity(Context i_context, String i_InstancePID) throws Exception {
        
        // Returns a map with exactly one key, i_InstancePID. Its inner map always carries a status
        // of Error, Success or Warning together with a message, so callers read the outcome from
        // the map instead of catching an exception for the not-found and no-effectivity cases.
        ConfigTrace.TraceIn(LOGGER, "unsetEffectivity");
        //TODO might be reduced to a domain to improve performances
        readData(i_context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
        
        Map<String, Map<String, String>> rCfgReturnMap = new HashMap<>();
        Map<String, String> tempMap = new HashMap<>();
        rCfgReturnMap.put(i_InstancePID, tempMap);
        
        // A PID unknown to the list yields an Error entry rather than an exception, and nothing is
        // written.
        ConfigUnifiedEffectivitiesInstanceData instanceData = mapOfInstanceData.get(i_InstancePID);
        
        if (instanceData == null) {
            ConfigTrace.Trace(LOGGER, "The instance " + i_InstancePID + " has not been found");
            tempMap.put("status", "Error");
            tempMap.put("message", "The instance " + i_InstancePID + " has not been found");
            
        } else { 
            if (instanceData.hasEffectivity()) {
                ConfigTrace.Trace(LOGGER, "The instance " + i_InstancePID + " has an effectivity, delete it");
                String fromConnectionId = i_InstancePID;
                // Parameterized MQL: $1, $2 and $3 are replaced by the array elements in order.
                // This modifies the connection whose id is the instance PID and removes its
                // UnifiedEffectivity interface, so the instance PID is used directly as the
                // connection id.
                String sCommand = "modify $1 $2 remove interface $3";
                MqlUtil.mqlCommand(i_context, sCommand, true, new String[] { "connection", fromConnectionId,
                        "UnifiedEffectivity" });
                // The couple relationships tied to the effectivity are disconnected after the
                // interface is removed. An empty set skips the call.
                Set<String> disconnectSet = instanceData.getCouplePIDs();
                if (disconnectSet.size() > 0) {
                    DomainRelationship.disconnect(i_context, disconnectSet.toArray(new String[] {}), false);
                }
                // The in-memory data is reset only after both database steps have succeeded. A
                // failure in either step propagates and leaves the instance data still showing its
                // effectivity.
                instanceData.unsetEffectivity();
                ConfigTrace.Trace(LOGGER, "   effectivity deleted");
                tempMap.put("status", "Success");
                tempMap.put("message", "The effectivity of instance " + i_InstancePID + " is deleted");
            } else {
                // Having no effectivity is reported as a Warning with a localized message; the
                // method still returns normally with the single entry.
                String strWarningMessage = ConfigErrorMessageService.getNLSErrorMessage(i_context,
                        "ExpressionStringResource", "Effectivity.Error.Unset.NoEffectivity",
                        "This instance doesn't have an effectivity, unset is useless");
                ConfigTrace.Trace(LOGGER, "This instance doesn't have an effectivity, unset is useless");
                tempMap.put("status", "Warning");
                tempMap.put("message", strWarningMessage);
            }
        }
        ConfigTrace.TraceOut(LOGGER);
        return rCfgReturnMap;
    }
    
    /*
     * Unset the input domain on the NavBus to be processed
     */
    @Override
    public Map<String, Map<String, String>> unsetEffectivitiesForDomain(Context i_context, IConfigExpressionServices.CfgDomain i_Domain)
            throws Exception {

        // Gives every instance an entry in the result and sorts instances into groups. Instances
        // whose only set domain is the requested one are unset fully; evolution ones are deferred
        // until the checks pass, and variant ones are unset at once. Instances with both domains
        // set have the requested domain removed by the engine and the remainder saved. All other
        // instances get a Warning or Error and are left untouched.
        ConfigTrace.TraceIn(LOGGER, "unsetEffectivitiesForDomain");
        //TODO might be reduced to a domain to improve performances
        readData(i_context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
        
        Map<String, Map<String, String>> rCfgReturnMap = new HashMap<>();

        try {
            ConfiguredOperationsTools uwuChange = new ConfiguredOperationsTools();
            // The change action of the current work-under context, if any. It decides whether
            // instances controlled by a change may be modified.
            Optional<String> changePID = uwuChange.getChangeActionPIDFromWorkUnder(i_context);
            // store the instances from mapOfInstanceData that have effectivity in only one
            // domain and should be unset
            // (the keys are the instances, the values their effectivity)
            Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfInstancesForCompleteUnset = new HashMap<>();
            // map of instances data to unset
            Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfInstancePIByEffData = new HashMap<>();
            // map of instances name to unset
            Map<String, String> mapOfInstancePIByName = new HashMap<>();
            // map of dictionaries to load
            Set<String> setOfModelOrFamilyPID = new HashSet<>();
            List<IConfigExpressionServices.ExpressionCfgData> listOfExpressionCfgData = new ArrayList<>();
            
            for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entry : mapOfInstanceData.entrySet()) {
                String iInstancePID = entry.getKey();
                ConfigUnifiedEffectivitiesInstanceData iInstanceData = entry.getValue();
                Map<String, String> tempMap = new HashMap<>();
                // The entry is registered before any check so that skipped instances still appear
                // in the result. Later branches either fill it or replace it with the map returned
                // by unsetEffectivity.
                rCfgReturnMap.put(iInstancePID, tempMap);
                if (iInstanceData == null) {
                    ConfigTrace.Trace(LOGGER, "The instance " + iInstancePID + " has not been found");
                    tempMap.put("status", "Error");
                    tempMap.put("message", "The instance " + iInstancePID + " has not been found");
                    continue;
                }
                // For a change-controlled instance, only the last entry of its comma-separated
                // impacting criteria is compared with the work-under change. Example: criteria
                // "CA1,CA2" with work-under CA2 proceeds, while work-under CA1, or no work-under
                // at all, gives a Warning and skips the instance.
                if (iInstanceData.isControlledByCA()) {
                    ConfigTrace.Trace(LOGGER, "The instance " + iInstancePID
                            + " is controlled by a Change (impacting criteria : "
                            + iInstanceData.getEffImpactingCrits() + " )");
                    if (changePID.isPresent()) {
                        ConfigTrace.Trace(LOGGER,
                                "   The Work Under Change defined : " + changePID.get());
                        List<String> aIList_effImpactingCrits = ConfigUtil
                                .split(iInstanceData.getEffImpactingCrits(), ",");
                        // the last modification must be performed with the change associated to the WU
                        // if the WU does not match, the instance is skipped
                        if (aIList_effImpactingCrits.get(aIList_effImpactingCrits.size() - 1).equals(changePID.get())) {
                            ConfigTrace.Trace(LOGGER,
                                    "   The last impacting criterion is the Change defined in the Work Under, we can perform the unset operation on this instance");
                        } else {
                            ConfigTrace.Trace(LOGGER,
                                    "   The last impacting criterion is not the Change defined in the Work Under, we must not unset this instance, so we ignore the operation on this instance");
                            tempMap.put("status", "Warning");
                            tempMap.put("message", "The instance " + iInstancePID
                                    + " is controlled by a Change and the last impacting criterion is not the Change defined in the Work Under");
                            continue;
                        }
                    } else {
                        ConfigTrace.Trace(LOGGER,
                                "   There is no Work Under Change defined, we must not unset this instance, so we ignore the operation on this instance");
                        tempMap.put("status", "Warning");
                        tempMap.put("message", "The instance " + iInstancePID
                                + " is controlled by a Change but there is no Work Under Change defined");
                        continue;
                    }
                }

                // Both domain binaries are read so the requested domain can be matched against
                // what is actually set. The single-domain cases are tested before the both-domains
                // case. If hasEffectivity is true but both binaries are null, no branch matches
                // and the instance's entry stays empty.
                if (iInstanceData.hasEffectivity()) {
                    ConfigTrace.Trace(LOGGER, "The instance " + iInstancePID
                            + " has an effectivity, check on which domain");
                    IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgDataEvolution = iInstanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                    IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgDataVariant = iInstanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    if ((iEffectivityCfgDataEvolution != null) && (iEffectivityCfgDataVariant == null)
                            && (i_Domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)) {
                        ConfigTrace.Trace(LOGGER,
                                "only the evolution domain is set, and the input is to unset it, so delete the effectivity");
                        // Evolution only, evolution requested: the instance is queued for a full
                        // unset that runs at the very end, after the frozen-criteria checks. Its
                        // entry stays empty until that unset replaces it.
                        mapOfInstancesForCompleteUnset.put(iInstanceData.getInstancePID(),
                                iEffectivityCfgDataEvolution);
                    } else if ((iEffectivityCfgDataEvolution == null) && (iEffectivityCfgDataVariant != null)
                            && (i_Domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
                        ConfigTrace.Trace(LOGGER,
                                "only the variant domain is set, and the input is to unset it, so delete the effectivity");
                        // Variant only, variant requested: unsetEffectivity runs immediately
                        // inside this loop without checkCanSetNewExpression, and its status
                        // replaces the placeholder. This unset has already been written if a later
                        // instance or check makes the method throw.
                        Map<String, Map<String, String>> tempCfgReturnMap = this.unsetEffectivity(i_context, iInstancePID);
                        tempMap = tempCfgReturnMap.get(iInstancePID);
                        if(tempMap != null) {
                            rCfgReturnMap.put(iInstancePID, tempMap);
                        }
                        continue;
                    } else if ((iEffectivityCfgDataEvolution != null) && (iEffectivityCfgDataVariant == null)
                            && (i_Domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
                        ConfigTrace.Trace(LOGGER,
                                "only the evolution domain is set, and the input is to unset the variant domain, nothing to do");
                        // Asking to unset a domain that is not set leaves the effectivity
                        // untouched and yields a Warning; the mirrored case below behaves the same
                        // way.
                        tempMap.put("status", "Warning");
                        tempMap.put("message", "only the evolution domain is set, and the input is to unset the variant domain, nothing to do");
                        continue;
                        // nothing to do, variant domain is already unset
                    } else if ((iEffectivityCfgDataEvolution == null) && (iEffectivityCfgDataVariant != null)
                            && (i_Domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)) {
                        ConfigTrace.Trace(LOGGER,
                                "only the variant domain is set, and the input is to unset the evolution domain, nothing to do");
                        tempMap.put("status", "Warning");
                        tempMap.put("message", "only the variant domain is set, and the input is to unset the evolution domain, nothing to do");
                        continue;
                        // nothing to do, evolution domain is already unset
                    } else if ((iEffectivityCfgDataEvolution != null) && (iEffectivityCfgDataVariant != null)) {
                        ConfigTrace.Trace(LOGGER, "the evolution and variants domain are set");
                        // With both domains set, the combined binaries are later passed to the
                        // engine, which removes only i_Domain. The PID is also recorded in the
                        // inherited evolution or variant unset set, chosen by i_Domain.
                        IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgDataAll = iInstanceData.getBinaries();
                        mapOfInstancePIByEffData.put(iInstancePID, iEffectivityCfgDataAll);
                        mapOfInstancePIByName.put(iInstancePID, iInstanceData.getInstanceName());
                        // update the collection of instances to unset for the purpose of instance
                        // immutability processing
                        // TODO : be careful if the "unset" and "set" occur concurrently
                        if (i_Domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
                            setOfInstancesEvolutionToUnset.add(iInstancePID);
                        } else {
                            setOfInstancesVariantToUnset.add(iInstancePID);
                        }

                        IConfigExpressionServices.ExpressionCfgData rExpressionCfgData = new IConfigExpressionServices.ExpressionCfgData();
                        // collect the criteria and dictionaries used by the effectivity
                        for (int i = 0; i < iEffectivityCfgDataAll.coupleToModelToExpressionData.size(); i++) {
                            List<IConfigEngineEffectivityServices.ExpressionData> iExpressionData = iEffectivityCfgDataAll.coupleToModelToExpressionData
                                    .get(i);
                            if (iExpressionData == null) {
                                continue;
                            }
                            for (int j = 0; j < iExpressionData.size(); j++) {
                                IConfigEngineEffectivityServices.ExpressionData iExpressionDataSingle = iExpressionData
                                        .get(j);
                                if (iExpressionDataSingle == null) {
                                    continue;
                                }
                                if ((iExpressionDataSingle.variant_listOfOrderedCriteriaUUID != null)
                                        && (iExpressionDataSingle.variant_listOfOrderedCriteriaUUID.size() > 0)) {
                                    rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                                }
                                if ((iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID != null)
                                        && (iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID.size() > 0)) {
                                    rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                                }
                                if ((iExpressionDataSingle.modelPID != null) && !iExpressionDataSingle.modelPID.isEmpty()) {
                                    rExpressionCfgData.listOfOrderedCriteriaDictionaries
                                            .add(iExpressionDataSingle.modelPID);
                                    setOfModelOrFamilyPID.add(iExpressionDataSingle.modelPID);
                                }
                                if ((iExpressionDataSingle.xRevisionFamilyPID != null)
                                        && !iExpressionDataSingle.xRevisionFamilyPID.isEmpty()) {
                                    setOfModelOrFamilyPID.add(iExpressionDataSingle.xRevisionFamilyPID);
                                }
                            }
                        }
                        listOfExpressionCfgData.add(rExpressionCfgData);
                        // Success is recorded before the engine runs. If the later check or save
                        // throws, the whole method throws and this map is never returned.
                        tempMap.put("status", "Success");
                        tempMap.put("message", "Domain " +  i_Domain + " is unset on instance " + iInstancePID);
                    }
                } else {
                    String strWarningMessage = ConfigErrorMessageService.getNLSErrorMessage(i_context,
                            "ExpressionStringResource", "Effectivity.Error.Unset.NoEffectivity",
                            "This instance doesn't have an effectivity, unset is useless");
                    ConfigTrace.Trace(LOGGER, "This instance doesn't have an effectivity, unset is useless");
                    tempMap.put("status", "Warning");
                    tempMap.put("message", strWarningMessage);
                }
            }
            // now   :
            // mapOfInstancePIByEffData contains instances with 2 domains set, on which we will only unset the domain
            // mapOfInstancesForCompleteUnset contains instances on which we will delete the only defined domain (unsetEffectivity)

            if (!mapOfInstancesForCompleteUnset.isEmpty() || !mapOfInstancePIByEffData.isEmpty()) {
                // Nothing is loaded or checked when no instance needs a full or partial unset. The
                // engine services are resolved from the XSD path obtained for the context.
                IConfigEngineEffectivityServices iEffectivityEngine = ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(i_context));

                ConfigPartialLoaderUnifiedEffCriteriaMap rLoaderMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();
                Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfEffToCheck = new HashMap<>();
                // The loader's old data holds both groups' effectivities keyed by instance PID.
                // The names come from mapOfInstancePIByName, which is filled only for the
                // both-domain group.
                mapOfEffToCheck.putAll(mapOfInstancesForCompleteUnset);
                mapOfEffToCheck.putAll(mapOfInstancePIByEffData);
                rLoaderMap.setOldInstanceData(mapOfInstancePIByName, mapOfEffToCheck);

                // Only the both-domain group contributed to listOfExpressionCfgData and
                // setOfModelOrFamilyPID; the context built here is the one handed to
                // unsetEffectivityOnDomain.
                IConfigExpressionServices.ExpressionContext iExpressionContext = computeExpressionContext(i_context,
                        false, false, null, setOfModelOrFamilyPID, rLoaderMap, listOfExpressionCfgData, null);

                // prepare map with new effectivity, which are NULL
                if (!mapOfInstancesForCompleteUnset.isEmpty()) {
                    // this is the part to completely unset the
                    // effectivities on instances having effectivity on only one domain
                    ConfigTrace.Trace(LOGGER, "there are " + mapOfInstancesForCompleteUnset.size() + " instances to unset and delete their effectivities");

                    // Each full-unset instance maps to a null new effectivity, which marks it as a
                    // removal in the frozen-criteria comparison.
                    Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfNewEffectivities = new HashMap<>();
                    for (String instanceID : mapOfInstancesForCompleteUnset.keySet()) {
                        mapOfNewEffectivities.put(instanceID, null);
                    }
                    try {
                        // The complete unsets are checked here and only committed after the
                        // both-domain group has been checked.
                        checkCanSetNewExpression(i_context, mapOfInstancesForCompleteUnset, mapOfNewEffectivities);
                    } catch (Exception e) {
                        throw e;
                    }
                }
                if (mapOfInstancePIByEffData.size() > 0) {
                    ConfigTrace.Trace(LOGGER, "there are " + mapOfInstancePIByEffData.size() + " instances to unset");
                    // The engine returns, for each instance, the effectivity left after removing
                    // i_Domain. A null value is skipped by the trace below but is still passed on
                    // to the check and the save.
                    Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfNewEffectivities = iEffectivityEngine
                            .unsetEffectivityOnDomain(iExpressionContext, mapOfInstancePIByEffData, i_Domain);
                    // Trace only: dumps each new effectivity's compiled form, impacting criteria,
                    // and per-couple binaries and criteria lists. Nothing in this loop changes the
                    // data.
                    for (String instanceID : mapOfNewEffectivities.keySet()) {
                        IConfigEngineEffectivityServices.EffectivityCfgData iNewEff = mapOfNewEffectivities.get(instanceID);
                        if (iNewEff != null) {
                            ConfigTrace.Trace(LOGGER, "");
                            ConfigTrace.Trace(LOGGER, "instance                      : " + instanceID);
                            ConfigTrace.Trace(LOGGER, "   compiled form              : " + iNewEff.exprCompiledForm);
                            ConfigTrace.Trace(LOGGER, "   list of impacting criteria : " + iNewEff.listOfOrderedImpactingCriteria);
                            for (int i = 0; i < iNewEff.coupleToModelToExpressionData.size(); i++) {
                                List<IConfigEngineEffectivityServices.ExpressionData> iExpressionData = iNewEff.coupleToModelToExpressionData.get(i);
                                if (iExpressionData == null) {
                                    continue;
                                }
                                for (int j = 0; j < iExpressionData.size(); j++) {
                                    IConfigEngineEffectivityServices.ExpressionData iExpressionDataSingle = iExpressionData.get(j);
                                    if (iExpressionDataSingle == null) {
                                        continue;
                                    }
                                    ConfigTrace.Trace(LOGGER, "   Model : " + iExpressionDataSingle.modelPID + "   xRevision : " + iExpressionDataSingle.xRevisionFamilyPID + "   Couple identifier : " + iExpressionDataSingle.coupleID + " status : " + iExpressionDataSingle.exprDataStatus);
                                    ConfigTrace.Trace(LOGGER, "      evolution expression binary : " + iExpressionDataSingle.evolutionExpressionBinary);
                                    ConfigTrace.Trace(LOGGER, "      variant expression binary   : " + iExpressionDataSingle.variantExpressionBinary);
                                    ConfigTrace.Trace(LOGGER, "      evolution list of criteria  : " + iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                                    ConfigTrace.Trace(LOGGER, "      variant list of criteria    : " + iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                                }
                            }
                        }
                    }
                    ConfigTrace.Trace(LOGGER, "");

                    // The loader map now pairs old and new data, and the save receives it together
                    // with the new effectivities.
                    rLoaderMap.setNewInstanceData(mapOfNewEffectivities);
                    rLoaderMap.display();

                    try {
                        // The both-domain group is checked against its old data before anything of
                        // it is saved.
                        checkCanSetNewExpression(i_context, mapOfInstancePIByEffData, mapOfNewEffectivities);
                    } catch (Exception e) {
                        throw e;
                    }

                    // save the effectivities
                    try {
                        // Any save failure is traced and replaced by a CfgException with
                        // ErrorDuringSave, so callers never see the original exception type.
                        this.saveEffectivities(i_context, mapOfNewEffectivities, rLoaderMap);
                    } catch (Exception eX) {
                        ConfigTrace.Trace(LOGGER, "exception : " + eX);
                        ConfigTrace.Trace(LOGGER, eX);
                        ConfigTrace.TraceOut(LOGGER);
                        throw new CfgException(EnumCfgException.ErrorDuringSave,
                                "Error during the save of the new effectivities during unsetEffectivitiesForDomain");
                    }
                }
                // The complete unsets run once every group has passed the frozen-criteria check.
                for (String iInstancePID : mapOfInstancesForCompleteUnset.keySet()) {
                    // Full unsets run last, only after both groups have passed their checks and
                    // the both-domain save has succeeded. Each result replaces the empty
                    // placeholder entry.
                    Map<String, Map<String, String>> tempCfgReturnMap = this.unsetEffectivity(i_context, iInstancePID);
                    Map<String, String> tempMap = tempCfgReturnMap.get(iInstancePID);
                    if(tempMap != null) {
                        rCfgReturnMap.put(iInstancePID, tempMap);
                    }
                }
            }
        } catch (Exception eX) {
            // Every failure in the method, including CfgExceptions raised above, is traced and
            // rethrown unchanged.
            ConfigTrace.Trace(LOGGER, "Error inside unsetEffectivitiesForDomain : " + eX);
            ConfigTrace.TraceOut(LOGGER);
            throw eX;
        }
        ConfigTrace.TraceOut(LOGGER);
        return rCfgReturnMap;
    }

    /**
     * Method to check if we can apply/set a new expression, based on the
     * version of the objects and the criterions
     * 
     * @param i_context
     * @param i_mapOfOldEffs
     * @param i_mapOfNewEffs
     * @throws Exception
     */
     private void checkCanSetNewExpression(
             Context i_context,
             Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> i_mapOfOldEffs,
             Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> i_mapOfNewEffs)
             throws Exception, CfgException {
          // Both maps are keyed by instance PID, and a null new value means the effectivity is
          // removed. The analysis is skipped entirely when mustRunImmutabilityChecksToDefineEffs
          // returns false, and an empty analysis bundle also counts as allowed. Only a false
          // answer from canReplaceCurrentEffsByNewOnes raises ErrorFrozenEvolutionImpacted.
          ConfigTrace.TraceIn(LOGGER, "checkCanSetNewExpression");
          boolean bCanApply = true;
          try {
                if (ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.mustRunImmutabilityChecksToDefineEffs(i_context)) {
                   // The bundle combines this list's reference data with the old and new
                   // effectivities. hasDataToAnalyze lets the analyzer be bypassed when the bundle
                   // holds nothing relevant.
                   ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis rd = ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis
                         .build(i_context, mapOfReferenceData,
                               i_mapOfOldEffs, i_mapOfNewEffs);
                   if (rd.hasDataToAnalyze()) {
                       ConfigTrace.Trace(LOGGER, "There is data to analyze regarding the immutability");
                      bCanApply = ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer
                            .canReplaceCurrentEffsByNewOnes(i_context, rd);
                   } // else no data to process
                }
             } catch (Exception eX) {
                ConfigTrace.TraceOut(LOGGER);
                throw eX;
             }

          if (!bCanApply) {
             ConfigTrace.Trace(LOGGER, "We cannot set the expression for the filterables because at least one effectivity would add/remove frozen criterias if we set it");
             // The error text is read from ExpressionStringResource in the context's locale before
             // the exception is thrown.
             String strErrorMessage = EnoviaResourceBundle.getProperty(i_context, "ExpressionStringResource", i_context.getLocale(), "Expression.Error.FrozenRangeOfEffImpactedBySetExpression");
             ConfigTrace.TraceOut(LOGGER);
             throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted,
                   strErrorMessage);
          }
          ConfigTrace.TraceOut(LOGGER);
       }
    
    /*
     * Get the valuated domains for the list of Filterables
     */
    public Map<String, List<String>> getValuatedDomains(Context i_context) throws Exception {
        // Returns one list of labels per instance: UnsupportedType when the parent reference fails
        // checkIfConfigurable, NoEff when there is no effectivity, and otherwise Evolution and/or
        // Variant in that order. Example: both domains set gives [Evolution, Variant]. Instances
        // without instance data, or whose parent reference is absent from mapOfReferenceData, are
        // left out of the map.
        ConfigTrace.TraceIn(LOGGER, "getValuatedDomains");

        try {
            // The license check runs before any data is read, and a refusal is rethrown after
            // closing the trace.
            ConfigLicenseService.checkCfgLicenseGranted(i_context,ConfigPandOService.CommandName.GET_VALUATED_DOMAINS);
        } catch (Exception eX) {
            ConfigTrace.TraceOut(LOGGER);
            throw eX;
        }
        //TODO might be reduced to a domain to improve performances
        readData(i_context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
        
        Map<String, List<String>> rMapOfValuatedDomains = new HashMap<>();

        for (String instancePID : mapOfInstanceData.keySet()) {  //loop on the input PIds
            ConfigUnifiedEffectivitiesInstanceData instanceData = mapOfInstanceData.get(instancePID);
            if (instanceData != null) {
                String parentReferencePID = instanceData.getParentReferencePID();
                ConfigUnifiedEffectivitiesReferenceData referenceData = mapOfReferenceData.get(parentReferencePID);
                if (referenceData != null) {
                    boolean hasFailed = false;
                    // Any exception from checkIfConfigurable is swallowed and turned into the
                    // UnsupportedType label rather than propagated.
                    try {
                        referenceData.checkIfConfigurable(i_context);
                    } catch (Exception e) {
                        hasFailed = true;
                    }
    
                    List<String> tempList = new ArrayList<>();
                    if (hasFailed) {
                        tempList.add("UnsupportedType");
                    } else {
                        if (!instanceData.hasEffectivity()) {
                            tempList.add("NoEff");
                        } else {
                            // If hasEffectivity is true but neither domain returns binaries, the
                            // list stays empty.
                            IConfigEngineEffectivityServices.EffectivityCfgData effectivityCfgDataEvolution = instanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                            IConfigEngineEffectivityServices.EffectivityCfgData effectivityCfgDataVariant = instanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                            if (effectivityCfgDataEvolution != null) {
                                tempList.add("Evolution");
                            }
                            if (effectivityCfgDataVariant != null) {
                                tempList.add("Variant");
                            }
                        }
                    }
                    rMapOfValuatedDomains.put(instancePID, tempList);
                }
            }
        }

        ConfigTrace.TraceOut(LOGGER);
        return rMapOfValuatedDomains;
    }
    
    @Override
    public boolean isThereAtLeastOneFilterable() {
        // Based only on the valid-PID set, which split shrinks as instances move to another list.
        return (setOfInputValidInstancePID.size() > 0);
    }
    
    @Override
    public List<String> getListOfFilterableInstancePIDs() {
        // Returns a new list built from the set, so callers can modify it without changing this
        // object. The order follows the set's iteration order.
        List<String> rIListOfInstancePIDs = null;
        if (isThereAtLeastOneFilterable()) {
            rIListOfInstancePIDs = new ArrayList<>(setOfInputValidInstancePID);
        } else {
            rIListOfInstancePIDs = new ArrayList<>();
        }
        return rIListOfInstancePIDs;
    }
    
    @Override
    public boolean isThereAtLeastOneNonFilterable() {
        return (setOfInputInvalidInstancePID.size() > 0);
    }
    
    @Override
    public List<String> getListOfNonFilterableInstancePIDs() {
        // Same as the filterable variant, but over the invalid-PID set.
        List<String> rIListOfInstancePIDs = null;
        if (isThereAtLeastOneNonFilterable()) {
            rIListOfInstancePIDs = new ArrayList<>(setOfInputInvalidInstancePID);
        } else {
            rIListOfInstancePIDs = new ArrayList<>();
        }
        return rIListOfInstancePIDs;
    }

    @Override
    public Map<String, ConfigUnifiedEffectivitiesReferenceData> getReferenceData() {
        // Returns the live map, not a copy. deepCopyOfList hands this same map object to its copy,
        // so changes made through either list are seen by both.
        return mapOfReferenceData;
    }
    
    @Override
    public Map<String, ConfigUnifiedEffectivitiesInstanceData> getInstanceData() {
        // Returns the live instance map, from which split and extractNonProcessableInstances
        // remove entries.
        return mapOfInstanceData;
    }

    @Override
    public boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context i_Context) throws Exception {

        // Reads only the evolution domain and answers whether any instance's evolution effectivity
        // contains a frozen criterion. Instances without evolution binaries are entered with a
        // null value, and the new-effectivity map given to the bundle is empty. The method returns
        // false when there is no instance data or the bundle has nothing to analyze.
        ConfigTrace.TraceIn(LOGGER, "hasAnyFrozenCriteriaPresenceInEffectivities");
        //TODO might be reduced to a domain to improve performances
        readData(i_Context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain);

        Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfInstancePIByEffData = new HashMap<>();
        List<IConfigExpressionServices.ExpressionCfgData> listOfExpressionCfgData = new ArrayList<>();
        Set<String> setOfModelOrFamilyPID = new HashSet<>();
        // fill the map of instance to compute with the valid instances
        for (String instancePID : mapOfInstanceData.keySet()) {
            ConfigUnifiedEffectivitiesInstanceData iInstanceData = mapOfInstanceData.get(instancePID);
            if (iInstanceData != null) {
                // Only the evolution binaries are used, matching the EvolutionDomain read above.
                IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgData = iInstanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                if (iEffectivityCfgData != null) {
                    ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has effectivity");
                    mapOfInstancePIByEffData.put(instancePID, iEffectivityCfgData);

                    IConfigExpressionServices.ExpressionCfgData rExpressionCfgData = new IConfigExpressionServices.ExpressionCfgData();
                    // collect the criteria and dictionaries used by the effectivity
                    for (int i = 0; i < iEffectivityCfgData.coupleToModelToExpressionData.size(); i++) {
                        List<IConfigEngineEffectivityServices.ExpressionData> iExpressionData = iEffectivityCfgData.coupleToModelToExpressionData.get(i);
                        if (iExpressionData == null)
                            continue;
                        for (int j = 0; j < iExpressionData.size(); j++) {
                            IConfigEngineEffectivityServices.ExpressionData iExpressionDataSingle = iExpressionData.get(j);
                            if (iExpressionDataSingle == null) {
                                continue;
                            }
                            if ((iExpressionDataSingle.variant_listOfOrderedCriteriaUUID != null) && (iExpressionDataSingle.variant_listOfOrderedCriteriaUUID.size() > 0)) {
                                ConfigTrace.Trace(LOGGER, "variant_listOfOrderedCriteriaUUID : " + iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                                rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                            }
                            if ((iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID != null) && (iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID.size() > 0)) {
                                ConfigTrace.Trace(LOGGER, "evolution_listOfOrderedCriteriaUUID : " + iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                                rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                            }
                            if ((iExpressionDataSingle.modelPID != null) && (!iExpressionDataSingle.modelPID.isEmpty())) {
                                ConfigTrace.Trace(LOGGER, "modelPID : " + iExpressionDataSingle.modelPID);
                                rExpressionCfgData.listOfOrderedCriteriaDictionaries.add(iExpressionDataSingle.modelPID);
                                setOfModelOrFamilyPID.add(iExpressionDataSingle.modelPID);
                            }
                            if ((iExpressionDataSingle.xRevisionFamilyPID != null) && (!iExpressionDataSingle.xRevisionFamilyPID.isEmpty())) {
                                ConfigTrace.Trace(LOGGER, "xRevisionFamilyPID : " + iExpressionDataSingle.xRevisionFamilyPID);
                                setOfModelOrFamilyPID.add(iExpressionDataSingle.xRevisionFamilyPID);
                            }
                        }
                    }
                    listOfExpressionCfgData.add(rExpressionCfgData);
                } else {
                    ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " does not have effectivity");
                    // The null value keeps the instance in the map, so the size test below passes
                    // even when no instance has an evolution effectivity.
                    mapOfInstancePIByEffData.put(instancePID, null);
                }
            }
        }
        boolean rHasFrozenCriteria = false;
        if (mapOfInstancePIByEffData.size() > 0) {
        
            // The dictionaries are loaded without a loader map. Any failure is traced and reported
            // as a CfgException with ErrorLoadDictionary, which loses the original exception type.
            try {
                // compute all the instances
                computeExpressionContext(i_Context, false, false, null, setOfModelOrFamilyPID, null, listOfExpressionCfgData, null);
            } catch (Exception eX) {
                ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : ");
                ConfigTrace.Trace(LOGGER, eX);
                throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
            }
            // The bundle receives the current effectivities as old data and an empty map as new
            // data; the decision itself is left to the analyzer.
            ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis rd = null;
            // create the data for the analyses
            rd = ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(i_Context, mapOfReferenceData, mapOfInstancePIByEffData, new HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData>());

            // now that we have some data, do the processing
            try {
                if (rd.hasDataToAnalyze()) {
                    ConfigTrace.Trace(LOGGER, "There is data to analyze regarding the immutability");
                    rHasFrozenCriteria = ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.doesAnyInstanceContainFrozenCriteria(i_Context, rd);
                }
            } catch (Exception eX) {
                ConfigTrace.Trace(LOGGER, eX.getMessage());
                ConfigTrace.Trace(LOGGER, eX);
                ConfigTrace.TraceOut(LOGGER);
                throw eX;
            }
        }
        ConfigTrace.Trace(LOGGER, "Has any frozen criteria presence in effectivities : " + rHasFrozenCriteria);
        ConfigTrace.TraceOut(LOGGER);
        return rHasFrozenCriteria;
    }
    
    /**
     * Per-instance form of hasAnyFrozenCriteriaPresenceInEffectivities, with the same data
     * gathering and dictionary load. i_ImmCriterionDefaultCuration is passed to
     * doInstancesContainFrozenCriteria, and its answers are returned with null stored as false.
     * Instances the analyzer does not report are absent, and the map is empty when there is
     * nothing to analyze.
     */
    public Map<String, Boolean> getFrozenCriteriaPresenceInEffectivities(Context i_Context, boolean i_ImmCriterionDefaultCuration) throws Exception {

        ConfigTrace.TraceIn(LOGGER, "hasAnyFrozenCriteriaPresenceInEffectivities");
        //TODO might be reduced to a domain to improve performances
        readData(i_Context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain);

        Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfInstancePIByEffData = new HashMap<>();
        List<IConfigExpressionServices.ExpressionCfgData> listOfExpressionCfgData = new ArrayList<>();
        Set<String> setOfModelOrFamilyPID = new HashSet<>();
        // fill the map of instance to compute with the valid instances
        for (String instancePID : mapOfInstanceData.keySet()) {
            ConfigUnifiedEffectivitiesInstanceData iInstanceData = mapOfInstanceData.get(instancePID);
            if (iInstanceData != null) {
                IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgData = iInstanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                if (iEffectivityCfgData != null) {
                    ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has effectivity");
                    mapOfInstancePIByEffData.put(instancePID, iEffectivityCfgData);

                    IConfigExpressionServices.ExpressionCfgData rExpressionCfgData = new IConfigExpressionServices.ExpressionCfgData();
                    // collect the criteria and dictionaries used by the effectivity
                    for (int i = 0; i < iEffectivityCfgData.coupleToModelToExpressionData.size(); i++) {
                        List<IConfigEngineEffectivityServices.ExpressionData> iExpressionData = iEffectivityCfgData.coupleToModelToExpressionData.get(i);
                        if (iExpressionData == null)
                            continue;
                        for (int j = 0; j < iExpressionData.size(); j++) {
                            IConfigEngineEffectivityServices.ExpressionData iExpressionDataSingle = iExpressionData.get(j);
                            if (iExpressionDataSingle == null) {
                                continue;
                            }
                            if ((iExpressionDataSingle.variant_listOfOrderedCriteriaUUID != null) && (iExpressionDataSingle.variant_listOfOrderedCriteriaUUID.size() > 0)) {
                                ConfigTrace.Trace(LOGGER, "variant_listOfOrderedCriteriaUUID : " + iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                                rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                            }
                            if ((iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID != null) && (iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID.size() > 0)) {
                                ConfigTrace.Trace(LOGGER, "evolution_listOfOrderedCriteriaUUID : " + iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                                rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                            }
                            if ((iExpressionDataSingle.modelPID != null) && (!iExpressionDataSingle.modelPID.isEmpty())) {
                                ConfigTrace.Trace(LOGGER, "modelPID : " + iExpressionDataSingle.modelPID);
                                rExpressionCfgData.listOfOrderedCriteriaDictionaries.add(iExpressionDataSingle.modelPID);
                                setOfModelOrFamilyPID.add(iExpressionDataSingle.modelPID);
                            }
                            if ((iExpressionDataSingle.xRevisionFamilyPID != null) && (!iExpressionDataSingle.xRevisionFamilyPID.isEmpty())) {
                                ConfigTrace.Trace(LOGGER, "xRevisionFamilyPID : " + iExpressionDataSingle.xRevisionFamilyPID);
                                setOfModelOrFamilyPID.add(iExpressionDataSingle.xRevisionFamilyPID);
                            }
                        }
                    }
                    listOfExpressionCfgData.add(rExpressionCfgData);
                } else {
                    ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " does not have effectivity");
                    mapOfInstancePIByEffData.put(instancePID, null);
                }
            }
        }
        Map<String, Boolean> rFrozenCriteriaByInstancePID = new HashMap<>();
        if (mapOfInstancePIByEffData.size() > 0) { 

            try {
                // compute all the instances
                computeExpressionContext(i_Context, false, false, null, setOfModelOrFamilyPID, null, listOfExpressionCfgData, null);
            } catch (Exception eX) {
                ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : ");
                ConfigTrace.Trace(LOGGER, eX);
                throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
            }
            ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis rd = null;
            // create the data for the analyses
            rd = ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(i_Context, mapOfReferenceData, mapOfInstancePIByEffData, new HashMap<String, IConfigEngineEffectivityServices.EffectivityCfgData>());

            // now that we have some data, do the processing
            try {
                if (rd.hasDataToAnalyze()) {
                    ConfigTrace.Trace(LOGGER, "There is data to analyze regarding the immutability");
                    Map<String, Boolean> frozenCriteriaMap = ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.doInstancesContainFrozenCriteria(i_Context, rd, i_ImmCriterionDefaultCuration);
                    for (Map.Entry<String, Boolean> iframozenCriteriaMap : frozenCriteriaMap.entrySet()) {
                        String instancePID = iframozenCriteriaMap.getKey();
                        Boolean isFrozen = iframozenCriteriaMap.getValue();
                        // A null answer from the analyzer is reported as false, so every returned
                        // value is non-null.
                        if (isFrozen != null) {
                            rFrozenCriteriaByInstancePID.put(instancePID, isFrozen);
                        } else {
                            rFrozenCriteriaByInstancePID.put(instancePID, false);
                        }
                    }
                }
            } catch (Exception eX) {
                ConfigTrace.Trace(LOGGER, eX.getMessage());
                ConfigTrace.Trace(LOGGER, eX);
                ConfigTrace.TraceOut(LOGGER);
                throw eX;
            }
        }
        ConfigTrace.Trace(LOGGER, "Has any frozen criteria presence in effectivities : " + rFrozenCriteriaByInstancePID);
        ConfigTrace.TraceOut(LOGGER);
        return rFrozenCriteriaByInstancePID;
    }


    @Override
    public boolean hasInstancesToProcess(){
        // Returns true as soon as one non-null instance reports isToBeProcessed; null entries are
        // ignored and an empty map gives false. Because of the short-circuit OR, isToBeProcessed
        // is not called for later entries once the result is true.
        boolean rHasInstancesToProcess = false;
        for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> aEntry : mapOfInstanceData.entrySet()) {
            ConfigUnifiedEffectivitiesInstanceData aInstanceData = aEntry.getValue();
            if(aInstanceData != null){
                rHasInstancesToProcess = rHasInstancesToProcess || aInstanceData.isToBeProcessed();
            }
        }
        return rHasInstancesToProcess;
    }

    @Override
    public Map<String, List<ConfigurationConstants.Criteria>> getUsedCriteriaTypes(Context i_Context) throws Exception {
        // Asks the expressions engine which criteria types each instance's compiled effectivity
        // uses. Only instances whose combined binaries carry a non-empty compiled form are sent.
        // The engine's map is returned as it comes, and an empty map is returned without calling
        // the engine when no instance qualifies.
        ConfigTrace.TraceIn(LOGGER, "getUsedCriteriaTypes");

        try {
            // The license check runs before any data is read, and a refusal is rethrown after
            // closing the trace.
            ConfigLicenseService.checkCfgLicenseGranted(i_Context,ConfigPandOService.CommandName.GET_USED_CRITERIA);
        } catch (Exception eX) {
            ConfigTrace.TraceOut(LOGGER);
            throw eX;
        }
        //TODO might be reduced to a domain to improve performances
        readData(i_Context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain);

        Map<String, String> mapOfIntances = new HashMap<>();
        for (String instancePID : mapOfInstanceData.keySet()) {
            ConfigUnifiedEffectivitiesInstanceData iInstanceData = mapOfInstanceData.get(instancePID);
            if (iInstanceData != null) {
                IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgData = iInstanceData.getBinaries();
                if (iEffectivityCfgData != null) {
                    ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has effectivity");
                    // The compiled form is the only input the engine receives; instances with
                    // binaries but no compiled form are left out of the request and the result.
                    if ((iEffectivityCfgData.exprCompiledForm != null) && (!iEffectivityCfgData.exprCompiledForm.isEmpty())) {
                        mapOfIntances.put(instancePID, iEffectivityCfgData.exprCompiledForm);
                    }
                }
            }
        }
        Map<String,List<ConfigurationConstants.Criteria>> mapOfEnableCriteria = null;
        if(mapOfIntances.size() > 0){
            ConfigTrace.Trace(LOGGER, "Number of instances with effectivity : " + mapOfIntances.size());
            // let the engine do the job
            mapOfEnableCriteria = new ConfigurationNavFactory().getIConfigExpressionsEngineServices()
                    .getEnabledCriteriaFromCompiledForm(i_Context, mapOfIntances);
        } else {
            ConfigTrace.Trace(LOGGER, "No instances with effectivity, returning an empty map");
            mapOfEnableCriteria = new HashMap<>();
        }

        ConfigTrace.TraceOut(LOGGER);
        return mapOfEnableCriteria;
    }

    @Override
    public IConfigPrivateNavUEListOfFilterables extractNonProcessableInstances(Context i_Context) throws Exception {
        // Moves every instance whose data says it is not to be processed into a new list through
        // split. Only processable instances, plus entries whose data is null, remain here.
        ConfigTrace.TraceIn(LOGGER, "extractNonProcessableInstances");

        Set<String> setOfPIDs2Move = new HashSet<>();

        // set of instances to move
        for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> aEntry : mapOfInstanceData.entrySet()) {
            String aInstancePID = aEntry.getKey();
            ConfigUnifiedEffectivitiesInstanceData aInstanceData = aEntry.getValue();
            if(aInstanceData != null && !aInstanceData.isToBeProcessed()){
                ConfigTrace.Trace(LOGGER, "Removing this instance from the current list");
                setOfPIDs2Move.add(aInstancePID);
            }
        }
        // we have a set of instances to move, do the job
        IConfigPrivateNavUEListOfFilterables rUEListOfFilterables = split(setOfPIDs2Move);

        ConfigTrace.TraceOut(LOGGER);
        return rUEListOfFilterables;
    }

    @Override
    public IConfigPrivateNavUEListOfFilterables split(Set<String> i_SetOfPIDs2Move) throws Exception {
        // Moves the given PIDs from this list into a new one. Membership in the valid and invalid
        // sets, the NavBus connection and the instance data are removed here and added there. The
        // new list also gets its own copy of alreadyReadDomains.
        ConfigTrace.TraceIn(LOGGER, "split");
        ConfigTrace.Trace(LOGGER, "We are going to extract from this list: " + i_SetOfPIDs2Move);

        ConfigUnifiedEffectivitiesImpl rUEListOfFilterables = new ConfigUnifiedEffectivitiesImpl();
        rUEListOfFilterables.alreadyReadDomains = new HashSet<>(alreadyReadDomains);
        for (String instancePID : i_SetOfPIDs2Move) {
            ConfigTrace.Trace(LOGGER, "Writing all the data of instance " + instancePID + " into the new split list");

            // the instance is filterable
            if (setOfInputValidInstancePID.remove(instancePID)) {
                rUEListOfFilterables.setOfInputValidInstancePID.add(instancePID);
            }

            // the instance is not filterable
            if (setOfInputInvalidInstancePID.remove(instancePID)) {
                rUEListOfFilterables.setOfInputInvalidInstancePID.add(instancePID);
            }

            // move the NavBus, even if the instance has no data
            INavBusConnection aNavBusConnection = mapOfNavBus.remove(instancePID);
            rUEListOfFilterables.mapOfNavBus.put(instancePID, aNavBusConnection);

            // get the instance to move away
            ConfigUnifiedEffectivitiesInstanceData aInstanceData = mapOfInstanceData.remove(instancePID);
            // Without instance data there is no parent reference to move, so only the set and
            // NavBus moves above apply.
            if (aInstanceData == null) {
                continue;
            }
            // move the instance data
            ConfigTrace.Trace(LOGGER, "   Moving the effectivity data into the split list");
            aInstanceData.display();
            rUEListOfFilterables.mapOfInstanceData.put(instancePID, aInstanceData);

            // will be set or updated
            ConfigUnifiedEffectivitiesReferenceData aReferenceData;

            String parentReferencePID = aInstanceData.getParentReferencePID();

            // parent reference in the original list
            ConfigUnifiedEffectivitiesReferenceData tmpReferenceData = mapOfReferenceData.get(parentReferencePID);
            // A copy of the parent reference is made with its children cleared, and its moved
            // children are added back one by one below. computeIfAbsent keeps only the first copy
            // per parent, so later siblings are added to that copy and their own copies are
            // discarded.
            aReferenceData = tmpReferenceData.copyData();
            // the copy starts without children, the moved instances are added below
            aReferenceData.getChildrenInstances().clear();

            // remove the moved instance and check if there are other children
            tmpReferenceData.removeChildInstancePID(instancePID);
            // no instance remaining below, the reference is no more needed
            if (tmpReferenceData.getChildrenInstances().isEmpty()) {
                // Once its last child has moved, the reference is dropped from this list. A
                // reference that still has other children stays in both lists, each with its own
                // child set.
                ConfigTrace.Trace(LOGGER, "   Parent ref PID: " + parentReferencePID + " has no longer child instances in the original list, we remove it from it");
                mapOfReferenceData.remove(parentReferencePID);
            }

            // at that stage, we have the reference data, we can add it to the output list
            rUEListOfFilterables.mapOfReferenceData.computeIfAbsent(parentReferencePID, s ->{ return aReferenceData;})
                                                   .addChildInstancePID(instancePID);
        }
        ConfigTrace.TraceOut(LOGGER);
        return rUEListOfFilterables;
    }

    @Override
    public IConfigPrivateNavUEListOfFilterables deepCopyOfList(Context i_Context) throws Exception {

        // Builds a new list holding a copy of each instance that is to be processed, leaving out
        // null or non-processable ones. The reference map is shared rather than copied, while the
        // valid and invalid sets and the NavBus map of the copy are not filled here.
        ConfigTrace.TraceIn(LOGGER, "deepCopyOfList");

        ConfigUnifiedEffectivitiesImpl rUEListOfFilterables = new ConfigUnifiedEffectivitiesImpl();
        // the reference data is shared with the new list
        rUEListOfFilterables.mapOfReferenceData = mapOfReferenceData;

        rUEListOfFilterables.alreadyReadDomains = new HashSet<>(alreadyReadDomains);

        for (String instancePID : mapOfInstanceData.keySet()) {
            ConfigUnifiedEffectivitiesInstanceData aInstanceData = mapOfInstanceData.get(instancePID);
            if (aInstanceData == null || !aInstanceData.isToBeProcessed()) {
                continue;
            }
            ConfigTrace.Trace(LOGGER, "Copying this instance to the new list");
            aInstanceData.display();
            rUEListOfFilterables.mapOfInstanceData.put(instancePID, aInstanceData.copyData());
        }
        ConfigTrace.TraceOut(LOGGER);
        return rUEListOfFilterables;
    }

    @Override
    public void pasteEffectivities(Context i_Context, IConfigPrivateNavUEListOfFilterables i_UEListOfFilterables,
                                   Map<String, String> i_MapOfReplacePids) throws Exception{
        // i_MapOfReplacePids maps a source instance PID to a target instance PID in this list. A
        // pair is pasted only when the source data is present and not corrupted, the target PID is
        // non-empty, and the target exists here and is not corrupted; other pairs are skipped
        // silently. The source must be a ConfigUnifiedEffectivitiesImpl or the cast throws, and a
        // null source does nothing.
        ConfigTrace.TraceIn(LOGGER, "pasteEffectivities");

        ConfigUnifiedEffectivitiesImpl SourceUEListOfFilterables = (ConfigUnifiedEffectivitiesImpl) i_UEListOfFilterables;
        if(SourceUEListOfFilterables != null) {
            // Prepare the data for Paste
            for (Map.Entry<String,ConfigUnifiedEffectivitiesInstanceData> aSourceEntry : SourceUEListOfFilterables.mapOfInstanceData.entrySet()) {
                String sourceInstancePID = aSourceEntry.getKey();
                String targetInstancePID = i_MapOfReplacePids.get(sourceInstancePID);
                ConfigUnifiedEffectivitiesInstanceData aSourceInstanceData = aSourceEntry.getValue();

                if(aSourceInstanceData != null && !aSourceInstanceData.isCorrupted() && targetInstancePID != null && !targetInstancePID.isEmpty()) {
                    ConfigUnifiedEffectivitiesInstanceData aTargetInstanceData = mapOfInstanceData.get(targetInstancePID);
                    if(aTargetInstanceData != null  && !aTargetInstanceData.isCorrupted()){
                        ConfigTrace.Trace(LOGGER, "Pasting the effectivity of");
                        aSourceInstanceData.display();
                        ConfigTrace.Trace(LOGGER, "to");
                        aTargetInstanceData.display();
                        aTargetInstanceData.pasteEffectivity(aSourceInstanceData);
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGER);
    }
    
    @Override
    public void pasteEffectivities(Context i_Context, Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> i_MapOfReplacePids) throws Exception{
        // Here the map is keyed by target instance PID in this list and holds the effectivity to
        // paste. Instances with no entry, null data or corrupted data are left unchanged.
        ConfigTrace.TraceIn(LOGGER, "pasteEffectivities");
        
        // Prepare the data for Paste
        for (Map.Entry<String,ConfigUnifiedEffectivitiesInstanceData> aTargetEntry : mapOfInstanceData.entrySet()) {
            String targetInstancePID = aTargetEntry.getKey();
            ConfigUnifiedEffectivitiesInstanceData aTargetInstanceData = aTargetEntry.getValue();
            IConfigEngineEffectivityServices.EffectivityCfgData aNewEffectivityCfgData = i_MapOfReplacePids.get(targetInstancePID);
            
            if(aTargetInstanceData != null  && !aTargetInstanceData.isCorrupted() && aNewEffectivityCfgData != null){
                ConfigTrace.Trace(LOGGER, "Pasting the effectivity defined by " + aNewEffectivityCfgData.toString());
                ConfigTrace.Trace(LOGGER, "to");
                aTargetInstanceData.display();
                aTargetInstanceData.pasteEffectivity(aNewEffectivityCfgData);
            }
        }
        
        ConfigTrace.TraceOut(LOGGER);
    }
    

    @Override
    public void rejectGivenChangeAction(Context i_Context, String i_ChangeActionPID) throws Exception {
        // Rejects a change action on every instance whose impacting criteria mention it. The
        // engine recomputes each such evolution effectivity and the result is saved. Corrupted
        // instances are only traced, and instances that mention the change but lack evolution
        // binaries get a name entry but are not recomputed.
        ConfigTrace.TraceIn(LOGGER, "rejectGivenChangeAction");
        ConfigTrace.Trace(LOGGER, "changeActionPID : " + i_ChangeActionPID);
        //TODO might be reduced to a domain to improve performances
        readData(i_Context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain);

        Map<String, String> mapOfInstanceNamesToUpdate = new HashMap<>();
        ConfigPartialLoaderUnifiedEffCriteriaMap rLoaderMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfInstancePIByEffData = new HashMap<>();
        List<IConfigExpressionServices.ExpressionCfgData> listOfExpressionCfgData = new ArrayList<>();
        Set<String> setOfModelOrFamilyPID = new HashSet<>();

        for (String instancePID : mapOfInstanceData.keySet()) {

            ConfigUnifiedEffectivitiesInstanceData iInstanceData = mapOfInstanceData.get(instancePID);
            if (iInstanceData != null) {
                if (iInstanceData.isCorrupted()) {
                    ConfigTrace.Trace(LOGGER, "Error while processing the instance " + instancePID + " : " + iInstanceData.getCorruptionMessage());
                } else {
                    String impactingCriteria = iInstanceData.getEffImpactingCrits();
                    // indexOf is a plain substring test on the comma-separated criteria string,
                    // not a comparison against the split entries.
                    if ((impactingCriteria != null) && (impactingCriteria.indexOf(i_ChangeActionPID) != -1)) {
                        ConfigTrace.Trace(LOGGER, "the instance " + instancePID + " has the input ChangeAction as impacting criteria, proceed");

                        mapOfInstanceNamesToUpdate.put(instancePID, iInstanceData.getInstanceName());
                        // The reference lookup feeds only the trace.
                        ConfigTrace.Trace(LOGGER, "xRevisionMasterPID : " + mapOfReferenceData.get(iInstanceData.getParentReferencePID()).getxRevisionMasterPID());

                        // process the evolution
                        IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgDataEvolution = iInstanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
                        if (iEffectivityCfgDataEvolution != null) {
                            ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has evolution effectivity");
                            mapOfInstancePIByEffData.put(instancePID, iEffectivityCfgDataEvolution);

                            // Unlike the unset paths, the impacting criteria are split on commas
                            // and passed to the engine in stored order as
                            // listOfOrderedImpactingCriteria.
                            IConfigExpressionServices.ExpressionCfgData rExpressionCfgData = new IConfigExpressionServices.ExpressionCfgData();
                            //impacting criteria are needed by the engine
                            rExpressionCfgData.listOfOrderedImpactingCriteria.addAll(ConfigUtil.split(impactingCriteria, ","));

                            // collect the criteria and dictionaries used by the effectivity
                            for (int i = 0; i < iEffectivityCfgDataEvolution.coupleToModelToExpressionData.size(); i++) {
                                List<IConfigEngineEffectivityServices.ExpressionData> iExpressionData = iEffectivityCfgDataEvolution.coupleToModelToExpressionData.get(i);
                                if (iExpressionData == null) { continue; }
                                for (int j = 0; j < iExpressionData.size(); j++) {
                                    IConfigEngineEffectivityServices.ExpressionData iExpressionDataSingle = iExpressionData.get(j);
                                    if (iExpressionDataSingle == null) {  continue; }
                                    if ((iExpressionDataSingle.variant_listOfOrderedCriteriaUUID != null)
                                            && (iExpressionDataSingle.variant_listOfOrderedCriteriaUUID.size() > 0)) {
                                        ConfigTrace.Trace(LOGGER, "variant_listOfOrderedCriteriaUUID : " + iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                                        rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
                                    }
                                    if ((iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID != null)
                                            && (iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID.size() > 0)) {
                                        ConfigTrace.Trace(LOGGER, "evolution_listOfOrderedCriteriaUUID : " + iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                                        rExpressionCfgData.listOfOrderedCriteriaUUID.addAll(iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
                                    }
                                    if ((iExpressionDataSingle.modelPID != null) && (!iExpressionDataSingle.modelPID.isEmpty())) {
                                        ConfigTrace.Trace(LOGGER, "modelPID : " + iExpressionDataSingle.modelPID);
                                        rExpressionCfgData.listOfOrderedCriteriaDictionaries.add(iExpressionDataSingle.modelPID);
                                        setOfModelOrFamilyPID.add(iExpressionDataSingle.modelPID);
                                    }
                                    if ((iExpressionDataSingle.xRevisionFamilyPID != null)
                                            && (!iExpressionDataSingle.xRevisionFamilyPID.isEmpty())) {
                                        ConfigTrace.Trace(LOGGER, "xRevisionFamilyPID : " + iExpressionDataSingle.xRevisionFamilyPID);
                                        setOfModelOrFamilyPID.add(iExpressionDataSingle.xRevisionFamilyPID);
                                    }
                                }
                            }
                            listOfExpressionCfgData.add(rExpressionCfgData);
                        } else {
                            ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " does not have evolution effectivity");
                        }
                    } else {
                        ConfigTrace.Trace(LOGGER, "the instance " + instancePID + " is not impacted by the input ChangeAction");
                    }
                }
            }
        }

        // now,in mapOfInstancePIByEffData, we potentially have interesting data to process
        if (mapOfInstancePIByEffData.size() > 0) {
            ConfigTrace.Trace(LOGGER, "There is at least one instance impacted by the input ChangeAction, call the engine");
            // for all the instances having a CA in the criteria, reject the CA
            rLoaderMap.setOldInstanceData(mapOfInstanceNamesToUpdate, mapOfInstancePIByEffData);

            IConfigExpressionServices.ExpressionContext iExpressionContext = null;
            boolean hasError = false;
            // The context is built with true as the second argument, unlike the unset and
            // frozen-check paths, which pass false. A failure is rethrown as ErrorLoadDictionary.
            try {
                // A failure to load the dictionaries is reported as an ErrorLoadDictionary
                // CfgException.
                iExpressionContext = computeExpressionContext(i_Context, true, false, null, setOfModelOrFamilyPID, rLoaderMap, listOfExpressionCfgData, null);
            } catch (Exception eX) {
                ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : " + eX);
                hasError = true;
                ConfigTrace.TraceOut(LOGGER);
                throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
            }

            if (!hasError) {
                //get the change PID into the current context
                ConfigTrace.Trace(LOGGER, "We get the applicabilityExpression object from the Change PID");
                // Reference data for the change is generated from its PID and registered on the
                // context under that same PID before the engine call that rejects it.
                IConfigExpressionServices.ChangeRefData changeRefData = 
                		new ApplicabilityExpression(i_Context, new HolderBusExpression(i_Context, i_ChangeActionPID)).generateChangeRefData(i_Context);
                iExpressionContext.addChangeRefData(Arrays.asList(i_ChangeActionPID), Arrays.asList(changeRefData));

                IConfigEngineEffectivityServices iEffectivityEngine = ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(i_Context));
                // The engine returns the new evolution effectivity per instance, which becomes the
                // loader's new data and is then saved.
                Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfNewEffectivities = iEffectivityEngine.rejectCAForGivenInstances(iExpressionContext, i_ChangeActionPID, mapOfInstancePIByEffData);

                rLoaderMap.setNewInstanceData(mapOfNewEffectivities);
                rLoaderMap.display();

                // save the effectivities
                try {
                    // Engine errors raised during the save become a CfgException with a localized
                    // message parameterized by the change PID. Any other failure becomes
                    // ErrorDuringSave.
                    this.saveEffectivities(i_Context, mapOfNewEffectivities, rLoaderMap);
                } catch (CfgEngineException eX) {
                    CfgException nSException = CfgException.buildFromCfgEngineException_withParameterizedNLSErrorMsg(i_Context, eX, i_ChangeActionPID, null);
                    ConfigTrace.TraceOut(LOGGER);
                    throw nSException;
                } catch (Exception eX) {
                    ConfigTrace.Trace(LOGGER, "exception : " + eX);
                    ConfigTrace.Trace(LOGGER, eX);
                    ConfigTrace.TraceOut(LOGGER);
                    throw new CfgException(EnumCfgException.ErrorDuringSave, "Error during the save of the new effectivities");
                }
            }
        }
        ConfigTrace.TraceOut(LOGGER);
    }
    
    @Override
	public List<IUpdateChangeOperandExpressionServices.InstanceInfo> getImpactedInstancesForStacking(Context context, String changeActionPID1,
			String changeActionPID2) throws Exception {
		// Finds instances whose ordered change stacks, in the current expression view, contain
		// both given changes. For each non-empty stack it builds the list of operands for the
		// stack's changes and a list of flags marking constrain operations. It adds one
		// InstanceInfo per stack in which both changes were found. A stack lacking the first
		// change makes the method throw, while one lacking only the second is traced and skipped.
		ConfigTrace.TraceIn(LOGGER, "getImpactedInstancesForStacking");
		ConfigTrace.Trace(LOGGER, "FirstCAPID  : " + changeActionPID1);
		ConfigTrace.Trace(LOGGER, "SecondCAPID : " + changeActionPID2);

		List<IUpdateChangeOperandExpressionServices.InstanceInfo> rListOfInstanceInfo = new ArrayList<>();
		// TODO might be reduced to a domain to improve performances
		readData(context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.EvolutionDomain);

		Map<String, String> mapOfInstanceNamesToUpdate = new HashMap<>();
		ConfigPartialLoaderUnifiedEffCriteriaMap localMapHandler = new ConfigPartialLoaderUnifiedEffCriteriaMap();
		Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> mapOfInstancePIByEffData = new HashMap<>();
		List<IConfigExpressionServices.ExpressionCfgData> listOfExpressionCfgData = new ArrayList<>();
		Set<String> setOfModelOrFamilyPID = new HashSet<>();

		for (String instancePID : mapOfInstanceData.keySet()) {

			ConfigUnifiedEffectivitiesInstanceData iInstanceData = mapOfInstanceData.get(instancePID);
			if (iInstanceData != null) {
				if (iInstanceData.isCorrupted()) {
					ConfigTrace.Trace(LOGGER, "Error while processing the instance " + instancePID + " : "
							+ iInstanceData.getCorruptionMessage());
				} else {
					ConfigTrace.Trace(LOGGER, "the instance " + instancePID + " has evolution data");
					// Every non-corrupted instance gets a name entry, even without evolution
					// binaries. Unlike rejectGivenChangeAction, no impacting-criteria filter is
					// applied, and empty criteria strings are not split.
					mapOfInstanceNamesToUpdate.put(instancePID, iInstanceData.getInstanceName());
					ConfigTrace.Trace(LOGGER, "xRevisionMasterPID : " + mapOfReferenceData.get(iInstanceData.getParentReferencePID()).getxRevisionMasterPID());

					// process the evolution
					IConfigEngineEffectivityServices.EffectivityCfgData iEffectivityCfgDataEvolution = iInstanceData.getBinaries(IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
					if (iEffectivityCfgDataEvolution != null) {
						ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " has evolution effectivity");
						mapOfInstancePIByEffData.put(instancePID, iEffectivityCfgDataEvolution);

						IConfigExpressionServices.ExpressionCfgData rExpressionCfgData = new IConfigExpressionServices.ExpressionCfgData();

						String impactingCriteria = iInstanceData.getEffImpactingCrits();
						if (impactingCriteria != null && !impactingCriteria.isEmpty()) {
							rExpressionCfgData.listOfOrderedImpactingCriteria.addAll(ConfigUtil.split(impactingCriteria, ","));
						}

						// collect the criteria and dictionaries used by the effectivity
						for (int i = 0; i < iEffectivityCfgDataEvolution.coupleToModelToExpressionData.size(); i++) {
							List<IConfigEngineEffectivityServices.ExpressionData> iExpressionData = iEffectivityCfgDataEvolution.coupleToModelToExpressionData.get(i);
							if (iExpressionData == null) { continue;}
							for (int j = 0; j < iExpressionData.size(); j++) {
								IConfigEngineEffectivityServices.ExpressionData iExpressionDataSingle = iExpressionData
										.get(j);
								if (iExpressionDataSingle == null) { continue;	}
								if ((iExpressionDataSingle.variant_listOfOrderedCriteriaUUID != null)
										&& (iExpressionDataSingle.variant_listOfOrderedCriteriaUUID.size() > 0)) {
									ConfigTrace.Trace(LOGGER, "variant_listOfOrderedCriteriaUUID : "
											+ iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
									rExpressionCfgData.listOfOrderedCriteriaUUID
											.addAll(iExpressionDataSingle.variant_listOfOrderedCriteriaUUID);
								}
								if ((iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID != null)
										&& (iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID.size() > 0)) {
									ConfigTrace.Trace(LOGGER, "evolution_listOfOrderedCriteriaUUID : "
											+ iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
									rExpressionCfgData.listOfOrderedCriteriaUUID
											.addAll(iExpressionDataSingle.evolution_listOfOrderedCriteriaUUID);
								}
								if ((iExpressionDataSingle.modelPID != null)
										&& (!iExpressionDataSingle.modelPID.isEmpty())) {
									ConfigTrace.Trace(LOGGER, "modelPID : " + iExpressionDataSingle.modelPID);
									rExpressionCfgData.listOfOrderedCriteriaDictionaries.add(iExpressionDataSingle.modelPID);
									setOfModelOrFamilyPID.add(iExpressionDataSingle.modelPID);
								}
								if ((iExpressionDataSingle.xRevisionFamilyPID != null)
										&& (!iExpressionDataSingle.xRevisionFamilyPID.isEmpty())) {
									ConfigTrace.Trace(LOGGER,
											"xRevisionFamilyPID : " + iExpressionDataSingle.xRevisionFamilyPID);
									setOfModelOrFamilyPID.add(iExpressionDataSingle.xRevisionFamilyPID);
								}
							}
						}
						listOfExpressionCfgData.add(rExpressionCfgData);
					} else {
						ConfigTrace.Trace(LOGGER, "The instance " + instancePID + " does not have evolution effectivity");
					}
				}
			}
		}

		// now,in mapOfInstancePIByEffData, we potentially have interesting data to
		// process
		if (mapOfInstancePIByEffData.size() > 0) {
			ConfigTrace.Trace(LOGGER, "There is at least one instance impacted by the input ChangeAction, call the engine");
			IConfigExpressionServices.ExpressionContext iExpressionContext = null;
			boolean hasError = false;
			// A failure to load the dictionaries is traced and rethrown as ErrorLoadDictionary, as
			// in rejectGivenChangeAction.
			try {
				// compute all the instances
				iExpressionContext = computeExpressionContext(context, true, false, null, setOfModelOrFamilyPID, localMapHandler, listOfExpressionCfgData, null);
			} catch (Exception eX) {
				ConfigTrace.Trace(LOGGER, "Error during the call to load the dictionaries : " + eX);
				hasError = true;
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(EnumCfgException.ErrorLoadDictionary, "Error during the call to load the dictionaries");
			}

			if (!hasError) {
				// ask the engine the stack for the current instances, on the current view
				IConfigEngineEffectivityServices iEffectivityEngine = ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(context));
				// Stacks are requested in the CFG_EXPRVIEW_CURRENT view. An instance can yield
				// several stacks, and each stack that qualifies produces its own InstanceInfo.
				Map<String, List<IConfigExpressionOperationServices.ChangeOperationStack>> mapOfOperationStacks = iEffectivityEngine.getOrderedStackOfChanges2D(iExpressionContext, mapOfInstancePIByEffData, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
				ConfigTrace.Trace(LOGGER, "mapOfOperationStacks : " + mapOfOperationStacks);

				// for the instances, we have order stacks
				IUpdateChangeOperandExpressionServices.InstanceInfo newInstanceInfo;
				List<List<IConfigOperand>> listOfConfigOperand;
				List<IConfigOperand> Operands;
				List<List<Boolean>> listOfConfigOperandStatus;
				List<Boolean> OperandsStatus;
				// The operand cache is shared across all instances and stacks, so each change that
				// resolves successfully is fetched from the database once per call.
				HashMap<String, IConfigOperand> hMap = new HashMap<>();
				Boolean lbFirstCA;
				Boolean lbSecondCA;

				for (String instancePID : mapOfOperationStacks.keySet()) {
					ConfigTrace.Trace(LOGGER, "instancePID : " + instancePID);
					List<IConfigExpressionOperationServices.ChangeOperationStack> stacks = mapOfOperationStacks.get(instancePID);
					if (stacks == null || stacks.size() <= 0) { continue;}
					for (int i = 0; i < stacks.size(); i++) {
						IConfigExpressionOperationServices.ChangeOperationStack iStack = stacks.get(i);
						if (iStack == null) {
							continue;
						}
						// next : build the IList of operations and change them to IList of
						// IConfigOperand
						List<IConfigExpressionOperationServices.ChangeOperation> operationStack = iStack.getOperationStack();
						if (operationStack == null || operationStack.size() <= 0) {
							continue;
						}

						listOfConfigOperand = new ArrayList<>();
						listOfConfigOperandStatus = new ArrayList<>();

						lbFirstCA = false;
						lbSecondCA = false;

						newInstanceInfo = new IUpdateChangeOperandExpressionServices.InstanceInfo();
						newInstanceInfo.setInstancePID(instancePID);
						Operands = new ArrayList<>();
						OperandsStatus = new ArrayList<>();

						for (int j = 0; j < operationStack.size(); j++) {
							IConfigExpressionOperationServices.ChangeOperation iOperation = operationStack.get(j);
							// Matches are tested in else-if order, so an operation matching
							// changeActionPID1 is never also counted as the second change. With
							// both PIDs equal, only lbFirstCA can become true and no InstanceInfo
							// is produced for that stack.
							if (iOperation != null && iOperation.changePhysicalId != null && iOperation.changePhysicalId.equals(changeActionPID1)) {
								ConfigTrace.Trace(LOGGER, "  first operand found");
								lbFirstCA = true;
							} else if (iOperation != null && iOperation.changePhysicalId != null && iOperation.changePhysicalId.equals(changeActionPID2)) {
								ConfigTrace.Trace(LOGGER, "  second operand found");
								lbSecondCA = true;
							}
							if (iOperation != null) {
								IConfigOperand aCurrentOperand = getOperand(context, hMap, iOperation.changePhysicalId);
								if (aCurrentOperand != null) {
									Operands.add(aCurrentOperand);									
								}
							}
							// One status per operation: true only for CFG_OPERATION_CONSTRAIN, and
							// false for null operations.
							if (iOperation != null && iOperation.operationType == IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN) {
								OperandsStatus.add(true);
							} else {
								OperandsStatus.add(false);
							}
						}

						// Each InstanceInfo holds a single operand list and a single status list,
						// each wrapped in an outer list.
						if (lbFirstCA && lbSecondCA) {
							listOfConfigOperand.add(Operands);
							listOfConfigOperandStatus.add(OperandsStatus);
							ConfigTrace.Trace(LOGGER, "instance ok for stacking : " + instancePID);
							// finalize the instance information and insert it into the list
							newInstanceInfo.setOperands(listOfConfigOperand);
							newInstanceInfo.setOperandsStatus(listOfConfigOperandStatus);
							rListOfInstanceInfo.add(newInstanceInfo);
						} else {
							// Throwing here aborts the whole call and discards the InstanceInfo
							// entries already gathered.
							if (!lbFirstCA) {
								ConfigTrace.Trace(LOGGER, "the first CA is not found in the stack");
								throw new Exception("first CA not found on " + instancePID);
							}
							if (!lbSecondCA) {
								ConfigTrace.Trace(LOGGER, "the second CA is not found in the stack");
							}
						}

					}
				}
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		return rListOfInstanceInfo;
	}

	/**
	 * Resolves a change PID to its IConfigOperand through the change action factory, which is
	 * looked up by class name and invoked reflectively. Successful results are cached in hMap. A
	 * failed retrieval is traced and returns null without caching, so the same PID is retried on
	 * the next call. Failures to find the factory class or its methods are not caught and
	 * propagate.
	 */
	private IConfigOperand getOperand(Context context, HashMap<String, IConfigOperand> hMap, String changePID)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "getOperand");
		IConfigOperand operandResult = hMap.get(changePID);

		if (operandResult == null) {
			// the change action services are looked up by reflection
			final String STRACTIONPACKAGE = "com.lanvebex.enovia.changeaction.factory.ChangeActionFactory";
			final String STRACTIONFACTORY = "CreateChangeActionFactory";
			final String STRSERVICES = "com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices";

			// The factory comes from a static no-argument method, hence invoke with a null target.
			Object iCAFactory = Class.forName(STRACTIONPACKAGE).getDeclaredMethod(STRACTIONFACTORY).invoke(null);
			Class<?> iCAServices = Class.forName(STRSERVICES);

			try {
				Object oChangeAction = iCAServices.getDeclaredMethod("retrieveChangeActionFromDatabase", Context.class,
						String.class).invoke(iCAFactory, context, changePID);
				if (oChangeAction != null) {
					// The retrieved object is cast straight to IConfigOperand. A
					// ClassCastException is caught below and handled like a missing change,
					// returning null.
					operandResult = (IConfigOperand) oChangeAction;
					hMap.put(changePID, operandResult);
				}
			} catch (Exception exception) {
				ConfigTrace.Trace(LOGGER, "The change " + changePID + " does not exist or the current user cannot have access to it");
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		return operandResult;
	}
}
