package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import matrix.db.Context;

public class ConfiguredEntitiesFactoryImpl {
    public ConfiguredEntitiesFactoryImpl() { }
    public IConfiguredEntity CreateConfiguredEntity(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
}
