/*
 * Reads configuration data for a cloud view through four independent entry points.
 * buildConfiguredStructure merges the IRPC and ER instance lists and reads them once as
 * filterables. It then sorts each instance into with or without effectivity and collects the
 * models of its parent reference. getChangeRefData gathers the changes the effectivities depend
 * on, and getExpressionsForInstancesFromCfgRevPID walks a configuration revision and the revisions
 * it leads to breadth first. navigateFromModelToInstances gathers references from three sources,
 * takes the filterable instances under them and reads the requested selects on those connections;
 * each public method closes its trace in a finally block.
 */
package com.lanvebex.vplm.config.CVServices;

import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.modeler_services.TypeServices;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.impl.ConfigNavListOfFilterablesImpl;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Cloud-view reading of configured structures: the effectivity data of instances, the changes
 * they depend on, the photos of a configuration revision and the instances of a model.
 */
public class ConfigCloudViewServices {

    private static final String LOGGER = "ConfigExpressionModeler";

    /** Prefix of the index selects on an instance: "ro.X" is the attribute X of the instance. */
    private static final String INDEX_ATTRIBUTE_PREFIX = "ro.";

    public ConfigCloudViewServices() { }

    /** Reads the effectivities of the instances (IRPC and ER) and the models of their parent references. */
    public ConfigCloudViewConfiguredStructure buildConfiguredStructure(Context context, ArrayList<String> irpcInstancePIDs, ArrayList<String> erInstancePIDs) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "buildConfiguredStructure");
        ConfigCloudViewConfiguredStructure structure = new ConfigCloudViewConfiguredStructure();
        // The LinkedHashSet drops a PID given in both lists and keeps the IRPC PIDs first, so each
        // instance is processed once.
        Set<String> instancePIDs = new LinkedHashSet<>(irpcInstancePIDs);
        instancePIDs.addAll(erInstancePIDs);
        try {
            // Empty input returns an empty structure without reading the database; the finally
            // block still closes the trace.
            if (instancePIDs.isEmpty()) return structure;
            // The list is built once from the navigation connections of all instances, and every
            // per-instance question in the loop is asked of it.
            IConfigPrivateNavListOfFilterables list = new ConfigNavListOfFilterablesImpl(context,
                    new ConfigConfigurationsServices().getListOfNavBusConnections(context, new ArrayList<>(instancePIDs)));
            for (String instancePID : instancePIDs) {
                // Recorded before any check, so getListOfInstance covers even instances that were
                // not read as filterables.
                structure.addInstance(instancePID);
                Optional<Boolean> hasEffectivity = list.doesInstanceHaveEffectivity(instancePID);
                // An empty Optional means the list did not read this instance: it stays in the
                // instance set but gets no effectivity, no schema and no models.
                if (hasEffectivity.isEmpty()) {
                    ConfigTrace.Trace(LOGGER, "Instance " + instancePID + " was not read as a filterable");
                    continue;
                }
                // An instance the list cannot classify is handled as ER.
                boolean irpc = list.isIRPCInstance(instancePID).orElse(false);
                ConfigNavListOfInstanceData irpcData = irpc ? list.getListOfIRPCInstances().get(instancePID) : null;
                ConfigNavListOfERInstanceData erData = irpc ? null : list.getListOfERInstances().get(instancePID);
                // Models come from the parent reference whether or not the instance has an
                // effectivity; addModels ignores a null result.
                structure.addModels(list.getListOfRefWithContext().get(irpc ? irpcData.referencePID : erData.referencePID));
                if (!hasEffectivity.get()) {
                    structure.addInstanceWithoutEffectivity(instancePID, irpc ? "IRPC" : "ER");
                } else if (irpc) {
                    // The IRPC effectivity is reached through the key the list stores for the
                    // instance; when no effectivity data is found, the instance lands in neither
                    // map.
                    ConfigNavListOfEffectivityData effectivity = list.getListOfIRPCEffectivities().get(list.getListOfIRPCInstWithEffectivity().get(instancePID));
                    if (effectivity != null) {
                        // The shared effectivity data is combined with this instance's own
                        // compiled form.
                        structure.addInstanceWithEffectivity(instancePID, effectivity.generateExpressionCfgData(context, irpcData.instanceCompiledForm));
                    }
                } else {
                    // An ER instance carries its effectivity itself, so no extra look-up is
                    // needed.
                    structure.addInstanceWithEffectivity(instancePID, erData.generateExpressionCfgData(context));
                }
            }
            ConfigTrace.Trace(LOGGER, structure.getExprCfgData().size() + " instances with effectivity, "
                    + structure.getListOfInstanceWithoutEffectivity().size() + " without");
            return structure;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /** The changes (change actions) the effectivities depend on, once each, in order of first use. */
    public List<Object> getChangeRefData(Context context, IConfigExpressionServices.ExpressionCfgData[] effectivities) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getChangeRefData");
        // Example: effectivities listing [A, B] and [B, C] yield the changes A, B, C, each built
        // once.
        Set<String> changePIDs = new LinkedHashSet<>();
        for (IConfigExpressionServices.ExpressionCfgData data : effectivities) {
            // Null array entries and effectivities without impacting criteria are skipped.
            if (data != null && data.listOfOrderedImpactingCriteria != null) changePIDs.addAll(data.listOfOrderedImpactingCriteria);
        }
        // Empty and null PIDs are dropped so no holder is built for them.
        changePIDs.remove("");
        changePIDs.remove(null);
        List<Object> changes = new ArrayList<>();
        try {
            for (String changePID : changePIDs) {
                ConfigTrace.Trace(LOGGER, "Change of the effectivities : " + changePID);
                // The result list follows the set order, one change reference per distinct change.
                changes.add(new ApplicabilityExpression(context, new HolderBusExpression(context, changePID)).generateChangeRefData(context));
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
        return changes;
    }

    /**
     * The expressions that a configuration revision (and the lower-level revisions it leads to)
     * recorded for its instances: instance PID to the expression of the domain the index attribute
     * names ("ro.ConfigurationBaselineEffectivity.EvolutionExprAttr" or "….VariantExpression").
     * The first revision that records an instance wins.
     */
    public Map<String, String> getExpressionsForInstancesFromCfgRevPID(Context context, String configRevisionPID, String indexAttribute) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getExpressionsForInstancesFromCfgRevPID");
        // The attribute suffix chooses which expression of each photo is returned; any other
        // suffix is rejected before anything is read.
        boolean evolution = indexAttribute.endsWith(".EvolutionExprAttr");
        if (!evolution && !indexAttribute.endsWith(".VariantExpression")) {
            // Needed here because the throw happens before the try whose finally closes the trace.
            ConfigTrace.TraceOut(LOGGER);
            throw new IllegalArgumentException("Unknown configuration revision attribute " + indexAttribute);
        }
        Map<String, String> expressions = new LinkedHashMap<>();
        Set<String> visited = new HashSet<>();
        // Breadth-first walk starting at the given revision.
        Deque<String> toVisit = new ArrayDeque<>(List.of(configRevisionPID));
        try {
            ConfigurationRevisionFactory factory = ConfigurationRevisionFactory.getConfigurationRevisionFactory(context);
            while (!toVisit.isEmpty()) {
                String revisionPID = toVisit.poll();
                // A revision reached twice, even through a cycle of next-level links, is read only
                // once because add returns false for it.
                if (!visited.add(revisionPID)) continue;
                Map<String, IConfigurationRevision.configurationRevisionExpressions> photos =
                        factory.getConfigurationRevision(context, revisionPID).getConfigurationRevisionExpressions(context, EnumTypeExpr.TypeXML);
                // A revision without recorded expressions contributes nothing and leads nowhere.
                if (photos == null) continue;
                for (Map.Entry<String, IConfigurationRevision.configurationRevisionExpressions> photo : photos.entrySet()) {
                    IConfigurationRevision.configurationRevisionExpressions value = photo.getValue();
                    // putIfAbsent keeps the first revision's expression; with breadth-first order
                    // an upper level wins over the lower levels it leads to.
                    expressions.putIfAbsent(photo.getKey(), evolution ? value.EvolutionExpression : value.VariantExpression);
                    // The next-level revision goes to the end of the queue, after those already
                    // waiting.
                    if (value.nextLevelCPID != null && !value.nextLevelCPID.isEmpty()) toVisit.add(value.nextLevelCPID);
                }
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
        return expressions;
    }

    /**
     * The instances (IRPC or ER connections) under the references attached to the model, each with
     * the values of the selects (an index select "ro.X" reads the attribute X of the instance).
     * A reference is attached by a "Configuration Context" connection or path to the model, or by
     * its VPMCfgContext whose semantic relations point to the model.
     */
    public Map<String, Map<String, String>> navigateFromModelToInstances(Context context, String modelPID, StringList selects) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "navigateFromModelToInstances");
        Map<String, Map<String, String>> instances = new LinkedHashMap<>();
        try {
            Set<String> referencePIDs = new LinkedHashSet<>();
            // First source: references connected directly to the model by Configuration Context.
            BusinessObjectWithSelect model = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context,
                    new StringList(modelPID), new StringList("to[Configuration Context].from.physicalid")).getElement(0);
            referencePIDs.addAll(model.getSelectDataList("to[Configuration Context].from.physicalid"));
            ConfigConfigurationsServices services = new ConfigConfigurationsServices();
            // Single-element match list, shared by both where clauses below.
            String[] model1 = new String[] { modelPID };
            // Second source: PLMReference objects whose Configuration Context path starts at the
            // model.
            referencePIDs.addAll(queryValues(context, "PLMReference",
                    services.buildWhereClauseForQueryWithMatchlist("paths[Configuration Context].path.element[0].physicalid", model1).toString(), "physicalid"));
            // Third source: VPMCfgContext objects whose SemanticRelation path starts at the model;
            // the select climbs V_Owner, so the owning reference's PID is collected, not the
            // context's.
            referencePIDs.addAll(queryValues(context, "VPMCfgContext",
                    services.buildWhereClauseForQueryWithMatchlist("paths[SemanticRelation].path.element[0].physicalid", model1).toString(),
                    "to[VPLMrel/PLMConnection/V_Owner].from.physicalid"));
            // An empty select value is removed so it is not read as a reference.
            referencePIDs.remove("");
            ConfigTrace.Trace(LOGGER, "References attached to the model " + modelPID + " : " + referencePIDs);
            // Without references, an empty map is returned and no further queries run.
            if (referencePIDs.isEmpty()) return instances;

            StringList instancePIDs = new StringList();
            // from.physicalid and from.type are multi-valued, one entry per connection leaving the
            // reference, and are paired by position.
            for (Object row : BusinessObject.getSelectBusinessObjectData(context, StringList.create(referencePIDs), StringList.create("from.physicalid", "from.type"), false)) {
                StringList pids = ((BusinessObjectWithSelect) row).getSelectDataList("from.physicalid");
                StringList types = ((BusinessObjectWithSelect) row).getSelectDataList("from.type");
                // Both bounds are checked so lists of unequal length are never indexed past either
                // end.
                for (int i = 0; i < pids.size() && i < types.size(); i++) {
                    // Only IRPC or ER filterable connection types are kept; other outgoing
                    // connections are dropped.
                    if (TypeServices.isInstanceTypeIRPCFilterable(context, types.get(i)) || TypeServices.isInstanceTypeERFilterable(context, types.get(i))) {
                        instancePIDs.add(pids.get(i));
                    }
                }
            }
            if (instancePIDs.isEmpty()) return instances;

            // physicalid is always read because it keys the result, even when the caller did not
            // ask for it.
            StringList kernelSelects = new StringList("physicalid");
            for (String select : selects) kernelSelects.add(kernelSelect(select));
            for (Object row : Relationship.getSelectRelationshipData(context, instancePIDs, kernelSelects)) {
                RelationshipWithSelect instance = (RelationshipWithSelect) row;
                Map<String, String> values = new LinkedHashMap<>();
                // Values are stored under the caller's select string, so "ro.X" comes back as
                // "ro.X" although attribute[X] was read.
                for (String select : selects) values.put(select, instance.getSelectData(kernelSelect(select)));
                instances.put(instance.getSelectData("physicalid"), values);
            }
            ConfigTrace.Trace(LOGGER, instances.size() + " instances found");
            return instances;
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /** The kernel select of an index select. */
    private static String kernelSelect(String select) {
        // Example: "ro.V_Name" becomes "attribute[V_Name]", while "type" is returned unchanged.
        return select.startsWith(INDEX_ATTRIBUTE_PREFIX) ? "attribute[" + select.substring(INDEX_ATTRIBUTE_PREFIX.length()) + "]" : select;
    }

    /** The values of one select on the objects of a type (and its subtypes) that meet the where clause. */
    private static List<String> queryValues(Context context, String type, String where, String select) throws Exception {
        List<String> values = new ArrayList<>();
        // $1 to $6 receive, in order, the type, any name, any revision, the where clause, the
        // select and "|" as dump separator; each output line is one object.
        String result = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 where $4 select $5 dump $6", type, "*", "*", where, select, "|");
        for (String line : result.split("\n")) {
            if (line.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so an empty last value still appears as an
            // empty string.
            String[] fields = line.split("\\|", -1);
            // type, name and revision come first; a multi-valued select gives several fields
            for (int i = 3; i < fields.length; i++) values.add(fields[i]);
        }
        // Values of all matching objects are flattened into one list, duplicates included; the
        // caller's set removes them.
        return values;
    }
}
