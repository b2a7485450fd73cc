/*
 * Sets or removes the variant-domain part of effectivity expressions on a batch of instances,
 * grouped by their parent references. Both operations run license checks and input checks first.
 * They then branch on whether a work-under configuration is active: if it is, EvolveInstance runs
 * first and each expression change goes to the newly created instance when the result is
 * CONFIGURED, or to the input instance otherwise; if not, the input instances are edited in place.
 * Each branch has two data paths, chosen by whether the list yields a non-null unified-effectivity
 * (UE) view, which uses list-level UE calls, or the per-filterable API. Results come back as a map
 * keyed by input instance PID, are traced through printResultMap, and work-under runs also log
 * change events through the helper held in _operationsTools.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityCBP;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.util.EnoviaResourceBundle;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Keeps no per-call state in fields: every public method builds its result map, hidden parameters
 * and filterable lists locally, so calls share data only through _operationsTools.
 */
public class ConfiguredOperationsServicesOnVariantImpl implements IConfiguredOperationsServicesOnVariant {

    /**
     * Helper used to detect an active work-under configuration (isWorkingUnderConfiguration), to
     * tell whether the operand is a change action (isOperandCA) and to build and write LWC events;
     * created once in the constructor and reused by every call.
     */
    private ConfiguredOperationsTools _operationsTools;
    /**
     * Trace channel name passed to every ConfigTrace call; the TraceIn/TraceOut pairs on this
     * channel bracket each public method and each log helper.
     */
    private static String LOGGER = "ConfigExpressionModeler";
    
    /**
     * Builds the tools helper eagerly, so no method has to null-check _operationsTools before use.
     */
    public ConfiguredOperationsServicesOnVariantImpl() {
        _operationsTools = new ConfiguredOperationsTools();
    }
    
    /**
     * Setting a variant needs both a license grant and an operation access grant for SET_VARIANT;
     * either check throws, which stops the operation before any instance data is read.
     */
    private void checkCfgLicenseSetVariant(Context ctx) throws Exception {
        ConfigLicenseService.checkCfgLicenseGranted(ctx, CommandName.SET_VARIANT);
        ConfigPandOService.checkCfgOperationAccessGranted(ctx, CommandName.SET_VARIANT);
    }
    
    /**
     * Unsetting checks only the license for UNSET_VARIANT; no operation access check is made for
     * this command.
     */
    private void checkCfgLicenseUnSetVariant(Context ctx) throws Exception {
        ConfigLicenseService.checkCfgLicenseGranted(ctx, CommandName.UNSET_VARIANT);
    }

    /**
     * Validates set input in a fixed order: list not null, map neither null nor empty, one
     * domain/XML couple per filterable, then every couple in the variant domain. Example: 3
     * filterables with 2 map entries fail the size check; 2 filterables and 2 entries, one of them
     * in the evolution domain, fail on that entry, whose PID appears in the message. Only the
     * sizes are compared here, not whether the map keys match the filterable ids.
     */
    private void checkInputParameters(Map<String, CfgExpressionDomain> inConfigDomainExpressions, IConfigNavListOfFilterables listOfFilterablesToSetExpression) throws Exception {
        if (listOfFilterablesToSetExpression == null) {
            throw new CfgException(EnumCfgException.ErrorInputParameter, "ERROR : listOfFilterablesToSetExpression is null or empty.");
        }

        // Null and empty maps are treated alike, because both leave no expression to set on any
        // instance.
        if ((inConfigDomainExpressions == null) || (inConfigDomainExpressions.isEmpty())) {
            throw new CfgException(EnumCfgException.ErrorInputParameter, "ERROR : inConfigDomainExpressions is null or empty.");
        }

        // One Domain and XML per instance
        if (inConfigDomainExpressions.size() != listOfFilterablesToSetExpression.size()) {
            // The mismatch is traced and the trace scope is closed before throwing; the caller's
            // catch then traces the exception and closes its scope as well.
            ConfigTrace.Trace(LOGGER, "There is not the same number of instances and couples of Domain/XML");
            ConfigTrace.TraceOut(LOGGER);
            throw new CfgException(EnumCfgException.ErrorInputParameter, "setExpressions : there is not the same number of instances and couples of Domain/XML");
        }

        // Any domain other than CFG_DOMAIN_CONFIG_CHANGE_VARIANT aborts the whole call, so one bad
        // entry rejects the entire batch instead of being skipped.
        for (Map.Entry<String, CfgExpressionDomain> entry : inConfigDomainExpressions.entrySet()) {
            if (entry.getValue().ExpressionDomain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) {
                throw new CfgException(EnumCfgException.ErrorInputParameter, "Invalid domain : " + entry.getValue().ExpressionDomain
                        + " found in the input for the instance PID = " + entry.getKey() + ", API takes only Variant domain");
            }
        }
    }

    /**
     * Traces one line per result: instance PID and status, then details when present and, for a
     * duplicated instance, its new PID and status. It reads optNewInstanceStatus with get()
     * whenever optNewInstancePID is present, so it relies on both optionals being filled together.
     */
    private void printResultMap(String operation, Map<String, CfgOpOnVariantResult> result) {
        ConfigTrace.Trace(LOGGER, "Results of the operation: " + operation);

        for (Map.Entry<String, CfgOpOnVariantResult> variantOperationResult : result.entrySet()) {
            // Starts empty, so entries with neither optional print only their PID and status.
            String logLine = "";
            if (variantOperationResult.getValue().details.isPresent()) {
                logLine += ", details = " + variantOperationResult.getValue().details.get();
            }

            if (variantOperationResult.getValue().optNewInstancePID.isPresent()) {
                logLine += ", duplicated instance PID = " + variantOperationResult.getValue().optNewInstancePID.get() + ", status  = "
                        + variantOperationResult.getValue().optNewInstanceStatus.get();
            }

            ConfigTrace.Trace(LOGGER, "Instance PID = " + variantOperationResult.getKey() + ", status = " + variantOperationResult.getValue().instanceStatus + logLine);
        }
    }

    /**
     * Applies one variant-domain expression per input instance and returns results keyed by input
     * instance PID. Phases: license and input checks (any failure is traced and rethrown), marking
     * every instance to process and choosing the run-merge hidden parameter, then either the
     * work-under path (evolve, then set on the new or original instance) or the direct path
     * (frozen-criteria check, then set on the inputs). Every instance that reaches the result map
     * gets status SET; a failure throws instead of producing per-instance error statuses.
     */
    @Override
    public Map<String, CfgOpOnVariantResult> setVariantEffectivities(Context ctx, Map<String, CfgExpressionDomain> inConfigDomainExpressions, IConfigNavListOfFilterables listOfFilterablesToSetExpression) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "setVariantEffectivities");

        Map<String, CfgOpOnVariantResult> results = new HashMap<>();

        // A null list casts without error and is rejected later, inside the try, by
        // checkInputParameters.
        IConfigPrivateNavListOfFilterables privateFilterables = (IConfigPrivateNavListOfFilterables) listOfFilterablesToSetExpression;

        try {
            // License and access checks run before input validation, so an unlicensed caller gets
            // the license error even when its input is also bad.
            checkCfgLicenseSetVariant(ctx);
            checkInputParameters(inConfigDomainExpressions, listOfFilterablesToSetExpression);
            // A non-null UE view means the instances carry unified effectivities; the checks below
            // then use UE reference data, and the null case falls back to the per-filterable
            // criteria check in the else branch.
            IConfigNavUEListOfFilterables ueFilterables = listOfFilterablesToSetExpression.getUEListOfFilterables(ctx);
            
            if (ueFilterables != null) {
                IConfigPrivateNavUEListOfFilterables privateUEFilterables = (IConfigPrivateNavUEListOfFilterables) ueFilterables;
                // Reads data for both domains; the checks that follow iterate the reference data
                // and the non-filterable PID list of this same object.
                privateUEFilterables.readData(ctx, false, DomainToProcess.BothDomains);

                // Every reference of the batch is checked before anything is modified, so one
                // unconfigured reference blocks all instances, including those under other
                // references.
                for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> referenceData : privateUEFilterables.getReferenceData().entrySet()) {
                    ConfigUnifiedEffectivitiesReferenceData refData = referenceData.getValue();
                    // checkIfConfigurable runs first for each reference; a reference whose
                    // configured intent is not variant then aborts the call with
                    // ErrorNoEnabledCriteria, naming that reference.
                    refData.checkIfConfigurable(ctx);
                    
                    if (!refData.isConfiguredIntentAsVariant(ctx, false)) {
                        String refPID = refData.getPID();
                        ConfigTrace.Trace(LOGGER, "The reference : " + refPID + " does not have a criteria enabled");
                        throw new CfgException(EnumCfgException.ErrorNoEnabledCriteria, "The reference : " + refPID + " does not have the variant criteria enabled");
                    }
                }   // end of for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> referenceData : privateUEFilterables.getReferenceData().entrySet())

                // Even a single non-filterable instance in the batch rejects the whole set
                // operation with ErrorOperationNotAllowed.
                if (privateUEFilterables.getListOfNonFilterableInstancePIDs().size() > 0) {
                    ConfigTrace.Trace(LOGGER, "There are some non-filterable instances");
                    throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "There are some non-filterable instances. The set variant operation cannot be performed");
                }
            }   // end of if (ueFilterables != null)
            else 
                privateFilterables.checkRefsConfiguredWithEnabledCriteria(ctx);
        } catch (Exception expObj) {
            // Traces the exception and closes the trace scope before rethrowing, which keeps
            // TraceIn and TraceOut paired on failure.
            ConfigTrace.Trace(LOGGER, expObj);
            ConfigTrace.TraceOut(LOGGER);
            throw expObj;
        }

        // Hidden parameters handed to EvolveInstance; they hold at most the single key
        // PARAM_TOBECONSIDEREDFORRUNMERGE. If no parent reference is a VPLM or CBP entity, the
        // table stays empty and is passed empty.
        Hashtable<String, Object> hiddenParameters = new Hashtable<>();

        // Browsing of all the references and their instances
        for (Map.Entry<String, List<IConfigNavFilterable>> entry : privateFilterables.getFilterablesByParentReference().entrySet()) {
            // Each loop pass covers one parent reference and all of its input instances.
            String refPID = entry.getKey();
            ConfigTrace.Trace(LOGGER, "Processing reference PID = " + refPID);

            // A refPID missing from the parents map yields null here; null fails both instanceof
            // tests below, so that reference leaves the parameter untouched.
            IConfiguredEntity refParent = privateFilterables.getParentsReferences(ctx).get(refPID);
            List<IConfigNavFilterable> refInstances = entry.getValue();

            // Every input instance is flagged to process for set; unlike unset, nothing is
            // filtered out at this stage, which is why the direct path later keeps all inputs.
            for (IConfigNavFilterable instance : refInstances) {
                privateFilterables.setInstanceToProcess(instance.getId(), true);
            }

            // The first reference with a recognised parent type decides the value for the whole
            // batch: VPLM gives true, CBP gives false. Example: with references A (CBP) and B
            // (VPLM), whichever one the map yields first wins, so mixed batches depend on
            // iteration order.
            if (hiddenParameters.isEmpty()) {
                if (refParent instanceof ConfiguredEntityVPLM) {
                    hiddenParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE", true);
                } else if (refParent instanceof ConfiguredEntityCBP) {
                    hiddenParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE", false);
                }
            }
        }

        // Maps the PID that will actually receive an expression (new or original instance) to a
        // one-element domain list, the per-instance list form that setExpressions takes.
        Map<String, List<CfgExpressionDomain>> instancesWithExpressions = new HashMap<>();

        // With a work-under configuration active, instances are evolved first and the expressions
        // go to the resulting instances; otherwise the inputs are edited in place after a
        // frozen-criteria check.
        if (_operationsTools.isWorkingUnderConfiguration(ctx)) {
            ConfigTrace.Trace(LOGGER, "The operand exists: the Work Under is defined");

            // The operations service comes from a factory call rather than a field, so each set
            // call looks it up anew.
            IConfiguredOperationsServices operationsServices = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
            ConfiguredOperationGlobalResult evolutionResult;

            try {
                // EvolveInstance receives the original list and the hidden parameters; its results
                // map, keyed by input instance PID, decides which instance gets each expression.
                evolutionResult = operationsServices.EvolveInstance(ctx, hiddenParameters, listOfFilterablesToSetExpression);
            } catch (Exception expObj) {
                ConfigTrace.Trace(LOGGER, expObj);
                ConfigTrace.TraceOut(LOGGER);
                throw expObj;
            }

            // Collects one connection per target instance so that a new list of filterables can be
            // built over the targets rather than the inputs.
            List<INavBusConnection> listOfConnections = new ArrayList<>();
            INavBusProvider navBusConnectionProvider = NavigationServicesProvider.getNavBusProvider();
            // Maps each target PID back to its input PID so that the final results stay keyed by
            // input PID even when a new instance was created; an instance that is not duplicated
            // maps to itself.
            Map<String, String> newInstancePIDToInputPID = new HashMap<>();

            for (Map.Entry<String, ConfiguredOperationResult> entryResult : evolutionResult.results.entrySet()) {
                String instanceToVariantPID = entryResult.getKey();
                // Looks the result key up in the input list, so every evolution result is expected
                // to name an input instance.
                IConfigNavFilterable instanceToVariantFilterable = listOfFilterablesToSetExpression.getFilterable(instanceToVariantPID);
                // The input instance's connection is fetched for every result but used only in the
                // non-CONFIGURED branch.
                INavBusConnection instanceToVariantConnection = instanceToVariantFilterable.getNavBusConnection(ctx);

                // CONFIGURED means EvolveInstance created a new instance: the expression given for
                // the input PID is moved onto the new PID and a connection is built for it.
                // Example: input I1 evolved to N1 gives instancesWithExpressions {N1: [domain of
                // I1]} and newInstancePIDToInputPID {N1: I1}.
                if (entryResult.getValue().instanceStatus == ConfiguredOperationStatus.CONFIGURED) {
                    CfgExpressionDomain cfgDomain = inConfigDomainExpressions.get(instanceToVariantPID);
                    // newInstanceCreatedResult is read with get(), so a CONFIGURED status is
                    // relied on to carry the created instance.
                    String newInstanceToVariantPID = entryResult.getValue().newInstanceCreatedResult.get().instancePID;

                    instancesWithExpressions.put(newInstanceToVariantPID, Arrays.asList(cfgDomain));

                    // The type of the new connection is copied from the input instance: from the
                    // IRPC list when the optional is present and true, otherwise from the ER list,
                    // which includes the case where the optional is empty.
                    Optional<Boolean> isIRPCInstance = privateFilterables.isIRPCInstance(instanceToVariantPID);
                    String instanceToVariantType = "";

                    if (isIRPCInstance.isPresent() && isIRPCInstance.get()) {
                        instanceToVariantType = privateFilterables.getListOfIRPCInstances().get(instanceToVariantPID).instanceType;
                    } else {
                        instanceToVariantType = privateFilterables.getListOfERInstances().get(instanceToVariantPID).instanceType;
                    }

                    // Builds a navigation connection from the new PID and the copied type, so the
                    // new instance can join the fresh list of filterables built below.
                    INavBusConnection createNavBusConnection = navBusConnectionProvider.createNavBusConnection(ctx, new Oxid(newInstanceToVariantPID, instanceToVariantType, BaseKind.connection));

                    listOfConnections.add(createNavBusConnection);
                    newInstancePIDToInputPID.put(newInstanceToVariantPID, instanceToVariantPID);
                } else {
                    // Instance status is not CONFIGURED: the input instance itself is set
                    ConfigTrace.Trace(LOGGER, "Instance PID = " + instanceToVariantPID + " does not have the CONFIGURED status after the EvolveInstance, details: " + entryResult.getValue().details.get());
                    // The input instance keeps its own PID as target; the identity entry added
                    // below lets the result loop report it without a duplicated PID.
                    CfgExpressionDomain cfgDomain = inConfigDomainExpressions.get(instanceToVariantPID);
                    
                    instancesWithExpressions.put(instanceToVariantPID, Arrays.asList(cfgDomain));

                    listOfConnections.add(instanceToVariantConnection);
                    newInstancePIDToInputPID.put(instanceToVariantPID, instanceToVariantPID);
                }
            }

            // A new list is built from the target connections because the targets may differ from
            // the inputs; the expressions are then set on that list, not on the input list.
            IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
            IConfigNavListOfFilterables listOfInstancesToSetExpression = filterablesFactory.createListOfFilterables(ctx, listOfConnections);
            IConfigPrivateNavListOfFilterables privateNewFilterables = (IConfigPrivateNavListOfFilterables) listOfInstancesToSetExpression;
            // The UE view of the new list decides which set call runs; a null view means the
            // per-filterable setExpressions is used.
            IConfigNavUEListOfFilterables listOfUEInstancesToSetExpression = listOfInstancesToSetExpression.getUEListOfFilterables(ctx);

            // The UE branch does not update this flag; only the setExpressions result can make it
            // false.
            boolean successSetExpression = true;
            
            try {
                // UE lists take a map from PID to XML strings built by
                // getInstancesPIDsToExprsFromDomExprs; other lists take the domain objects
                // directly and return false when any instance fails, which is turned into an
                // exception.
                if (listOfUEInstancesToSetExpression != null) 
                    listOfUEInstancesToSetExpression.setEffectivities(ctx, getInstancesPIDsToExprsFromDomExprs(instancesWithExpressions));
                else {
                    successSetExpression = listOfInstancesToSetExpression.setExpressions(ctx, instancesWithExpressions);

                    ConfigTrace.Trace(LOGGER, "successSetExpression: " + successSetExpression);

                    // A false result for even one instance fails the whole call, so no results are
                    // returned and no events are logged for the batch.
                    if (!successSetExpression) {
                        ConfigTrace.Trace(LOGGER, "Error while set expression by list with at least one instance");
                        throw new Exception("Error while setting effectivity for at least one instance.");
                    }
                }
            } catch (Exception expObj) {
                // Closes the trace scope and rethrows; this catch does not trace the exception
                // itself, unlike the earlier ones.
                ConfigTrace.TraceOut(LOGGER);
                throw expObj;
            }

            // Results are built from the new list, not from the input list, and each target PID is
            // mapped back to its input PID. When the two differ, the result records both the input
            // PID and the duplicated instance PID; otherwise only the input PID. The status is
            // always SET.
            for (IConfigNavFilterable filterable : privateNewFilterables.getFilterables()) {
                // getOrDefault falls back to the target PID itself, so a target absent from the
                // mapping is reported under its own id.
                String inputInstancePID = newInstancePIDToInputPID.getOrDefault(filterable.getId(), filterable.getId());

                // Example: target N1 mapped from I1 gives the entry I1 holding N1, while target I2
                // mapped to itself gives the entry I2 alone.
                if (!inputInstancePID.equals(filterable.getId())) {
                    CfgOpOnVariantResult result = new CfgOpOnVariantResult(inputInstancePID, filterable.getId(), CfgOpOnVariantStatus.SET);

                    results.put(inputInstancePID, result);
                } else {
                    CfgOpOnVariantResult result = new CfgOpOnVariantResult(filterable.getId(), CfgOpOnVariantStatus.SET);
                    results.put(filterable.getId(), result);
                }

                ConfigTrace.Trace(LOGGER, "Filterable PID = " + filterable.getId() + " has been set to the status: SET");
            }

            // Change events are logged only on the work-under path, from the instance data or
            // filterables of the new list, so each event names the target instance.
            if (listOfUEInstancesToSetExpression != null)
                setVariantUELogs(ctx, ((IConfigPrivateNavUEListOfFilterables) listOfUEInstancesToSetExpression).getInstanceData().values());
            else
                setVariantLogs(ctx, ((IConfigPrivateNavListOfFilterables) listOfInstancesToSetExpression).getFilterables());
        }   // end of if (_operationsTools.isWorkingUnderConfiguration(ctx))
        else {
            ConfigTrace.Trace(LOGGER, "The operand is empty: no Work Under");

            // Only the direct path checks for frozen criteria before editing; the work-under path
            // above makes no such check at this level.
            try {
                IConfigPrivateNavListOfFilterables privateFilterablesTmp = (IConfigPrivateNavListOfFilterables) listOfFilterablesToSetExpression;
                // The UE view is fetched again only to choose which overload of the
                // frozen-criteria check runs.
                IConfigNavUEListOfFilterables ueFilterablesTmp = listOfFilterablesToSetExpression.getUEListOfFilterables(ctx);

                // Throws a CfgException whenever a frozen criterion is present in the existing
                // instances effectivities
                if (ueFilterablesTmp != null) 
                    checkNoFrozenCriteriaInExistingInstancesEffs(ctx, ueFilterablesTmp);
                else
                    checkNoFrozenCriteriaInExistingInstancesEffs(ctx, listOfFilterablesToSetExpression);
            } catch (Exception expObj) {
                // Closes the trace scope and rethrows; the check itself has already closed its own
                // scope before throwing.
                ConfigTrace.TraceOut(LOGGER);
                throw expObj;
            }

            // Connections of the inputs to process; the list built from them receives the
            // expressions.
            List<INavBusConnection> listOfConnections = new ArrayList<>();

            // Only instances flagged to process get a connection and an expression; every input
            // was flagged earlier in this method, so all inputs are kept.
            for (IConfigNavFilterable filterable : privateFilterables.getFilterables()) {
                if (privateFilterables.isInstanceToProcess(filterable.getId())) {
                    listOfConnections.add(filterable.getNavBusConnection(ctx));
                    CfgExpressionDomain cfgDomain = inConfigDomainExpressions.get(filterable.getId());
                    // Keyed by input PID, because the inputs themselves are edited on this path.
                    instancesWithExpressions.put(filterable.getId(), Arrays.asList(cfgDomain));
                }
            }

            // As on the work-under path, a fresh list built from the selected connections is what
            // receives the expressions.
            IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
            IConfigNavListOfFilterables listOfInstancesToSetExpression = filterablesFactory.createListOfFilterables(ctx, listOfConnections);
            IConfigPrivateNavListOfFilterables privateNewFilterables = (IConfigPrivateNavListOfFilterables) listOfInstancesToSetExpression;
            IConfigNavUEListOfFilterables listOfUEInstancesToSetExpression = listOfInstancesToSetExpression.getUEListOfFilterables(ctx);

            boolean successSetExpression = true;
            
            try {
                // Same two-way choice as the work-under path: XML strings for the UE view, domain
                // objects for the per-filterable list.
                if (listOfUEInstancesToSetExpression != null) 
                    listOfUEInstancesToSetExpression.setEffectivities(ctx, getInstancesPIDsToExprsFromDomExprs(instancesWithExpressions));
                else {
                    successSetExpression = listOfInstancesToSetExpression.setExpressions(ctx, instancesWithExpressions);

                    ConfigTrace.Trace(LOGGER, "successSetExpression: " + successSetExpression);

                    // A false result throws for the whole batch, so no partial results are
                    // returned on this path either.
                    if (!successSetExpression) {
                        ConfigTrace.Trace(LOGGER, "Error while set expression by list with at least one instance");
                        throw new Exception("Error while setting effectivity for at least one instance.");
                    }
                }
            } catch (Exception expObj) {
                // Closes the trace scope and rethrows the failure unchanged to the caller.
                ConfigTrace.TraceOut(LOGGER);
                throw expObj;
            }

            // Every instance of the new list is reported SET under its own PID; no duplicated PID
            // appears on this path, and no change events are logged.
            for (IConfigNavFilterable filterable : privateNewFilterables.getFilterables()) {
                CfgOpOnVariantResult result = new CfgOpOnVariantResult(filterable.getId(), CfgOpOnVariantStatus.SET);
                results.put(filterable.getId(), result);
                ConfigTrace.Trace(LOGGER, "Filterable PID = " + filterable.getId() + " has been set to the status: SET");
            }
        }

        // Traces all results, then TraceOut closes the scope opened at entry.
        printResultMap("setVariantEffectivities", results);
        ConfigTrace.TraceOut(LOGGER);
        return results;
    }

    /**
     * Flattens domain objects to their XML expressions, one set per instance, for the UE
     * setEffectivities call; the domain itself is dropped and duplicate XML strings collapse.
     * Example: {I1: [d1]} where d1 holds XML x gives {I1: {x}}.
     */
    private Map<String, Set<String>> getInstancesPIDsToExprsFromDomExprs(Map<String, List<CfgExpressionDomain>> instancesWithExpressions) {
        Map<String, Set<String>> result = new HashMap<>();

        // An instance mapped to an empty list would get an empty set of expressions.
        for (Map.Entry<String, List<CfgExpressionDomain>> entry : instancesWithExpressions.entrySet()) {
            String instPID = entry.getKey();
            Set<String> exprXMLs = new HashSet<>();

            for (CfgExpressionDomain cfgDomain : entry.getValue()) 
                exprXMLs.add(cfgDomain.XMLExpression);

            result.put(instPID, exprXMLs);
        }

        return result;
    }

    /**
     * Removes the variant-domain part from each instance's effectivity and reports one status per
     * instance: an IGNORED status with a localised details message for instances skipped by the
     * checks, UNSET when removed, and UNALTERED when the direct unset reports a non-Success
     * status. Unlike set, per-instance problems do not throw; only the license check, empty input
     * and EvolveInstance failures do. Inputs with a UE view are handed to the private overload.
     */
    @Override
    public Map<String, CfgOpOnVariantResult> unSetVariantEffectivities(Context ctx, IConfigNavListOfFilterables listOfFilterablesToUnsetExpression) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "unSetVariantEffectivities");

        try {
            // The license check comes first, so an unlicensed call fails before the input is
            // examined.
            checkCfgLicenseUnSetVariant(ctx);

            // Null and empty lists both throw a plain Exception rather than a CfgException.
            if (listOfFilterablesToUnsetExpression == null || listOfFilterablesToUnsetExpression.isEmpty()) {
                throw new Exception("ERROR : Input(s) is null or empty.");
            }
        } catch (Exception expObj) {
            // Traces the failure and closes the trace scope before rethrowing.
            ConfigTrace.Trace(LOGGER, expObj);
            ConfigTrace.TraceOut(LOGGER);
            throw expObj;
        }

        // The cast and the UE lookup run outside the try, so an exception from them is not traced
        // by this method.
        IConfigPrivateNavListOfFilterables privateFilterables = (IConfigPrivateNavListOfFilterables) listOfFilterablesToUnsetExpression;
        IConfigNavUEListOfFilterables ueFilterables = listOfFilterablesToUnsetExpression.getUEListOfFilterables(ctx);
        Map<String, CfgOpOnVariantResult> instancesVariantUnsetStatus = new HashMap<>();
        // Same run-merge hidden parameter as in set, but filled only from references whose
        // instances reach the variant-part branch.
        Hashtable<String, Object> hiddenParameters = new Hashtable<>();

        // UE inputs are handled entirely by the overload; its map is copied in and returned, and
        // the per-filterable logic below is skipped. TraceOut is called here because the overload
        // does not close this scope on success.
        if (ueFilterables != null) {
            instancesVariantUnsetStatus.putAll(unSetVariantEffectivities(ctx, listOfFilterablesToUnsetExpression, ueFilterables));
            ConfigTrace.TraceOut(LOGGER);
            return instancesVariantUnsetStatus;
        }
        
        // The localised messages are fetched once before the loop, each with an English fallback,
        // and reused as details for every ignored instance.
        String referenceAddedErrMsg = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Expression.Error.ParentPartIsNotConfigured",
                "The parent reference of the given instance does not have a Configuration Context.");
        String noVariantAddedErrMsg = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Effectivity.Error.Unset.NoEffectivity",
                "This instance doesn't have an effectivity, unset is useless");
        String refConfigApproachErrMsg = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Criteria.Error.UnsupportedCriteriaType",
                "The criteria type is unsupported. Please specify a supported criteria type.");
        String noVariantErrMsg = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Effectivity.Error.OnlyEvolutionEffectivity",
                "This instance only have Evolution domain effectivity.");

        // Browsing of all the references and their instances
        for (Map.Entry<String, List<IConfigNavFilterable>> parentReferenceEntry : privateFilterables.getFilterablesByParentReference().entrySet()) {
            // Each pass classifies one parent reference and, through it, all of its instances.
            String refPID = parentReferenceEntry.getKey();
            ConfigTrace.Trace(LOGGER, "Processing reference PID = " + refPID);
            String errorMessageMissingInformation;

            // The parents map is queried once per reference inside the loop.
            IConfiguredEntity refParent = privateFilterables.getParentsReferences(ctx).get(refPID);

            // Three outcomes per reference: a missing parent or one without a configuration
            // context ignores all of its instances; a parent without the FEATURES criterion also
            // ignores them all; otherwise each instance is judged on its own effectivity.
            if ((refParent == null) || (!refParent.hasConfigurationContext())) {
                // A null parent is traced with the map key, since there is no entity to ask for a
                // physical id.
                ConfigTrace.Trace(LOGGER, "No models attached to the parent reference PID = " + (refParent == null ? refPID : refParent.getPhysicalID()));
                errorMessageMissingInformation = referenceAddedErrMsg;
                ConfigTrace.Trace(LOGGER, "Error message: " + errorMessageMissingInformation);
                List<IConfigNavFilterable> refInstances = parentReferenceEntry.getValue();

                for (IConfigNavFilterable currentInstance : refInstances) {
                    // Flagging false keeps the instance out of the to-process set while its
                    // IGNORED status and message go into the result map.
                    privateFilterables.setInstanceToProcess(currentInstance.getId(), false);
                    CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(currentInstance.getId(), CfgOpOnVariantStatus.IGNORED_NO_CONFIGURATION_CONTEXT);
                    currentInstUnsetVariantResult.details = Optional.of(errorMessageMissingInformation);
                    instancesVariantUnsetStatus.put(currentInstance.getId(), currentInstUnsetVariantResult);
                    ConfigTrace.Trace(LOGGER, "Filterable PID = " + currentInstance.getId() + " is not to process");
                }
            } 
            else if (!refParent.isCriteriaEnabled(ctx, Criteria.FEATURES)) {
                // Parent reference is not configured with Variants and Options
                ConfigTrace.Trace(LOGGER, "Criteria FEATURE not enabled on parent reference PID = " + refParent.getPhysicalID());
                errorMessageMissingInformation = refConfigApproachErrMsg;
                ConfigTrace.Trace(LOGGER, "Error message: " + errorMessageMissingInformation);
                // All instances under this reference get IGNORED_FEATURE_CRITERIA_NOT_ENABLED with
                // the unsupported-criteria message.
                List<IConfigNavFilterable> refInstances = parentReferenceEntry.getValue();

                for (IConfigNavFilterable currentInstance : refInstances) {
                    privateFilterables.setInstanceToProcess(currentInstance.getId(), false);
                    CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(currentInstance.getId(), CfgOpOnVariantStatus.IGNORED_FEATURE_CRITERIA_NOT_ENABLED);
                    currentInstUnsetVariantResult.details = Optional.of(errorMessageMissingInformation);
                    instancesVariantUnsetStatus.put(currentInstance.getId(), currentInstUnsetVariantResult);
                    ConfigTrace.Trace(LOGGER, "Filterable PID = " + currentInstance.getId() + " is not to process");
                }
            } else {
                // Only under a parent that has a configuration context and the FEATURES criterion
                // is each instance checked on its own.
                List<IConfigNavFilterable> refInstances = parentReferenceEntry.getValue();

                // Fill the to process list
                for (IConfigNavFilterable currentInstance : refInstances) {
                    // An instance with no effectivity at all is ignored with
                    // IGNORED_NO_EFFECTIVITY.
                    if (!currentInstance.hasEffectivity(ctx)) {
                        ConfigTrace.Trace(LOGGER, "Instance PID = " + currentInstance.getId() + " does not have effectivity");
                        errorMessageMissingInformation = noVariantAddedErrMsg;
                        ConfigTrace.Trace(LOGGER, "Error message: " + errorMessageMissingInformation);
                        privateFilterables.setInstanceToProcess(currentInstance.getId(), false);
                        // Current instance do not have any effectivity
                        CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(currentInstance.getId(), CfgOpOnVariantStatus.IGNORED_NO_EFFECTIVITY);
                        currentInstUnsetVariantResult.details = Optional.of(errorMessageMissingInformation);
                        instancesVariantUnsetStatus.put(currentInstance.getId(), currentInstUnsetVariantResult);
                        ConfigTrace.Trace(LOGGER, "Filterable PID = " + currentInstance.getId() + " is not to process");
                    } else {
                        // Reads which domains hold a value from the stored binary; only the
                        // presence of the variant domain matters. Example: domains {evolution}
                        // give IGNORED_NO_VARIANT_PART, while {evolution, variant} mark the
                        // instance to process.
                        CfgDomain[] configuredInDomains = currentInstance.getEffectivity(ctx).getValuatedDomainsFromBinary(ctx);
                        Set<CfgDomain> configuredDomainsSet = new HashSet<>();
                        // Copied into a set so that the membership test below does not depend on
                        // the order or duplicates of the array.
                        configuredDomainsSet.addAll(Arrays.asList(configuredInDomains));

                        if (!configuredDomainsSet.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
                            ConfigTrace.Trace(LOGGER, "Instance PID = " + currentInstance.getId() + " have effectivity but does not have Variant domain effectivity");
                            errorMessageMissingInformation = noVariantErrMsg;
                            ConfigTrace.Trace(LOGGER, "Error message: " + errorMessageMissingInformation);
                            privateFilterables.setInstanceToProcess(currentInstance.getId(), false);
                            CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(currentInstance.getId(), CfgOpOnVariantStatus.IGNORED_NO_VARIANT_PART);
                            currentInstUnsetVariantResult.details = Optional.of(errorMessageMissingInformation);
                            instancesVariantUnsetStatus.put(currentInstance.getId(), currentInstUnsetVariantResult);
                            ConfigTrace.Trace(LOGGER, "Filterable PID = " + currentInstance.getId() + " is not to process");
                        } else {
                            // Current instance have a Variant part in its effectivity
                            privateFilterables.setInstanceToProcess(currentInstance.getId(), true);

                            // As in set, the first processed instance's parent type fixes the
                            // parameter for the whole batch: VPLM gives true, CBP gives false, and
                            // neither leaves the table empty.
                            if (hiddenParameters.isEmpty()) {
                                if (refParent instanceof ConfiguredEntityVPLM) {
                                    hiddenParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE", true);
                                } else if (refParent instanceof ConfiguredEntityCBP) {
                                    hiddenParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE", false);
                                }
                            }
                        }   // end of Current instance have a Variant part
                    }   // end of Current instance have effectivity
                } // End for current instance
            }   // end of Ref not configured with Variants and Options
        } // End for parent ref

        // Is there any instance to process now?
        if (!privateFilterables.hasInstancesToProcess(ctx)) {
            // Every instance was ignored, so the result map holds only IGNORED statuses and
            // nothing is evolved or modified.
            ConfigTrace.Trace(LOGGER, "No filterable to process anymore");
            printResultMap("unSetVariantEffectivities", instancesVariantUnsetStatus);
            ConfigTrace.TraceOut(LOGGER);
            return instancesVariantUnsetStatus;
        }

        // The returned set is used below only for tracing.
        Set<String> instancesToProcess = privateFilterables.extractInstancesToProcess(ctx);

        for (String instanceToProcess : instancesToProcess) {
            ConfigTrace.Trace(LOGGER, "Instance PID = " + instanceToProcess + " is to process");
        }

        // Work-under path: EvolveInstance receives the original list object, which carries the
        // to-process flags set above.
        if (_operationsTools.isWorkingUnderConfiguration(ctx)) {
            ConfigTrace.Trace(LOGGER, "The operand is not empty");

            // The operations service is looked up through the factory for each call.
            IConfiguredOperationsServices operationsServices = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
            ConfiguredOperationGlobalResult evolutionResult;

            try {
                // Hidden parameters may be empty here if no processed instance had a VPLM or CBP
                // parent.
                evolutionResult = operationsServices.EvolveInstance(ctx, hiddenParameters, listOfFilterablesToUnsetExpression);
            } catch (Exception expObj) {
                ConfigTrace.Trace(LOGGER, expObj);
                ConfigTrace.TraceOut(LOGGER);
                throw expObj;
            }

            IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
            // Collects the filterables actually unset, so that change events are logged only for
            // them.
            List<IConfigNavFilterable> filterables = new ArrayList<>();

            for (Map.Entry<String, ConfiguredOperationResult> entryResult : evolutionResult.results.entrySet()) {
                String instPIDDirectOperand = entryResult.getKey();

                // CONFIGURED: the new instance from evolution is loaded as a filterable and its
                // variant domain is unset; the result records both the input and the new PID with
                // status UNSET, whatever unsetExpressions returned, since that result is only
                // traced.
                if (entryResult.getValue().instanceStatus == ConfiguredOperationStatus.CONFIGURED) {
                    // newInstanceCreatedResult is read with get(), relying on a CONFIGURED status
                    // to carry the created instance.
                    String instPIDOutput = entryResult.getValue().newInstanceCreatedResult.get().instancePID;

                    // This newly created instance has to have it's var part unset
                    IConfigNavFilterable nFilterable = filterablesFactory.createFilterable(ctx, instPIDOutput);
                    Map<String, Map<String, String>> unsetResult = nFilterable.unsetExpressions(ctx, Arrays.asList(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));

                    CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(instPIDDirectOperand, instPIDOutput, CfgOpOnVariantStatus.UNSET);
                    instancesVariantUnsetStatus.put(instPIDDirectOperand, operationResult);

                    filterables.add(nFilterable);

                    ConfigTrace.Trace(LOGGER, "New filterable PID = " + instPIDOutput + ", unset result = " + unsetResult.toString());
                    ConfigTrace.Trace(LOGGER, "Filterable PID = " + nFilterable.getId() + " has been set to the status: UNSET");
                } else {
                    // Instance PID does not have the CONFIGURED status after the EvolveInstance
                    ConfigTrace.Trace(LOGGER,
                            "Instance PID = " + instPIDDirectOperand + " does not have the CONFIGURED status after the EvolveInstance, details: " + entryResult.getValue().details.get());

                    // Non-CONFIGURED results are acted on only when the input was flagged to
                    // process; otherwise the IGNORED status recorded earlier stays in the map. The
                    // variant domain is then unset on the input instance itself.
                    if (privateFilterables.isInstanceToProcess(instPIDDirectOperand)) {
                        IConfigNavFilterable filterable = listOfFilterablesToUnsetExpression.getFilterable(instPIDDirectOperand);
                        Map<String, Map<String, String>> unsetResult = filterable.unsetExpressions(ctx, Arrays.asList(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));

                        // Reported UNSET without checking the unset result, which is only traced.
                        CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(instPIDDirectOperand, CfgOpOnVariantStatus.UNSET);
                        instancesVariantUnsetStatus.put(instPIDDirectOperand, operationResult);

                        filterables.add(filterable);

                        ConfigTrace.Trace(LOGGER, "Filterable PID = " + instPIDDirectOperand + ", unset result = " + unsetResult.toString());
                        ConfigTrace.Trace(LOGGER, "Filterable PID = " + instPIDDirectOperand + " has been set to the status: UNSET");
                    }
                }
            }   // end of for (Map.Entry<String, ConfiguredOperationResult> entryResult : evolutionResult.results.entrySet())

            // Events are logged only when at least one instance was unset; setVariantLogs then
            // skips instances by its own conditions.
            if (!filterables.isEmpty()) {
                setVariantLogs(ctx, filterables);
            }
        }   // end of if (_operationsTools.isWorkingUnderConfiguration(ctx))
        else {
            ConfigTrace.Trace(LOGGER, "The operand is empty");
            
            // Direct path: only flagged instances are unset, and here the returned status decides
            // between UNSET and UNALTERED.
            for (IConfigNavFilterable filterable : privateFilterables.getFilterables()) {
                if (privateFilterables.isInstanceToProcess(filterable.getId())) {
                    // Unset the variant domain expression and read its result
                    Map<String, Map<String, String>> unsetResult = filterable.unsetExpressions(ctx, Arrays.asList(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));
                    ConfigTrace.Trace(LOGGER, "Filterable PID = " + filterable.getId() + ", unset result = " + unsetResult.toString());
                    
                    // Results are keyed by the domain's string form; a missing variant-domain
                    // entry leaves the instance with no status in the map.
                    Map<String, String> varDomResult = unsetResult.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT.toString());
                    
                    if (varDomResult != null) {
                        String unsetStatus = varDomResult.get("status");
                        String message = varDomResult.get("message");

                        // A Success status means the variant part has been unset
                        if (ConfigUtil.isNotNullAndNotEmpty(unsetStatus) && ("Success".equals(unsetStatus))) {
                            CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(filterable.getId(), CfgOpOnVariantStatus.UNSET);
                            instancesVariantUnsetStatus.put(filterable.getId(), operationResult);
                            ConfigTrace.Trace(LOGGER, "Filterable PID = " + filterable.getId() + " has been set to the status: UNSET");
                        }
                        else {
                            // Any other status, including null or empty, yields UNALTERED; the
                            // returned message is only traced and not stored in details.
                            CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(filterable.getId(), CfgOpOnVariantStatus.UNALTERED);
                            instancesVariantUnsetStatus.put(filterable.getId(), operationResult);
                            ConfigTrace.Trace(LOGGER, "Filterable PID = " + filterable.getId() + " has been set to the status: UNALTERED due to the following reason: "  + message);
                        }
                    }
                }
            }
        }

        // Traces the whole map, then closes the scope opened at entry.
        printResultMap("unSetVariantEffectivities", instancesVariantUnsetStatus);
        ConfigTrace.TraceOut(LOGGER);
        return instancesVariantUnsetStatus;
    }
    
    /**
     * UE version of unset: reads both domains, classifies each reference's children as the
     * per-filterable version does but from loaded instance data, then unsets the variant domain
     * through list-level calls. Returns the per-instance status map; it opens no trace scope of
     * its own, so the caller closes it.
     */
    private Map<String, CfgOpOnVariantResult> unSetVariantEffectivities(Context ctx, IConfigNavListOfFilterables listOfFilterablesToUnsetExpression, IConfigNavUEListOfFilterables ueFilterables) throws Exception {
        ConfigTrace.Trace(LOGGER, "unSetVariantEffectivities for Unified Effectivities");
        IConfigPrivateNavUEListOfFilterables privateUEFilterables = (IConfigPrivateNavUEListOfFilterables) ueFilterables;
        // Reads data for both domains; the loop below iterates the reference and instance data of
        // this same object.
        privateUEFilterables.readData(ctx, false, DomainToProcess.BothDomains);
        
        Map<String, CfgOpOnVariantResult> instancesVariantUnsetStatus = new HashMap<>();
        Hashtable<String, Object> hiddenParameters = new Hashtable<>();
        
        // Browsing of all the references and their instances
        for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> parentReferenceEntry : privateUEFilterables.getReferenceData().entrySet()) {
            String refPID = parentReferenceEntry.getKey();
            ConfigTrace.Trace(LOGGER, "Processing reference PID = " + refPID);
            String errorMessageMissingInformation;
            ConfigUnifiedEffectivitiesReferenceData refData = parentReferenceEntry.getValue();
            
            // Parent reference is not Configured
            if (!refData.isConfigured()) {
                // Exception Msg variable
                errorMessageMissingInformation = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, "ExpressionStringResource", 
                        "Expression.Error.RefNotConfigured", "The reference PID: " + refPID + " is not configured.", refPID, null);
                ConfigTrace.Trace(LOGGER, "No config context interface on the parent reference PID: " + refPID);
                ConfigTrace.Trace(LOGGER, "Error message: " + errorMessageMissingInformation);

                // Ignore all children;
                for (String instPID : refData.getChildrenInstances()) {
                    ConfigUnifiedEffectivitiesInstanceData instData = privateUEFilterables.getInstanceData().get(instPID);
                    // Clearing the flag keeps this instance out of extractInstancesToProcess and
                    // out of the split below.
                    instData.setToBeProcessed(false);
                    CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(instPID, CfgOpOnVariantStatus.IGNORED_NO_CONFIGURATION_CONTEXT);
                    currentInstUnsetVariantResult.details = Optional.of(errorMessageMissingInformation);
                    instancesVariantUnsetStatus.put(instPID, currentInstUnsetVariantResult);
                    ConfigTrace.Trace(LOGGER, "Instance PID: " + instPID + " is not to process");
                }
            }   // end of if (!refData.isConfigured())
            else if (!refData.isCriteriaEnabled(ctx, Criteria.FEATURES)) {
                // Parent reference is not configured with Variants and Options
                ConfigTrace.Trace(LOGGER, "Criteria FEATURE not enabled on parent reference PID: " + refPID);
                // The criterion name is itself localised and substituted as critType into the
                // criterion-not-enabled message.
                String critType = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Criteria.FeatureOption", "Variants and Options");
                errorMessageMissingInformation = ConfigErrorMessageService.getParameterizedNLSErrorMessage(ctx, "ExpressionStringResource", 
                        "Expression.Error.CriterionNotEnabled", "The criteria FEATURES is not enabled on the ref PID: " + refPID, refPID, 
                        Map.of("critType", critType));
                ConfigTrace.Trace(LOGGER, "Error message: " + errorMessageMissingInformation);

                // Ignore all children;
                for (String instPID : refData.getChildrenInstances()) {
                    ConfigUnifiedEffectivitiesInstanceData instData = privateUEFilterables.getInstanceData().get(instPID);
                    instData.setToBeProcessed(false);
                    CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(instPID, CfgOpOnVariantStatus.IGNORED_FEATURE_CRITERIA_NOT_ENABLED);
                    currentInstUnsetVariantResult.details = Optional.of(errorMessageMissingInformation);
                    instancesVariantUnsetStatus.put(instPID, currentInstUnsetVariantResult);
                    ConfigTrace.Trace(LOGGER, "Filterable PID: " + instPID + " is not to process");
                }
            }   // end of else if (!refData.isCriteriaEnabled(ctx, Criteria.FEATURES))
            else {
                // Both messages are fetched once for each reference that passes the checks, then
                // reused for all of its children.
                errorMessageMissingInformation = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Effectivity.Error.Unset.NoEffectivity",
                        "This instance doesn't have an effectivity, unset is useless");
                String noVarPartErrMsg = ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource", "Effectivity.Error.OnlyEvolutionEffectivity",
                        "This instance only have Evolution domain effectivity.");

                // Fill the to process list
                for (String instPID : refData.getChildrenInstances()) {
                    ConfigUnifiedEffectivitiesInstanceData instData = privateUEFilterables.getInstanceData().get(instPID);

                    // An instance with no effectivity is ignored; continue skips the variant-part
                    // check for it.
                    if (!instData.hasEffectivity()) {
                        ConfigTrace.Trace(LOGGER, "Instance PID: " + instPID + " does not have an effectivity");
                        ConfigTrace.Trace(LOGGER, "Error message: " + errorMessageMissingInformation);
                        instData.setToBeProcessed(false);
                        CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(instPID, CfgOpOnVariantStatus.IGNORED_NO_EFFECTIVITY);
                        currentInstUnsetVariantResult.details = Optional.of(errorMessageMissingInformation);
                        instancesVariantUnsetStatus.put(instPID, currentInstUnsetVariantResult);
                        ConfigTrace.Trace(LOGGER, "Filterable PID: " + instPID + " is not to process");
                        continue;
                    }

                    // Variant-part detection uses the variant-domain binaries: null binaries and
                    // binaries without a variant both mean there is nothing to unset.
                    EffectivityCfgData binaries = instData.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    
                    if ((binaries == null) || (!binaries.hasVariant())) {
                        ConfigTrace.Trace(LOGGER, "Instance PID: " + instPID + " has an effectivity but does not have a Variant part in its effectivity");
                        ConfigTrace.Trace(LOGGER, "Error message: " + noVarPartErrMsg);
                        instData.setToBeProcessed(false);
                        CfgOpOnVariantResult currentInstUnsetVariantResult = new CfgOpOnVariantResult(instPID, CfgOpOnVariantStatus.IGNORED_NO_VARIANT_PART);
                        currentInstUnsetVariantResult.details = Optional.of(noVarPartErrMsg);
                        instancesVariantUnsetStatus.put(instPID, currentInstUnsetVariantResult);
                        ConfigTrace.Trace(LOGGER, "Filterable PID: " + instPID + " is not to process");
                    } 
                    else {
                        // Current instance have a Variant part in its effectivity
                        instData.setToBeProcessed(true);

                        // Here the run-merge flag comes from the first processed instance's
                        // isIRPC, true for IRPC and false otherwise, so the table is always filled
                        // once any instance is processed.
                        if (hiddenParameters.isEmpty()) {
                            if (instData.isIRPC())
                                hiddenParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE", true);
                            else
                                hiddenParameters.put("PARAM_TOBECONSIDEREDFORRUNMERGE", false);
                        }
                    }
                }   // end of for (String instPID : refData.getChildrenInstances())
            }   // end of else
        }   // end of for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> parentReferenceEntry : privateUEFilterables.getReferenceData().entrySet())

        // Is there any instance to process now?
        if (!privateUEFilterables.hasInstancesToProcess()) {
            // Returns early with only IGNORED entries; no evolution and no unset happens.
            ConfigTrace.Trace(LOGGER, "No filterable to process anymore");
            printResultMap("unSetVariantEffectivities", instancesVariantUnsetStatus);
            return instancesVariantUnsetStatus;
        }

        // Used only for tracing on the work-under path; the direct path calls
        // extractInstancesToProcess again for its split.
        Set<String> instancesToProcess = privateUEFilterables.extractInstancesToProcess();

        for (String instanceToProcess : instancesToProcess) 
            ConfigTrace.Trace(LOGGER, "Instance PID: " + instanceToProcess + " is to process");

        // Work-under path: every evolution result is recorded as UNSET first, and the unset is
        // then applied in one call on a list built from the target PIDs, the new PID when
        // CONFIGURED and the input PID otherwise; no per-result to-process check is made here.
        if (_operationsTools.isWorkingUnderConfiguration(ctx)) {
            ConfigTrace.Trace(LOGGER, "The operand is not empty");

            IConfiguredOperationsServices operationsServices = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
            ConfiguredOperationGlobalResult evolutionResult;

            try {
                // The original list is passed with the hidden parameters chosen during
                // classification.
                evolutionResult = operationsServices.EvolveInstance(ctx, hiddenParameters, listOfFilterablesToUnsetExpression);
            } catch (Exception expObj) {
                ConfigTrace.Trace(LOGGER, expObj);
                ConfigTrace.TraceOut(LOGGER);
                throw expObj;
            }

            IConfigFilterablesFactory filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
            List<ConfigUnifiedEffectivitiesInstanceData> instancesData = new ArrayList<>();
            // Target PIDs to unset, in evolution-result order; this order is reused when gathering
            // instance data for logging.
            List<String> instancesToRunUnset = new ArrayList<>();

            for (Map.Entry<String, ConfiguredOperationResult> entryResult : evolutionResult.results.entrySet()) {
                String instPIDDirectOperand = entryResult.getKey();

                if (entryResult.getValue().instanceStatus == ConfiguredOperationStatus.CONFIGURED) {
                    String instPIDOutput = entryResult.getValue().newInstanceCreatedResult.get().instancePID;
                    ConfigTrace.Trace(LOGGER, "New filterable PID: " + instPIDOutput + ", will be unset");
                    // Example: I1 evolved to N1 and I2 not configured give instancesToRunUnset
                    // [N1, I2] and results {I1: UNSET holding N1, I2: UNSET}.
                    instancesToRunUnset.add(instPIDOutput);
                    CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(instPIDDirectOperand, instPIDOutput, CfgOpOnVariantStatus.UNSET);
                    instancesVariantUnsetStatus.put(instPIDDirectOperand, operationResult);
                } 
                else {
                    // Instance PID does not have the CONFIGURED status after the EvolveInstance
                    ConfigTrace.Trace(LOGGER, "Instance PID: " + instPIDDirectOperand + " does not have the CONFIGURED status after the EvolveInstance, details: " + entryResult.getValue().details.get());
                    ConfigTrace.Trace(LOGGER, "This instance will be will be unset");
                    instancesToRunUnset.add(instPIDDirectOperand);
                    CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(instPIDDirectOperand, CfgOpOnVariantStatus.UNSET);
                    instancesVariantUnsetStatus.put(instPIDDirectOperand, operationResult);
                }
            }   // end of for (Map.Entry<String, ConfiguredOperationResult> entryResult : evolutionResult.results.entrySet())

            // This newly created instance has to have it's var part unset
            IConfigNavListOfFilterables listOfFilterables = filterablesFactory.createListOfFilterablesFromPIDs(ctx, instancesToRunUnset);
            // Used without a null check, so the rebuilt list is relied on to have a UE view like
            // the input list.
            IConfigNavUEListOfFilterables listOfUEFilterables = listOfFilterables.getUEListOfFilterables(ctx);
            IConfigPrivateNavUEListOfFilterables privateListOfUEFilterables = (IConfigPrivateNavUEListOfFilterables) listOfUEFilterables;
            // One call unsets the variant domain on all targets; instance data for each target is
            // then gathered for event logging.
            listOfUEFilterables.unsetEffectivitiesForDomain(ctx, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
            
            for (String instPIDToRunUnset : instancesToRunUnset) 
                instancesData.add(privateListOfUEFilterables.getInstanceData().get(instPIDToRunUnset));
            
            // Events are written only when there is at least one target.
            if (!instancesData.isEmpty()) 
                setVariantUELogs(ctx, instancesData);
        }   // end of if (_operationsTools.isWorkingUnderConfiguration(ctx))
        else {
            ConfigTrace.Trace(LOGGER, "The operand is empty");
            // Direct path: a sub-list holding only the instances flagged to process is split off
            // and its variant domain unset; statuses are then read back from that sub-list's data.
            IConfigPrivateNavUEListOfFilterables privateFilterablesToUnsetExpression = privateUEFilterables.split(privateUEFilterables.extractInstancesToProcess());
            ((IConfigNavUEListOfFilterables) privateFilterablesToUnsetExpression).unsetEffectivitiesForDomain(ctx, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);

            // Only instances in the split sub-list get a status here; ignored ones keep the status
            // set during classification.
            for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> refDataEntry : privateFilterablesToUnsetExpression.getReferenceData().entrySet()) {
                for (String instPID : refDataEntry.getValue().getChildrenInstances()) {
                    ConfigUnifiedEffectivitiesInstanceData instDataWithTmpEffs = privateFilterablesToUnsetExpression.getInstanceData().get(instPID);
                    EffectivityCfgData binaries = instDataWithTmpEffs.getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
                    
                    // After the unset, binaries that still hold a variant mean it was not removed
                    // (UNALTERED); null or variant-free binaries mean UNSET.
                    if ((binaries == null) || (!binaries.hasVariant())) {
                        CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(instPID, CfgOpOnVariantStatus.UNSET);
                        instancesVariantUnsetStatus.put(instPID, operationResult);
                        ConfigTrace.Trace(LOGGER, "Filterable PID = " + instPID + " has been set to the status: UNSET");
                    }
                    else {
                        CfgOpOnVariantResult operationResult = new CfgOpOnVariantResult(instPID, CfgOpOnVariantStatus.UNALTERED);
                        instancesVariantUnsetStatus.put(instPID, operationResult);
                        ConfigTrace.Trace(LOGGER, "Filterable PID = " + instPID + " has not been unset");
                    }
                }
            }   // end of for (Map.Entry<String, ConfigUnifiedEffectivitiesReferenceData> refDataEntry : privateFilterablesToUnsetExpression.getReferenceData().entrySet())
        }   // end of else

        // Returns without TraceOut; the public caller closes the scope.
        printResultMap("unSetVariantEffectivities", instancesVariantUnsetStatus);
        return instancesVariantUnsetStatus;
    }

    /**
     * Writes one update event for each instance that is IRPC or whose parent type is a requirement
     * type. Each event carries the instance PID, the parent reference as owner, the current change
     * action through logCurrentCAInEvent, and user data naming the operation with a timestamp in
     * seconds. Any failure is traced and rethrown, and TraceOut runs in finally on every exit.
     */
    private void setVariantUELogs(Context ctx, Collection<ConfigUnifiedEffectivitiesInstanceData> instancesData) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "setVariantUELogs");

        try {
            // The modify attribute constant is passed unchanged to every logEvents call.
            String modifyAttribute = ConfiguredOperationsTools.UF_MODIFY;
            List<LWCEvent> events = null;
            String parentRefPID = null;
            String instPID = null;
            String userData = null;
            // Parent types are fetched in one query for all instances before the loop; an instance
            // missing from the query result gets a null type, which is not in the requirement set.
            Map<String, String> instPIDsToParentTypes = getUEInstancePIDsToParentTypes(ctx, instancesData);
            Set<String> requirementBOTypes = getRequirementBOTypes();

            for (ConfigUnifiedEffectivitiesInstanceData data : instancesData) {
                instPID = data.getInstancePID();
                ConfigTrace.Trace(LOGGER, "Working on the instance - " + instPID);
                String instanceParentType = instPIDsToParentTypes.get(instPID);
                
                // Either branch skips the instance; they differ only in their trace text.
                if ((!data.isIRPC()) && (!requirementBOTypes.contains(instanceParentType))) {
                    ConfigTrace.Trace(LOGGER, "Effectivity id is null...!");
                    
                    if (_operationsTools.isOperandCA()) {
                        ConfigTrace.Trace(LOGGER, "Not Filling the log with ER data anymore");
                        continue;
                    } else {
                        ConfigTrace.Trace(LOGGER, "Working under Authoring Context, no info to put in the log");
                        continue;
                    }
                }

                // The owner comes from the stored parent reference PID, not from a lookup.
                parentRefPID = data.getParentReferencePID();
                ConfigTrace.Trace(LOGGER, "Parent reference - " + parentRefPID);
                // A fresh single-event list per instance means logEvents runs once per logged
                // instance rather than once for the batch.
                events = new ArrayList<>();

                LWCEvent evt = new LWCEvent(instPID, true, ConfiguredOperationsTools.EVENT_UPDATE, "");
                _operationsTools.logCurrentCAInEvent(evt);
                evt.setOwnerId(parentRefPID);
                events.add(evt);
                // Milliseconds are divided by 1000 with integer division, so the stamp is whole
                // seconds since the epoch; for example, 12345 ms becomes 12.
                userData = "Operation:'" + "SETVARIANTATTRIBUTE" + "'" + "," + "Date:"
                        + Long.valueOf(new Date().getTime() / 1000).toString();
                ConfigTrace.Trace(LOGGER, "User Data to log - " + userData);
                _operationsTools.logEvents(ctx, modifyAttribute, events, userData);
            }
        } catch (Exception expObj) {
            // The message and the exception are both traced before rethrowing, and finally still
            // closes the scope.
            ConfigTrace.Trace(LOGGER, "Error while log - " + expObj.getMessage());
            ConfigTrace.Trace(LOGGER, expObj);
            throw expObj;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }
    
    /**
     * Per-filterable counterpart of setVariantUELogs: an instance is logged when it has an
     * effectivity id or a requirement parent type, and the event owner comes from
     * getParentReference instead of stored data. The event, user data, error handling and trace
     * scope follow the UE version.
     */
    private void setVariantLogs(Context ctx, List<IConfigNavFilterable> filterables) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "setVariantLogs");

        try {
            List<LWCEvent> events = null;
            String parentRefPID = null;
            String instPID = null;
            String userData = null;
            String effId = null;
            String modifyAttribute = ConfiguredOperationsTools.UF_MODIFY;
            // One query maps every filterable id to its parent type before the loop runs.
            Map<String, String> instPIDsToParentTypes = getInstancePIDsToParentTypes(ctx, filterables);
            Set<String> requirementBOTypes = getRequirementBOTypes();

            for (IConfigNavFilterable filterable : filterables) {
                instPID = filterable.getId();
                ConfigTrace.Trace(LOGGER, "Working on the instance - " + instPID);

                IConfigPrivateNavFilterable privateFilterable = (IConfigPrivateNavFilterable) filterable;
                // The effectivity id is read through the private interface for each instance; a
                // null id together with a non-requirement parent means the instance is not logged.
                effId = privateFilterable.getEffectivityID(ctx);
                String instanceParentType = instPIDsToParentTypes.get(instPID);
                
                if ((effId == null) && (!requirementBOTypes.contains(instanceParentType))) {
                    ConfigTrace.Trace(LOGGER, "Effectivity id is null...!");

                    // Either branch skips the instance; only the trace line differs.
                    if (_operationsTools.isOperandCA()) {
                        ConfigTrace.Trace(LOGGER, "Not Filling the log with ER data anymore");
                        continue;
                    } else {
                        ConfigTrace.Trace(LOGGER, "Working under Authoring Context, no info to put in the log");
                        continue;
                    }
                }

                ConfigTrace.Trace(LOGGER, "Effectivity id is - " + effId);
                // The parent reference is resolved for each instance, one lookup per logged
                // instance.
                parentRefPID = filterable.getParentReference(ctx).getPhysicalID();
                ConfigTrace.Trace(LOGGER, "Parent reference - " + parentRefPID);
                events = new ArrayList<>();

                LWCEvent evt = new LWCEvent(instPID, true, ConfiguredOperationsTools.EVENT_UPDATE, "");
                _operationsTools.logCurrentCAInEvent(evt);
                evt.setOwnerId(parentRefPID);
                events.add(evt);
                // Same user-data format as the UE version, with the timestamp taken separately for
                // each instance.
                userData = "Operation:'" + "SETVARIANTATTRIBUTE" + "'" + "," + "Date:"
                        + Long.valueOf(new Date().getTime() / 1000).toString();
                ConfigTrace.Trace(LOGGER, "User Data to log - " + userData);
                _operationsTools.logEvents(ctx, modifyAttribute, events, userData);
            }
        } catch (Exception expObj) {
            ConfigTrace.Trace(LOGGER, "Error while log - " + expObj.getMessage());
            ConfigTrace.Trace(LOGGER, expObj);
            throw expObj;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /**
     * Parent types whose instances are logged even without an effectivity id, or in the UE version
     * even when they are not IRPC. A new set is built on every call.
     */
    private Set<String> getRequirementBOTypes() {
        Set<String> requirementTypes = new HashSet<>();
        requirementTypes.add("Chapter");
        requirementTypes.add("Requirement");
        requirementTypes.add("Requirement Group");
        requirementTypes.add("Requirement Specification");
        return requirementTypes;
    }

    /**
     * Collects the filterable ids into a StringList and delegates to the shared query.
     */
    private Map<String, String> getInstancePIDsToParentTypes(Context ctx, List<IConfigNavFilterable> filterables) throws MatrixException {
        StringList instancesPIDsSList = StringList.create(filterables.stream().map(filterable -> filterable.getId()).collect(Collectors.toList()));
        return queryInstancePIDsToParentTypes(ctx, instancesPIDsSList);
    }

    /**
     * Collects the instance PIDs from UE instance data and delegates to the same query.
     */
    private Map<String, String> getUEInstancePIDsToParentTypes(Context ctx, Collection<ConfigUnifiedEffectivitiesInstanceData> instancesData) throws MatrixException {
        StringList instancesPIDsSList = StringList.create(instancesData.stream().map(data -> data.getInstancePID()).collect(Collectors.toList()));
        return queryInstancePIDsToParentTypes(ctx, instancesPIDsSList);
    }

    /**
     * Selects physicalid and from.type for all given relationship ids in one call and maps each
     * instance PID to the type of the object on its from side. Entries are keyed by the returned
     * physicalid, so lookups by input id match when the inputs are physical ids; a duplicated
     * physicalid keeps the last type read.
     */
    private Map<String, String> queryInstancePIDsToParentTypes(Context ctx, StringList instancesPIDsSList) throws MatrixException {
        RelationshipWithSelectList fromRelWithSelList = Relationship.getSelectRelationshipData(ctx, instancesPIDsSList,
                StringList.create(new String[] { "physicalid", "from.type" }), false);
        Map<String, String> instancesPIDsToParentTypesMap = new HashMap<>();

        // The list is iterated as plain objects and cast to RelationshipWithSelect one element at
        // a time.
        for (Object object : fromRelWithSelList) {
            RelationshipWithSelect relWithSelect = (RelationshipWithSelect) object;
            String instPID = relWithSelect.getSelectData("physicalid");
            String parentType = relWithSelect.getSelectData("from.type");

            ConfigTrace.Trace(LOGGER, "Instance PID: " + instPID + ", parent type: " + parentType);
            instancesPIDsToParentTypesMap.put(instPID, parentType);
        }

        return instancesPIDsToParentTypesMap;
    }

    /**
     * Asks the list whether any current effectivity uses a frozen criterion and, if so, closes its
     * trace scope and throws ErrorFrozenEvolutionImpacted with a localised message. The caller
     * also closes its own scope on that exception.
     */
    private void checkNoFrozenCriteriaInExistingInstancesEffs(Context ctx, IConfigNavListOfFilterables listOfFilterables) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "checkNoFrozenCriteriaInExistingInstancesEffs");
        
        // Throws a CfgException whenever a frozen criterion found in the existing instances effectivities
        boolean hasAnyFrozenCriteriaPresenceInEffectivities = listOfFilterables.hasAnyFrozenCriteriaPresenceInEffectivities(ctx);
        
        ConfigTrace.Trace(LOGGER, "Is there any frozen criterion? " + hasAnyFrozenCriteriaPresenceInEffectivities);
        
        if (hasAnyFrozenCriteriaPresenceInEffectivities) {
            ConfigTrace.Trace(LOGGER, "There should not be any frozen criterion in the existing instances effectivities");
            ConfigTrace.Trace(LOGGER, "The instances that we would have their variant part replaced contain frozen criteria, due to that, they are frozen and we must not alter them");
            ConfigTrace.TraceOut(LOGGER);
            // The message is read from the resource bundle in the context's locale, with no
            // fallback text, unlike the other messages in this class.
            String errMsg = EnoviaResourceBundle.getProperty(ctx, "ExpressionStringResource", ctx.getLocale(), "Expression.Error.FrozenCriteriaInEffs");
            throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, errMsg);
        }
        
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Same frozen-criteria check for UE lists; it differs only in which
     * hasAnyFrozenCriteriaPresenceInEffectivities is called.
     */
    private void checkNoFrozenCriteriaInExistingInstancesEffs(Context ctx, IConfigNavUEListOfFilterables ueListOfFilterables) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "checkNoFrozenCriteriaInExistingInstancesEffs");
        
        // Throws a CfgException whenever a frozen criterion found in the existing instances effectivities
        boolean hasAnyFrozenCriteriaPresenceInEffectivities = ueListOfFilterables.hasAnyFrozenCriteriaPresenceInEffectivities(ctx);
        
        ConfigTrace.Trace(LOGGER, "Is there any frozen criterion? " + hasAnyFrozenCriteriaPresenceInEffectivities);
        
        // On a frozen criterion the scope is closed here before the localised CfgException is
        // thrown.
        if (hasAnyFrozenCriteriaPresenceInEffectivities) {
            ConfigTrace.Trace(LOGGER, "There should not be any frozen criterion in the existing instances effectivities");
            ConfigTrace.Trace(LOGGER, "The instances that we would have their variant part replaced contain frozen criteria, due to that, they are frozen and we must not alter them");
            ConfigTrace.TraceOut(LOGGER);
            String errMsg = EnoviaResourceBundle.getProperty(ctx, "ExpressionStringResource", ctx.getLocale(), "Expression.Error.FrozenCriteriaInEffs");
            throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, errMsg);
        }
        
        ConfigTrace.TraceOut(LOGGER);
    }
}
