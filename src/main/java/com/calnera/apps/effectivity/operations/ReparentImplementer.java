package com.calnera.apps.effectivity.operations;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;


/**
 * Reparents instances by running an Add on the new filterables and reporting each result under the
 * original instance PID. In Cut & Paste mode it first checks that the original effectivities can
 * be copied, then saves them on the new instances.
 */
public class ReparentImplementer extends AbstractCfgOperationImplementer
{
	private static final String LOGGER = "ConfigExpressionModeler"; //$NON-NLS-1$

	
	/**
	 * The filterables to reparent
	 */
	private final IConfigNavListOfFilterables filterablesToReparent;
	
    /** 
	 * The new filterables replacing the filterables to reparent
	 */
	private final IConfigNavListOfFilterables newFilterables;
	
	/**
	 * Original instance PIDs mapped to the new instance PIDs
	 */
	private final Map<String, String> instancePIDsToNewInstancePIDs;
	
	/** 
	 * True in Copy & Paste mode, false in Cut & Paste mode where the original effectivities
	 * are copied to the new instances. */
	private final boolean keepPreviousInstances;

	/**
	 * The map keys are original instance PIDs and its values are new instance PIDs. Its size must
	 * equal both list sizes, or execute() does nothing.
	 */
	public ReparentImplementer(Context context, IConfigNavListOfFilterables filterablesToReparent, IConfigNavListOfFilterables newFilterables, Map<String, String> instancePIDsToNewInstancePIDs, boolean keepPreviousInstances) {
		super(context);
		this.filterablesToReparent = filterablesToReparent;
		this.newFilterables = newFilterables;
		this.instancePIDsToNewInstancePIDs = instancePIDsToNewInstancePIDs;
		this.keepPreviousInstances = keepPreviousInstances;
	}

	@Override
	public ConfiguredOperationGlobalResult execute() throws Exception
	{
		ConfigTrace.TraceIn(LOGGER, "execute"); //$NON-NLS-1$
		// Null or empty lists return an empty "Reparent" result rather than an error.
		if (filterablesToReparent == null || filterablesToReparent.isEmpty() || newFilterables == null || newFilterables.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "No filterable instances"); //$NON-NLS-1$
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("Reparent");
		}
		// Both lists must be IConfigPrivateNavListOfFilterables, or the cast throws
		// ClassCastException.
		IConfigPrivateNavListOfFilterables pfilterablesToReparent = (IConfigPrivateNavListOfFilterables) this.filterablesToReparent;
		IConfigPrivateNavListOfFilterables pNewFilterables = (IConfigPrivateNavListOfFilterables) this.newFilterables;
		// A size mismatch between the two lists and the PID map also returns an empty result
		// without an error.
		if (pfilterablesToReparent.getFilterables().size() != pNewFilterables.getFilterables().size()
				|| pfilterablesToReparent.getFilterables().size() != this.instancePIDsToNewInstancePIDs.size()) {
			ConfigTrace.Trace(LOGGER, "The number of filterables and new filterables are not equal"); //$NON-NLS-1$
			ConfigTrace.TraceOut(LOGGER);
			return new ConfiguredOperationGlobalResult("Reparent");
		}
		//
		IConfigOperand workUnderOperand;
		// Every exit after TraceIn calls TraceOut first, which keeps the trace balanced. That is
		// why each catch in this method traces out and rethrows.
		try {
			workUnderOperand = operationsTools.getWorkUnderOperand(context);
		} catch (ConfigInvalidOperationException e) {
			ConfigTrace.Trace(LOGGER, e);
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		//
		if (workUnderOperand != null) {
			try {
				// the licence is only needed when a reference to reparent has a context
				if (pfilterablesToReparent.getListOfRefWithContext().values().stream().anyMatch(x -> (x!=null && !x.isEmpty()))) {
					checkCfgLicence();
				}
				// Frozen criteria are checked only when a work-under operand exists.
				checkNoFrozenCriteriaInOperandExpr(workUnderOperand);
			} catch (Exception e) {
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
		}
		//
		final Map<String, ConfiguredOperationResult> results = new HashMap<>();
		final Map<String, ExpressionCfgData> copiedEffectivities = new HashMap<>();
		// before performing the real addition, retrieve all original effectivities
		if (!keepPreviousInstances) {
			final Map<String, ExpressionCfgData> old_instancePIDsToEffectivities = getOriginalExpressionsMap(pfilterablesToReparent);
			// analyze effectivities and check we can perform the reparent using existing effectivity
			for (final Entry<String, ExpressionCfgData> old_instancePIDToEffectivity : old_instancePIDsToEffectivities.entrySet()) {
				String old_instancePID = old_instancePIDToEffectivity.getKey();
				// An original instance without effectivity is skipped here and is also left out of
				// copiedEffectivities.
				if (old_instancePIDToEffectivity.getValue() == null) {
					String traceMsg = "No effectivity for instance PID = " + old_instancePID + " , skipping the effectivity copy step for it...";
					ConfigTrace.Trace(LOGGER, traceMsg);
					continue;
				}
				String new_instancePID = instancePIDsToNewInstancePIDs.get(old_instancePID);
				IConfiguredEntity newParentRef = newFilterables.getFilterable(new_instancePID).getParentReference(context);
				String newParentRefPID = newParentRef.getPhysicalID();
				//
				String traceMsg = "Analyzing the parent reference (PID = " + newParentRefPID + ") of new filterable PID = " + new_instancePID;
				ConfigTrace.Trace(LOGGER, traceMsg);
				List<String> orderedModelPIDs = old_instancePIDToEffectivity.getValue().listOfOrderedCriteriaDictionaries;
				// Lists of attached models are keyed by parent reference PID, so the lookup uses
				// the new parent's PID.
				List<String> pModelsAttached = pNewFilterables.getListOfRefWithContext().get(newParentRefPID);
				// check which models are attached to the new parent reference
				if (pModelsAttached == null || pModelsAttached.isEmpty()) {
					traceMsg = "There is no model attached to the parent reference of the filterable PID = " + new_instancePID + ", we cannot copy the effectivity and perform the Reparent";
					ConfigTrace.Trace(LOGGER, traceMsg);
					ConfigTrace.TraceOut(LOGGER);
					throw new ConfigInvalidOperationException("There is no model attached to the reference PID = " + newParentRefPID + " where we want to perform the Reparent. We cannot copy the effectivity and perform the Reparent");
				}
				Set<String> modelsPIDsAttachedToParentRefOfNewFilterable = new HashSet<>(pModelsAttached);
				// check that original models are under the new parent Ref
				traceMsg = "modelPIDsInEffectivity = " + orderedModelPIDs;
				ConfigTrace.Trace(LOGGER, traceMsg);
				traceMsg = "modelsPIDsAttachedToParentRefOfNewFilterable = " + modelsPIDsAttachedToParentRefOfNewFilterable;
				ConfigTrace.Trace(LOGGER, traceMsg);
				// Every model used in the original effectivity must be attached to the new parent.
				// Their order does not matter for this check.
				for (String exprModelPID : orderedModelPIDs) {
					if (!modelsPIDsAttachedToParentRefOfNewFilterable.contains(exprModelPID)) {
						traceMsg = "There is a model used in the effectivity of the original filterable that is not attached to the parent reference of filterableCopy. We cannot copy the effectivity and perform the Reparent";
						ConfigTrace.Trace(LOGGER, traceMsg);
						ConfigTrace.TraceOut(LOGGER);
						throw new ConfigInvalidOperationException("There is a model used in the effectivity of the original filterable that is not attached to the reference where we want to perform the Reparent. We cannot copy the effectivity and perform the Reparent");
					}
				}
				// The Model Version and enabled-criteria checks run only when the operand is not
				// CA.
				if (!operationsTools.isOperandCA()) {
					try {
						// a Model Version attached on the parent reference is not allowed here
						List<?> attachedMV = (List<?>) newParentRef.getAttachedModelVersions(context);
						if (attachedMV != null && attachedMV.size() > 0) {
							traceMsg = "A Model Version is attached on the parent reference, Authoring Context is defined, this is not allowed";
							ConfigTrace.Trace(LOGGER, traceMsg);
							String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource","AuthContext.Error.ModelVersionIsAttached", "It is not possible to use an Authoring Context on a structure with a Model Version attached");
							throw new ConfigInvalidOperationException(errorMsg);
						}
						// isOperandCA() is always false inside this branch.
						checkForEnabledCriteria(configNavFilterableServices, newParentRef, newParentRefPID,
												workUnderOperand, operationsTools.isOperandCA(), typeERValidatedForCriteria);
					} catch (Exception e) {
						ConfigTrace.TraceOut(LOGGER);
						throw e;
					}
				}
			}
			// first step before actual Reparent, read effectivities for all instances to reparent and paste them if needed
			boolean isSimulation = (workUnderOperand!= null);
			try {
				performExpressionCopyInNewFilterablesData(workUnderOperand, filterablesToReparent, newFilterables,
														  instancePIDsToNewInstancePIDs, old_instancePIDsToEffectivities,
														  isSimulation);
			} catch (Exception e) {
				ConfigTrace.TraceOut(LOGGER);
				throw e;
			}
			// The map is re-keyed by new instance PID because the save targets the new instances.
			for (Entry<String, ExpressionCfgData> old_instancePIDToEffectivity : old_instancePIDsToEffectivities.entrySet()) {
				ExpressionCfgData effData = old_instancePIDToEffectivity.getValue();
				String oldInstancePID = old_instancePIDToEffectivity.getKey();
				if (effData != null) {
					copiedEffectivities.put(instancePIDsToNewInstancePIDs.get(oldInstancePID), effData);
				}
			}
		}
		// step 2 - Actual Reparent using Add operation, results are returned as if Reparent
		ConfiguredOperationGlobalResult addResultExpr = null;
		try {
			ConfigTrace.Trace(LOGGER, "Calling the Add operation");
			// The results of the Add are rewrapped below under the original PIDs.
			AddImplementer add = new AddImplementer(context, newFilterables, true);
			addResultExpr = add.execute();
			ConfigTrace.Trace(LOGGER, "Add operation done");
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
		// To keep the UNALTERED status if the instance was already configured before the call for Reparent
		Set<String> newInstancePIDsAlreadyConfigured = new HashSet<>();
		//
		Map<String, String> k_instancePID_v_newInstancePID = this.instancePIDsToNewInstancePIDs.entrySet().stream().collect(
																															Collectors.toMap(entry -> entry.getValue(), entry -> entry.getKey()));
		// process the Add result as the Reparent result
		for (final ConfiguredOperationResult addResult : addResultExpr.results.values()) {
			// A new PID missing from the map gives a null key, which HashMap accepts.
			final String oldInstancePID = k_instancePID_v_newInstancePID.get(addResult.instancePID);
			String traceMsg = "Analyzing the result of the new instance PID = " + addResult.instancePID;
			ConfigTrace.Trace(LOGGER, traceMsg);
			Optional details = Optional.empty();
			// In case the operation for the new element add. went thru, we want to keep the UNALTERED status in the Reparent result if it was true already for the original instance PID(s)
			ConfiguredOperationStatus status;
			traceMsg = "The status for the new instance is " + addResult.instanceStatus;
			ConfigTrace.Trace(LOGGER, traceMsg);
			// CONFIGURED from the Add is reported as UNALTERED for the original instance, and its
			// details are dropped. Its new instance is left out of the final save.
			if (addResult.instanceStatus == ConfiguredOperationStatus.CONFIGURED) {
				status = ConfiguredOperationStatus.UNALTERED;
				traceMsg = "We deduce that the status for the original instance is " + status;
				ConfigTrace.Trace(LOGGER, traceMsg);
				newInstancePIDsAlreadyConfigured.add(addResult.instancePID);
			} else {
				status = addResult.instanceStatus;
				details = addResult.details;
				traceMsg = "We set the same status for the original instance (" + status + ")";
				ConfigTrace.Trace(LOGGER, traceMsg);
			}
			ConfiguredOperationResult wrapResult = new ConfiguredOperationResult(oldInstancePID, status, details);
			// The raw Add result stays attached to the wrapped result, so the caller can still
			// read the new instance's own status.
			wrapResult.newInstanceCreatedResult = Optional.of(addResult);
			results.put(oldInstancePID, wrapResult);
		}
		//
		if (!keepPreviousInstances) {
			// -- step 3 - paste copied effectivity on object if not keepPreviousInstances
			copiedEffectivities.keySet().removeAll(newInstancePIDsAlreadyConfigured);
			ConfigTrace.Trace(LOGGER, "Performing a save for copied effectivities from original instances to the new instances");
			save(context, pNewFilterables, copiedEffectivities);
		}
		printResults("Reparent", results);
		ConfigTrace.TraceOut(LOGGER);
		return new ConfiguredOperationGlobalResult("Reparent", results);
	}
	
	/**
	 * Check if Effectivity CFG is granted :
	 *  - License exists and is valid
	 *  - P&O option is OK
	 *  @exception Exception if the check fails.
	 */
	private void checkCfgLicence() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "checkCfgLicence"); //$NON-NLS-1$
		try {
			if (operationsTools.isOperandCA()) {
				if (keepPreviousInstances) {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_COPY_OR_PASTE); // using the command
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_COPY_OR_PASTE);
				} else {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_CUT_OR_PASTE); // using the command
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_CHANGE_CONFIGURED_CUT_OR_PASTE);
				}
			} else {
				if (keepPreviousInstances) {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_COPY_OR_PASTE); // using the command
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_COPY_OR_PASTE);
				} else {
					ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_CUT_OR_PASTE); // using the command
					ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.WORK_UNDER_EVOLUTION_CONFIGURED_CUT_OR_PASTE);
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER); 
			throw e;
		}
		ConfigTrace.TraceOut(LOGGER); 
	}
	
}
