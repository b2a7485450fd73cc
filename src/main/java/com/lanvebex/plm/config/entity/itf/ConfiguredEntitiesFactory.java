package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

public class ConfiguredEntitiesFactory {
    public static ConfiguredEntitiesFactory getConfiguredEntitiesFactory(Context arg0) { throw new UnsupportedOperationException(); }
    public IConfiguredEntity CreateConfiguredEntity(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
}
