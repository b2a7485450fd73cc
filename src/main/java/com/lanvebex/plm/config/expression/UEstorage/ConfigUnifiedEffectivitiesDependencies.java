package com.lanvebex.plm.config.expression.UEstorage;

import com.calnera.apps.domain.DomainRelationship;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import java.util.ArrayList;
import java.util.List;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Keeps the impacting-criteria dependencies of unified effectivities in line with what is stored: one
 * NamedEffectivityUsage connection from the instance connection to each change of its
 * UnifiedEffectivity.EffImpactingCriteria (created as the User Agent, as for ER instances).
 */
public class ConfigUnifiedEffectivitiesDependencies {

    private static final String LOGGER = "ConfigExpressionModeler";
    private static final String NAMED_EFFECTIVITY_USAGE = PropertyUtil.getSchemaProperty("relationship_NamedEffectivityUsage");
    private static final String EFFECTIVITY_USAGE_INDEX = PropertyUtil.getSchemaProperty("attribute_EffectivityUsageIndex");

    public ConfigUnifiedEffectivitiesDependencies() {
    }

    /**
     * For each instance, removes the dependencies to changes that are no longer impacting criteria and
     * creates the missing ones. The stored impacting criteria are read back, so the criteria map of the
     * save is not needed here.
     */
    public void manageImpactingDependencies(Context context, StringList instancePIDs, ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "manageImpactingDependencies");
        if (instancePIDs == null || instancePIDs.isEmpty()) {
            ConfigTrace.TraceOut(LOGGER);
            return;
        }
        String dependencies = "frommid[" + NAMED_EFFECTIVITY_USAGE + "].physicalid";
        String targets = "frommid[" + NAMED_EFFECTIVITY_USAGE + "].to.physicalid";
        String impacting = "attribute[UnifiedEffectivity.EffImpactingCriteria]";
        List<String> toDelete = new ArrayList<>();
        for (Object o : Relationship.getSelectRelationshipData(context, instancePIDs.toArray(new String[0]), StringList.create("physicalid", "interface[UnifiedEffectivity]", impacting, dependencies, targets))) {
            RelationshipWithSelect row = (RelationshipWithSelect) o;
            String instancePID = row.getSelectData("physicalid");
            if (instancePID == null || instancePID.isEmpty()) continue;
            List<String> changes = "TRUE".equalsIgnoreCase(row.getSelectData("interface[UnifiedEffectivity]"))
                    ? ConfigUnifiedEffectivitiesCoupleData.split(row.getSelectData(impacting)) : new ArrayList<>();
            StringList existing = row.getSelectDataList(dependencies);
            StringList existingTargets = row.getSelectDataList(targets);
            List<String> kept = new ArrayList<>();
            for (int i = 0; i < existing.size(); i++) {
                String target = i < existingTargets.size() ? existingTargets.get(i) : "";
                if (changes.contains(target) && !kept.contains(target)) kept.add(target);
                else toDelete.add(existing.get(i));
            }
            List<String> toCreate = new ArrayList<>(changes);
            toCreate.removeAll(kept);
            ConfigTrace.Trace(LOGGER, "instance " + instancePID + " impacting criteria " + changes + " dependencies to create " + toCreate);
            if (!toCreate.isEmpty()) {
                ContextUtil.pushContext(context, PropertyUtil.getSchemaProperty(context, "person_UserAgent"), "", "");
                try {
                    for (String change : toCreate) {
                        MqlUtil.mqlCommand(context, "add connection $1 fromrel $2 to $3 $4 $5",
                                new String[] { NAMED_EFFECTIVITY_USAGE, instancePID, change, EFFECTIVITY_USAGE_INDEX, "0" });
                    }
                } finally {
                    ContextUtil.popContext(context);
                }
            }
        }
        if (!toDelete.isEmpty()) {
            ConfigTrace.Trace(LOGGER, "dependencies to delete " + toDelete);
            PropertyUtil.setRPEValue(context, "MX_ALLOW_EFFECTIVITY_USAGE_DELETE", "true", false);
            DomainRelationship.disconnect(context, toDelete.toArray(new String[0]), false);
        }
        ConfigTrace.TraceOut(LOGGER);
    }
}
