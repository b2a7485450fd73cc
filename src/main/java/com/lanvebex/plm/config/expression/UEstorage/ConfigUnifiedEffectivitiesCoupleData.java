package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;

public class ConfigUnifiedEffectivitiesCoupleData {
    public ConfigUnifiedEffectivitiesCoupleData(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) { }
    public IConfigEngineEffectivityServices.ExpressionData getBinaries(ConfigUnifiedEffectivitiesCoupleData.DomainToProcess arg0) { throw new UnsupportedOperationException(); }

    public enum DomainToProcess {
        VariantDomain, EvolutionDomain, BothDomains
    }
}
