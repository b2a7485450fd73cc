package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.services.immutability.GeneralImmutabilityServices;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.RefDataBundle;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigDecouplingActivation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.AlgoName;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.Pair;

public class ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer {

	private static final String LOGGER = "ConfigExpressionModeler";

	/**
	 * Keys are fully qualified class names and values are exact method names, matched against
	 * stack frames. A renamed class or method, or a frame from a lambda or inner class, will not
	 * match. The map is rebuilt on every call.
	 */
	private static Map<String, Set<String>> getClassNamesToCallersNotRequiringChecksToDefineEffs() {
		Map<String, Set<String>> toReturn = new HashMap<>();

		// Will not run immutability checks when allocations are added to products
		// or when cfg rules are copied
		Set<String> butlerAddAllocationAndCfgRulesCopyMethods = new HashSet<>();
		butlerAddAllocationAndCfgRulesCopyMethods.add("copyCfgRules");
		butlerAddAllocationAndCfgRulesCopyMethods.add("addAllocations");
		// Will not run immutability checks when cfg rules are created
		// Will not run immutability checks when variant values are created

		Set<String> batchServerCreateCfgRuleMethod = new HashSet<>();
		batchServerCreateCfgRuleMethod.add("create");

		Set<String> productCreateVariantValueMethod = new HashSet<>();
		productCreateVariantValueMethod.add("createVariantValue");

		toReturn.put("com.lanvebex.enovia.configuration.modeler.Product",
				butlerAddAllocationAndCfgRulesCopyMethods);
		toReturn.put("com.lanvebex.enovia.configuration.modeler.ConfigurationRule",
				batchServerCreateCfgRuleMethod);
		toReturn.put("com.lanvebex.enovia.configuration.modeler.VariantValue",
				productCreateVariantValueMethod);

		return toReturn;
	}

	/**
	 * This method checks if the immutability checks to define the new
	 * effectivities must run. It first checks whether immutability is disabled or
	 * structures are being synchronized and then, it checks the calls of the stack
	 * trace. If one of these calls is found, we don't run the immutability checks
	 * 
	 * @param ctx the context
	 * @return true if we must run the immutability checks, false otherwise
	 * @throws Exception
	 */
	public static boolean mustRunImmutabilityChecksToDefineEffs(Context ctx) throws Exception {
		// Returns false without inspecting the stack when structures are being synchronized or
		// immutability is disabled.
		ConfigTrace.TraceIn(LOGGER, "mustRunImmutabilityChecksToDefineEffs");

		boolean bRun = true;
		if (GeneralImmutabilityServices.isSynchronizingStructures(ctx)
				|| GeneralImmutabilityServices.isImmutabilityDisabled(ctx)) {
			bRun = false;
		} else {
			Map<String, Set<String>> mapClassesToCallers = getClassNamesToCallersNotRequiringChecksToDefineEffs();
			StackTraceElement[] iStack = Thread.currentThread().getStackTrace();
			Set<String> defaultSet = new HashSet<>();
			// Starts at 1 to skip the frame of getStackTrace itself. Any frame at any depth can
			// match, not only the direct caller.
			for (int iStackElem = 1; iStackElem < iStack.length; iStackElem++) {
				StackTraceElement elem = iStack[iStackElem];

				String className = elem.getClassName();
				String methodName = elem.getMethodName();
				ConfigTrace
						.Trace(LOGGER,
								"iStackElem : " + iStackElem + "  className() : " + className + "  methodName() : " + methodName);
				// The empty default set avoids a null check for classes that are not listed.
				if (mapClassesToCallers.getOrDefault(className, defaultSet).contains(methodName)) {
					ConfigTrace.Trace(LOGGER, "The caller does not need immutability checks to define effs");
					bRun = false;
					break;
				}
			}
		}
		ConfigTrace.Trace(LOGGER, "Must run immutability checks to define effectivities : " + (bRun ? "yes" : "no"));
		ConfigTrace.TraceOut(LOGGER);
		return bRun;
	}

	/**
	 * This method determines if one ore more of the compiledForm intersects with a
	 * frozen criteria filters. This function returns true at the first occurrence
	 * of a compiled form intersecting a criteria filters
	 * 
	 * @param NON_NULL ctx
	 * @param NON_NULL udt
	 * @return true if there is at least one compiled form that intersects with the
	 *         frozen criteria filters
	 * @throws Exception
	 */
	public static boolean doesAnyInstanceContainFrozenCriteria(Context ctx,
			ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis udt) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doesAnyInstanceContainFrozenCriteria");

		boolean result = false;

		try {
			// Passes true so the bypass authorization is consulted. A user allowed to bypass gets
			// all-false values here, so this method returns false.
			Map<String, Boolean> instancePIDtoEffectivitiesIntersectingWithFrozenCriteriaFilters = doInstancesContainFrozenCriteria(
					ctx, udt, true);
			for (Boolean bEffectivitiesIntersectingWithFrozenCriteriaFilters : instancePIDtoEffectivitiesIntersectingWithFrozenCriteriaFilters
					.values()) {
				if (bEffectivitiesIntersectingWithFrozenCriteriaFilters) {
					// We found at least one criteria in the range of definition. return true
					ConfigTrace.Trace(LOGGER,
							"There is at least one compiled form intersecting with the frozen criteria filters of a Model. There is at least one frozen criterion contained by the range of "
									+ "availability of at least one instance.");
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}

		ConfigTrace.Trace(LOGGER, "Result : " + result);
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * This method determines for each of the instance if one ore more of the
	 * compiledForm intersects with a frozen criteria filters considering the
	 * presence of an effectivity.
	 * 
	 * @param NON_NULL                ctx
	 * @param NON_NULL                udt
	 * @param bToCompareCompiledForms whether the authorization to bypass the checks
	 *                                is consulted. If it is and the user may bypass
	 *                                the checks, we consider that no instance
	 *                                contains frozen criteria
	 * @return for each of the instance contained in the udt, does the instance
	 *         contain at least a frozen criterion considering the effectivities and
	 *         frozen criteria filters
	 * @throws Exception
	 */
	public static Map<String, Boolean> doInstancesContainFrozenCriteria(Context ctx,
			ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis udt, boolean bToCompareCompiledForms) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doInstancesContainFrozenCriteria");

		Map<String, Boolean> result = new HashMap<>(); // Does the instance contains a frozen criteria

		// This precondition is checked before the disabled and synchronizing tests, so an empty
		// bundle throws even when immutability is off.
		if (!udt.hasDataToAnalyze()) {
			ConfigTrace.Trace(LOGGER, "Empty reference data bundle");
			ConfigTrace.TraceOut(LOGGER);
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
		}

		boolean disabledImmutabilityChecks = GeneralImmutabilityServices.isImmutabilityDisabled(ctx);
		boolean synchronizeActivated = GeneralImmutabilityServices.isSynchronizingStructures(ctx);

		if (!disabledImmutabilityChecks && !synchronizeActivated) {


			{ // Check the authorization to execute the process
				try {
					// Instance PIDs from every reference are gathered so that a single
					// authorization call covers the whole bundle.
					List<String> listToCheckForOps = udt.getRefPIDsToData().values().stream().flatMap(
							(RefDataBundle uEffData) -> uEffData.getInstancePIDsToCompiledForms().keySet().stream())
							.collect(Collectors.toList());

					// When bToCompareCompiledForms is false, authorization is not asked and the
					// checks always run. A false answer from mustExecuteAlgorithm means the user
					// may bypass the checks.
					if (bToCompareCompiledForms && !ConfigPandOService.mustExecuteAlgorithm(ctx,
							AlgoName.INST_CONTAIN_FROZEN_IMMUTABILITY_CHECKS, null, listToCheckForOps)) { // The user
																											// may bypass
																											// the checks
						ConfigTrace.Trace(LOGGER, "The user is authorized to bypass the immutability checks");

						// This means that this method answers that no instance contains at
						// least a frozen criteria

						udt.getRefPIDsToData().values().stream().forEach((RefDataBundle uEffData) -> {
							Map<String, Pair<String, String>> instancePIDsToCompiledForms = uEffData
									.getInstancePIDsToCompiledForms();

							for (String instancePID : instancePIDsToCompiledForms.keySet()) {
								result.put(instancePID, false);
							}
						});

						ConfigTrace.TraceOut(LOGGER);
						return result;
					}
				} catch (Exception e) {
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}
			}

			// A set keeps models shared by several references unique, so their filters are fetched
			// only once.
			Set<String> setAllModelsPIDs = new HashSet<>();
			for (RefDataBundle uEffData : udt.getRefPIDsToData().values()) {
				setAllModelsPIDs.addAll(uEffData.getModelPIDs());
			}

			Map<String, List<String>> mPIDsToListOfFiltersToCheck;
			{
				try {
					mPIDsToListOfFiltersToCheck = ConfigUnifiedEffectivitiesGraphImmutabilityServices
							.getFiltersFrozenCriteriaForModels(ctx, setAllModelsPIDs);

					// A denied filter raises an error and the checks stop, rather than treating
					// that model as having no frozen filter.
					if (ConfigUnifiedEffectivitiesGraphImmutabilityServices
							.isAnyFilterFrozenCriteriaDenied(mPIDsToListOfFiltersToCheck)) { // The filter is forbidden
																								// for the user
						ConfigTrace.Trace(LOGGER,
								"At least one filter is denied to the current user. We cannot perform immutability checks");
						String strMessage = ConfigErrorMessageService.getNLSErrorMessage(ctx,
								"ExpressionStringResource", "Expression.Error.DeniedModelFilters",
								"Impossible to perform the operation. At least one attached model is inaccessible because it is belonging to a restricted collaborative space");
						throw new CfgException(EnumCfgException.ErrorDeniedModelFilters, strMessage);
					}
				} catch (Exception e) {
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}
			}

			for (Entry<String, RefDataBundle> entry : udt.getRefPIDsToData().entrySet()) {
				List<String> listInstancesPID = new ArrayList<>();
				List<String> listInstanceForm = new ArrayList<>();

				ConfigTrace.Trace(LOGGER, "Processing the reference PID : " + entry.getKey());

				// Computed once per reference. It is the answer for every instance of that
				// reference whose compiled form is empty.
				boolean bRefContainFrozenIfNoEff = doesInstanceContainFrozenIfNoEff(entry.getValue(), // Get the filter
																										// frozen
																										// criterion
						mPIDsToListOfFiltersToCheck);

				// For the current reference, process all of the instances data
				for (Entry<String, Pair<String, String>> currentInstanceToForm : entry.getValue()
						.getInstancePIDsToCompiledForms()
						.entrySet()) {

					ConfigTrace.Trace(LOGGER, "Processing the instance PID : " + currentInstanceToForm.getKey());

					String strCompiledForm = currentInstanceToForm.getValue().getKey(); // CompiledForm
					// Only the exact empty string counts as "no effectivity". A null compiled form
					// fails this test and is sent to the engine.
					if ("".equals(strCompiledForm)) { // Instance without a compiled form, do not call the
																							// engine to determine if it would lock a frozen criterion
						ConfigTrace.Trace(LOGGER,
								"The instance does not have an effectivity. No need to call the engine, we can determine if it contains at "
										+ "least one frozen criterion or not by ourselves");

						ConfigTrace.Trace(LOGGER, "The instance "
								+ (bRefContainFrozenIfNoEff ? "contains at least one " : "does not contain any ")
								+ "frozen criterion by having no specified evolution");

						result.put(currentInstanceToForm.getKey(), bRefContainFrozenIfNoEff);

					} else { // Possible to lock a criteria, call the engine

						ConfigTrace.Trace(LOGGER, "The instance has a compiled form defined");

						// These two lists are filled in lockstep, so position i in the engine
						// result belongs to listInstancesPID position i.
						listInstanceForm.add(currentInstanceToForm.getValue().getKey());
						listInstancesPID.add(currentInstanceToForm.getKey());
					}
				}

				// Gather filters for all the models attached for the reference
				Map<String, List<String>> currentModelsPIDtoFilter = new HashMap<>();

				RefDataBundle curRefTab = entry.getValue();
				for (String currentModelPID : curRefTab.getModelPIDs()) {
					// The four slots are States, Manufacturing plans, Units, XRevisions. Slots of
					// criteria that are not enabled stay empty. Arrays.asList gives a fixed-size
					// list: set works, add would throw.
					List<String> currentModelDefaultFilters = Arrays.asList("", "", "", ""); // States, Manufacturing plans,
																																		// Units, XRevisions
					List<String> currentModelDefinedFilters = mPIDsToListOfFiltersToCheck
							.getOrDefault(currentModelPID, Arrays.asList("", "", "", ""));

					// Populate all of the filters for the current model

					for (Criteria iCrit : curRefTab.getEnabledCriteria()) {
						ConfigTrace.Trace(LOGGER, "Reporting the model (" + currentModelPID
								+ ") filter of type " + iCrit + " because this criterion is enabled");

						// Any criterion other than the three tested here lands in slot 3.
						int index = 3; // By default, consider the XRevisions filter
						if (iCrit == Criteria.STATES) {
							index = 0;
						} else if (iCrit == Criteria.MANUFACTURING_PLANS) {
							index = 1;
						} else if (iCrit == Criteria.UNITS) {
							index = 2;
						}

						ConfigTrace.Trace(LOGGER,
								"  " + iCrit + " filter : " + currentModelDefinedFilters.get(index));

						currentModelDefaultFilters.set(index, currentModelDefinedFilters.get(index)); // We extract
																																	// only the
																																	// filter that
																																	// is related
																																	// to the
																																	// enabled
																																	// criterion
					}

					currentModelsPIDtoFilter.put(currentModelPID, currentModelDefaultFilters);
				}

				List<Boolean> listInstContainsFrozenCriterion;
				try {
					// The engine is obtained again for each reference in this method.
					IConfigDecouplingActivation decouplingActivation = ConfigServicesToolbox.getDecouplingParam();

					IConfigExpressionOperationServices miniGenEngine = ConfigServicesToolbox
							.getExpressionOperationServices(ctx, ConfigExpressionXMLServices.getXSDPath(ctx),
									decouplingActivation.isDecouplingActivated(ctx));
					// Also called when every instance of the reference had an empty compiled form,
					// in which case listInstanceForm is empty.
					listInstContainsFrozenCriterion = miniGenEngine
							.isEffIntersectingAFrozenCriteria(listInstanceForm, currentModelsPIDtoFilter);
				} catch (Exception e) {
					ConfigTrace.TraceOut(LOGGER);
					// Any engine failure is rethrown as ErrorInputParameter, with the original
					// exception kept as cause.
					throw new CfgException(e, EnumCfgException.ErrorInputParameter, e.getMessage());
				}

				// Bounded by the engine result size. A PID listed under two references keeps the
				// value written last.
				for (int index = 0; index < listInstContainsFrozenCriterion.size(); index++) {
					ConfigTrace.Trace(LOGGER, "Putting a result for the instance PID : "
							+ listInstancesPID.get(index) + ", contains frozen criteria: "
							+ listInstContainsFrozenCriterion.get(index));
					result.put(listInstancesPID.get(index), listInstContainsFrozenCriterion.get(index));
				}
			}

		} else {
			ConfigTrace.Trace(LOGGER, disabledImmutabilityChecks ? "Immutability topic is disabled. Nothing to do"
					: "Synchronizing in progress. Nothing to do");

			// We need to define for all the instances that we do not have immutability
			// issue
			udt.getRefPIDsToData().values().stream().forEach((RefDataBundle uEffData) -> {
				Map<String, Pair<String, String>> instancePIDsToCompiledForms = uEffData
						.getInstancePIDsToCompiledForms();

				for (String instancePID : instancePIDsToCompiledForms.keySet()) {
					result.put(instancePID, false);
				}
			});

		}

		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * Works per reference, not per instance. It returns true if any enabled criterion has a
	 * non-empty filter on any attached model. Example: UNITS enabled and model filters ["", "",
	 * "b", ""] gives slot 2 = "b", so true. The same model with only STATES enabled reads slot 0 =
	 * "", so false.
	 */
	private static boolean doesInstanceContainFrozenIfNoEff(RefDataBundle refDataBundle,
			Map<String, List<String>> currentModelsPIDtoFilter)
			throws Exception {
		ConfigTrace.TraceIn(LOGGER, "doesInstanceContainFrozenIfNoEff");

		boolean result = false;
		for (Criteria criterion : refDataBundle.getEnabledCriteria()) {
			for (String currentModelPID : refDataBundle.getModelPIDs()) {
				List<String> filterVector = currentModelsPIDtoFilter.getOrDefault(currentModelPID,
						Arrays.asList("", "", "", ""));

				String strFilterBinaryForCriteria = "";
				switch (criterion) {
					case XREVISIONS:					strFilterBinaryForCriteria = filterVector.get(3);
																				break;
					case STATES:							strFilterBinaryForCriteria = filterVector.get(0);
																				break;
					case MANUFACTURING_PLANS:	strFilterBinaryForCriteria = filterVector.get(1);
																				break;
					case UNITS:								strFilterBinaryForCriteria = filterVector.get(2);
																				break;
					// A criterion outside the four keeps the empty string and never makes the
					// result true.
					default:break;
				}

				if (ConfigUtil.isNotNullAndNotEmpty(strFilterBinaryForCriteria)) {
					// At least one meaningful filter on at least one model, we can check the
					// instances
					result = true;
					ConfigTrace.Trace(LOGGER, "The Model PID : " + currentModelPID
							+ " has a non-empty frozen filter binary for the criteria : " + criterion);
					// This only leaves the model loop; the check below leaves the criterion loop.
					break;
				}
			}

			if (result) { // We found at least one frozen criterion to consider, we can exit
				break;
			}
		}

		ConfigTrace.Trace(LOGGER,
				"Does an instance contain at least a frozen criterion if the instance has no effectivity? " + (result ? "YES" : "NO"));
		ConfigTrace.TraceOut(LOGGER);
		return result;
	}

	/**
	 * This method determines if the new effectivities computed by the evolution
	 * processus to finalize the assignments or the deletion intersect with the
	 * frozen criteria filters. This function returns a boolean to indicate that the
	 * new effectivities can either not cannot be installed
	 * 
	 * @param NON_NULL ctx
	 * @param NON_NULL udt
	 * @return true if the new effectivities do NOT intersect with any of the frozen
	 *         criteria filter
	 * @throws Exception
	 */
	public static boolean canReplaceCurrentEffsByNewOnes(Context ctx,
			ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis udt) throws Exception {
		ConfigTrace.TraceIn(LOGGER, "canReplaceCurrentEffsByNewOnes");

		// Stays true when immutability is disabled, when synchronizing, or when the user may
		// bypass the checks.
		boolean canReplace = true;

		boolean disabledImmutabilityChecks = GeneralImmutabilityServices.isImmutabilityDisabled(ctx);
		boolean synchronizeActivated = GeneralImmutabilityServices.isSynchronizingStructures(ctx);

		if (!disabledImmutabilityChecks && !synchronizeActivated) {

			// Check the authorization to execute the process
			{
				try {
					List<String> listRefs = new ArrayList<>();
					for (String strRefPID : udt.getRefPIDsToData().keySet()) {
						listRefs.add(strRefPID);
					}

					// Reference PIDs are passed as the third argument with null as the fourth, the
					// reverse of the instance-level authorization call.
					boolean authorizedToExecuteProcess = ConfigPandOService.mustExecuteAlgorithm(ctx,
							AlgoName.SET_EVOLUTION_IMMUTABILITY_CHECKS, listRefs, null);
					ConfigTrace.Trace(LOGGER, "doImmutabilityChecks : " + authorizedToExecuteProcess);

					if (!authorizedToExecuteProcess) { // The user is authorized to not run the logic.
						// We can automatically indicate that they are not any intersections
						ConfigTrace.Trace(LOGGER, "The user is authorized to bypass the immutability checks");
						ConfigTrace.TraceOut(LOGGER);
						return canReplace;
					}
				} catch (Exception e) {
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}
			}

			// Checked only after authorization, so a user who may bypass gets true even for an
			// empty bundle.
			if (!udt.hasDataToAnalyze()) {
				ConfigTrace.Trace(LOGGER, "Empty reference data bundle");
				ConfigTrace.TraceOut(LOGGER);
				throw new CfgException(EnumCfgException.ErrorInputParameter, "Empty reference data bundle");
			}

			Set<String> setAllModelPIDs = new HashSet<>();
			for (RefDataBundle uEffData : udt.getRefPIDsToData().values()) {
				setAllModelPIDs.addAll(uEffData.getModelPIDs()); // Using set to remove duplicates
			}

			Map<String, List<String>> mModelPIDtoListOfBinaryFilter;
			{
				try {
					mModelPIDtoListOfBinaryFilter = ConfigUnifiedEffectivitiesGraphImmutabilityServices
							.getFiltersFrozenCriteriaForModels(ctx, setAllModelPIDs);
				} catch (Exception e) {
					ConfigTrace.TraceOut(LOGGER);
					throw e;
				}
			}

			IConfigDecouplingActivation decouplingActivation = ConfigServicesToolbox.getDecouplingParam();

			// Built once and reused for all references.
			IConfigExpressionOperationServices miniGenEngine = ConfigServicesToolbox
					.getExpressionOperationServices(ctx, ConfigExpressionXMLServices.getXSDPath(ctx),
							decouplingActivation.isDecouplingActivated(ctx));

			REF_PID_LOOP: for (Entry<String, RefDataBundle> entry : udt.getRefPIDsToData().entrySet()) {
				ConfigTrace.Trace(LOGGER, "Processing the reference PID : " + entry.getKey());

				Map<String, List<String>> currentModelsPIDtoFilter = new HashMap<>();

				RefDataBundle curRefTab = entry.getValue();
				for (String currentModelPID : curRefTab.getModelPIDs()) {
					List<String> currentModelDefaultFilters = Arrays.asList("", "", "", "");
					List<String> currentModelFilters = mModelPIDtoListOfBinaryFilter.get(currentModelPID);

					// Populate all of the filters for the current model

					for (Criteria iCrit : curRefTab.getEnabledCriteria()) {
						ConfigTrace.Trace(LOGGER, "Reporting the model (" + currentModelPID
								+ ") filter of type " + iCrit + " because this criterion is enabled");

						// Here any criterion other than the three tested lands in slot 2. The slot
						// order is the same as in doInstancesContainFrozenCriteria.
						int index = 2; // By default, consider the Units filter
						if (iCrit == Criteria.STATES) {
							index = 0;
						} else if (iCrit == Criteria.MANUFACTURING_PLANS) {
							index = 1;
						} else if (iCrit == Criteria.XREVISIONS) {
							index = 3;
						}

						ConfigTrace.Trace(LOGGER, "   " + iCrit + " filter: " + currentModelFilters.get(index));

						currentModelDefaultFilters.set(index, currentModelFilters.get(index));
					}

					currentModelsPIDtoFilter.put(currentModelPID, currentModelDefaultFilters);
				}

				{
					List<String> listInstancePIDs = new ArrayList<>();
					List<String> listNewEffs = new ArrayList<>();
					// Both lists are filled from the same pair in the same order, so the engine
					// receives matching positions.
					for (Pair<String, String> instanceDataTuple : entry.getValue().getInstancePIDsToCompiledForms()
							.values()) {

						listInstancePIDs.add(instanceDataTuple.getKey());
						listNewEffs.add(instanceDataTuple.getValue());
					}

					List<Boolean> listResult;
					{
						try {
							listResult = miniGenEngine.isXORIntersectingWithFrozenCriteriaFilters(listInstancePIDs,
									listNewEffs, currentModelsPIDtoFilter);
						} catch (Exception e) {
							ConfigTrace.TraceOut(LOGGER);
							throw new CfgException(e, EnumCfgException.ErrorInputParameter, e.getMessage());
						}
					}

					ConfigTrace.Trace(LOGGER, "Analyzing the results for the instances under the ref PID : "
							+ entry.getKey());
					// Results are not mapped back to instances; one true is enough to refuse the
					// replacement.
					for (Boolean bInstContainsFrozenCriterion : listResult) {
						if (bInstContainsFrozenCriterion) {
							// We found at least one instance having new effs intersecting with a frozen
							// criterion. We cannot perform the replacement
							ConfigTrace.Trace(LOGGER,
									"There is at least one compiled form intersecting with the frozen criteria filters of a Model. We cannot replace "
											+ "the evolution.");
							ConfigTrace.Trace(LOGGER,
									"   Skipping the next refs (if any) since we detected that we already cannot replace the evolution.");
							canReplace = false;
							// The labelled break leaves both loops, so the remaining references
							// are not sent to the engine.
							break REF_PID_LOOP;
						}
					}
				}
			}

			ConfigTrace.Trace(LOGGER, "canReplace : " + canReplace);

		} else {
			ConfigTrace.Trace(LOGGER, disabledImmutabilityChecks ? "Immutability topic is disabled. Nothing to do"
					: "Synchronizing in progress. Nothing to do");
		}

		ConfigTrace.TraceOut(LOGGER);
		return canReplace;
	}

}
