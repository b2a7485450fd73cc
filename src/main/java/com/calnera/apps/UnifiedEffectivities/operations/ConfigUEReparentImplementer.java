/*
 * Moves configured instances under a new parent by adding their copies through the Add operation
 * and reporting each outcome against the original instance. execute first checks that both
 * filterable lists are non-empty, that they have the same size and that the PID mapping has that
 * size too. It then reads both lists and runs the license and frozen-criteria checks. When
 * originals are not kept, it checks that every model used by each original effectivity is
 * available on the new parent, and copies the effectivities onto the new instances. After the Add,
 * it maps each new-instance result back to its original PID and saves the copied effectivities
 * that the Add did not already configure.
 */
package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class ConfigUEReparentImplementer extends ConfigUEAbstractOperationImplementer
{

	/**
	 * Channel name passed to every ConfigTrace call. Each early return or rethrow in this class
	 * calls TraceOut first, so that every TraceIn is closed.
	 */
	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Originals to move. The private view below is the same object cast to
	 * IConfigPrivateNavUEListOfFilterables, so both always refer to one list.
	 */
	private final IConfigNavUEListOfFilterables filterablesToReparent;
	private final IConfigPrivateNavUEListOfFilterables privFilterablesToReparent;
	/**
	 * Target instances, paired one-to-one with the originals through instancePIDsToNewInstancePIDs
	 * (original PID to new PID).
	 */
	private final IConfigNavUEListOfFilterables newFilterables;
	private final IConfigPrivateNavUEListOfFilterables privNewFilterables;
	private final Map<String, String> instancePIDsToNewInstancePIDs;
	/**
	 * When true, originals stay in place: the effectivity copy, the model checks and the final
	 * save are all skipped, and only the Add runs.
	 */
	private final boolean keepPreviousInstances;

	/**
	 * Constructor
	 */
	public ConfigUEReparentImplementer(Context _context, IConfigNavUEListOfFilterables _filterablesToReparent, IConfigNavUEListOfFilterables _newFilterables, Map<String, String> _instancePIDsToNewInstancePIDs,
			boolean _keepPreviousInstances)
	{
		super(_context);
		filterablesToReparent = _filterablesToReparent;
		newFilterables = _newFilterables;
		instancePIDsToNewInstancePIDs = _instancePIDsToNewInstancePIDs;
		keepPreviousInstances = _keepPreviousInstances;
		// A null argument casts to null, so the null checks in execute on the public fields also
		// cover these private views.
		privFilterablesToReparent = (IConfigPrivateNavUEListOfFilterables) filterablesToReparent;
		privNewFilterables = (IConfigPrivateNavUEListOfFilterables) newFilterables;
	}

	public ConfiguredOperationGlobalResult execute() throws Exception
	{
		ConfigTrace.TraceIn(LOGGER, "execute");


		// Short-circuit order matters: each null test comes before the call made through the
		// matching private view. The result returned here holds only the operation name and no
		// per-instance results.
		if (filterablesToReparent == null || !privFilterablesToReparent.isThereAtLeastOneFilterable() || newFilterables == null || !privNewFilterables.isThereAtLeastOneFilterable())
		{
			ConfigTrace.Trace(LOGGER, "No filterable instances");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("Reparent");
		}

		// Both filterable and non-filterable PIDs are counted. For example, 2 filterable plus 1
		// non-filterable on each side needs a mapping of exactly 3 entries, or nothing is done.
		// Only sizes are compared, not the mapping's keys.
		final int nbFilterablesToReparent = privFilterablesToReparent.getListOfFilterableInstancePIDs().size() + privFilterablesToReparent.getListOfNonFilterableInstancePIDs().size();
		final int nbNewFilterables = privNewFilterables.getListOfFilterableInstancePIDs().size() + privNewFilterables.getListOfNonFilterableInstancePIDs().size();


		if (nbFilterablesToReparent != nbNewFilterables || nbFilterablesToReparent != instancePIDsToNewInstancePIDs.size())
		{
			ConfigTrace.Trace(LOGGER, "The number of filterables and new filterables are not equal");
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("Reparent");
		}

		// Loads both domains for both lists. It must run before getReferenceData and
		// getInstanceData are used below.
		privFilterablesToReparent.readData(context, false, DomainToProcess.BothDomains);
		privNewFilterables.readData(context, false, DomainToProcess.BothDomains);

		IConfigOperand workUnderOperand = null;
		try
		{
			// The operand may come back null, which skips the license and frozen checks and later
			// turns off user-expression integration. An invalid operand aborts the whole
			// operation.
			workUnderOperand = operationsTools.getWorkUnderOperand(context);
		}
		catch (ConfigInvalidOperationException _e)
		{
			ConfigTrace.Trace(LOGGER, _e);

			ConfigTrace.TraceOut(LOGGER);
			throw _e;
		}
		if (workUnderOperand != null)
		{
			try
			{

				//check we have the licence if we have attached models
				boolean atLeastOneAttachedModels = privFilterablesToReparent.getReferenceData().values().stream().anyMatch(referenceData -> referenceData.getListOfAttachedModels()!= null && !referenceData.getListOfAttachedModels().isEmpty());
				// The license and access check runs only when at least one reference of the
				// originals has attached models.
				if (atLeastOneAttachedModels) {
					checkCfgLicence();
				}

				// Frozen criteria can't be added to any effectivity.
				checkNoFrozenCriteriaInOperandExpr(workUnderOperand);
			}
			catch (Exception _e)
			{
				ConfigTrace.TraceOut(LOGGER);
				throw _e;
			}
		}

		/// #1. Analyze Effectivity Availability
		Map<String, ConfiguredOperationResult> configuredResults = new HashMap<String, ConfiguredOperationResult>(); // To be returned at the end.

		Map<String, EffectivityCfgData> copiedEffectivities = new HashMap<>();

		// Only when originals are not kept are the effectivities validated and copied.
		if (!keepPreviousInstances)
		{
			/// #1.2. Get the effectivity of the Original filterables. 
			final Map<String, EffectivityCfgData> originalExpressionsMap = getOriginalExpressionsMap(privFilterablesToReparent);

			/// #1.3. Check that the attached models for the reference on the new filterables are rich enough
			// TODO: Here we are not taking into consideration the attached models to the new parent for the original scope folder the instance was on
			for (Entry<String, EffectivityCfgData> e : originalExpressionsMap.entrySet())
			{
				final String originalFilterablePID = e.getKey();
				final EffectivityCfgData effCfgData = e.getValue();
				// An original without effectivity gets no copy, so it also gets no entry in the
				// final save.
				if (effCfgData == null)
				{
					ConfigTrace.Trace(LOGGER, "No effectivity for instance PID = " + originalFilterablePID + " , skipping the effectivity copy step for it...");
					continue;
				}
				// Each original is paired with its new PID through the mapping, and the parent
				// reference is then read from the new list's instance data.
				final String filterableCopyPID = instancePIDsToNewInstancePIDs.get(originalFilterablePID);
				final String newFilterableParentRefPID = privNewFilterables.getInstanceData().get(filterableCopyPID).getParentReferencePID();

				ConfigTrace.Trace(LOGGER, "Analyzing the parent reference (PID = " + newFilterableParentRefPID + ") of new filterable PID = " + filterableCopyPID);

				// Gathers every model PID and xRevision family PID from all couples of the
				// effectivity. Duplicates are kept, which only repeats the membership test below.
				List<String> modelPIDsInEffectivity = new ArrayList<String>();
				for (List<ExpressionData> exprDataList : effCfgData.coupleToModelToExpressionData)
				{
					for (ExpressionData exprData : exprDataList)
					{
						String modelPID = exprData.modelPID;
						String xRevisionFamilyPID = exprData.xRevisionFamilyPID;

						if (ConfigUtil.isNotNullAndNotEmpty(modelPID))
							modelPIDsInEffectivity.add(modelPID);
						if(ConfigUtil.isNotNullAndNotEmpty(xRevisionFamilyPID)) {
							modelPIDsInEffectivity.add(xRevisionFamilyPID);
						}
					}
				}


				final ConfigUnifiedEffectivitiesReferenceData filterableCopyParentRef = privNewFilterables.getReferenceData().get(newFilterableParentRefPID);
				
				// Copied into a new list so that the additions below do not change the reference
				// data's own list.
				List<String> modelPIDsAttachedToParentRefOfNewFilterable = new ArrayList<>(filterableCopyParentRef.getListOfAttachedModels());

				// The parent's xRevision master PID counts as available, and so does every model
				// in the scope of that master's graph. Scope keys are read from a raw Map and cast
				// to String.
				if(ConfigUtil.isNotNullAndNotEmpty(filterableCopyParentRef.getxRevisionMasterPID())) {
					modelPIDsAttachedToParentRefOfNewFilterable.add(filterableCopyParentRef.getxRevisionMasterPID());

					Map<String, IxRevisionGraphMaster> readRevisionGraphs = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphMasters(context, Set.of(filterableCopyParentRef.getxRevisionMasterPID()));

					IxRevisionGraphMaster xRevisionGraphMaster = readRevisionGraphs.get(filterableCopyParentRef.getxRevisionMasterPID());
					if(xRevisionGraphMaster != null) {
						final Map scopeMap = xRevisionGraphMaster.getScope(context);
						for (Object sDBModel : scopeMap.keySet())
						{
							final String sModel = (String) sDBModel;
							ConfigTrace.Trace(LOGGER, "The model PID: " + sModel + " is scoped to the xRevision: " + filterableCopyParentRef.getxRevisionMasterPID() + " attached to the new root ref PID: " + newFilterableParentRefPID);

							modelPIDsAttachedToParentRefOfNewFilterable.add(sModel);
						}
					}
				}

				// The list is empty only when the parent has no attached model, no xRevision
				// master and no scoped model. The whole reparent then fails before any copy.
				if (modelPIDsAttachedToParentRefOfNewFilterable == null || modelPIDsAttachedToParentRefOfNewFilterable.isEmpty())
				{
					ConfigTrace.Trace(LOGGER, "There is no model attached to the parent reference of the filterable PID = " + filterableCopyPID + ", we cannot copy the effectivity and perform the Reparent");
					ConfigTrace.TraceOut(LOGGER);
					throw new ConfigInvalidOperationException("There is no model attached to the reference PID = " + newFilterableParentRefPID + " where we want to perform the Reparent. We cannot copy the effectivity and perform the Reparent");
				}

				// A set gives fast membership tests for the loop below.
				final Set<String> modelsPIDsAttachedToParentRefOfNewFilterable = new HashSet<String>(modelPIDsAttachedToParentRefOfNewFilterable);

				ConfigTrace.Trace(LOGGER, "modelPIDsInEffectivity = " + modelPIDsInEffectivity);
				ConfigTrace.Trace(LOGGER, "modelsPIDsAttachedToParentRefOfNewFilterable = " + modelsPIDsAttachedToParentRefOfNewFilterable);

				// Every gathered PID must be available on the new parent. For example, an
				// effectivity using model A and family F passes on a parent with A attached and
				// master F, but throws on a parent with only A. Since this runs before the copy,
				// one failing pair aborts the whole reparent.
				for (String modelPID : modelPIDsInEffectivity)
				{

					if (!modelsPIDsAttachedToParentRefOfNewFilterable.contains(modelPID))
					{
						ConfigTrace.Trace(LOGGER, "There is a model used in the effectivity of the original filterable that is not attached to the parent reference of filterableCopy. We cannot copy the effectivity and perform the Reparent");
						ConfigTrace.TraceOut(LOGGER);
						throw new ConfigInvalidOperationException(
								"There is a model used in the effectivity of the original filterable that is not attached to the reference where we want to perform the Reparent. We cannot copy the effectivity and perform the Reparent");
					}

				}

				// The enabled-criteria check runs only for a non-CA operand, so the flag passed in
				// here is always false.
				if (!operationsTools.isOperandCA()) {
					try
					{
						checkForEnabledCriteria(filterableCopyParentRef, workUnderOperand, operationsTools.isOperandCA());
					}
					catch (Exception _e)
					{
						ConfigTrace.TraceOut(LOGGER);
						throw _e;
					}
				}
			}

			/// #2. Copy the effectivity into the copies
			final boolean integrateUserExpressionIfNedded = (workUnderOperand != null);

			try
			{
				// Copies each original's expression into its paired new instance using
				// originalExpressionsMap. The user expression is merged in only when an operand
				// exists.
				performExpressionCopyInNewFilterablesData(workUnderOperand, privFilterablesToReparent, privNewFilterables, instancePIDsToNewInstancePIDs,
						originalExpressionsMap, integrateUserExpressionIfNedded, null);
			}
			catch (Exception _e)
			{
				ConfigTrace.TraceOut(LOGGER);
				throw _e;
			}

			// Keyed by new PID, which is how the save below identifies the instances to write.
			for (Entry<String, EffectivityCfgData> e : originalExpressionsMap.entrySet())
			{
				final EffectivityCfgData effCfgData = e.getValue();
				final String originalFilterablePID = e.getKey();

				if (effCfgData != null)
				{
					final String newInstancePID = instancePIDsToNewInstancePIDs.get(originalFilterablePID);

					copiedEffectivities.put(newInstancePID, EffectivityCfgData.copyFrom(effCfgData, coupleStatus.CoupleToCreate));
				}
			}
		}


		/// #3. Do the reparent (using the ADD operation underneath!)
		ConfiguredOperationGlobalResult res = null;
		// Collects the new PIDs that the Add reports as CONFIGURED, so that their copies can be
		// left out of the save.
		Set<String> newInstancePIDsAlreadyConfigured = new HashSet<>();
		try
		{
			ConfigTrace.Trace(LOGGER, "Calling the Add operation");

			// The Add runs on the new filterables in both modes. Its results are keyed by new
			// instance PIDs.
			res = (new ConfigUEAddImplementer(context, newFilterables, true)).execute();

			ConfigTrace.Trace(LOGGER, "Add operation done");
		}
		catch (Exception _e)
		{
			ConfigTrace.TraceOut(LOGGER);
			throw _e;	
		}


		// Inverts the mapping so that Add results can be tied back to their originals.
		// Collectors.toMap throws IllegalStateException if two originals share one new PID, so new
		// PIDs must be unique.
		final Map<String, String> newInstancePIDsToOldInstancePIDs = instancePIDsToNewInstancePIDs.entrySet().stream().collect(Collectors.toMap(Entry::getValue, Entry::getKey));
		/// #4. Fill the results
		for (ConfiguredOperationResult cor : res.results.values())
		{
			final String originalPIDForTheCurrentNewInstance = newInstancePIDsToOldInstancePIDs.get(cor.instancePID);
			ConfigTrace.Trace(LOGGER, "Analyzing the result of the new instance PID = " + cor.instancePID);

			ConfiguredOperationStatus finalStatusForTheCurrentOriginalInstance;
			Optional<String> details = Optional.empty();

			ConfigTrace.Trace(LOGGER, "The status for the new instance is " + cor.instanceStatus);
			// A new instance that is already CONFIGURED means the original is left UNALTERED, and
			// the Add's details are dropped. Any other status is passed through together with its
			// details.
			if (cor.instanceStatus == ConfiguredOperationStatus.CONFIGURED)
			{
				finalStatusForTheCurrentOriginalInstance = ConfiguredOperationStatus.UNALTERED;
				ConfigTrace.Trace(LOGGER, "We deduce that the status for the original instance is " + finalStatusForTheCurrentOriginalInstance);

				newInstancePIDsAlreadyConfigured.add(cor.instancePID);
			}
			else
			{
				finalStatusForTheCurrentOriginalInstance = cor.instanceStatus;
				details = cor.details;
				ConfigTrace.Trace(LOGGER, "We set the same status for the original instance (" + finalStatusForTheCurrentOriginalInstance + ")");
			}
			// Keyed by original PID, with the new instance's own result attached for callers that
			// need it.
			ConfiguredOperationResult newConfiguredOperationResult = new ConfiguredOperationResult(originalPIDForTheCurrentNewInstance, finalStatusForTheCurrentOriginalInstance, details);
			// we add the configured operation result of the equivalent new instance
			newConfiguredOperationResult.newInstanceCreatedResult = Optional.of(cor);
			configuredResults.put(originalPIDForTheCurrentNewInstance, newConfiguredOperationResult);
		}

		/// #5. Save the data, if needed.
		if (!keepPreviousInstances)
		{
			// Reached only when originals are not kept. The new instances that came back
			// CONFIGURED from the Add are left out of the save.
			copiedEffectivities.keySet().removeAll(newInstancePIDsAlreadyConfigured);
			ConfigTrace.Trace(LOGGER, "Performing a save for copied effectivities from original instances to the new instances");
			//Reset the coupleStatus to "CoupleToCreate"
			final ConfigPartialLoaderUnifiedEffCriteriaMap ueCriteriaWorkspace = new ConfigPartialLoaderUnifiedEffCriteriaMap();
			// Names and binaries are gathered for every instance in the new list, not only for
			// those whose effectivity is saved.
			final Map<String, String> oldInstanceNamesToWrite = new HashMap<>();
			final Map oldInstanceBinariesToWrite = new HashMap<>();

			for (Entry<String, ConfigUnifiedEffectivitiesInstanceData> entry : privNewFilterables.getInstanceData().entrySet()) {
				String key = entry.getKey();
				ConfigUnifiedEffectivitiesInstanceData instanceData = entry.getValue();

				oldInstanceNamesToWrite.put(key, instanceData.getInstanceName());
				oldInstanceBinariesToWrite.put(key, instanceData.getBinaries());
			}
			// copyFrom marked each couple as CoupleToCreate. This loop marks each expression
			// inside those couples in the same way.
			for (EffectivityCfgData effValues : copiedEffectivities.values())
			{
				for (List<ExpressionData> exprDataListForCoupleModel : effValues.coupleToModelToExpressionData)
				{
					for (ExpressionData exprData : exprDataListForCoupleModel)
					{
						exprData.exprDataStatus = coupleStatus.CoupleToCreate;
					}
				}
			}
			// The workspace gets the old instance data and the copied effectivities before save
			// runs on the same copies.
			ueCriteriaWorkspace.setOldInstanceData(oldInstanceNamesToWrite, oldInstanceBinariesToWrite);
			ueCriteriaWorkspace.setNewInstanceData(copiedEffectivities);
			save(context, privNewFilterables, copiedEffectivities, ueCriteriaWorkspace);
		}

		/// #6. Print the results
		printResults("Reparent", configuredResults);

		ConfigTrace.TraceOut(LOGGER);
		// Unlike the early returns, this result carries one entry per original PID.
		return new ConfiguredOperationGlobalResult("Reparent", configuredResults);
	}

	/**
	 * Chooses the command from two flags: a CA operand selects the change commands and any other
	 * operand the evolution commands, while keeping originals selects copy and not keeping them
	 * selects cut. The license and the operation access are both checked for the chosen command.
	 * Any failure is rethrown after the trace is closed.
	 */
	private void checkCfgLicence() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "checkCfgLicence");
		try
		{

			if (operationsTools.isOperandCA()) {
				if (keepPreviousInstances) {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_COPY_OR_PASTE);
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_COPY_OR_PASTE);
				} else {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_CUT_OR_PASTE);
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_CUT_OR_PASTE);
				}
			} else {
				if (keepPreviousInstances) {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_COPY_OR_PASTE);
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_COPY_OR_PASTE);
				} else {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_CUT_OR_PASTE);
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_CUT_OR_PASTE);
				}
			}
		}
		catch (Exception _e)
		{
			ConfigTrace.TraceOut(LOGGER);
			throw _e;
		}

		ConfigTrace.TraceOut(LOGGER);
	}



}
