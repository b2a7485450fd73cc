package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.plm.config.entity.impl.ConfiguredEntitiesFactoryImpl;
import matrix.db.Context;

/** Builds the configured entity of a reference, read from the database. */
public abstract class ConfiguredEntitiesFactory {

    public static ConfiguredEntitiesFactory getConfiguredEntitiesFactory(Context context) {
        return new ConfiguredEntitiesFactoryImpl();
    }

    /** The configured entity of the reference with this physicalid or id, or null when no such object exists. */
    public abstract IConfiguredEntity CreateConfiguredEntity(Context context, String referenceId) throws Exception;
}
