/*
 * Runs a configured Replace on a list of filterable instances, either by evolving them in place or
 * by splitting each original against a duplicate created beforehand. execute() fetches the
 * work-under operand first. With no operand, it checks frozen criteria, marks every instance as
 * needing a physical operation and copies the originals' expressions onto any duplicates. With an
 * operand, it checks license and access, then delegates to the EvolveInstance service, or runs
 * executeReplace. executeReplace groups instances by parent reference, cuts the operand from the
 * originals, adds it to the duplicates, saves both lists, logs change events and links each
 * original's result to its duplicate's. The shared params table receives a "fakeID" entry on the
 * evolve path and during change logging.
 */
package com.calnera.apps.effectivity.operations;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgPartIsNotConfiguredException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.jsystem.util.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import matrix.db.Context;

/**
 * In addition to the other fields, we have some extra fields depending on
 * whether we need to evolve an instance or to perform a real replace operation
 */
public class ReplaceImplementer extends AbstractCfgOperationImplementer {
	/**
	 * Channel name passed to every ConfigTrace call; each TraceIn in this class is paired with a
	 * TraceOut on every return or rethrow path.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";
	/**
	 * filterablesToReplace is set by both constructors; newFilterables is null only in the evolve
	 * constructor, and execute uses that null to pick the evolve path.
	 */
	private final IConfigNavListOfFilterables filterablesToReplace, newFilterables;
	/**
	 * Maps each original instance PID to the PID of its duplicate; null in evolve mode, and only
	 * read on paths where newFilterables is not null.
	 */
	private final Map<String, String> instancePIDsToNewInstancePIDs;
	/**
	 * Caller's parameter table, shared by reference: it is mutated here with a "fakeID" entry and
	 * read for the ignoredByCCM flag when logging.
	 */
	private final Hashtable<String, Object> params;

	/**
	 * Constructor for applying an Evolve
	 * 
	 * @param context
	 *                                {@link Context}
	 * @param filterablesToReplace
	 *                                {@link IConfigNavListOfFilterables}
	 * @param params
	 *                                the operation parameters
	 */
	public ReplaceImplementer(Context context, IConfigNavListOfFilterables filterablesToReplace,
			Hashtable<String, Object> params) {
		super(context);
		this.filterablesToReplace = filterablesToReplace;
		// Leaving both duplicate fields null makes execute call executeReplaceWithEvolveInstance
		// when an operand exists, and skip the expression copy when none exists.
		this.newFilterables = null;
		this.instancePIDsToNewInstancePIDs = null;
		this.params = params;
	}

	/**
	 * Constructor for replacing the original instances with new instances
	 *
	 * @param context
	 *                                 {@link Context}
	 * @param filterablesToReplace
	 *                                 {@link IConfigNavListOfFilterables}
	 * @param newFilterables
	 *                                 {@link IConfigNavListOfFilterables}
	 * @param instancePIDsToNewInstancePIDs
	 *                                 {@link Map}
	 * @param params
	 *                                 the operation parameters
	 */
	public ReplaceImplementer(final Context context, final IConfigNavListOfFilterables filterablesToReplace,
			final IConfigNavListOfFilterables newFilterables, final Map<String, String> instancePIDsToNewInstancePIDs,
			final Hashtable<String, Object> params) {
		super(context);
		this.filterablesToReplace = filterablesToReplace;
		this.newFilterables = newFilterables;
		// With newFilterables set, an operand-driven execute runs the two-step cut/add split; the
		// map must have an entry for every original that has a duplicate.
		this.instancePIDsToNewInstancePIDs = instancePIDsToNewInstancePIDs;
		this.params = params;
	}

	/**
	 * Returns a global result named "Replace" whose per-instance map holds a status for each
	 * processed original, and rethrows any failure after tracing it.
	 */
	@Override
	public ConfiguredOperationGlobalResult execute() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "execute");
		// No filterables to process
		if (filterablesToReplace == null || filterablesToReplace.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "No filterable instances");
			ConfigTrace.TraceOut(LOGGER);
			// Nothing to process: an empty "Replace" result is returned before the operand is even
			// looked up.
			return new ConfiguredOperationGlobalResult("Replace");
		}

		final IConfigOperand operand;
		try {
			// A ConfigInvalidOperationException raised while resolving the operand is traced and
			// rethrown; a null operand is a valid answer, meaning no configuration context.
			operand = operationsTools.getWorkUnderOperand(context);
		} catch (final ConfigInvalidOperationException e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		try {
			// If there is no operand, this is purely a physical operation !
			if (operand == null) {
				ConfigTrace.Trace(LOGGER, "The operand is empty");

				// Both frozen checks run before any status is assigned or data saved, so a failure
				// here reaches the catch below and aborts with nothing written.
				checkNoFrozenCriteriaInExistingInstancesEffs(this.filterablesToReplace);
				checkInstancesNotAttachedToFrozenCfgRev(this.filterablesToReplace);

				// Everything is Need Physical
				final ConfiguredOperationGlobalResult result = new ConfiguredOperationGlobalResult("Replace",
						getStatusForAllInstances(filterablesToReplace, ConfiguredOperationStatus.NEED_PHYSICAL_OP,
								Optional.of("The operand is empty")));

				// The cast requires the list to implement the private interface as well; any other
				// implementation raises ClassCastException.
				final IConfigPrivateNavListOfFilterables privateNavFilterables = (IConfigPrivateNavListOfFilterables) this.filterablesToReplace;
				
				if (this.newFilterables != null) {
					ConfigTrace.Trace(LOGGER, "Copying the effectivities of the originals on the new filterables...");

					/*
					 * Another simple copy "by hand" from the first set of instances to the newly
					 * created instances
					 */
					final Map<String, ExpressionCfgData> originalMap = getOriginalExpressionsMap(privateNavFilterables);

					// Convert the ID input to the duplicate ID ...
					final Map<String, ExpressionCfgData> mapToSave = new HashMap<>(originalMap.size());
					// Re-keys the original expressions by duplicate PID and drops originals with
					// no expression; for example {"A": E, "B": null} with A→A2 gives {"A2": E}.
					for (final Entry<String, ExpressionCfgData> entry : originalMap.entrySet()) {
						if (entry.getValue() != null) {
							mapToSave.put(instancePIDsToNewInstancePIDs.get(entry.getKey()), entry.getValue());
						}
					}

					final IConfigPrivateNavListOfFilterables privateNavNewFilterables = (IConfigPrivateNavListOfFilterables) this.newFilterables;

					// The operand is null here, and the trailing false selects the six-argument
					// variant of the copy, unlike the five-argument call made in executeReplace.
					performExpressionCopyInNewFilterablesData(operand, this.filterablesToReplace, this.newFilterables,
							instancePIDsToNewInstancePIDs, originalMap, false);

					// Writes the re-keyed expressions onto the duplicates only; the originals are
					// left for the physical operation.
					save(context, privateNavNewFilterables, mapToSave);
				}
				// Runs whether or not duplicates exist, using the result in which every instance
				// is NEED_PHYSICAL_OP.
				deleteEffsAndSMsBeforePhysicalOpOnInstances(privateNavFilterables, result);
				ConfigTrace.TraceOut(LOGGER);
				return result;
			}

			// License and access are only checked once an operand exists; the pure physical path
			// above needs neither.
			checkCfgLicence();

			checkNoFrozenCriteriaInOperandExpr(operand);
		} catch (final Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Stays null unless one of the two branches returns; any exception skips the return below.
		ConfiguredOperationGlobalResult finalResult = null;
		try {
			// The choice depends only on which constructor built the object.
			if (newFilterables == null) {
				finalResult = executeReplaceWithEvolveInstance();
			} else {
				// This is a two-steps operation, it goes inside a multi-transaction
				CfgOperationTransactionParamServices.setSplitTransactionParam(context);
				finalResult = executeReplace();
			}
		} catch (final Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		} finally {
			// Runs on both branches and on failure, so the split-transaction flag never outlives
			// this call even though only the replace branch sets it.
			CfgOperationTransactionParamServices.unsetSplitTransactionParam(context);
		}
		ConfigTrace.TraceOut(LOGGER);
		return finalResult;
	}

	/**
	 * Called only when we evolve an instance
	 * 
	 * @return {@link ConfiguredOperationGlobalResult}
	 * @throws Exception
	 */
	private ConfiguredOperationGlobalResult executeReplaceWithEvolveInstance() throws Exception {
		// Delegates the whole evolve to the configured-operations service and only converts a
		// not-configured part into NEED_PHYSICAL_OP results.
		ConfigTrace.TraceIn(LOGGER, "executeReplaceWithEvolveInstance");

		final ConfiguredOperationGlobalResult result;
		final String fakeUUID = UUID.getNewUUIDHEXString();
		// The fake ID is placed in params before the call because params is handed to
		// EvolveInstance.
		params.put("fakeID", fakeUUID);
		try {
			result = ConfigOperationsServicesFactory.getConfiguredOperationsServices().EvolveInstance(context, params,
					filterablesToReplace);
		} catch (final Exception e) {
			// The part is not configured: every instance needs a physical operation
			if (e instanceof CfgPartIsNotConfiguredException) {
				final Map<String, ConfiguredOperationResult> resultMap = new HashMap<>();
				final IConfigPrivateNavListOfFilterables privateNavFilterables = (IConfigPrivateNavListOfFilterables) this.filterablesToReplace;
				for (final Entry<String, List<IConfigNavFilterable>> entry : privateNavFilterables
						.getFilterablesByParentReference().entrySet()) {
					// Each parent group is marked not to process, and every instance in it gets
					// NEED_PHYSICAL_OP, so no instance is left without a status.
					updateInstanceMapToProcess(privateNavFilterables, entry.getValue(), false);

					resultMap.putAll(getStatusForInstanceList(entry.getValue(),
							ConfiguredOperationStatus.NEED_PHYSICAL_OP,
							Optional.of("The list of models on the parent reference " + entry.getKey()
									+ " is null or empty")));
				}
				printResults("Replace", resultMap);
				ConfigTrace.TraceOut(LOGGER);
				return new ConfiguredOperationGlobalResult("Replace", resultMap);
			} else {
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
		}
		ConfigTrace.TraceOut(LOGGER);
		// Rewraps the service's per-instance results under the "Replace" name; any other exception
		// from the service was already rethrown above.
		return new ConfiguredOperationGlobalResult("Replace", result.results);
	}

	private ConfiguredOperationGlobalResult executeReplace() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "executeReplace");

		final Map<String, ConfiguredOperationResult> resultMap = new HashMap<>();

		// The operand is fetched again rather than passed down from execute, so this method
		// depends on the same context state.
		final IConfigOperand operand = operationsTools.getWorkUnderOperand(context);

		final IConfigPrivateNavListOfFilterables privateNavFilterables = (IConfigPrivateNavListOfFilterables) this.filterablesToReplace;
		final IConfigPrivateNavListOfFilterables privateNavNewFilterables = (IConfigPrivateNavListOfFilterables) this.newFilterables;

		// Check if we have non filterable instances, in which case they are Need
		// Physical op
		addNeedPhysicalOpResultsForNonFilterableInstances(privateNavFilterables, resultMap);

		final Map<String, List<IConfigNavFilterable>> parentRefPIDsToFilterables = privateNavFilterables
				.getFilterablesByParentReference();

		ConfigTrace.Trace(LOGGER, "parentRefPIDsToFilterables = " + parentRefPIDsToFilterables.size());

		for (final Entry<String, List<IConfigNavFilterable>> entry : parentRefPIDsToFilterables.entrySet()) {
			final String parentReferencePID = entry.getKey();
			// The parent reference is looked up by PID on every iteration; a missing entry is
			// treated like a non-configurable parent.
			final IConfiguredEntity entityParent = privateNavFilterables.getParentsReferences(context)
					.get(parentReferencePID);

			// Groups under a non-configurable or unknown parent are only traced; their process
			// flag is not changed by this loop.
			if (entityParent != null && entityParent.isConfigurable()) {
				ConfigTrace.Trace(LOGGER, "Checking the validity of the operation");
				try {
					// Any failure of the change-allowed check aborts the whole Replace, not just
					// this group.
					operationsTools.checkConfiguredOperationAllowedOnObjectForChange(context, parentReferencePID);
				} catch (final Exception e) {
					ConfigTrace.Trace(LOGGER, e);
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}

				// Raw list; only its emptiness is used on the no-model branch, and it is passed
				// as-is to checkAllNeededModelsAreAttached on the authoring branch.
				final List listOfAttachedModels = entityParent.getAttachedModels(context);
				if (listOfAttachedModels == null || listOfAttachedModels.isEmpty()) {

					ConfigTrace.Trace(LOGGER,
							"The list of models on the parent reference " + entityParent.getPhysicalID()
									+ " is null or empty");
					// No models means the group cannot be configured: it is excluded from
					// processing and reported as NEED_PHYSICAL_OP.
					updateInstanceMapToProcess(privateNavFilterables, entry.getValue(), false);

					resultMap.putAll(getStatusForInstanceList(entry.getValue(),
							ConfiguredOperationStatus.NEED_PHYSICAL_OP,
							Optional.of("The list of models on the parent reference " + entityParent.getPhysicalID()
									+ " is null or empty")));

				} else {
					try {
						// Under a Change Action only the variant-only test applies; under
						// authoring the three checks listed below apply instead.
						if (operationsTools.isOperandCA()) {
							// Check if we need to perform a physical operation
							if (shouldPerformPhysicalOperationUnderChange(entityParent)) {

								updateInstanceMapToProcess(privateNavFilterables, entry.getValue(), false);

								resultMap.putAll(getStatusForInstanceList(entry.getValue(),
										ConfiguredOperationStatus.NEED_PHYSICAL_OP,
										Optional.of("The parent reference " + entityParent.getPhysicalID()
												+ " only has the Variant criterion enabled. We need to perform a physical operation even though we are working under Change Action")));
								// Skips the process-flag update at the end of the loop so the
								// group stays excluded from the cut.
								continue;
							}

						} else {
							/*
							 * We are under some Authoring context. Before performing the operation:
							 *
							 * 1) There must be no Model Version attached on the parent reference
							 *
							 * 2) The models handled by the operand must be attached on the parent
							 * reference
							 *
							 * 3) The enabled criteria of the parent reference are checked
							 */
							final List listOfAttachedModelVersions = entityParent
									.getAttachedModelVersions(context);
							// A single attached Model Version is enough to reject the operation
							// for every group, with a localized message or the given default.
							if (listOfAttachedModelVersions != null && listOfAttachedModelVersions.size() > 0) {
								ConfigTrace.Trace(LOGGER,
										"A Model Version is attached on the parent reference, Authoring Context is defined, this is not allowed");
								final String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context,
										"ExpressionStringResource", "AuthContext.Error.ModelVersionIsAttached",
										"It is not possible to use an Authoring Context on a structure with a Model Version attached");
								throw new ConfigInvalidOperationException(errorMsg);
							}
							checkAllNeededModelsAreAttached(operand, listOfAttachedModels);
							checkForEnabledCriteria(configNavFilterableServices, entityParent, parentReferencePID,
									operand, operationsTools.isOperandCA(), typeERValidatedForCriteria);
						}
					} catch (final CfgException e) {
						ConfigTrace.Trace(LOGGER, e);
						ConfigTrace.TraceOut(LOGGER);
						throw e;
					}
					// Reached only after every check passed, so only these groups are fed to the
					// cut and add operations.
					updateInstanceMapToProcess(privateNavFilterables, entry.getValue(), true);
				}
			} else {
				ConfigTrace.Trace(LOGGER,
						"The parent reference PID: " + parentReferencePID + " is not configurable. Ignoring it...");
			}
		}
		try {
			// Both lists are validated against the operand only after the per-group process flags
			// are final, and before any data is changed.
			operationsTools.checkOperationValidityPCS(context, operand, privateNavFilterables);
			operationsTools.checkOperationValidityPCS(context, operand, privateNavNewFilterables);
		} catch (final Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		// Captured before the cut, so it holds the pre-operation expressions used both for event
		// types and for copying onto duplicates.
		final Map<String, ExpressionCfgData> originalMap = getOriginalExpressionsMap(privateNavFilterables);

		/*
		 * Prepare LWC event detection
		 */
		final Map<String, String> mapOfChangeLogEventTypes = new HashMap<>();
		ConfigTrace.Trace(LOGGER, "Now capturing changelog data before configured operation");

		// Only instances marked to process get an event type: an existing expression gives
		// EVENT_UPDATE, none gives EVENT_CREATE; fillChangeLogInfo later reads this for the
		// effectivity event.
		for (final String instancePID : privateNavFilterables.extractInstancesToProcess(context)) {
			final boolean hasEff = (originalMap.get(instancePID) != null);
			ConfigTrace.Trace(LOGGER, "hasEff = " + hasEff);
			if (hasEff) {
				mapOfChangeLogEventTypes.put(instancePID, ConfiguredOperationsTools.EVENT_UPDATE);
			} else {
				mapOfChangeLogEventTypes.put(instancePID, ConfiguredOperationsTools.EVENT_CREATE);
			}
		}

		// Perform the split!
		final LinkedHashMap<String, ExpressionCfgData> expressionCutMap = new LinkedHashMap<>();

		try {

			final Map<String, ConfiguredOperationResult> cutResult = new HashMap<>();
			// The cut's per-instance results overwrite any earlier entries with the same PID in
			// resultMap.
			cutResult.putAll(
					CfgOperationMicroManager.cutOperation(context, operand, filterablesToReplace, expressionCutMap));
			resultMap.putAll(cutResult);

		} catch (final Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		/*
		 * The duplicates of the filterable instances that were not configured by the
		 * cut need a physical operation: they are not processed by the add operation
		 * and their effectivity data is saved as is.
		 */
		final List<String> duplicateInstancePIDs = new ArrayList<>();

		// For example, if original A (duplicate A2) ended as NEED_PHYSICAL_OP and is filterable,
		// A2 is kept out of the add and its copied data is saved unchanged.
		for (final Entry<String, String> entry : instancePIDsToNewInstancePIDs.entrySet()) {
			// Requires resultMap to hold an entry for every original in the PID map; a missing
			// entry would raise NullPointerException on instanceStatus.
			if (resultMap.get(entry.getKey()).instanceStatus != ConfiguredOperationStatus.CONFIGURED
					&& !privateNavFilterables.getListOfNonFilterableInstances().contains(entry.getKey())) {

				ConfigTrace.Trace(LOGGER,
						"Instance PID = " + entry.getKey() + " must copy its effectivity (with no constrain operation) "
								+ "on its duplicate (PID: " + entry.getValue()
								+ ") because it needs to be processed by a physical operation");

				duplicateInstancePIDs.add(entry.getValue());
				// Clearing the duplicate's process flag before the add operation is what keeps it
				// from being constrained by the operand.
				privateNavNewFilterables.setInstanceToProcess(entry.getValue(), false);
			}
		}

		/*
		 * Copy the original effectivities on the new filterables
		 */

		performExpressionCopyInNewFilterablesData(operand, this.filterablesToReplace, this.newFilterables,
				instancePIDsToNewInstancePIDs, originalMap);

		final LinkedHashMap<String, ExpressionCfgData> expressionAddMap = new LinkedHashMap<>();
		final Map<String, ConfiguredOperationResult> newInstanceResultMap;
		try {
			// Results here are keyed by duplicate PID, and expressionAddMap receives the data to
			// save for duplicates processed by the add.
			newInstanceResultMap = CfgOperationMicroManager.addOperation(context, operand, this.newFilterables,
					expressionAddMap);
		} catch (final Exception e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		/*
		 * In this method, we recover the ExprCfgdata and put them in a map, we have to
		 * clear the data we just copied from the newFilterables objects so that we
		 * don't write them back.
		 */
		final LinkedHashMap<String, ExpressionCfgData> mapOfExprCfgDataOfDuplicate = getExprCfgDataMapForDuplicatesIfOriginalsNeedPhysicalOp(
				privateNavNewFilterables, duplicateInstancePIDs);

		final LinkedHashMap<String, ExpressionCfgData> finalExpressionAddMap = new LinkedHashMap<>(expressionAddMap);
		// The merge keeps the existing value on a PID clash, so the add operation's data wins over
		// the raw copy for the same duplicate.
		mapOfExprCfgDataOfDuplicate.forEach((pid, exprCfgData) -> finalExpressionAddMap.merge(pid, exprCfgData,
				(exprCfgData1, exprCfgData2) -> exprCfgData1));

		// Originals are saved with the cut data first, then duplicates with the merged map.
		save(context, privateNavFilterables, expressionCutMap);
		save(context, privateNavNewFilterables, finalExpressionAddMap);

		// The change log is filled once both operations are saved
		fillChangeLogInfo(privateNavFilterables, mapOfChangeLogEventTypes, resultMap);

		/*
		 * Bind all the results back together
		 */
		for (final Entry<String, String> entry : instancePIDsToNewInstancePIDs.entrySet()) {
			final String instancePID = entry.getKey();
			final String duplicatePID = entry.getValue();

			/*
			 * Early check on process bit
			 */
			if (!privateNavFilterables.isInstanceToProcess(instancePID)) {
				continue;
			}
			// Only configured originals get their duplicate's result; Optional.of requires the add
			// result to contain that duplicate PID.
			if (resultMap.get(instancePID).instanceStatus == ConfiguredOperationStatus.CONFIGURED) {

				ConfigTrace.Trace(LOGGER, "Instance PID = " + instancePID
						+ " is getting its result updated with its duplicated instance PID = " + duplicatePID);

				resultMap.get(instancePID).newInstanceCreatedResult = Optional.of(newInstanceResultMap.get(duplicatePID));
			}
		}

		final ConfiguredOperationGlobalResult finalGlobalResult = new ConfiguredOperationGlobalResult("Replace",
				resultMap);

		// Cleanup runs on the originals with the complete result, including the statuses attached
		// above.
		deleteEffsAndSMsBeforePhysicalOpOnInstances(privateNavFilterables, finalGlobalResult);

		printResults("Replace", resultMap);
		ConfigTrace.TraceOut(LOGGER);

		return finalGlobalResult;

	}

	/**
	 * Collects the expression data of duplicates whose originals need a physical operation, so it
	 * can be saved unchanged alongside the add results.
	 */
	private LinkedHashMap<String, ExpressionCfgData> getExprCfgDataMapForDuplicatesIfOriginalsNeedPhysicalOp(
			final IConfigPrivateNavListOfFilterables privateNavFilterables, final List<String> duplicateInstancePIDs) {
		ConfigTrace.TraceIn(LOGGER, "getExprCfgDataMapForDuplicatesIfOriginalsNeedPhysicalOp");
		final LinkedHashMap<String, ExpressionCfgData> mapOfExpressionData = new LinkedHashMap<>();
		for (final String instancePID : duplicateInstancePIDs) {
			final ExpressionCfgData finalExprCfgData;
			final Optional<Boolean> isIRPC = privateNavFilterables.isIRPCInstance(instancePID);
			// isIRPCInstance must return a present Optional for every PID in the list, since get()
			// is called without a check.
			if (isIRPC.get()) {
				final ConfigNavListOfEffectivityData data = privateNavFilterables
						.getListOfIRPCEffectivities().get(instancePID);
				// An IRPC duplicate with no effectivity record contributes nothing and is skipped.
				if (data == null) {
					ConfigTrace.Trace(LOGGER,
							"Eff data is null for instance PID: " + instancePID + ". No ExprCfgData to get for it");
					continue;
				}
				finalExprCfgData = data.expressionData;

				final String effectivityPID = privateNavFilterables.getListOfIRPCInstWithEffectivity()
						.get(instancePID);
				// The stored entries are removed only when the recorded effectivity PID equals the
				// instance PID itself; otherwise the lists are left intact.
				if (ConfigUtil.isNotNullAndNotEmpty(effectivityPID) && effectivityPID.equals(instancePID)) {
					/*
					 * We remove the data from the IConfigPrivateNavListOfFilterables because it is
					 * a duplicate and we will write a new eff !
					 */
					privateNavFilterables.getListOfIRPCInstWithEffectivity().remove(instancePID);
					privateNavFilterables.getListOfIRPCEffectivities().remove(instancePID);
				}

			} else {
				// Non-IRPC duplicates are read from the ER instance list, which must hold an entry
				// for the PID.
				final ConfigNavListOfERInstanceData data = privateNavFilterables.getListOfERInstances()
						.get(instancePID);
				finalExprCfgData = data.expressionData;

			}
			// A null expression, from either storage, leaves the duplicate out of the returned
			// map.
			if (finalExprCfgData != null) {
				ConfigTrace.Trace(LOGGER,
						"We manually put the ExpressionCfgData into the map for the new instance PID = " + instancePID);
				mapOfExpressionData.put(instancePID, finalExprCfgData);
			}

		}
		ConfigTrace.TraceOut(LOGGER);
		return mapOfExpressionData;
	}

	/**
	 * For each processed original whose result is CONFIGURED, logs an update of the original and a
	 * create of its duplicate. If the original has an IRPC effectivity, it also logs effectivity
	 * events. Must run after both saves, so the duplicates' effectivity PIDs can be read.
	 */
	private void fillChangeLogInfo(final IConfigPrivateNavListOfFilterables privateNavFilterables,
			final Map<String, String> mapOfChangeLogEventTypes,
			final Map<String, ConfiguredOperationResult> resultMap) throws Exception {

		ConfigTrace.TraceIn(LOGGER, "fillChangeLogInfo");

		// Read from the duplicates after save, so it can resolve the effectivity PID created for
		// each duplicate.
		final Map<String, String> instancePIDsToEffectivityPIDs = getInstancePIDsAndEffectivityPIDs(
				(IConfigPrivateNavListOfFilterables) newFilterables);
		final Map<String, List<IConfigNavFilterable>> parentRefPIDsToFilterables = privateNavFilterables
				.getFilterablesByParentReference();

		/*
		 * Fake ID used for the duplicate instances in the change log
		 */
		final String fakeUUID = UUID.getNewUUIDHEXString();

		// Logical IDs of the originals, used to tie each duplicate's create event to its source.
		final Map<String, String> originalInstancePIDsToLIDMap = getInstancePIDsToLIDs(filterablesToReplace);

		for (final Entry<String, List<IConfigNavFilterable>> parentRefEntry : parentRefPIDsToFilterables.entrySet()) {
			final List<IConfigNavFilterable> listInstances = parentRefEntry.getValue();
			for (final IConfigNavFilterable instance : listInstances) {

				// Null entries in a parent group stand for non-filterable instances, which are not
				// logged.
				if (instance == null) {
					ConfigTrace.Trace(LOGGER, "Non filterable instance, no change log to fill. Continuing...");
					continue;
				}

				final String instancePID = instance.getId();
				final String duplicateInstancePID = instancePIDsToNewInstancePIDs.get(instance.getId());

				/*
				 * If the instance is not marked for processing, ignore it.
				 */
				if (!privateNavFilterables.isInstanceToProcess(instancePID)) {
					ConfigTrace.Trace(LOGGER, "The instance PID = " + instancePID + " will not be logged");
					continue;
				}
				/*
				 * Check the result of the operation: if the configured operation succeeded, we
				 * continue filling the information, if Need Physical Op or Failure, we ignore
				 * the instance
				 */
				if (resultMap.get(instancePID).instanceStatus != ConfiguredOperationStatus.CONFIGURED) {
					ConfigTrace.Trace(LOGGER, "The instance PID = " + instancePID + " will not be logged");
					continue;
				}
				final String parentRefPID = parentRefEntry.getKey();
				final INavBusConnection connection = privateNavFilterables.getMapOfINavBusConnection()
						.get(instancePID);
				// The connection's target is the referenced object; its physical ID is recorded as
				// the instance-of on both events.
				final IOxIdentifiable repInstance = (IOxIdentifiable) connection.getTo();
				final String roInstancePID = repInstance.getOxid().getPhysicalid();

				final String existingEffectivityPID;
				/*
				 * If the instance has an effectivity (it is a IRPC instance, we need to
				 * retrieve the effectivity PID).
				 */
				if (privateNavFilterables.getListOfIRPCInstWithEffectivity() != null) {
					existingEffectivityPID = privateNavFilterables.getListOfIRPCInstWithEffectivity().get(instancePID);
				} else if (privateNavFilterables.getListOfERInstances() != null) {
					// ER instances don't have effectivities
					existingEffectivityPID = null;
				} else {
					// There are no effectivities
					existingEffectivityPID = null;
				}
				ConfigTrace.Trace(LOGGER, "Parent ref PID: " + parentRefPID + ", instancePID: " + instancePID
						+ ", effectivityPID: " + existingEffectivityPID);

				// The instance type is read from the connection itself and reused for the
				// duplicate's create event.
				String instanceType_attr = ((IOxIdentifiable) connection).getOxid().getType();
				/*
				 * LOG THE INFORMATION RELATED TO LWC EVENTS
				 */
				final List<LWCEvent> listEventInstance = new ArrayList<>();

				LWCEvent instanceParentReferenceEventToUpdate = new LWCEvent(instancePID, true,
						ConfiguredOperationsTools.EVENT_UPDATE, "");
				operationsTools.logCurrentCAInEvent(instanceParentReferenceEventToUpdate);
				instanceParentReferenceEventToUpdate.setOwnerId(parentRefPID);
				instanceParentReferenceEventToUpdate.setInstanceOf(roInstancePID);
				listEventInstance.add(instanceParentReferenceEventToUpdate);

				/*
				 * Duplicate : create event
				 */

				String originalLID = originalInstancePIDsToLIDMap.get(instancePID);
				// The duplicate event is built from the fake ID and the original's LID, with the
				// original recorded as its derived-from source.
				LWCEvent duplicateParentReferenceEventToCreate = new LWCEvent(fakeUUID, originalLID, fakeUUID,
						instanceType_attr, true, ConfiguredOperationsTools.EVENT_CREATE, "");
				operationsTools.logCurrentCAInEvent(duplicateParentReferenceEventToCreate);
				duplicateParentReferenceEventToCreate.setOwnerId(parentRefPID);
				duplicateParentReferenceEventToCreate.setInstanceOf(roInstancePID);
				duplicateParentReferenceEventToCreate.setDerivedFromId(instancePID);
				listEventInstance.add(duplicateParentReferenceEventToCreate);

				/*
				 * If the "ignoredByCCM" parameter is true, we log UF_SPLITER, else we log
				 * UF_SPLIT
				 */
				final Boolean ignoredByCCM = (Boolean) this.params
						.get(ConfiguredOperationsTools.PARAM_USERFACT_IGNORED_BYCCM);
				if (ignoredByCCM != null) {
					if (ignoredByCCM) {
						ConfigTrace.Trace(LOGGER, "ignoredByCCM is true, logging UF_SPLITER");
						operationsTools.logEvents(context, ConfiguredOperationsTools.UF_SPLITER, listEventInstance,
								null);
					} else {
						ConfigTrace.Trace(LOGGER, "ignoredByCCM is false, logging UF_SPLIT");
						operationsTools.logEvents(context, ConfiguredOperationsTools.UF_SPLIT, listEventInstance,
								null);
					}
				} else {
					ConfigTrace.Trace(LOGGER, "ignoredByCCM is undefined, logging UF_SPLIT");
					operationsTools.logEvents(context, ConfiguredOperationsTools.UF_SPLIT, listEventInstance, null);
				}

				/*
				 * If the instance has an effectivity, log the events of the effectivities
				 */
				if (existingEffectivityPID != null) {
					ConfigTrace.Trace(LOGGER, "The effectivity PID is not null (" + existingEffectivityPID + ")");

					/*
					 * Creation of the new effectivity on the duplicate instance
					 */
					String newEffectivityPID = instancePIDsToEffectivityPIDs.get(duplicateInstancePID);
					ConfigTrace.Trace(LOGGER, "New eff PID: " + newEffectivityPID);

					final List<LWCEvent> duplicateInstancelistEventEffectivity = new ArrayList<>();
					LWCEvent duplicateInstanceEffectivityEventToCreate = new LWCEvent(newEffectivityPID, false,
							ConfiguredOperationsTools.EVENT_CREATE, "");
					operationsTools.logCurrentCAInEvent(duplicateInstanceEffectivityEventToCreate);
					duplicateInstanceEffectivityEventToCreate.setOwnerId(parentRefPID);
					duplicateInstancelistEventEffectivity.add(duplicateInstanceEffectivityEventToCreate);
					operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY,
							duplicateInstancelistEventEffectivity, null);

					final List<LWCEvent> listEventEffectivity = new ArrayList<>();
					LWCEvent instanceEffectivityEventToCreateOrUpdate = new LWCEvent(existingEffectivityPID, false,
							mapOfChangeLogEventTypes.get(instancePID), "");
					operationsTools.logCurrentCAInEvent(instanceEffectivityEventToCreateOrUpdate);
					instanceEffectivityEventToCreateOrUpdate.setOwnerId(parentRefPID);
					listEventEffectivity.add(instanceEffectivityEventToCreateOrUpdate);
					operationsTools.logEvents(context, ConfiguredOperationsTools.UF_MODIFY, listEventEffectivity, null);

				} else {
					ConfigTrace.Trace(LOGGER, "The effectivity PID is null");
				}
				/*
				 * Keep the fake ID in the parameters
				 */
				this.params.put("fakeID", fakeUUID);
				// END OF THE FILLING OF THE CHANGE LOG INFORMATION
			}
		}
		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Check the License to be sure the command can be run
	 * 
	 * @throws Exception
	 */
	private void checkCfgLicence() throws Exception {
		try {
			if (operationsTools.isOperandCA()) {
				ConfigLicenseService.checkCfgLicenseGranted(context,
						CommandName.WORK_UNDER_CHANGE_CONFIGURED_REPLACE);
				ConfigPandOService.checkCfgOperationAccessGranted(context,
						CommandName.WORK_UNDER_CHANGE_CONFIGURED_REPLACE);
			} else {
				ConfigLicenseService.checkCfgLicenseGranted(context,
						CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_REPLACE);
				ConfigPandOService.checkCfgOperationAccessGranted(context,
						CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_REPLACE);
			}
		} catch (final Exception e) {
			// Closes the trace before rethrowing; the caller's catch also traces the same
			// exception.
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
	}
}
