/*
 * Works out, for each instance connection, the targets its dependency connections must reach, then
 * makes the stored connections match through synchronize. manageImpactingDependencies takes the
 * targets from the stored impacting criteria attribute and synchronizes NamedEffectivityUsage as
 * the User Agent. saveDependencies reads the stored couples with a read-only
 * ConfigUnifiedEffectivitiesReader, gathers their models, xRevision families and ordered criteria,
 * replaces each option criterion by its Configuration Options connection, and synchronizes
 * EffectivityUsage. synchronize reads the existing connections and what they reach before it
 * creates or deletes anything. All instance rows are fetched through rows, which drops ids that
 * are not found.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Keeps the dependencies of unified effectivities in line with what is stored, as for ER instances:
 * <ul>
 * <li>impacting criteria: one NamedEffectivityUsage connection from the instance connection to each change of its
 * UnifiedEffectivity.EffImpactingCriteria (created as the User Agent);</li>
 * <li>criteria: one EffectivityUsage connection from the instance connection to each model, xRevision graph and
 * criterion of its couples, to the Configuration Options connection for an option.</li>
 * </ul>
 */
public class ConfigUnifiedEffectivitiesDependencies {

    private static final String LOGGER = "ConfigExpressionModeler";
    /**
     * The schema names are resolved once, when the class loads, and are shared by every call.
     */
    private static final String NAMED_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage");
    private static final String EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_EffectivityUsage");
    private static final String EFFECTIVITY_USAGE_INDEX = PropertyUtil.getSchemaProperty("attribute_EffectivityUsageIndex");

    public ConfigUnifiedEffectivitiesDependencies() {
    }

    /**
     * Removes the dependencies to changes that are no longer impacting criteria of the instances and creates the
     * missing ones. The stored impacting criteria are read back, so the criteria map of the save is not needed.
     */
    public void manageImpactingDependencies(Context context, StringList instancePIDs, ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "manageImpactingDependencies");
        String impacting = "attribute[UnifiedEffectivity.EffImpactingCriteria]";
        // Instance physicalid to its targets; the false flag means each change is an object
        // reached with "to", not a connection.
        Map<String, Map<String, Boolean>> wanted = new LinkedHashMap<>();
        for (RelationshipWithSelect row : rows(context, instancePIDs, "interface[UnifiedEffectivity]", impacting)) {
            Map<String, Boolean> changes = new LinkedHashMap<>();
            // An instance without the interface keeps an empty target map, so synchronize deletes
            // all of its NamedEffectivityUsage connections.
            if ("TRUE".equalsIgnoreCase(row.getSelectData("interface[UnifiedEffectivity]"))) {
                for (String change : ConfigUnifiedEffectivitiesCoupleData.split(row.getSelectData(impacting))) changes.put(change, false);
            }
            wanted.put(row.getSelectData("physicalid"), changes);
        }
        // true makes synchronize create the missing connections under the pushed User Agent
        // context.
        synchronize(context, NAMED_EFFECTIVITY_USAGE, wanted, true);
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * The job function of "ConfigurationSaveDependencies": the criteria dependencies of the instances of
     * "listOfInstancePID", from their stored couples.
     */
    public void saveDependencies(Context context, Map<String, Object> parameters) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "saveDependencies");
        List<String> instancePIDs = new ArrayList<>();
        // A null map, a missing key or a value that is not a List leaves the list empty;
        // readInstances then returns at once, and synchronize has no instance to handle.
        Object listed = parameters == null ? null : parameters.get("listOfInstancePID");
        if (listed instanceof List<?> list) {
            for (Object pid : list) instancePIDs.add(String.valueOf(pid));
        }
        Map<String, ConfigUnifiedEffectivitiesInstanceData> instances = new HashMap<>();
        // The reader is read-only, so these instances are marked not to be processed; the
        // reference and nav bus maps are throwaway ones.
        new ConfigUnifiedEffectivitiesReader(true).readInstances(context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains,
                instancePIDs, instances, new HashMap<>(), new HashMap<>());
        Map<String, Set<String>> criteriaPerInstance = new LinkedHashMap<>();
        Set<String> allCriteria = new LinkedHashSet<>();
        for (ConfigUnifiedEffectivitiesInstanceData instance : instances.values()) {
            Set<String> criteria = new LinkedHashSet<>();
            // getBinaries is null without an effectivity, which leaves the criteria set empty and
            // removes every EffectivityUsage connection of the instance.
            IConfigEngineEffectivityServices.EffectivityCfgData effectivity = instance.getBinaries();
            if (effectivity != null) {
                for (List<IConfigEngineEffectivityServices.ExpressionData> couples : effectivity.coupleToModelToExpressionData) {
                    for (IConfigEngineEffectivityServices.ExpressionData couple : couples) {
                        // String.valueOf turns a null PID into "null", which addCriteria filters
                        // out, as it does the empty family PID that the reader sets when the
                        // evolution context is a model.
                        addCriteria(criteria, List.of(String.valueOf(couple.modelPID), String.valueOf(couple.xRevisionFamilyPID)));
                        addCriteria(criteria, couple.evolution_listOfOrderedCriteriaUUID);
                        addCriteria(criteria, couple.variant_listOfOrderedCriteriaUUID);
                    }
                }
            }
            // LinkedHashSet drops repeats, so a model shared by two couples yields a single
            // target.
            criteriaPerInstance.put(instance.getInstancePID(), criteria);
            allCriteria.addAll(criteria);
        }
        // One query covers the criteria of all instances.
        Map<String, String> optionConnections = optionConnections(context, allCriteria);
        Map<String, Map<String, Boolean>> wanted = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : criteriaPerInstance.entrySet()) {
            Map<String, Boolean> targets = new LinkedHashMap<>();
            for (String criterion : entry.getValue()) {
                String connection = optionConnections.get(criterion);
                // A criterion C whose option connection is R is keyed by R with true, so it is
                // created with torel. Without a connection, C itself is keyed with false.
                targets.put(connection != null ? connection : criterion, connection != null);
            }
            wanted.put(entry.getKey(), targets);
        }
        synchronize(context, EFFECTIVITY_USAGE, wanted, false);
        ConfigTrace.TraceOut(LOGGER);
    }

    /**
     * Skips null values, empty values and the literal "null" that String.valueOf produces above.
     */
    private static void addCriteria(Set<String> criteria, java.util.Collection<String> values) {
        if (values == null) return;
        for (String v : values) {
            if (v != null && !v.isEmpty() && !v.equals("null")) criteria.add(v);
        }
    }

    /** The Configuration Options connection (to the option) of each criterion that is an option. */
    private Map<String, String> optionConnections(Context context, Set<String> criteria) throws Exception {
        Map<String, String> connections = new HashMap<>();
        // No query is made for an empty set.
        if (criteria.isEmpty()) return connections;
        String select = "to[Configuration Options].physicalid";
        for (Object o : BusinessObject.getSelectBusinessObjectData(context, criteria.toArray(new String[0]), StringList.create("physicalid", select))) {
            BusinessObjectWithSelect row = (BusinessObjectWithSelect) o;
            StringList incoming = row.getSelectDataList(select);
            // Only the first incoming Configuration Options connection is kept, and an empty first
            // value counts as none.
            if (incoming != null && !incoming.isEmpty() && !incoming.get(0).isEmpty()) connections.put(row.getSelectData("physicalid"), incoming.get(0));
        }
        return connections;
    }

    /**
     * Makes the connections of the type from each instance reach exactly its targets (a target flagged true is a
     * connection, reached with torel): extra ones are disconnected, missing ones created.
     */
    private void synchronize(Context context, String relationship, Map<String, Map<String, Boolean>> wanted, boolean asUserAgent) throws Exception {
        // Lists the connections of this type whose from-side is the instance connection itself.
        String relationships = "frommid[" + relationship + "].physicalid";
        Map<String, StringList> existing = new LinkedHashMap<>();
        List<String> dependencies = new ArrayList<>();
        // Instances that rows drops are in wanted but not in existing, so nothing is created or
        // deleted for them.
        for (RelationshipWithSelect row : rows(context, new ArrayList<>(wanted.keySet()), relationships)) {
            existing.put(row.getSelectData("physicalid"), row.getSelectDataList(relationships));
            dependencies.addAll(row.getSelectDataList(relationships));
        }
        Map<String, String> targetOf = new HashMap<>();
        // A second read, this time of the dependency connections, finds what each of them reaches.
        for (RelationshipWithSelect row : rows(context, dependencies, "to.physicalid", "torel.physicalid")) {
            String target = row.getSelectData("to.physicalid");
            // A connection to an object has a to.physicalid; one to a connection has an empty to,
            // so torel is used instead.
            targetOf.put(row.getSelectData("physicalid"), target == null || target.isEmpty() ? row.getSelectData("torel.physicalid") : target);
        }
        List<String> toDelete = new ArrayList<>();
        for (Map.Entry<String, StringList> entry : existing.entrySet()) {
            String instancePID = entry.getKey();
            // A copy, so wanted stays intact; each reached target is removed, which leaves only
            // the missing ones.
            Map<String, Boolean> targets = new LinkedHashMap<>(wanted.get(instancePID));
            for (String dependency : entry.getValue()) {
                // remove returns null when the target is not wanted or was already matched. A
                // second connection to the same target is therefore deleted too.
                if (targets.remove(targetOf.get(dependency)) == null) toDelete.add(dependency);
            }
            if (targets.isEmpty()) continue;
            ConfigTrace.Trace(LOGGER, "instance " + instancePID + " : " + relationship + " to create " + targets.keySet());
            // The push is paired with the pop in the finally block, so the context is restored
            // even if an MQL command fails.
            if (asUserAgent) ContextUtil.pushContext(context, PropertyUtil.getSchemaProperty(context, "person_UserAgent"), "", "");
            try {
                for (Map.Entry<String, Boolean> target : targets.entrySet()) {
                    // Each new connection gets EffectivityUsageIndex set to "0", whatever the
                    // relationship type.
                    MqlUtil.mqlCommand(context, target.getValue() ? "add connection $1 fromrel $2 torel $3 $4 $5" : "add connection $1 fromrel $2 to $3 $4 $5",
                            new String[] { relationship, instancePID, target.getKey(), EFFECTIVITY_USAGE_INDEX, "0" });
                }
            } finally {
                if (asUserAgent) ContextUtil.popContext(context);
            }
        }
        if (!toDelete.isEmpty()) {
            ConfigTrace.Trace(LOGGER, relationship + " to delete " + toDelete);
            // The RPE value is set in the context before the disconnect, for both relationship
            // types.
            PropertyUtil.setRPEValue(context, "MX_ALLOW_EFFECTIVITY_USAGE_DELETE", "true", false);
            // All extra connections are deleted in one call, after every instance's creations.
            DomainRelationship.disconnect(context, toDelete.toArray(new String[0]), false);
        }
    }

    /** The rows of the known instances, with their physicalid and the selects. */
    private static List<RelationshipWithSelect> rows(Context context, List<String> instancePIDs, String... selects) throws Exception {
        List<RelationshipWithSelect> rows = new ArrayList<>();
        // A null or empty list returns no rows and makes no query.
        if (instancePIDs == null || instancePIDs.isEmpty()) return rows;
        StringList all = StringList.create(selects);
        // physicalid is put first so every caller can key the rows by it.
        all.add(0, "physicalid");
        for (Object o : Relationship.getSelectRelationshipData(context, instancePIDs.toArray(new String[0]), all)) {
            RelationshipWithSelect row = (RelationshipWithSelect) o;
            String pid = row.getSelectData("physicalid");
            // Ids that are not found come back without a physicalid and are left out.
            if (pid != null && !pid.isEmpty()) rows.add(row);
        }
        return rows;
    }
}
