package com.calnera.apps.UnifiedEffectivities;

import com.lanvebex.plm.config.filterable.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactoryImpl;
import matrix.db.Context;

/** Entry point to the lists of instances whose effectivities are on unified (xRevision) storage. */
public abstract class ConfigUnifiedEffectivitiesFactory implements IConfigUnifiedEffectivitiesFactory {

    public static ConfigUnifiedEffectivitiesFactory getConfigUnifiedEffectivitiesFactory(Context context) {
        return new ConfigUnifiedEffectivitiesFactoryImpl();
    }
}
