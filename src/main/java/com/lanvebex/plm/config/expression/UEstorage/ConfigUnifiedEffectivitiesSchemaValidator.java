/*
 * Checks unified effectivities against the rules in the class comment, by two routes.
 * validateAfterUpdate takes the in-memory effectivities of instances about to be saved and throws
 * on the first broken rule. validateUnifiedEffectivities rereads the saved instances and couples
 * from the database and returns false instead of throwing a CfgException. Both pass each
 * instance's effectivity and its parent reference data to validate. validate walks the couples:
 * coupleProblem checks the consistency of each couple, then validate checks the reference's
 * configuration, the xRevision family, model attachment and enabled criteria. The class holds no
 * instance state.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * The rules a unified effectivity must follow to be stored:
 * <ul>
 * <li>each couple has a non-empty identifier, unique in the effectivity;</li>
 * <li>a couple to create has an evolution or a variant part;</li>
 * <li>an evolution part has an evolution context (the xRevision graph of the parent reference or a model),
 * a variant part has a model;</li>
 * <li>the model is attached to the parent reference (or is the model its xRevision graph is scoped to),
 * the xRevision family is the graph of the parent reference;</li>
 * <li>the parent reference is configured, has FEATURES enabled for a variant part and an evolution
 * criterion for an evolution part.</li>
 * </ul>
 */
public class ConfigUnifiedEffectivitiesSchemaValidator {

    /**
     * Same trace channel name as the reference data class, so both trace into one log stream.
     */
    private static final String LOGGER = "ConfigExpressionModeler";

    /**
     * No fields to set up; one instance can be reused for any number of validations.
     */
    public ConfigUnifiedEffectivitiesSchemaValidator() {
    }

    /** Why the parts of a couple are inconsistent, or null when they are not. */
    static String coupleProblem(String coupleID, String evolutionBinary, String evolutionContext, String variantBinary, String modelPID) {
        // Checks run in order and the first failure is returned; empty strings count as unset, the
        // same as null.
        if (coupleID == null || coupleID.isEmpty()) return "a couple has no identifier";
        // Example: ID "C1", evolution binary "x", context null gives "the couple C1 has an
        // evolution part without evolution context". Because this check comes first, a couple with
        // both faults reports only this one.
        if (isSet(evolutionBinary) && !isSet(evolutionContext)) return "the couple " + coupleID + " has an evolution part without evolution context";
        if (isSet(variantBinary) && !isSet(modelPID)) return "the couple " + coupleID + " has a variant part without model";
        return null;
    }

    /**
     * Checks the new effectivities of the instances to be processed before they are saved; throws a
     * CfgException on the first rule broken. Only the couples to create or modify are checked.
     */
    public void validateAfterUpdate(Context context, Map<String, ConfigUnifiedEffectivitiesInstanceData> instances,
            Map<String, ConfigUnifiedEffectivitiesReferenceData> references, Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> effectivities)
            throws Exception {
        // TraceIn is paired with the TraceOut in the finally block, so trace nesting stays
        // balanced when a CfgException escapes.
        ConfigTrace.TraceIn(LOGGER, "validateAfterUpdate");
        try {
            // The map keys are instance PIDs; each is looked up in the instances map to get its
            // processing state and parent reference.
            for (Map.Entry<String, IConfigEngineEffectivityServices.EffectivityCfgData> entry : effectivities.entrySet()) {
                ConfigUnifiedEffectivitiesInstanceData instance = instances.get(entry.getKey());
                // Null effectivities, instances missing from the map and instances not flagged for
                // processing are skipped without error.
                if (entry.getValue() == null || instance == null || !instance.isToBeProcessed()) continue;
                // A corrupted instance stops the whole validation before any of its couples are
                // looked at.
                if (instance.isCorrupted()) {
                    throw new CfgException(EnumCfgException.ErrorDuringSave, "The effectivity of the instance " + entry.getKey()
                            + " is corrupted and cannot be updated : " + instance.getCorruptionMessage());
                }
                // If the parent reference is missing from the map, validate receives null and
                // throws ErrorNullPointer. With allCouples false, only couples to create or modify
                // are checked in depth.
                validate(context, entry.getKey(), entry.getValue(), references.get(instance.getParentReferencePID()), false);
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /**
     * Checks the unified effectivities of the saved instances and couples (the CATIA save, after it wrote
     * them) as they are now in the database. Instances and couples being deleted are left out.
     */
    public boolean validateUnifiedEffectivities(Context context, Map<String, Map<String, Object>> instancesAttributes,
            Map<String, Map<String, Object>> couplesAttributes) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "validateUnifiedEffectivities");
        // The LinkedHashSet lets an instance listed directly and also reached through a couple be
        // read only once, kept in order of first appearance.
        Set<String> instancePIDs = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, Object>> entry : instancesAttributes.entrySet()) {
            // An instance counts as deleted only if its CRUD attribute equals "Delete", ignoring
            // case. A null attribute map counts as not deleted.
            if (!isDeleted(entry.getValue())) instancePIDs.add(entry.getKey());
        }
        List<String> couplePIDs = new java.util.ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : couplesAttributes.entrySet()) {
            if (!isDeleted(entry.getValue())) couplePIDs.add(entry.getKey());
        }
        boolean valid = true;
        try {
            // Skips the database query when there are no couples to look up.
            if (!couplePIDs.isEmpty()) {
                // For each couple relationship, selects its own physicalid and the physicalid of
                // the relationship it starts from (fromrel). That source is the owning instance,
                // which is then revalidated in full.
                for (Object o : Relationship.getSelectRelationshipData(context, couplePIDs.toArray(new String[0]), StringList.create("physicalid", "fromrel.physicalid"))) {
                    RelationshipWithSelect row = (RelationshipWithSelect) o;
                    String instancePID = row.getSelectData("fromrel.physicalid");
                    // A couple with no source relationship cannot be tied to an instance, so it
                    // fails the save.
                    if (instancePID == null || instancePID.isEmpty()) {
                        throw new CfgException(EnumCfgException.ErrorDuringSave, "The couple " + row.getSelectData("physicalid") + " does not start from an instance");
                    }
                    // This adds instances reached only through a changed couple, so the
                    // effectivity of each such instance is rechecked as a whole.
                    instancePIDs.add(instancePID);
                }
            }
            Map<String, ConfigUnifiedEffectivitiesInstanceData> instances = new HashMap<>();
            Map<String, ConfigUnifiedEffectivitiesReferenceData> references = new HashMap<>();
            // Fills the instances and references maps from the database for every collected PID,
            // in both domains. The last map passed is not kept.
            new ConfigUnifiedEffectivitiesReader(true).readInstances(context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains,
                    new java.util.ArrayList<>(instancePIDs), instances, references, new HashMap<>());
            for (ConfigUnifiedEffectivitiesInstanceData instance : instances.values()) {
                if (instance.isCorrupted()) {
                    throw new CfgException(EnumCfgException.ErrorDuringSave, "The effectivity of the instance " + instance.getInstancePID() + " is corrupted : "
                            + instance.getCorruptionMessage());
                }
                // Instances without an effectivity have nothing to validate. allCouples is true
                // here because saved data has no pending status to filter on.
                if (instance.hasEffectivity()) {
                    validate(context, instance.getInstancePID(), instance.getBinaries(), references.get(instance.getParentReferencePID()), true);
                }
            }
        } catch (CfgException e) {
            // Any CfgException becomes a false result with its message traced. Other exceptions
            // propagate to the caller.
            ConfigTrace.Trace(LOGGER, e.getMessage());
            valid = false;
        }
        ConfigTrace.TraceOut(LOGGER);
        return valid;
    }

    private void validate(Context context, String instancePID, IConfigEngineEffectivityServices.EffectivityCfgData effectivity,
            ConfigUnifiedEffectivitiesReferenceData reference, boolean allCouples) throws Exception {
        // The reference is checked before the couple list, so an unknown reference fails even when
        // the effectivity has no couples.
        if (reference == null) {
            throw new CfgException(EnumCfgException.ErrorNullPointer, "The parent reference of the instance " + instancePID + " is unknown");
        }
        if (effectivity.coupleToModelToExpressionData == null) return;
        // Identifiers are collected across every list of the effectivity, so uniqueness holds for
        // the whole effectivity, not per list.
        Set<String> coupleIDs = new HashSet<>();
        // The attached models are copied into a set for constant-time lookups in the loop.
        Set<String> models = new HashSet<>(reference.getListOfAttachedModels());
        String scopedModel = null;
        // The scoped model is read at most once per call, and only when a couple names a model
        // that is not attached, because reading it queries the xRevision graph.
        boolean scopedModelRead = false;
        for (List<ExpressionData> entries : effectivity.coupleToModelToExpressionData) {
            if (entries == null) continue;
            for (ExpressionData couple : entries) {
                if (couple == null) continue;
                // The duplicate check runs before the status filter, so unchanged couples still
                // reserve their IDs. String.valueOf turns a null ID into "null", so two null IDs
                // are reported as used twice.
                if (!coupleIDs.add(String.valueOf(couple.coupleID))) {
                    throw invalid(instancePID, "the couple identifier " + couple.coupleID + " is used twice");
                }
                // In update mode, couples that are neither to create nor to modify only take part
                // in the uniqueness check.
                if (!allCouples && couple.exprDataStatus != coupleStatus.CoupleToCreate && couple.exprDataStatus != coupleStatus.CoupleToModify) continue;
                boolean evolution = isSet(couple.evolutionExpressionBinary);
                boolean variant = isSet(couple.variantExpressionBinary);
                // The evolution context is the xRevision family when set, otherwise the model.
                // Example: evolution binary set, family empty, model "M1" gives context "M1",
                // which passes.
                String problem = coupleProblem(couple.coupleID, couple.evolutionExpressionBinary,
                        isSet(couple.xRevisionFamilyPID) ? couple.xRevisionFamilyPID : couple.modelPID, couple.variantExpressionBinary, couple.modelPID);
                // Only a couple to create must carry a part. A couple to modify with no parts
                // passes here and is skipped at the next check.
                if (problem == null && !evolution && !variant && couple.exprDataStatus == coupleStatus.CoupleToCreate) {
                    problem = "the couple " + couple.coupleID + " to create has neither an evolution nor a variant part";
                }
                if (problem != null) throw invalid(instancePID, problem);
                // Couples with no expression parts need no checks against the reference.
                if (!evolution && !variant) continue;
                if (!reference.isConfigured()) {
                    throw new CfgException(EnumCfgException.ErrorNoModelAttached, "The reference " + reference.getPID() + " of the instance " + instancePID + " is not configured");
                }
                // When the reference has no xRevision master, its master PID is null, so any
                // family set on a couple fails here.
                if (isSet(couple.xRevisionFamilyPID) && !couple.xRevisionFamilyPID.equals(reference.getxRevisionMasterPID())) {
                    throw new CfgException(EnumCfgException.ErrorModelNotAttached, "The xRevision family " + couple.xRevisionFamilyPID
                            + " is not the xRevision graph of the reference " + reference.getPID() + " (instance " + instancePID + ")");
                }
                // A model that is not attached is still accepted when it equals the model the
                // reference's xRevision graph is scoped to.
                if (isSet(couple.modelPID) && !models.contains(couple.modelPID)) {
                    if (!scopedModelRead) {
                        scopedModel = reference.getScopedModel(context);
                        scopedModelRead = true;
                    }
                    if (!couple.modelPID.equals(scopedModel)) {
                        throw new CfgException(EnumCfgException.ErrorModelNotAttached, "The model " + couple.modelPID + " is not attached to the reference "
                                + reference.getPID() + " (instance " + instancePID + ")");
                    }
                }
                // The enabled criteria are recomputed for each couple, which queries the
                // configured entity once per criterion.
                Set<Criteria> enabled = reference.getEnabledCriteria(context);
                if (variant && !enabled.contains(Criteria.FEATURES)) {
                    throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled, "The criterion FEATURES is not enabled on the reference " + reference.getPID()
                            + " (instance " + instancePID + ")");
                }
                // Evolution needs any criterion other than FEATURES. Example: {FEATURES} fails and
                // {FEATURES, XREVISIONS} passes. A reference with an xRevision master always gets
                // XREVISIONS, so it passes this check.
                if (evolution && enabled.stream().noneMatch(c -> c != Criteria.FEATURES)) {
                    throw new CfgException(EnumCfgException.ErrorCriteriaNotEnabled, "No evolution criterion is enabled on the reference " + reference.getPID()
                            + " (instance " + instancePID + ")");
                }
            }
        }
    }

    /**
     * Schema problems (identifiers, part consistency) share the ErrorDuringSave code and a common
     * message prefix naming the instance.
     */
    private static CfgException invalid(String instancePID, String problem) {
        return new CfgException(EnumCfgException.ErrorDuringSave, "Invalid unified effectivity on the instance " + instancePID + " : " + problem);
    }

    private static boolean isDeleted(Map<String, Object> attributes) {
        return attributes != null && "Delete".equalsIgnoreCase(String.valueOf(attributes.get("CRUD")));
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }
}
