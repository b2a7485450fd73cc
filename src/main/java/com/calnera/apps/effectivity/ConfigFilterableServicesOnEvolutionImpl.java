/*
 * Sets evolution effectivity expressions on a batch of filterable instances and reports a status
 * per instance id. It first checks the license and operation access, validates the inputs, and
 * refuses to run when the session carries a change id or authoring context. It then splits the
 * instances into groups by parent reference. A group whose parent has no configuration context, or
 * has none of the six checked criteria enabled, gets an ERROR entry for each of its instances; the
 * other groups are pooled. The pooled instances receive their expressions in one setExpressions
 * call, and SUCCESS entries are added only when that call returns true.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterableServicesOnEvolution;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Holds no fields, so each call works only on its own arguments and builds a fresh result map.
 */
public class ConfigFilterableServicesOnEvolutionImpl implements IConfigFilterableServicesOnEvolution {

	/**
	 * Set Evolution Effectivity for a list of filterables.
	 *
	 * @param context           the ENOVia {@link Context context}.
	 * @param filterablesIn     the list of filterables on which Evolution
	 *                          Effectivities will be set
	 * @param expressionDomains input expression, map of domain and expression to be
	 *                          set on instances
	 * @return a map containing status of operation, vlues as "SUCCESS" and "ERROR"
	 *             with localized message. e.g {PhysicalId: {Status : SUCCESS,
	 *             Message : msg}, {PhysicalId: {Status : ERROR, Message : msg}}
	 * @throws Exception if operation fails.
	 */
	@Override
	public Map<String, Map<String, String>> setEvolutionEffectivities(Context context,
			IConfigNavListOfFilterables filterablesIn,
			Map<String, CfgExpressionDomain> expressionDomains) throws Exception {
		String sLayerId = "ConfigExpressionModeler";
		ConfigTrace.TraceIn(sLayerId, "setEvolutionEffectivities");
		Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
		try {

			// These access checks run first, ahead of any validation of the arguments below.
			ConfigLicenseService.checkCfgLicenseGranted(context, ConfigPandOService.CommandName.SET_EVOLUTION);
			ConfigPandOService.checkCfgOperationAccessGranted(context, ConfigPandOService.CommandName.SET_EVOLUTION);

			// An empty filterablesIn passes this check and leads to an empty result map; only null
			// is refused here.
			if (filterablesIn == null || expressionDomains == null || expressionDomains.isEmpty()) {
				throw new Exception("ERROR : Input(s) is null or empty.");
			}

			// A non-empty value in either session entry blocks the whole call; null and empty
			// strings both count as absent.
			String change_id = context.getCustomData("Change Id");
			String authCtxId = context.getCustomData("AuthoringContextID");
			if ((change_id != null && !change_id.isEmpty()) || (authCtxId != null && !authCtxId.isEmpty())) {
				throw new Exception(
						"ERROR : Cannot set Evolution effectivity on relationship under Change Control / Work Under.");
			}

			// One entry with any other domain fails the whole batch before anything is written.
			// The keys are instance ids, which are looked up again when the expressions are built.
			for (String instPid : expressionDomains.keySet()) {
				if (expressionDomains.get(instPid).ExpressionDomain != IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) {
					throw new Exception("Invalid domain : "
							+ expressionDomains.get(instPid).ExpressionDomain.toString() + " found in the input, API takes only Evolution domain.");
				}
			}

			IConfigPrivateNavListOfFilterables privateFilterablesIn = (IConfigPrivateNavListOfFilterables) filterablesIn;
			// Instances are keyed by their parent reference, so the checks below run once per
			// parent rather than once per instance.
			Map<String, List<IConfigNavFilterable>> filterablesByParentReference = privateFilterablesIn
					.getFilterablesByParentReference();

			Set<String> keySet = filterablesByParentReference.keySet();
			List<IConfigNavFilterable> goodFilterables = new ArrayList<IConfigNavFilterable>();
			for (String key : keySet) {
				ConfigTrace.Trace(sLayerId, "Processing references - " + key);
				List<IConfigNavFilterable> eachFiltRef = filterablesByParentReference.get(key);
				// Only the first instance of the group is asked for its parent, because every
				// instance in this group shares the same key.
				IConfigNavFilterable eachFilt = eachFiltRef.get(0);
				IConfiguredEntity parentReference = eachFilt.getParentReference(context);
				// A missing parent and a parent without a configuration context are treated the
				// same way: every instance of the group gets the same localized error.
				if (parentReference == null || !parentReference.hasConfigurationContext()) {
					ConfigTrace.Trace(sLayerId, "No models attached to the parent reference - "
							+ (parentReference != null ? parentReference.getPhysicalID() : key));
					String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context,
							"ExpressionStringResource",
							"Expression.Error.ParentPartIsNotConfigured",
							"The parent part of the given relationship does not have a Configuration Context.");
					for (IConfigNavFilterable instance : eachFiltRef) {
						ConfigTrace.Trace(sLayerId, "object - " + instance.getId()
								+ " is bad, no models attached to the parent reference.");
						Map<String, String> errorEntry = new HashMap<String, String>();
						errorEntry.put("Status", "ERROR");
						errorEntry.put("Message", errorMsg);
						resultMap.put(instance.getId(), errorEntry);
					}
				} else {
					// Enabling any one of these criteria on the parent admits the whole group.
					if (parentReference.isCriteriaEnabled(context, ConfigurationConstants.Criteria.STATES)
							|| parentReference.isCriteriaEnabled(context, ConfigurationConstants.Criteria.UNITS)
							|| parentReference.isCriteriaEnabled(context, ConfigurationConstants.Criteria.MANUFACTURING_PLANS)
							|| parentReference.isCriteriaEnabled(context, ConfigurationConstants.Criteria.GLOBAL_DATE)
							|| parentReference.isCriteriaEnabled(context, ConfigurationConstants.Criteria.MILESTONE)
							|| parentReference.isCriteriaEnabled(context, ConfigurationConstants.Criteria.CONTEXTUAL_DATE)) {
						goodFilterables.addAll(eachFiltRef);
					} else {
						ConfigTrace.Trace(sLayerId, "Evolution criteria not enabled on parent reference - " + key);
						String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context,
								"ExpressionStringResource",
								"Criteria.Error.UnsupportedCriteriaType",
								"The criteria type is unsupported. Please specify a supported criteria type.");
						for (IConfigNavFilterable instance : eachFiltRef) {
							ConfigTrace.Trace(sLayerId, "object - " + instance.getId()
									+ " is bad, evolution criteria not enabled on parent reference.");
							Map<String, String> errorEntry = new HashMap<String, String>();
							errorEntry.put("Status", "ERROR");
							errorEntry.put("Message", errorMsg);
							resultMap.put(instance.getId(), errorEntry);
						}
					}
				}
			}

			ConfigTrace.Trace(sLayerId, "Found number of good filterables - " + goodFilterables.size()
					+ " , they are - ");
			for (IConfigNavFilterable instance : goodFilterables) {
				ConfigTrace.Trace(sLayerId, "Good object - " + instance.getId());
			}

			if (goodFilterables.size() > 0) {
				IConfigFilterablesFactory filterFactory = ConfigFilterablesFactory
						.getConfigFilterablesFactory(context);
				IConfigNavListOfFilterables internalFilterables = null;
				// The input list is reused only when there is exactly one group and no instance
				// was rejected. For example, 3 instances under one parent that all pass count 3 ==
				// 3. Two parents, or any rejection, force a rebuilt list.
				if (keySet.size() == 1 && goodFilterables.size() == filterablesIn.size()) {
					ConfigTrace.Trace(sLayerId, "All instances found under same reference and all are good.");
					internalFilterables = filterablesIn;
				} else {
					List<INavBusConnection> connections = new ArrayList<INavBusConnection>();
					for (IConfigNavFilterable instance : goodFilterables) {
						ConfigTrace.Trace(sLayerId, "object - " + instance.getId() + " is good.");
						INavBusConnection navBusConnection = instance.getNavBusConnection(context);
						connections.add(navBusConnection);
					}

					// The rebuilt list holds only the admitted instances, so instances that were
					// rejected are never written.
					internalFilterables = filterFactory.createListOfFilterables(context, connections);
				}

				// Each instance gets a one-element list with its own expression. If
				// expressionDomains has no entry for that id, the element is null.
				Map<String, List<CfgExpressionDomain>> expressionsByPid = new HashMap<String, List<CfgExpressionDomain>>();
				for (IConfigNavFilterable instance : goodFilterables) {
					expressionsByPid.put(instance.getId(),
							Arrays.asList(new CfgExpressionDomain[] { expressionDomains.get(instance.getId()) }));
				}

				// The batch is all-or-nothing from this method's view: a false result throws, and
				// the ERROR entries already collected are not returned.
				boolean setExpressionsResult = internalFilterables.setExpressions(context, expressionsByPid);
				ConfigTrace.Trace(sLayerId, "setExpressions result - " + setExpressionsResult);
				if (!setExpressionsResult) {
					ConfigTrace.Trace(sLayerId, "Error while set expression by list with at least one instance");
					throw new Exception("Error while setting effectivity for at least one instance.");
				} else {
					for (IConfigNavFilterable instance : goodFilterables) {
						ConfigTrace.Trace(sLayerId,
								"object - " + instance.getId() + " is good and set exprssion is success.");
						// The success text is localized through the same message service as the
						// errors, with an English fallback.
						String errorMsg = ConfigErrorMessageService.getNLSErrorMessage(context,
								"ExpressionStringResource",
								"Effectivity.Success.SetEvolutionOperationSuccess",
								"Set evolution effectivity operation successful.");
						Map<String, String> successEntry = new HashMap<String, String>();
						successEntry.put("Status", "SUCCESS");
						successEntry.put("Message", errorMsg);
						resultMap.put(instance.getId(), successEntry);
					}
				}
			}
		} catch (Exception e) {
			// Only the message is traced before the exception goes back to the caller unchanged.
			ConfigTrace.Trace(sLayerId, "Exception : " + e.getMessage());
			throw e;
		} finally {
			// Sits in finally, so the trace is closed on the normal path and on every exception
			// path.
			ConfigTrace.TraceOut(sLayerId);
		}

		// Each id appears once, with ERROR for rejected groups and SUCCESS for admitted ones.
		return resultMap;
	}

}
