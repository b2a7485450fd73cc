package com.lanvebex.plm.config.expression.services.immutability;

import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public class EvolutionEffectivityImmutabilityAnalyzer {
    public EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall arg0) { }
    public boolean canReplaceCurrentEffsByNewOnes(Context arg0, DataBundleForEvolAnalysis arg1) { throw new UnsupportedOperationException(); }
    public Map<String,Boolean> doInstancesContainFrozenCriteria(Context arg0, DataBundleForEvolAnalysis arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public boolean doesAnyInstanceContainFrozenCriteria(Context arg0, DataBundleForEvolAnalysis arg1) { throw new UnsupportedOperationException(); }
    public List<String> getInstancesBreakingImmutability() { throw new UnsupportedOperationException(); }
    public boolean mustRunImmutabilityChecksToDefineEffs(Context arg0) { throw new UnsupportedOperationException(); }

    public enum ContextCall {
        JavaStack, SaveFromCATIA
    }
}
