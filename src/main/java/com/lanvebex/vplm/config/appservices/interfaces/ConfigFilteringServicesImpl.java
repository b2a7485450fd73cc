package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.HashMap;
import java.util.Map;

/** Filters are compiled forms without history: a strict filter selects exactly the configurations of the expression. */
class ConfigFilteringServicesImpl implements IConfigFilteringServices {

    @Override
    public Map<String, String> transformToStrictFilter(Map<String, String> forms, Object unused, IConfigExpressionServices.CfgExpressionView view) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> entry : forms.entrySet()) {
            CfgEffectivity eff = CfgEffectivity.decode(entry.getValue());
            out.put(entry.getKey(), CfgEffectivity.encodeFormula(eff.value(), eff.symbols, false));
        }
        return out;
    }

    /** The 150% filter: the strict one without its variant constraints (every option is allowed). */
    @Override
    public String get150FilterFromStrictCompiledBinary(String strictFilter) throws Exception {
        CfgEffectivity eff = CfgEffectivity.decode(strictFilter);
        return CfgEffectivity.encodeFormula(eff.value().evolutionPart(), eff.symbols, false);
    }
}
