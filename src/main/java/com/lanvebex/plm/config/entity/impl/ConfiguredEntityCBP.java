package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import matrix.db.Context;

/**
 * The parent reference of ER instances, as the ER list reader knows it: its configuration context is
 * that of its instances, its criteria are those of the ConfiguredReference interface. Its structure is CBP,
 * not IRPC.
 */
public class ConfiguredEntityCBP extends ConfiguredEntityVPLM {

    public ConfiguredEntityCBP(Context context, String pid, String id, String type, String revision, String name, String externalId,
            String hasConfigContext, String configuredReferenceItf, String refEffectivityKind) {
        super(context, pid, id, type, revision, name, externalId, refEffectivityKind, hasConfigContext, null, null, null, null,
                configuredReferenceItf, refEffectivityKind);
    }

    @Override
    public IConfiguredEntity.StructureType getStructureType() {
        return IConfiguredEntity.StructureType.CBP;
    }
}
