/*
 * Performs a configured Add, applying the active work-under operand as an effectivity to
 * filterable instances grouped by parent reference. execute first validates the operand, licence
 * and frozen criteria. It then walks each parent reference and either flags its instances through
 * updateInstanceMapToProcess or records a NEED_PHYSICAL_OP status for them. Flagged instances in
 * the shared filterables list go to CfgOperationMicroManager.addOperation and are saved.
 * fillChangeLogInfo then logs change events, reading the same to-process flags and the statuses
 * that execute collected.
 */
package com.calnera.apps.effectivity.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;

/**
 * Keeps the instances to add and the policy for instances that already carry an effectivity;
 * context, operationsTools and the status helpers come from AbstractCfgOperationImplementer.
 */
public class AddImplementer extends AbstractCfgOperationImplementer {
   private static final String LOGGER = "ConfigExpressionModeler";
   private final IConfigNavListOfFilterables filterablesToAdd;
   /**
    * When true, instances are flagged for processing without looking at existing effectivities;
    * when false, a single instance with an effectivity under a configured parent aborts the whole
    * Add.
    */
   private final boolean authorizeEffectivitiesAlreadyPresent;

   public AddImplementer(Context context, IConfigNavListOfFilterables filterablesToAdd, boolean authorizeEffectivitiesAlreadyPresent) {
      super(context);
      this.filterablesToAdd = filterablesToAdd;
      this.authorizeEffectivitiesAlreadyPresent = authorizeEffectivitiesAlreadyPresent;
   }

   /**
    * Returns a result named "Add" whose map holds one status per instance id; a null or empty
    * input list returns a result built from the name only. Every failure path calls TraceOut
    * before rethrowing, so trace in and out stay paired.
    */
   public ICfgOperationImplementer.ConfiguredOperationGlobalResult execute() throws Exception {
      ConfigTrace.TraceIn("ConfigExpressionModeler", "execute");
      IConfigOperand activeOperand;
      if (this.filterablesToAdd != null && !this.filterablesToAdd.isEmpty()) {
         try {
            // A missing or invalid work-under context throws here, while a null return is a
            // separate, non-error case handled below.
            activeOperand = this.operationsTools.getWorkUnderOperand(this.context);
         } catch (ConfigInvalidOperationException e) {
            ConfigTrace.Trace("ConfigExpressionModeler", e);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
         }

         try {
            // With no operand to apply, existing effectivities are checked for frozen criteria,
            // every instance is reported as NEED_PHYSICAL_OP, and the method returns without
            // reaching addOperation.
            if (activeOperand == null) {
               ConfigTrace.Trace("ConfigExpressionModeler", "The operand is empty");
               this.checkNoFrozenCriteriaInExistingInstancesEffs(this.filterablesToAdd);
               ConfigTrace.TraceOut("ConfigExpressionModeler");
               return new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Add", this.getStatusForAllInstances(this.filterablesToAdd, ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The operand is empty")));
            }

            // Licence and access are checked only once an operand exists, so the empty-operand
            // path above runs without them.
            this.checkCfgLicence();
            this.checkNoFrozenCriteriaInOperandExpr(activeOperand);
         } catch (Exception e) {
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
         }

         Map<String, ICfgOperationImplementer.ConfiguredOperationResult> statusForOperation = new HashMap();
         // The cast requires the private implementation, which exposes the per-parent grouping and
         // the to-process flags used here and in fillChangeLogInfo.
         IConfigPrivateNavListOfFilterables filterables = (IConfigPrivateNavListOfFilterables)this.filterablesToAdd;
         Iterator parentIterator = filterables.getFilterablesByParentReference().entrySet().iterator();

         Map.Entry parentEntry;
         while(parentIterator.hasNext()) {
            parentEntry = (Map.Entry)parentIterator.next();
            String id = (String)parentEntry.getKey();
            // The parent map is fetched again on every iteration; an id missing from it falls into
            // the not-configurable branch.
            IConfiguredEntity parent = (IConfiguredEntity)filterables.getParentsReferences(this.context).get(id);
            if (parent != null && parent.isConfigurable()) {
               ConfigTrace.Trace("ConfigExpressionModeler", "Checking the validity of the operation");

               try {
                  this.operationsTools.checkConfiguredOperationAllowedOnObjectForChange(this.context, id);
               } catch (Exception e) {
                  ConfigTrace.Trace("ConfigExpressionModeler", e);
                  ConfigTrace.TraceOut("ConfigExpressionModeler");
                  throw e;
               }

               List<String> modelsAttached = parent.getAttachedModels(this.context);
               if (modelsAttached != null && !modelsAttached.isEmpty()) {
                  try {
                     // Under a Change Action, parents selected by
                     // shouldPerformPhysicalOperationUnderChange are flagged not to process and
                     // skip the effectivity handling below through continue; other parents go
                     // straight on to it.
                     if (this.operationsTools.isOperandCA()) {
                        if (this.shouldPerformPhysicalOperationUnderChange(parent)) {
                           this.updateInstanceMapToProcess(filterables, (List)parentEntry.getValue(), false);
                           statusForOperation.putAll(this.getStatusForInstanceList((List)parentEntry.getValue(), ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The parent reference " + parent.getPhysicalID() + " only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action")));
                           continue;
                        }
                     } else {
                        // Outside a Change Action, an attached Model Version aborts the whole
                        // operation, not just this parent.
                        List<String> listOfModelVersions = parent.getAttachedModelVersions(this.context);
                        if (listOfModelVersions != null && listOfModelVersions.size() > 0) {
                           ConfigTrace.Trace("ConfigExpressionModeler", "A Model Version is attached on the parent reference, Authoring Context is defined, this is not allowed");
                           String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(this.context, "ExpressionStringResource", "AuthContext.Error.ModelVersionIsAttached", "It is not possible to use an Authoring Context on a structure with a Model Version attached");
                           throw new ConfigInvalidOperationException(errorMsg);
                        }

                        this.checkAllNeededModelsAreAttached(activeOperand, modelsAttached);
                        this.checkForEnabledCriteria(this.configNavFilterableServices, parent, id, activeOperand, this.operationsTools.isOperandCA(), this.typeERValidatedForCriteria);
                     }
                  } catch (Exception e) {
                     ConfigTrace.Trace("ConfigExpressionModeler", e.getMessage());
                     ConfigTrace.TraceOut("ConfigExpressionModeler");
                     throw e;
                  }

                  if (this.authorizeEffectivitiesAlreadyPresent) {
                     this.updateInstanceMapToProcess(filterables, (List)parentEntry.getValue(), true);
                  } else {
                     // Instances are partitioned first so the error reports the full count; an
                     // instance whose effectivity state is unknown (empty Optional) counts as
                     // having none. For example, with three instances of which two carry
                     // effectivities, the CfgException reads "2 instances have effectivities" and
                     // addOperation is never reached for any parent.
                     List<IConfigNavFilterable> instancesToProcess = new ArrayList();
                     List<IConfigNavFilterable> instancesWithEffectivity = new ArrayList();
                     Iterator instanceIterator = ((List)parentEntry.getValue()).iterator();

                     while(instanceIterator.hasNext()) {
                        IConfigNavFilterable instance = (IConfigNavFilterable)instanceIterator.next();
                        Optional<Boolean> hasEffectivity = filterables.doesInstanceHaveEffectivity(instance.getId());
                        if (hasEffectivity.isPresent() && (Boolean)hasEffectivity.get()) {
                           ConfigTrace.Trace("ConfigExpressionModeler", "Add is not possible on an effectivity that already has an effectivity. Filterable PID = " + instance.getId() + " is not to be processed");
                           instancesWithEffectivity.add(instance);
                        } else {
                           ConfigTrace.Trace("ConfigExpressionModeler", "Filterable PID = " + instance.getId() + " is to be processed");
                           instancesToProcess.add(instance);
                        }
                     }

                     String noEffectivityMessage;
                     if (!instancesWithEffectivity.isEmpty()) {
                        noEffectivityMessage = instancesWithEffectivity.size() + " instances have effectivities";
                        ConfigTrace.Trace("ConfigExpressionModeler", noEffectivityMessage);
                        ConfigTrace.TraceOut("ConfigExpressionModeler");
                        throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, noEffectivityMessage);
                     }

                     this.updateInstanceMapToProcess(filterables, instancesToProcess, true);
                  }
               } else {
                  // A configurable parent without attached models is routed to a physical
                  // operation: its instances are flagged not to process and get a NEED_PHYSICAL_OP
                  // status.
                  ConfigTrace.Trace("ConfigExpressionModeler", "The list of models on the parent reference " + parent.getPhysicalID() + " is null or empty");
                  this.updateInstanceMapToProcess(filterables, (List)parentEntry.getValue(), false);
                  statusForOperation.putAll(this.getStatusForInstanceList((List)parentEntry.getValue(), ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The list of models on the parent reference " + parent.getPhysicalID() + " is null or empty")));
               }
            } else {
               // Non-configurable or unknown parents only receive a status, and their to-process
               // flags are left untouched; the HashSet drops duplicate instances before statuses
               // are built.
               ConfigTrace.Trace("ConfigExpressionModeler", "The parent reference is not configurable");
               List<IConfigNavFilterable> listOfInstances = (List)filterables.getListOfInstancesPerReference().get(id);
               statusForOperation.putAll(this.getStatusForInstanceList(new HashSet(listOfInstances), ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP, Optional.of("The parent reference is not configurable")));
            }
         }

         // When every parent was routed to a physical operation, the statuses collected so far are
         // returned without calling addOperation.
         if (!filterables.hasInstancesToProcess(this.context)) {
            ConfigTrace.Trace("ConfigExpressionModeler", "There is no instance to perform a Configured Add on");
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Add", statusForOperation);
         }

         // Runs only when at least one instance is flagged to process.
         this.operationsTools.checkOperationValidityPCS(this.context, activeOperand, filterables);
         ConfigTrace.Trace("ConfigExpressionModeler", "Calling addOperation on the filterable");
         LinkedHashMap resultsByInstance = new LinkedHashMap();

         try {
            // addOperation fills resultsByInstance and returns statuses that overwrite earlier
            // entries with the same instance id. save consumes resultsByInstance.
            // fillChangeLogInfo has to run after putAll because it reads these statuses.
            statusForOperation.putAll(CfgOperationMicroManager.addOperation(this.context, activeOperand, this.filterablesToAdd, resultsByInstance));
            this.save(this.context, filterables, resultsByInstance);
            this.fillChangeLogInfo(filterables, statusForOperation);
         } catch (Exception e) {
            ConfigTrace.Trace("ConfigExpressionModeler", e);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            throw e;
         }

         this.printResults("Add", statusForOperation);
         ConfigTrace.TraceOut("ConfigExpressionModeler");
         return new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Add", statusForOperation);
      } else {
         ConfigTrace.Trace("ConfigExpressionModeler", "No filterable instances");
         ConfigTrace.TraceOut("ConfigExpressionModeler");
         return new ICfgOperationImplementer.ConfiguredOperationGlobalResult("Add");
      }
   }

   /**
    * Uses the Change command when the operand is a Change Action and the Evolution command
    * otherwise, checking the licence first and operation access second; either check throwing
    * aborts execute.
    */
   private void checkCfgLicence() throws CfgLicenseNotGrantedException, Exception {
      if (this.operationsTools.isOperandCA()) {
         ConfigLicenseService.checkCfgLicenseGranted(this.context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_ADD);
         ConfigPandOService.checkCfgOperationAccessGranted(this.context, ConfigPandOService.CommandName.WORK_UNDER_CHANGE_CONFIGURED_ADD);
      } else {
         ConfigLicenseService.checkCfgLicenseGranted(this.context, ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_ADD);
         ConfigPandOService.checkCfgOperationAccessGranted(this.context, ConfigPandOService.CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_ADD);
      }

   }

   /**
    * Writes one create event per processed instance that has an effectivity physical id, with its
    * parent reference as owner. The nested do-while loops skip instances not flagged to process
    * and those whose status is NEED_PHYSICAL_OP, so every processed instance needs an entry in
    * resultByInstanceId.
    */
   private void fillChangeLogInfo(IConfigPrivateNavListOfFilterables filterables, Map<String, ICfgOperationImplementer.ConfiguredOperationResult> resultByInstanceId) throws Exception {
      ConfigTrace.TraceIn("ConfigExpressionModeler", "fillChangeLogInfo");
      Map<String, List<IConfigNavFilterable>> instancesByParentRef = filterables.getFilterablesByParentReference();
      Iterator parentIterator = instancesByParentRef.entrySet().iterator();

      parentLoop:
      while(parentIterator.hasNext()) {
         Map.Entry<String, List<IConfigNavFilterable>> resultsByInstance = (Map.Entry)parentIterator.next();
         Iterator instanceIterator = ((List)resultsByInstance.getValue()).iterator();

         while(true) {
            IConfigNavFilterable instance;
            String instanceID;
            do {
               do {
                  if (!instanceIterator.hasNext()) {
                     continue parentLoop;
                  }

                  instance = (IConfigNavFilterable)instanceIterator.next();
                  instanceID = instance.getId();
               } while(!filterables.isInstanceToProcess(instanceID));
            } while(((ICfgOperationImplementer.ConfiguredOperationResult)resultByInstanceId.get(instanceID)).instanceStatus == ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP);

            String parentReferenceId = (String)resultsByInstance.getKey();
            ConfigTrace.Trace("ConfigExpressionModeler", "Parent reference PID : " + parentReferenceId);
            // The IRPC flag is read with get(), so each processed instance needs a present value.
            boolean isIRPC = (Boolean)filterables.isIRPCInstance(instanceID).get();
            String effectivityPhysicalId = null;
            // Effectivity ids are looked up only in the IRPC map; ER instances leave
            // effectivityPhysicalId null and produce no event.
            if (filterables.getListOfIRPCInstWithEffectivity() != null) {
               effectivityPhysicalId = (String)filterables.getListOfIRPCInstWithEffectivity().get(instanceID);
            } else if (filterables.getListOfERInstances() != null) {
               effectivityPhysicalId = null;
            }

            if (isIRPC) {
               ConfigTrace.Trace("ConfigExpressionModeler", "effectivityPID : " + effectivityPhysicalId);
            } else {
               ConfigTrace.Trace("ConfigExpressionModeler", "effectivityPID : none (ER Instances carry the effectivity data on them");
            }

            // A null effectivity id only leads to a trace, and nothing is logged for that
            // instance.
            if (effectivityPhysicalId == null) {
               if (this.operationsTools.isOperandCA() && !isIRPC) {
                  ConfigTrace.Trace("ConfigExpressionModeler", "Not Filling the log with ER data anymore");
               }
            } else {
               ConfigTrace.Trace("ConfigExpressionModeler", "Filling the log with Product data");
               List<LWCEvent> listOfEvents = new ArrayList();
               LWCEvent eventRecord = new LWCEvent(effectivityPhysicalId, false, ConfiguredOperationsTools.EVENT_CREATE, "");
               boolean shouldLogCurrentCA = false;

               // The current change action is logged only when the CA control check fails
               try {
                  filterables.isInstanceControlledByCA(this.context, instanceID);
               } catch (Exception e) {
                  shouldLogCurrentCA = true;
               }

               if (shouldLogCurrentCA) {
                  this.operationsTools.logCurrentCAInEvent(eventRecord);
               }

               eventRecord.setOwnerId(parentReferenceId);
               listOfEvents.add(eventRecord);
               // Events are sent one instance at a time, using the UF_MODIFY constant.
               this.operationsTools.logEvents(this.context, ConfiguredOperationsTools.UF_MODIFY, listOfEvents, null);
            }
         }
      }

      ConfigTrace.TraceOut("ConfigExpressionModeler");
   }
}
