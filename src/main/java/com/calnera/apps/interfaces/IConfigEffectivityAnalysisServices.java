package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public interface IConfigEffectivityAnalysisServices {
    EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context arg0, Map<String,String> arg1, boolean arg2, boolean arg3, IConfigExpressionServices.CfgExpressionView arg4) throws Exception;
    EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context arg0, Map<String,String> arg1, boolean arg2, boolean arg3, IConfigExpressionServices.CfgExpressionView arg4, EvolutionAxisType arg5) throws Exception;

    class EffectivityConsistencyAnalysis {
        public Collection<String> consistentInstances;
        public boolean hasInconsistency;
        public Map<String,IConfigEffectivityAnalysisServices.Inconsistency> inconsistentInstances;
        public EffectivityConsistencyAnalysis() { }
        public static IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis merge(IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis arg0, IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis arg1) { throw new UnsupportedOperationException(); }
    }

    enum EvolutionAxisType {
        MODEL_VERSION, MANUFACTURING_PLAN
    }

    class Inconsistency {
        public String instancePID;
        public Map<String,Set<String>> modelPIDsToInconsistentOptions;
        public Inconsistency() { }
    }
}
