package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.plm.config.entity.itf.IStaticMappingServices;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgPartDoesNotAttachChangeModels;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.expression.services.immutability.GeneralImmutabilityServices;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.ConfigUnifiedEffectivitiesServices;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.interfaces.ICfgOperationImplementer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * Provide the methods and objects that will be used by all Config Engine operation implementers
 */

public abstract class ConfigUEAbstractOperationImplementer implements ICfgOperationImplementer {

   /** Logger used to write messages in the logs **/
   protected static final String LOGGER = "ConfigExpressionModeler";
   
   /** the context of the user who can perform the operation**/
   protected matrix.db.Context context = null;

   /**
    * Holds the work-under state queried through isOperandCA() by the frozen-criteria check and by
    * save.
    */
   protected ConfiguredOperationsTools operationsTools = null;
   
   /**
    * Wraps the same operationsTools instance as this class, so it sees the same work-under state.
    */
   protected ConfigUEOperationTools CfgUEOpeTools = null;

   /**
    * Default constructor that will be used by all configured operations
    * 
    * @param ctx
    *           : the context of the user that can perform the operation
    */
   public ConfigUEAbstractOperationImplementer(Context ctx) {

      ConfigTrace.TraceIn(LOGGER, "ConfigUEAbstractOperationImplementer");

      // The reset happens before CfgUEOpeTools is built on the same operationsTools instance, so
      // both start from the same work-under state.
      context = ctx;
      operationsTools = new ConfiguredOperationsTools();
      operationsTools.resetWorkUnder();
      
      CfgUEOpeTools=new ConfigUEOperationTools(operationsTools);
      
      ConfigTrace.TraceOut(LOGGER);
   }
   

   /**
    * Check if the expression contained in the operand uses frozen criteria This methods will be used by all implementers because all
    * operation are dealing with instance configuration
    * 
    * @param expressionOperand
    *           : the operand containing the expression to analyse
    * @throws Exception
    *            : the authoring context is containing some frozen criteria
    */
   protected void checkNoFrozenCriteriaInOperandExpr(IConfigOperand expressionOperand) throws Exception {

      // Order matters: a disabled immutability topic skips every check, and a change-action
      // operand skips the frozen check. Only a direct operation with frozen criteria fails.
      ConfigTrace.TraceIn(LOGGER, "checkNoFrozenCriteriaInOperandExpr");

      // First check if the immutability topic is enabled
      if (GeneralImmutabilityServices.isImmutabilityDisabled(context)) {
         ConfigTrace.Trace(LOGGER, "Immutability topic is disabled. Nothing to do");
         ConfigTrace.TraceOut(LOGGER);
         return;
      }

      // Then check if we are working under a change action
      if (operationsTools.isOperandCA()) {
         ConfigTrace.Trace(LOGGER, "Nothing to check for Change");

      } else if (expressionOperand.doesExpressionUseFrozenCriteria(context)) {
         String sMsg = ConfigErrorMessageService.getNLSErrorMessage(context,
               "ExpressionStringResource", "AuthContext.Error.ContainsFrozen",
               "The Authoring Context expression contains some frozen criteria");

         // The trace is closed before throwing so TraceIn/TraceOut stay paired on the error path.
         ConfigTrace.TraceOut(LOGGER);
         throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, sMsg);
      }

      ConfigTrace.TraceOut(LOGGER);
   }

   /**
    * Check if the instances' effectivities do not contain frozen criteria
    * 
    * @param navigationTool
    *           : the tool used to navigate between references and instances and containing all the needed data
    * @throws Exception
    *            : if frozen criteria are used
    */
   protected void checkNoFrozenCriteriaInExistingInstancesEffs(IConfigPrivateNavUEListOfFilterables navigationTool) throws Exception {

      ConfigTrace.TraceIn(LOGGER, "checkNoFrozenCriteriaInExistingInstancesEffs");

      // The catch only closes the trace and rethrows. This includes the CfgException raised inside
      // the try, so every exit keeps TraceIn/TraceOut paired.
      try {
         // Check if the instances'effectivity contain frozen criteria
         boolean isFrozenCriteriaUsed = navigationTool.hasAnyFrozenCriteriaPresenceInEffectivities(context);
         ConfigTrace.Trace(LOGGER, "Is there any frozen criterion ? " + isFrozenCriteriaUsed);

         if (isFrozenCriteriaUsed) {
            ConfigTrace.Trace(LOGGER, "The instances should not be frozen to be worked on");

            String sMsg = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource",
                  "Expression.Error.FrozenCriteriaInEffs", "You cannot physically alter the instances because their effectivities contain at least one frozen criterion. Use a 'Work Under'.");
            throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, sMsg);
         }

      } catch (Exception ex) {
         ConfigTrace.TraceOut(LOGGER);
         throw ex;
      }

      ConfigTrace.TraceOut(LOGGER);
   }
   

   /**
    * @param navigationTool
    *           : the filterables data containing all instances
    * @param operationStatus
    *           : the status that should be set for all instances
    * @param optionalMessageStatus
    *           : optional message associated to the operation status
    * @return the operation result associated to each instance PID
    */
   protected Map<String, ConfiguredOperationResult> getStatusForAllInstances(IConfigPrivateNavUEListOfFilterables navigationTool,
         ConfiguredOperationStatus operationStatus, Optional<String> optionalMessageStatus) {
      ConfigTrace.TraceIn(LOGGER, "getStatusForAllInstances");

      // Create the map that will be returned by this function
      Map<String, ConfiguredOperationResult> mapOfInstPIDToOperationResults = new HashMap<String, ConfiguredOperationResult>();

      // set a status for all filterable instances
      List<String> listPIDs = navigationTool.getListOfFilterableInstancePIDs();
      // And for the non-filterable
      listPIDs.addAll(navigationTool.getListOfNonFilterableInstancePIDs());
      
      // A PID present in both the filterable and non-filterable lists is stored once, with the
      // same result.
      for (String instancePID : listPIDs) {
         mapOfInstPIDToOperationResults.put(instancePID, new ConfiguredOperationResult(instancePID, operationStatus, optionalMessageStatus));
      }

      ConfigTrace.TraceOut(LOGGER);
      return mapOfInstPIDToOperationResults;
   }

   /**
    * @param listOfInstancePID
    *           : the list of instance PIDs
    * @param operationStatus
    *           : a validation status for all instances contained in the list
    * @param optionalMessageStatus
    *           : the eventual reason of the status
    * @return the list of operation results for all instances of the list
    */
   protected Map<String, ConfiguredOperationResult> getStatusForInstanceList(Set<String> listOfInstancePID, ConfiguredOperationStatus operationStatus,
         Optional<String> optionalMessageStatus) {
      ConfigTrace.TraceIn(LOGGER, "getStatusForInstanceList");

      Map<String, ConfiguredOperationResult> mapOfInstPIDToOperationResults = new HashMap<String, ConfiguredOperationResult>();

      // An empty set gives an empty map, and every result shares the same status and message.
      for (String instancePID : listOfInstancePID) {
         mapOfInstPIDToOperationResults.put(instancePID, new ConfiguredOperationResult(instancePID, operationStatus, optionalMessageStatus));
      }

      ConfigTrace.TraceOut(LOGGER);
      return mapOfInstPIDToOperationResults;
   }

   /**
    * Print the list of results in the error log
    * 
    * @param operationName
    *           : the name of the operation
    * @param results
    *           : the map containing all the results that will be printed
    */
   protected void printResults(String operationName, Map<String, ConfiguredOperationResult> results) {

      ConfigTrace.TraceIn(LOGGER, "printResults");

      ConfigTrace.Trace(LOGGER, "Results of the " + operationName + " operation :");

      // The entries are traced in the map's iteration order, which for a HashMap is not the
      // insertion order.
      Iterator<Entry<String, ConfiguredOperationResult>> itMap = results.entrySet().iterator();
      while (itMap.hasNext()) {
         ConfigTrace.Trace(LOGGER, "" + itMap.next());
      }

      ConfigTrace.TraceOut(LOGGER);
   }

   /**
    * Update the map of instances to be processed by defining the boolean value for each instance PID in the list
    * 
    * @param instancePIDToDataMap
    *           : the map to update
    * @param listOfFilterableInstancePIDs
    *           : the list of filterable instance PIDs
    * @param newToBeProcessedStatus
    *           : the new value of the to be processed flag
    */
   protected void updateInstanceMapToProcess(Map<String, ConfigUnifiedEffectivitiesInstanceData> instancePIDToDataMap,
         Set<String> listOfFilterableInstancePIDs, boolean newToBeProcessedStatus) {

      ConfigTrace.TraceIn(LOGGER, "updateInstanceMapToProcess");

      ConfigUnifiedEffectivitiesInstanceData instData = null;

      // For all filterable instance PIDs in the list
      for (String instPID : listOfFilterableInstancePIDs) {
         // get the instance data corresponding
         instData = instancePIDToDataMap.get(instPID);

         // PIDs with no instance data in the map are skipped without error.
         if (null != instData) {
            // Update the to be processed flag to the wanted value
            instData.setToBeProcessed(newToBeProcessedStatus);
         }
      }

      ConfigTrace.TraceOut(LOGGER);
   }

   /**
    * @param referenceData
    *           : coupling of instances representing all the data of the parent reference
    * @return true if a physical operation is needed even though we are working under Change Action
    * @throws Exception
    */
   protected boolean shouldPerformPhysicalOperationUnderChange(ConfigUnifiedEffectivitiesReferenceData referenceData) throws Exception {

      ConfigTrace.TraceIn(LOGGER, "shouldPerformPhysicalOperationUnderChange");

      int intentValue = 0;
      boolean needPhysicalOperationWorkingUnderChangeAction = false;
      try {
         // We check : If the parent reference only has the Variant criterion enabled
         needPhysicalOperationWorkingUnderChangeAction = referenceData.isConfiguredIntentAsVariant(context, true);
         // This returns true only when the parent reference is configured with Variant as its only
         // enabled criterion. The trace shows this as the case needing a physical operation under
         // a change action.
         if (needPhysicalOperationWorkingUnderChangeAction) {
            ConfigTrace.Trace(LOGGER, "The parent reference PID : " + referenceData.getPID()
                  + " only has the Variant criterion enabled. " + "We need to perform a physical operation even though we are working under Change Action");
         }

      }
      catch (Exception ex) {
         // The exception is rethrown unchanged after the trace is closed.
         ConfigTrace.TraceOut(LOGGER);
         throw ex;
      }

      ConfigTrace.Trace(LOGGER, "Need physical operation : " + needPhysicalOperationWorkingUnderChangeAction);
      ConfigTrace.TraceOut(LOGGER);
      return needPhysicalOperationWorkingUnderChangeAction;
   }

   /**
    * the method is a wrapper of {@link #doCheckAllNeededModelsAreAttached(IConfigOperand, List)}
    *
    * @param operand
    *           : the expression we have to check
    * @param listOfModelsOnReference
    *           : the list of attached model PIDs on the parent reference
    * 
    * @throws CfgException 
    *           : if the conditions are not met
    * 
    * @throws Exception
    *           : database error
    */
   protected void checkAllNeededModelsAreAttached(
         IConfigOperand operand, List<String> listOfModelsOnReference) throws CfgException, Exception {

      // Any false from the check becomes a CfgPartDoesNotAttachChangeModels, with the message read
      // in the user's locale from the ExpressionStringResource bundle.
      if (doCheckAllNeededModelsAreAttached(operand, listOfModelsOnReference) == false) {
         
         String errorMsg = EnoviaResourceBundle.getProperty(context, "ExpressionStringResource", context.getLocale(), "Expression.Error.MissingAttachedModels");
         throw new CfgPartDoesNotAttachChangeModels(errorMsg);
      }
      
   }
   
   
   /**
    * @param operand
    *           : the expression we have to check
    * @param listOfModelsOnReference
    *           : the list of attached model PIDs on the parent reference
    * 
    * @return true the conditions are respected otherwise false
    * @throws Exception
    */
   private boolean doCheckAllNeededModelsAreAttached(IConfigOperand operand, List<String> listOfModelsOnReference) throws Exception {
      ConfigTrace.TraceIn(LOGGER, "checkAllNeededModelsAreAttached");

      boolean found = false;

      IMasterExpression mastExpression = operand.getExpression(context);

      ConfigTrace.Trace(LOGGER, "We have a work under, check that all Models/xRev used in the work under are attached on the reference");

      if (null == mastExpression) {
         ConfigTrace.Trace(LOGGER, "OperandMasterExpression is null");
         ConfigTrace.TraceOut(LOGGER);
         return found;
      }

      List<String> listOfModelsUsedInWorkUnder = mastExpression.getAttachedModels(context);
      
      boolean isListOfModelsOnACEmpty = null == listOfModelsUsedInWorkUnder || listOfModelsUsedInWorkUnder.isEmpty();
      boolean isAttachedModelsOnReferenceEmpty = null == listOfModelsOnReference || listOfModelsOnReference.isEmpty();

      // A null expression, or a null or empty list on either side, yields false, which makes
      // checkAllNeededModelsAreAttached throw CfgPartDoesNotAttachChangeModels.
      if (isListOfModelsOnACEmpty || isAttachedModelsOnReferenceEmpty) {
         ConfigTrace.Trace(LOGGER, "isListOfModelsOnACEmpty : " + isListOfModelsOnACEmpty + ", isAttachedModelsOnReferenceEmpty : " + isAttachedModelsOnReferenceEmpty);
         ConfigTrace.TraceOut(LOGGER);
         return found;
         
      } else {
         ConfigTrace.Trace(LOGGER, "Models attached on the reference : " + listOfModelsOnReference);
         ConfigTrace.Trace(LOGGER, "Models used in the work under    : " + listOfModelsUsedInWorkUnder);

         // Returns true as soon as at least one model used in the work under is also attached on
         // the reference, not only when all of them are. For example, work-under models [A, B]
         // with reference models [B] give true. The loop does not stop at the first match, so
         // every match is traced.
         for (String changeModelPID : listOfModelsUsedInWorkUnder) {
            if (listOfModelsOnReference.contains(changeModelPID)) {
               ConfigTrace.Trace(LOGGER, "The Model PID : " + changeModelPID + " is used in the work under and is attached on the reference. We can continue the operation");

               found = true;
            }
         }

         if (!found) {
            ConfigTrace.Trace(LOGGER, "There is no match between the attached models on the references and the models specified in the work under");
         }
      }
      ConfigTrace.TraceOut(LOGGER);
      return found;
   }

   /**
    * This method will check if the PID in argument only uses criteria that are enabled on its parent reference PID
    * 
    * @param parentReferenceData
    *           : the private data needed to navigate through the tree under the parent reference
    * @param operand
    *           : the operand containing the master expression
    * @param useDescription
    *           : true to check the expression with its description
    * @throws Exception
    */
    protected void checkForEnabledCriteria(ConfigUnifiedEffectivitiesReferenceData parentReferenceData, IConfigOperand operand, boolean useDescription) throws Exception {
   
        ConfigTrace.TraceIn(LOGGER, "checkForEnabledCriteria");
   
        String expressionOfParentRefPID = null;
   
        // A null operand means there is nothing to check, and the method returns without error.
        if (null == operand) {
           ConfigTrace.Trace(LOGGER, "The operand is null, no check for enabled criteria");
           ConfigTrace.TraceOut(LOGGER);
           return;
        }
   
        IMasterExpression mastExpr = operand.getExpression(context);
        // To perform the check, get the expression of the parent reference won't work when we are promoting criteria because they will not be
        // enabled and we will always perform full checking
        // We have to get the expression of the instances under this reference and check the complete expression passed as an input to operation
        CfgDomain cfgDomainForInstance = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
        EnumTypeExpr expressionType = null;
        
        // With a description, the expression XML includes its description. Otherwise it is read in
        // the CONFIG_CHANGE_EVOLUTION domain, the one used for instances.
        if (useDescription) {
           expressionOfParentRefPID = mastExpr.getExpressionAndDescription(context, EnumTypeExpr.TypeXML, false);
        } else {
           expressionOfParentRefPID = mastExpr.getExpression(context, cfgDomainForInstance, EnumTypeExpr.TypeXML);
        }

        try {
           // This throws when a criterion used in the XML is not enabled on the parent reference.
           // The message is traced before the rethrow.
           ConfigUnifiedEffectivitiesServices ueServices = new ConfigUnifiedEffectivitiesServices();
           HashSet<ConfigurationConstants.Criteria> criteriaNamesUsedInInputXML = new HashSet<ConfigurationConstants.Criteria>();
           // Do the check that all criteria used are enabled on the parent reference PID
           ueServices.checkInputXMLForCriteria(context, expressionOfParentRefPID, parentReferenceData,
                 criteriaNamesUsedInInputXML);
   
        } catch (Exception ex) {
           ConfigTrace.Trace(LOGGER, ex.getMessage());
           ConfigTrace.TraceOut(LOGGER);
           throw ex;
        }
   
        ConfigTrace.TraceOut(LOGGER);
    }


   /**
    * Returns without saving when there is no effectivity to write, so a null or empty map never
    * reaches saveEffectivities.
    */
   protected void save(Context context, IConfigPrivateNavUEListOfFilterables navigationTool, Map<String, EffectivityCfgData> instancesEffectivities, ConfigPartialLoaderUnifiedEffCriteriaMap effectivitiesMapToSave) throws Exception {
       
       ConfigTrace.TraceIn(LOGGER, "save");
       
       if (null == instancesEffectivities || instancesEffectivities.isEmpty()) {
           ConfigTrace.TraceOut(LOGGER);
           return;
       }
       
       //Update the database with the new instance configuration
       navigationTool.saveEffectivities(context, instancesEffectivities, effectivitiesMapToSave);
       
       
       if (!operationsTools.isOperandCA())
       {
           // there's no more static mapping
       }

       ConfigTrace.TraceOut(LOGGER);
   }
   
   /**
    * Delete the effectivities attached to the instances that must be physically processed
    * Delete the static mappings attached to the instances that must be physically processed
    * @param navigationTool : the filterables data containing all instances
    * @param results : the global result containing the ICfgOperationImplementer.ConfiguredOperationResult for each instances
    * @throws Exception
    */
   protected void deleteEffsAndSMsBeforePhysicalOpOnInstances(
         IConfigPrivateNavUEListOfFilterables navigationTool, 
         ConfiguredOperationGlobalResult results) throws Exception {
      ConfigTrace.TraceIn(LOGGER, "deleteEffsAndSMsBeforePhysicalOpOnInstances");

      
      int nbEffDeleted = 0;
      int nbSMDeleted = 0;

      ConfiguredOperationResult opeResult = null;
      ConfigUnifiedEffectivitiesInstanceData instData = null;
      
      IStaticMappingServices StaticMappingSvc = StaticMappingServicesFactory.getStaticMappingServices();

      Set<Entry<String, ConfigUnifiedEffectivitiesInstanceData>> instances = navigationTool.getInstanceData().entrySet();

      for (Entry<String, ConfigUnifiedEffectivitiesInstanceData> instance : instances) {
         String instancePID = instance.getKey();

         // Only instances whose result is NEED_PHYSICAL_OP are cleaned. An instance with no entry
         // in the results map is left untouched.
         opeResult = results.results.get(instancePID);
         if (null != opeResult && opeResult.instanceStatus
               .equals(ConfiguredOperationStatus.NEED_PHYSICAL_OP)) {
            
            instData = instance.getValue();
            
            if (null != instData && instData.hasEffectivity()) {
               navigationTool.unsetEffectivity(context, instancePID);
               nbEffDeleted++;   
            }
            //membership Path is activated --> no static mapping
            IConfigFlagManager oConfigFlagManager    = ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_STATIC_MAPPING_PATH);
            // The flag is read again for every instance. While it is enabled, static mappings are
            // never deleted here, and only the effectivity is removed.
            boolean           isStaticMappingFeatureForced  = oConfigFlagManager.isParameterEnabled(context);
            //membership Path is not activated so use StaticMapping Path
            if (!isStaticMappingFeatureForced && null != instData && instData.isIRPC()
                  && StaticMappingSvc.hasStaticMapping(context, instancePID)) {
               // A static mapping is deleted only for an IRPC instance that actually has one, so
               // the counter counts real deletions.
               StaticMappingSvc.deleteStaticMapping(context, instancePID);
               nbSMDeleted++;
            }
         }
      }

      
      if (nbEffDeleted > 0) {
         ConfigTrace.Trace(LOGGER, nbEffDeleted
               + " effectivities have been removed for the " + nbEffDeleted
               + " instances needing a physical operation");
      }
      if (nbSMDeleted > 0) {
         ConfigTrace.Trace(LOGGER, nbSMDeleted + " static mappings have been removed for the " + nbSMDeleted + " instances needing a physical operation");
      }
         
         ConfigTrace.TraceOut(LOGGER);
   }
   
   /**
    * Non-filterable instances are excluded from later processing by clearing their to-be-processed
    * flag. All of them are then reported as NEED_PHYSICAL_OP with a fixed reason.
    */
   protected void addNeedPhysicalOpResultsForNonFilterableInstances(IConfigPrivateNavUEListOfFilterables navigationTool,Map<String, ConfiguredOperationResult> opResult)
   {
       Map<String, ConfigUnifiedEffectivitiesInstanceData> mapOfNonFilterableInstances = navigationTool
               .getInstanceData();
        // Non-filterable instances are not processed here
        for (String pidOfNonFilterableInstance : navigationTool.getListOfNonFilterableInstancePIDs()) {
            // get the data of the instance
            ConfigUnifiedEffectivitiesInstanceData instData = mapOfNonFilterableInstances
                    .get(pidOfNonFilterableInstance);

            if (null != instData) {
                // Update its flag
                
                //Physical operation needed on non-filterable instance
                instData.setToBeProcessed(false);
            }
        }
        
        // putAll overwrites any result already stored for these PIDs, so the non-filterable status
        // wins over earlier ones.
        opResult.putAll(this.getStatusForInstanceList(
                new HashSet<String>(navigationTool.getListOfNonFilterableInstancePIDs()),
                ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The instance is not filterable")));
   }
   
   /**
    * for each instance PID, returns the map containing its filterable data
    * @param navigationTool
    * @return the effectivity data of each instance PID, null if the instance has no effectivity
    * @throws Exception
    */
   protected Map<String,EffectivityCfgData> getOriginalExpressionsMap(
           IConfigPrivateNavUEListOfFilterables navigationTool) throws Exception
   {
       ConfigTrace.TraceIn(LOGGER, "getOriginalExpressionsMap");
       
       // LinkedHashMap keeps the iteration order of the instance data. An instance without an
       // effectivity is kept with a null value, while an instance whose data is null gets no key
       // at all. A get() on the result returns null in both cases.
       Map<String,EffectivityCfgData> map=new LinkedHashMap<String,EffectivityCfgData>();
       Map<String,ConfigUnifiedEffectivitiesInstanceData> instanceData=navigationTool.getInstanceData();
       ConfigTrace.Trace(LOGGER, instanceData.toString());
       Set<Entry<String, ConfigUnifiedEffectivitiesInstanceData>> entries=instanceData.entrySet();

       
       Iterator<Entry<String,ConfigUnifiedEffectivitiesInstanceData>> entryIte=entries.iterator();
       while(entryIte.hasNext())
       {
           Entry<String, ConfigUnifiedEffectivitiesInstanceData> entry=entryIte.next();
           String pidInst=entry.getKey();
           ConfigUnifiedEffectivitiesInstanceData instData=entry.getValue();
           
           //Can be null because the method sometimes called before setEffectivity(...)
           if(instData!=null)
           {
               if(instData.hasEffectivity())
               {
                   // The stored value is the binaries of copyData(), not the instance data object
                   // itself.
                   map.put(pidInst, instData.copyData().getBinaries());
               }
               else
               {
                   map.put(pidInst, null);
               }
           }
           
       }

       ConfigTrace.TraceOut(LOGGER);
       
       return map;
   }
   
   protected void performExpressionCopyInNewFilterablesData(IConfigOperand expressionOperand, IConfigPrivateNavUEListOfFilterables originalFilterablesData,
           IConfigPrivateNavUEListOfFilterables newFilterablesData,
           Map<String, String> originalInstPIDToNewPIDs, Map<String, EffectivityCfgData> originalEffectivities,
           boolean sharesFamilyId, ConfigPartialLoaderUnifiedEffCriteriaMap effectivitiesMapToSave
           )
           throws Exception {
       
       ConfigTrace.TraceIn(LOGGER, "performExpressionCopyInNewFilterablesData");
       
       Map<String, EffectivityCfgData> mapOfEffToCopyNewCopyCfg = new HashMap<String, EffectivityCfgData>();
       Map<String, ConfigUnifiedEffectivitiesInstanceData> instancesData = originalFilterablesData.getInstanceData();
       Map<String, String> mapOfPIDsNewToOriginal = new HashMap<String, String>(originalInstPIDToNewPIDs.size());
       
       Set<String> originalPids=instancesData.keySet();
       // Only originals with an effectivity produce an entry. The entry is keyed by the new
       // instance PID and marked CoupleToCreate, and the inverse new-to-original PID map is filled
       // at the same time for the family ID lookup in copyExpression.
       for(String originalInstPID:originalPids)
       {
           EffectivityCfgData eff = originalEffectivities.get(originalInstPID);
           
           // When an original has no entry, or a null one, in the original effectivities, its
           // duplicate is later skipped by copyExpression.
           if (eff != null) {
               String targetInstPID=originalInstPIDToNewPIDs.get(originalInstPID);
               ConfigTrace.Trace(LOGGER, "The expression of the original filterable PID : " + originalInstPID + " will be used to define the effectivity of the new instance");
               mapOfEffToCopyNewCopyCfg.put(targetInstPID, EffectivityCfgData.copyFrom(eff,coupleStatus.CoupleToCreate));
               mapOfPIDsNewToOriginal.put(targetInstPID, originalInstPID);
            }else
            {
               ConfigTrace.Trace(LOGGER, "The expression of the original filterable PID : " + originalInstPID + " is null");
            }
       }
       


       try {
           // The criteria check runs before copyExpression, so a criterion that is not enabled on
           // a new parent reference aborts the copy before any effectivity is pasted.
           checkEnabledCriteriaBeforeEffCopy(originalFilterablesData,newFilterablesData,originalInstPIDToNewPIDs);
           
           copyExpression(originalFilterablesData, newFilterablesData, mapOfEffToCopyNewCopyCfg, expressionOperand, mapOfPIDsNewToOriginal,sharesFamilyId);
           
           // The save map is filled only when something was copied and a map was given. Its old
           // instance data is set to empty maps, so only the new couples are recorded.
           if(!mapOfEffToCopyNewCopyCfg.isEmpty()&&effectivitiesMapToSave!=null)
           {
               effectivitiesMapToSave.setOldInstanceData(new HashMap(), new HashMap());
               effectivitiesMapToSave.setNewInstanceData(mapOfEffToCopyNewCopyCfg);
           }
       } catch (Exception exc) {
           ConfigTrace.TraceOut(LOGGER);
           throw exc;
       }
       
       ConfigTrace.TraceOut(LOGGER);
       
   }
           
    /**
     * All effectivities are pasted in one call. The loop afterwards only walks the filterable PIDs
     * of the new data, so non-filterable duplicates never get a family ID or a derived-from link.
     */
    private void copyExpression(IConfigPrivateNavUEListOfFilterables originalFilterablesData, IConfigPrivateNavUEListOfFilterables newFilterablesData,
            Map<String, EffectivityCfgData> mapOfEffToCopyNewCopyCfg, IConfigOperand expressionOperand,
            Map<String, String> mapOfPIDsNewToOriginal, boolean sharesFamilyId) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "copyExpression");

        newFilterablesData.pasteEffectivities(context, mapOfEffToCopyNewCopyCfg);

        ConfigUnifiedEffectivitiesInstanceData originalInstData;
        ConfigUnifiedEffectivitiesInstanceData newInstData;

        for (String newInstPID : newFilterablesData.getListOfFilterableInstancePIDs()) {
            // Are we in the case that there's no effectivity for the original instance?

            if (!mapOfEffToCopyNewCopyCfg.containsKey(newInstPID)) {
                ConfigTrace.Trace(LOGGER, "Skipping instance PID = " + newInstPID
                        + " because its original instance has no effectivity defined");

            } else {

                // With a shared family, the new instance takes the original's family ID and
                // records the original PID as derived-from. For example, a new N1 copied from O1
                // gets O1's family ID and derivedFrom O1.
                if (sharesFamilyId) {
                    String correspondingOriginalInstanceID = mapOfPIDsNewToOriginal.get(newInstPID);
                    originalInstData = originalFilterablesData.getInstanceData().get(correspondingOriginalInstanceID);
                    newInstData = newFilterablesData.getInstanceData().get(newInstPID);
                    newInstData.setFamilyID(originalInstData.getEffFamilyID());
                    newInstData.setDerivedFrom(correspondingOriginalInstanceID);
                    ConfigTrace.Trace(LOGGER, "   Family ID for the new instance duplicated: " + newInstData.getEffFamilyID());
                    ConfigTrace.Trace(LOGGER, "   Derived from for the new instance duplicated: " + newInstData.getEffDerivedFrom());
                }

                ConfigTrace.Trace(LOGGER, "Copy done on the duplicate instance PID = " + newInstPID);
            }
        }

        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * The third map is read as original PID to duplicate PID, which is the direction the caller
     * passes it in. Any missing lookup (no duplicate PID, no criteria, no instance data, no parent
     * reference data) skips that instance silently rather than failing.
     */
    private void checkEnabledCriteriaBeforeEffCopy(IConfigPrivateNavUEListOfFilterables originalFilterables, IConfigPrivateNavUEListOfFilterables duplicatedFilterables,
            Map<String, String> mapNewToOldInstancePIDs) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "checkEnabledCriteriaBeforeEffCopy");

        // A null argument passes the cast and skips the whole check. An object not implementing
        // IConfigNavUEListOfFilterables makes the cast throw ClassCastException.
        IConfigNavUEListOfFilterables originalUEFilterables = (IConfigNavUEListOfFilterables) originalFilterables;

        if (null != originalUEFilterables) {
            Map<String, List<ConfigurationConstants.Criteria>> originalInstancePIDToCriteriaTypes = originalUEFilterables.getUsedCriteriaTypes(context);

            Map<String, ConfigUnifiedEffectivitiesInstanceData> newInstanceDatas = duplicatedFilterables.getInstanceData();
            Map<String, ConfigUnifiedEffectivitiesReferenceData> newRefDatas = duplicatedFilterables.getReferenceData();

            if (originalInstancePIDToCriteriaTypes!=null && originalInstancePIDToCriteriaTypes.size()>0) {
                for (String orginalInstancePID : originalInstancePIDToCriteriaTypes.keySet()) {
    
                    List<ConfigurationConstants.Criteria> usedCriteriaTypes = originalInstancePIDToCriteriaTypes.get(orginalInstancePID);
                    String duplicateInstancePID = mapNewToOldInstancePIDs.get(orginalInstancePID);
    
                    if (null != duplicateInstancePID && usedCriteriaTypes != null && usedCriteriaTypes.size() > 0 && newInstanceDatas != null && newRefDatas != null) {
                        // Retrieve the IDs of its parent reference of the duplicated instance
                        ConfigUnifiedEffectivitiesInstanceData instanceData = newInstanceDatas.get(duplicateInstancePID);
    
                        if (null != instanceData) {
                            String parentReferencePID = instanceData.getParentReferencePID();
    
                            ConfigUnifiedEffectivitiesReferenceData newParentRefData = newRefDatas.get(parentReferencePID);
    
                            if (null != newParentRefData) {
    
                                Set<ConfigurationConstants.Criteria> enabledCriteria = newParentRefData.getEnabledCriteria(context);
    
                                // This throws on the first used criterion type missing from the
                                // new parent's enabled set. For example, an original using two
                                // criterion types whose new parent enables only one of them fails
                                // with ErrorCriteriaNotEnabled for the other.
                                for (int i = 0; i < usedCriteriaTypes.size(); i++) {
                                    if (!enabledCriteria.contains(usedCriteriaTypes.get(i))) {
    
                                        ConfigTrace.Trace(LOGGER, "The criterion " + usedCriteriaTypes.get(i) + " is not enabled on the parent ref PID: " + parentReferencePID
                                                + " of the duplicate instance PID: " + duplicateInstancePID);
                                        ConfigTrace.Trace(LOGGER, "It should be enabled because this criterion is used in the effectivity of the original instance PID: " + orginalInstancePID);
                                        
                                        // The criterion's NLS key is resolved with an empty
                                        // default, so an unknown key yields an empty name in the
                                        // message.
                                        String criterionType = usedCriteriaTypes.get(i).getCorrespondingNLSKey();
                                        String nlsCriterionType = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", criterionType, "");
                                        // This English text is only the fallback passed to the
                                        // parameterized NLS lookup. The translated criterion name
                                        // is injected through the critType parameter.
                                        String errorMessage = "The criterion " + nlsCriterionType + " is not enabled on the new parent reference " + parentReferencePID + ", but this criterion is used in the effectivities";

                                        Map<String, String> parameters = new HashMap<String, String>();
                                        parameters.put("critType", nlsCriterionType);
    
                                        String NLSFullErrorMessage = ConfigErrorMessageService.getParameterizedNLSErrorMessage(context, "ExpressionStringResource",
                                                "CfgOperation.Error.Reparent.CriterionNotEnabledOnParentRefOfDuplicate", errorMessage, parentReferencePID, parameters);
    
                                        ConfigTrace.TraceOut(LOGGER);
                                        throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled, NLSFullErrorMessage);
                                    }
                                }
                            }
                        }                    
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGER);
    }
    
}
