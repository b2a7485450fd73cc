package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterableOccurencesServices;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.jsystem.util.MD5Hash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Both methods trace entry and exit under the same layer id. A failure is traced and passed on to
 * the caller.
 */
public class ConfigFilterableOccurencesServicesImpl implements IConfigFilterableOccurencesServices {

	/**
	 * Calculate an indicator reflecting the effectivities of the path of instances
	 * of reference with connection physical ids.
	 * 
	 * @param context the ENOVia {@link Context context}
	 * @param paths   the sequences of NavBusConnection objects
	 * @return list of indicator
	 * @throws Exception if an error occurs
	 */
	@Override
	public List<String> getOccurencesEffectivitiesChecksum(Context context, List<List<INavBusConnection>> paths)
			throws Exception {
		final String sLayerId = "ConfigurationModeler";
		ConfigTrace.TraceIn(sLayerId, "getOccurencesEffectivitiesChecksum");
		List<String> result = new Vector<>(paths != null ? paths.size() : 0);
		try {
			if (paths != null) {
				Map<String, String> connectionsPid = new HashMap<>();
				for (int idx = 0; idx < paths.size(); idx++) {
					List<INavBusConnection> path = paths.get(idx);
					// Collects each distinct physical id once across all paths, so a single
					// getInfo call serves every path. toMap throws if one path lists the same
					// physical id twice, and the catch below then passes the exception on.
					connectionsPid.putAll(
							path.stream().map(connection -> ((IOxIdentifiable) connection).getOxid().getPhysicalid())
									.collect(Collectors.toMap(pid -> pid, pid -> pid)));
				}

				StringList busSelects = new StringList();
				busSelects.add("attribute[PLMInstance.V_EffectivityCompiledForm].value");
				MapList connectionsData = DomainRelationship.getInfo(context,
						connectionsPid.keySet().toArray(new String[0]), busSelects);

				int idx = 0;
				// Values from getInfo are matched by position to this keySet iteration. The same
				// map must be iterated here with no key added or removed since the call. A put on
				// an existing key keeps the iteration order.
				for (String sConnectionId : connectionsPid.keySet()) {
					String sCompiledForm = (String) ((Map) connectionsData.get(idx++))
							.get("attribute[PLMInstance.V_EffectivityCompiledForm].value");
					// A missing compiled form becomes the literal text "null", so a connection
					// without one still adds a fixed token to the hash. For example, compiled
					// forms "A" and missing hash as "Anull".
					sCompiledForm = (sCompiledForm != null) ? sCompiledForm : "null";
					connectionsPid.put(sConnectionId, sCompiledForm);
				}

				// Produces one checksum per path, in path order, so result index i belongs to
				// paths index i. An empty path hashes the empty string.
				for (int i = 0; i < paths.size(); i++) {
					List<INavBusConnection> path = paths.get(i);
					List<String> connectionIds = new ArrayList<>(path.size());
					StringBuffer concatCompiledForms = new StringBuffer();
					for (int j = 0; j < path.size(); j++) {
						connectionIds.add(((IOxIdentifiable) path.get(j)).getOxid().getPhysicalid());
						concatCompiledForms.append(connectionsPid.get(connectionIds.get(j)));
					}

					result.add(MD5Hash.computeHashValue(concatCompiledForms.toString()));
				}
			}
		} catch (Exception exception) {
			ConfigTrace.Trace(sLayerId, exception);
			ConfigTrace.TraceOut(sLayerId);
			throw exception;
		}
		ConfigTrace.TraceOut(sLayerId);
		return result;
	}

	/**
	 * Calculate an indicator reflecting the effectivities of the path of instances
	 * of reference with connection physical ids.
	 * 
	 * @param context         the ENOVia {@link Context context}
	 * @param paths           the sequences of NavBusConnection objects
	 * @param bWithCompiledForms true to get compiledForm otherwise false.
	 * @param expressionDomains the domain types to be used in order to generate the value for the given data in the result map	 
	 * @return list of indicators 
	 * @throws Exception if an error occurs
	 */
	@Override
	public List<EffectivityPathInformation> getOccurencesEffectivities(Context context,
			List<List<INavBusConnection>> paths, boolean bWithCompiledForms,
			IConfigExpressionServices.CfgDomain[] expressionDomains) throws Exception {
		final String sLayerId = "ConfigurationModeler";
		ConfigTrace.TraceIn(sLayerId, "getOccurencesEffectivities");
		List<EffectivityPathInformation> result = new Vector<>(paths != null ? paths.size() : 0);
		try {
			if (paths != null) {
				IConfigFilterablesFactory filtFact = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
				IConfigExpressionOperationServices configurationExpressionOperationServices = ConfigServicesToolbox
						.getExpressionOperationServices(context, ConfigExpressionXMLServices.getXSDPath(context));
				IConfigExpressionServices configurationExpressionServices = ConfigServicesToolbox
						.getExpressionServices(context, ConfigExpressionXMLServices.getXSDPath(context));

				ConfigDictionaryServices dicoService = new ConfigDictionaryServices();
				dicoService.useCache(true);

				// Maps physical id to compiled form. Compiled forms are only filled and read
				// under bWithCompiledForms; otherwise the values stay the physical ids.
				Map<String, String> connectionsCompileForm = new HashMap<String, String>();
				// Only connections in this set get their effectivity and parent models read. The
				// set is filled from V_hasConfigEffectivity, compared with "true" ignoring case.
				Set<String> connectionsWithConfigEffectivity = new HashSet<>();
				Map<String, ExpressionCfgData> dataByConnectionPid = new HashMap<>();
				// These per-connection caches are shared by all paths, so a connection that
				// appears in several paths is resolved once.
				Map<String, List> contextModelsByConnectionPid = new HashMap<>();

				for (int idx = 0; idx < paths.size(); idx++) {
					List<INavBusConnection> path = paths.get(idx);
					connectionsCompileForm.putAll(
							path.stream().map(connection -> ((IOxIdentifiable) connection).getOxid().getPhysicalid())
									.collect(Collectors.toMap(pid -> pid, pid -> pid)));
				}

				StringList busSelects = new StringList();
				if (bWithCompiledForms) {
					busSelects.add("attribute[PLMInstance.V_EffectivityCompiledForm].value");
				}
				busSelects.add("attribute[PLMInstance.V_hasConfigEffectivity].value");
				MapList connectionsData = DomainRelationship.getInfo(context,
						connectionsCompileForm.keySet()
								.toArray(new String[connectionsCompileForm.keySet().size()]),
						busSelects);

				int rowIdx = 0;
				for (String sConnectionId : connectionsCompileForm.keySet()) {
					Map<String, String> connectionData = (Map<String, String>) connectionsData.get(rowIdx++);
					if (bWithCompiledForms) {
						String sCompiledForm = connectionData.get("attribute[PLMInstance.V_EffectivityCompiledForm].value");
						sCompiledForm = (sCompiledForm != null) ? sCompiledForm : "null";
						connectionsCompileForm.put(sConnectionId, sCompiledForm);
					}

					if ("true".equalsIgnoreCase(connectionData.get("attribute[PLMInstance.V_hasConfigEffectivity].value"))) {
						connectionsWithConfigEffectivity.add(sConnectionId);
					}						
				}

				// Maps parent physical id to its attached models, so each parent reference's
				// models are fetched once across all paths.
				Map<String, List> ctxModels = new HashMap<>();
				for (int idx = 0; idx < paths.size(); idx++) {
					EffectivityPathInformation epi = new EffectivityPathInformation();
					List<INavBusConnection> path = paths.get(idx);
					// get id of object in the selected path
					List<String> connectionIds = path.stream()
							.map(connection -> ((IOxIdentifiable) connection).getOxid().getPhysicalid())
							.collect(Collectors.toList());
					// A path with no connections adds no entry. After such a path, result
					// positions no longer match paths positions.
					if (connectionIds != null && connectionIds.size() > 0) {
						epi.pointedObjectPIDs = connectionIds;
						List<ExpressionCfgData> listEffectivitiesToIntersect = new ArrayList<>();
						// get Valid offer
						StringBuffer concatCompiledForms = new StringBuffer();
						List allModels = new Vector<>();
						for (int i = 0; i < connectionIds.size(); i++) {
							String sId = connectionIds.get(i);

							// for each connection in path
							IConfigNavFilterable connection = null;
							// get effectivity and context models from ctxModels or by calculating it (and
							// updating ctxModels)
							if (bWithCompiledForms) {
								concatCompiledForms.append(connectionsCompileForm.get(sId));
							}
							ExpressionCfgData exprData = null;
							// A null effectivity is cached too, so containsKey, not a null check,
							// is what marks a connection as already resolved.
							if (dataByConnectionPid.containsKey(sId)) { // get from pre-calculated properties
								exprData = dataByConnectionPid.get(sId);
								allModels.addAll(contextModelsByConnectionPid.get(sId));
							} else {
								if (connectionsWithConfigEffectivity.contains(sId)) {
									if (connection == null) {
										connection = (IConfigNavFilterable) filtFact
												.createInternalFilterableForSynchro(context, sId);
									}
									IConfiguredEntity parentReference = connection.getParentReference(context);
									String sIdParentPart = ((HolderObjExpression) parentReference).getPhysicalId(context);

									// get model of parent reference
									List contextModels = null;
									if (ctxModels.containsKey(sIdParentPart)) {
										contextModels = ctxModels.get(sIdParentPart);
									} else {
										contextModels = parentReference.getAttachedModels(context);
										ctxModels.put(sIdParentPart, contextModels);
									}
									// Models are collected even when the connection has no
									// effectivity, so they still shape the expression context used
									// for the intersection.
									allModels.addAll(contextModels);

									// get effectivity of connection element
									if (connection.hasEffectivity(context)) {
										exprData = ((IConfigPrivateNavFilterable) connection).getExprData(context);
									}
									
									// save in local maps information in case of reuse
									dataByConnectionPid.put(sId, exprData);							
									contextModelsByConnectionPid.put(sId, contextModels);
								}
							}
							if (exprData != null) {
								listEffectivitiesToIntersect.add(exprData);
							}
						}

						// intersect all effectivities and models
						ExpressionContext exprCtx = dicoService.generateExpressionContextFromModels(context, allModels);
						ExpressionCfgData validOffer = configurationExpressionOperationServices
								.calculateIntersectionOfEffectivities(exprCtx,
										listEffectivitiesToIntersect
												.toArray(new ExpressionCfgData[listEffectivitiesToIntersect.size()]),
										expressionDomains);

						// When the intersection is null, all three domains map to empty strings,
						// so callers always find every key.
						if (validOffer == null) {// valid offer is empty => create valid empty strings for all wanted
													// domains
							Map<IConfigExpressionServices.CfgDomain, String> effectivitiesDomains = new HashMap<IConfigExpressionServices.CfgDomain, String>(
									3);
							effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, "");
							effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, "");
							effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, "");
							epi.EffectivityXMLExpressionsDomains = effectivitiesDomains;
						} else { // non-empty valid offer => convert effectivity by domain
							// Each requested domain is converted on its own, so each resulting
							// string holds a single domain.
							String[] effectivitiesXMLExpressions = new String[expressionDomains.length];
							for (int i = 0; i < expressionDomains.length; i++) {
								effectivitiesXMLExpressions[i] = configurationExpressionServices
										.getXMLExpressionForEffectivity(
												exprCtx, validOffer,
												IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT,
												new IConfigExpressionServices.CfgDomain[] { expressionDomains[i] }, true, false)[0];
							}
							Map<IConfigExpressionServices.CfgDomain, String> effectivitiesDomains = new HashMap<IConfigExpressionServices.CfgDomain, String>(
									3);
							effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, "");
							effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, "");
							effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, "");
							// The target key is chosen from the text of the converted expression,
							// not from the requested domain. Only an empty result is stored under
							// the requested domain. Because all three keys start empty, any domain
							// not produced stays "".
							for (int i = 0; i < expressionDomains.length; i++) {
								if (effectivitiesXMLExpressions[i].isEmpty()) {
									effectivitiesDomains.put(expressionDomains[i], "");
								} else if (effectivitiesXMLExpressions[i]
										.contains("ConfigChange_Evolution")) {
									effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
											effectivitiesXMLExpressions[i]);
								} else if (effectivitiesXMLExpressions[i]
										.contains("ConfigChange_Variant")) {
									effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT,
											effectivitiesXMLExpressions[i]);
								} else {
									effectivitiesDomains.put(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE,
											effectivitiesXMLExpressions[i]);
								}

							}
							epi.EffectivityXMLExpressionsDomains = effectivitiesDomains;
						}

						// The checksum is set only when compiled forms are requested. It hashes
						// the concatenated compiled forms in path order, as in
						// getOccurencesEffectivitiesChecksum.
						if (bWithCompiledForms) {
							epi.effectivitiesChecksum = MD5Hash.computeHashValue(concatCompiledForms.toString());
						}
						result.add(epi);
					}
				}
			}
		} catch (Exception exception) {
			ConfigTrace.Trace(sLayerId, exception);
			ConfigTrace.TraceOut(sLayerId);
			throw exception;
		}
		ConfigTrace.TraceOut(sLayerId);
		return result;
	}
}
