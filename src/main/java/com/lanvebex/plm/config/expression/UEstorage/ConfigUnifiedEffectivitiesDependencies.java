package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigUnifiedEffectivitiesDependencies {
    public ConfigUnifiedEffectivitiesDependencies() { }
    public void manageImpactingDependencies(Context arg0, StringList arg1, ConfigPartialLoaderUnifiedEffCriteriaMap arg2) { }
}
