/*
 * Builds a configured entity for a reference id. One kernel select fetches fourteen values, and a
 * missing physicalid gives null. The type chooses between ConfiguredEntityVPLM, which gets all
 * fourteen values, and ConfiguredEntityCBP, which gets nine. An entity with no context flag but
 * with attached models is then marked as having a configuration context. Trace in and trace out
 * calls bracket both return paths.
 */
package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/** Reads a reference and builds its configured entity (the same data the list readers select). */
public class ConfiguredEntitiesFactoryImpl extends ConfiguredEntitiesFactory {

    public ConfiguredEntitiesFactoryImpl() {
    }

    @Override
    public IConfiguredEntity CreateConfiguredEntity(Context context, String referenceId) throws Exception {
        ConfigTrace.TraceIn("ConfigExpressionModeler", "CreateConfiguredEntity");
        // The order of these selects is the index order used below: 0 physicalid, 1 id, 2 type,
        // and so on up to 13 for the reference effectivity kind, so inserting or moving one shifts
        // every constructor argument after it.
        StringList selects = StringList.create("physicalid", "id", "type", "revision", "attribute[PLMEntity.V_Name]",
                "attribute[PLMEntity.PLM_ExternalID]", "attribute[PLMReference.V_EffectivityKind]", "attribute[PLMReference.V_hasConfigContext]",
                "attribute[PLMEntity.V_usage]", "interface[XCADExtension]", "attribute[PLMCoreReference.V_ChangeHistory]",
                "attribute[PLMReference.V_AuthorityControl]", "interface[ConfiguredReference]", "attribute[ConfiguredReference.V_RefEffectivityKind]");
        // Only one id is asked for, so the row is element 0.
        BusinessObjectWithSelect row = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context, new String[] { referenceId }, selects).getElement(0);
        String pid = row.getSelectData("physicalid");
        // A null or empty physicalid means there is no such object; callers get null rather than
        // an exception.
        if (pid == null || pid.isEmpty()) {
            ConfigTrace.Trace("ConfigExpressionModeler", "No object with id " + referenceId);
            ConfigTrace.TraceOut("ConfigExpressionModeler");
            return null;
        }
        String[] values = new String[selects.size()];
        for (int i = 0; i < values.length; i++) {
            // The CBP branch uses indices 0 to 5, 7, 12 and 13, leaving out the effectivity kind,
            // usage, XCAD interface, change history and authority control.
            values[i] = row.getSelectData(selects.get(i));
        }
        // a reference that is not a VPM reference is the parent of ER instances: it holds no IRPC structure
        ConfiguredEntityVPLM entity = ConfigInfraDicoAccess.isKindOfType(context, values[2], "PLMReference")
                ? new ConfiguredEntityVPLM(context, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8],
                        values[9], values[10], values[11], values[12], values[13])
                : new ConfiguredEntityCBP(context, values[0], values[1], values[2], values[3], values[4], values[5], values[7], values[12], values[13]);
        // the new schema has no context flag: attached models are the configuration context
        if (!entity.hasConfigurationContext() && !entity.getAttachedModels(context).isEmpty()) {
            entity.setHasConfigurationContext();
        }
        ConfigTrace.TraceOut("ConfigExpressionModeler");
        return entity;
    }
}
