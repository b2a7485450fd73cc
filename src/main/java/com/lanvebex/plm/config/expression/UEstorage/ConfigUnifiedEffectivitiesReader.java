/*
 * Reads instance connections in one select query and turns each row into a
 * ConfigUnifiedEffectivitiesInstanceData, after loading the parent references the rows point to.
 * readInstances skips instances already in the map. It reads references before building instances,
 * because readCouples needs a reference's xRevision master and each reference records its child
 * instances. readCouples walks the couple selects by index and marks the instance corrupted for
 * each couple that fails a check. The isReadOnly flag, set at construction, decides whether new
 * instances stay to be processed.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import java.util.ArrayList;
import java.util.HashSet;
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
 * Reads unified effectivities: for each instance connection its UnifiedEffectivity interface and its
 * couples (UnifiedEffectivityInfo connections from the instance to itself), and for each parent reference
 * its configured entity, attached models and xRevision graph. Both parts of the couples are always read,
 * because saving needs to know which interfaces the couple connections carry.
 */
public class ConfigUnifiedEffectivitiesReader {

    private static final String LOGGER = "ConfigExpressionModeler";
    /**
     * frommid reaches the UnifiedEffectivityInfo connections whose from-side is the instance
     * connection; each couple select returns one value per such connection.
     */
    private static final String COUPLES = "frommid[UnifiedEffectivityInfo].";
    private static final String COUPLE_PID = COUPLES + "physicalid";
    private static final String COUPLE_TO = COUPLES + "torel.physicalid";
    private static final String COUPLE_ID = COUPLES + "attribute[UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier]";
    private static final String COUPLE_CONTEXT = COUPLES + "attribute[UnifiedEvolutionEffectivity.EvolutionContextPID]";
    private static final String COUPLE_EVOLUTION = COUPLES + "attribute[UnifiedEvolutionEffectivity.EvolutionExprBinary]";
    private static final String COUPLE_EVOLUTION_CRITERIA = COUPLES + "attribute[UnifiedEvolutionEffectivity.EvolutionOrderedCriteria]";
    private static final String COUPLE_MODEL = COUPLES + "attribute[UnifiedVariantEffectivity.ModelPID]";
    private static final String COUPLE_VARIANT = COUPLES + "attribute[UnifiedVariantEffectivity.VariantExprBinary]";
    private static final String COUPLE_VARIANT_CRITERIA = COUPLES + "attribute[UnifiedVariantEffectivity.VariantOrderedCriteria]";

    private final boolean isReadOnly;

    /** Read-only data is never to be processed (saved). */
    public ConfigUnifiedEffectivitiesReader(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    /**
     * Adds the data of the instances not read yet, and of their parent references, to the maps.
     * Unknown instances are left out.
     */
    public void readInstances(Context context, boolean collectReference, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess domain,
            List<String> instancePIDs, Map<String, ConfigUnifiedEffectivitiesInstanceData> instances,
            Map<String, ConfigUnifiedEffectivitiesReferenceData> references, Map<String, INavBusConnection> navBuses) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "readInstances");
        ConfigTrace.Trace(LOGGER, "domain " + domain + " collect reference " + collectReference + " read only " + isReadOnly);
        List<String> toRead = new ArrayList<>();
        // Null ids and already-read ids are skipped, so a second call for the same instances reads
        // nothing.
        for (String pid : instancePIDs) {
            if (pid != null && !instances.containsKey(pid)) toRead.add(pid);
        }
        if (toRead.isEmpty()) {
            ConfigTrace.TraceOut(LOGGER);
            return;
        }
        // The identity, interface and couple selects are in one list, so a single query serves all
        // instances.
        StringList selects = StringList.create("physicalid", "logicalid", "type", "type.kindof[VPMInstance]", "attribute[PLMInstance.PLM_ExternalID]",
                "attribute[PLM_ExternalID]", "from.physicalid", "to.physicalid", "interface[UnifiedEffectivity]", "attribute[UnifiedEffectivity.EffCompiledForm]",
                "attribute[UnifiedEffectivity.EffImpactingCriteria]", "attribute[UnifiedEffectivity.EffectivityFamilyIdentifier]",
                "attribute[UnifiedEffectivity.EffectivityDerivedFrom]", COUPLE_PID, COUPLE_TO, COUPLE_ID, COUPLE_CONTEXT, COUPLE_EVOLUTION,
                COUPLE_EVOLUTION_CRITERIA, COUPLE_MODEL, COUPLE_VARIANT, COUPLE_VARIANT_CRITERIA);
        List<RelationshipWithSelect> rows = new ArrayList<>();
        Set<String> parents = new LinkedHashSet<>();
        for (Object o : Relationship.getSelectRelationshipData(context, toRead.toArray(new String[0]), selects)) {
            RelationshipWithSelect row = (RelationshipWithSelect) o;
            String pid = row.getSelectData("physicalid");
            // Ids that are not found come back without a physicalid and are dropped.
            if (pid == null || pid.isEmpty()) continue;
            rows.add(row);
            // A parent shared by several instances is read only once.
            parents.add(row.getSelectData("from.physicalid"));
        }
        // This has to run first, because readCouples and addChildInstancePID below use
        // references.get(parentPID).
        readReferences(context, parents, references);

        for (RelationshipWithSelect row : rows) {
            String pid = row.getSelectData("physicalid");
            String parentPID = row.getSelectData("from.physicalid");
            String name = row.getSelectData("attribute[PLMInstance.PLM_ExternalID]");
            // The generic PLM_ExternalID is the fallback when the instance-specific one is empty.
            if (name == null || name.isEmpty()) name = row.getSelectData("attribute[PLM_ExternalID]");
            ConfigUnifiedEffectivitiesInstanceData data = new ConfigUnifiedEffectivitiesInstanceData(pid, row.getSelectData("logicalid"),
                    name, row.getSelectData("type"), "TRUE".equalsIgnoreCase(row.getSelectData("type.kindof[VPMInstance]")), parentPID,
                    row.getSelectData("to.physicalid"), navBuses.get(pid));
            // Both flags start from the stored interface; only later pastes or unsets make them
            // differ.
            boolean hasItf = "TRUE".equalsIgnoreCase(row.getSelectData("interface[UnifiedEffectivity]"));
            data.setEffectivity(hasItf);
            data.setEffItfInDB(hasItf);
            data.setCompiledForm(row.getSelectData("attribute[UnifiedEffectivity.EffCompiledForm]"));
            data.setImpactingCriteria(row.getSelectData("attribute[UnifiedEffectivity.EffImpactingCriteria]"));
            data.setFamilyID(row.getSelectData("attribute[UnifiedEffectivity.EffectivityFamilyIdentifier]"));
            data.setDerivedFrom(row.getSelectData("attribute[UnifiedEffectivity.EffectivityDerivedFrom]"));
            readCouples(row, data, references.get(parentPID));
            // This comes after readCouples, so a read-only instance ends up not to be processed
            // whether or not it is corrupted.
            if (isReadOnly) data.setToBeProcessed(false);
            instances.put(pid, data);
            references.get(parentPID).addChildInstancePID(pid);
        }
        ConfigTrace.TraceOut(LOGGER);
    }

    /** The couples of the instance; inconsistent couples make the instance corrupted. */
    private void readCouples(RelationshipWithSelect row, ConfigUnifiedEffectivitiesInstanceData data, ConfigUnifiedEffectivitiesReferenceData reference) {
        // Each couple select is read at the same index i, one entry per UnifiedEffectivityInfo
        // connection.
        StringList relPIDs = row.getSelectDataList(COUPLE_PID);
        // Identifiers are collected per instance to catch repeats. A second couple "A" fails the
        // add and is reported.
        Set<String> coupleIDs = new HashSet<>();
        for (int i = 0; i < relPIDs.size(); i++) {
            String coupleID = valueAt(row, COUPLE_ID, i);
            String context = valueAt(row, COUPLE_CONTEXT, i);
            String evolution = valueAt(row, COUPLE_EVOLUTION, i);
            String model = valueAt(row, COUPLE_MODEL, i);
            String variant = valueAt(row, COUPLE_VARIANT, i);
            String problem = null;
            // The checks run in order and the first failing one is reported: no interface, couple
            // not pointing to its instance, empty or repeated identifier, then the schema
            // validator.
            if (!data.hasEffItfInDB()) problem = "a couple exists without the UnifiedEffectivity interface";
            else if (!data.getInstancePID().equals(valueAt(row, COUPLE_TO, i))) problem = "the couple " + relPIDs.get(i) + " does not point to its instance";
            else if (coupleID.isEmpty() || !coupleIDs.add(coupleID)) problem = "the couple " + relPIDs.get(i) + " has an empty or repeated identifier";
            else problem = ConfigUnifiedEffectivitiesSchemaValidator.coupleProblem(coupleID, evolution, context, variant, model);
            if (problem != null) {
                data.setCorrupted(problem);
                // Only the bad couple is skipped; the others are still added.
                continue;
            }
            // the evolution context is the xRevision graph of the reference, or a model
            boolean isFamily = !context.isEmpty() && context.equals(reference.getxRevisionMasterPID());
            // A set model always wins. Otherwise, a context M that is not the master gives model M
            // and no family, and a context equal to the master X gives no model and family X.
            String modelPID = !model.isEmpty() ? model : isFamily ? "" : context;
            data.addCouple(coupleID, new ConfigUnifiedEffectivitiesCoupleData(relPIDs.get(i), modelPID, isFamily ? context : "", coupleID,
                    evolution, variant, valueAt(row, COUPLE_EVOLUTION_CRITERIA, i), valueAt(row, COUPLE_VARIANT_CRITERIA, i)));
            data.addCoupleToRelPID(coupleID, relPIDs.get(i));
        }
    }

    /** The data of the parent references not read yet. */
    private void readReferences(Context context, Set<String> referencePIDs, Map<String, ConfigUnifiedEffectivitiesReferenceData> references) throws Exception {
        // Only references not yet in the map are read.
        List<String> toRead = new ArrayList<>();
        for (String pid : referencePIDs) {
            if (!references.containsKey(pid)) toRead.add(pid);
        }
        if (toRead.isEmpty()) return;
        String masterSelect = "from[" + xRevisionStrings.relxRevisionContext + "].to.physicalid";
        // The result rows are read by position, matching the order of toRead.
        List<?> rows = BusinessObject.getSelectBusinessObjectData(context, toRead.toArray(new String[0]), StringList.create(masterSelect));
        for (int i = 0; i < toRead.size(); i++) {
            String pid = toRead.get(i);
            IConfiguredEntity entity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(context).CreateConfiguredEntity(context, pid);
            // A reference without a configured entity gets an empty model list.
            List<String> models = entity == null ? new ArrayList<>() : entity.getAttachedModels(context);
            references.put(pid, new ConfigUnifiedEffectivitiesReferenceData(pid, entity, models, ((BusinessObjectWithSelect) rows.get(i)).getSelectData(masterSelect)));
        }
    }

    private static String valueAt(RelationshipWithSelect row, String select, int index) {
        StringList values = row.getSelectDataList(select);
        // Returns "" for a missing list, a short list or a null entry, so readCouples can test
        // with isEmpty without null checks.
        return values != null && index < values.size() && values.get(index) != null ? values.get(index) : "";
    }
}
