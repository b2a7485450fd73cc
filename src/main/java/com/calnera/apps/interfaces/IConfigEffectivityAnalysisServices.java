/*
 * Declares the consistency analysis of instance effectivities against the filters of their models,
 * along with the result types it returns. An analysis sorts instances into consistent ones and
 * inconsistent ones, and each inconsistent one carries a set of options per model. merge combines
 * two analyses into one.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/** Analysis of the consistency of instance effectivities with the evolution filters of their models. */
public interface IConfigEffectivityAnalysisServices {

    EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context context, Map<String, String> instancePIDsToCompiledForms, boolean compiledFormsProvided,
            boolean requireFullAnalysis, IConfigExpressionServices.CfgExpressionView view) throws Exception;

    /**
     * Adds an evolution axis to the overload above: the filters of either model versions or
     * manufacturing plans.
     */
    EffectivityConsistencyAnalysis performEffConsistencyAnalysis(Context context, Map<String, String> instancePIDsToCompiledForms, boolean compiledFormsProvided,
            boolean requireFullAnalysis, IConfigExpressionServices.CfgExpressionView view, EvolutionAxisType evolutionAxis) throws Exception;

    /** The evolution axis whose filters the effectivities are checked against. */
    enum EvolutionAxisType {
        MODEL_VERSION, MANUFACTURING_PLAN
    }

    /** An inconsistent instance: per model, the options its effectivity uses outside the filters. */
    class Inconsistency {
        public String instancePID;
        /**
         * Maps each model id to the options found inconsistent for it, and starts empty.
         */
        public Map<String, Set<String>> modelPIDsToInconsistentOptions = new HashMap<>();

        @Override
        public String toString() {
            return instancePID + " " + modelPIDsToInconsistentOptions;
        }
    }

    /** The outcome of an analysis. */
    class EffectivityConsistencyAnalysis {
        public boolean hasInconsistency;
        public Collection<String> consistentInstances = new ArrayList<>();
        public Map<String, Inconsistency> inconsistentInstances = new HashMap<>();

        /** Both analyses in one: an instance inconsistent in either is inconsistent. */
        public static EffectivityConsistencyAnalysis merge(EffectivityConsistencyAnalysis first, EffectivityConsistencyAnalysis second) {
            EffectivityConsistencyAnalysis merged = new EffectivityConsistencyAnalysis();
            // The flag is ORed from the inputs' flags rather than recomputed from the merged maps.
            merged.hasInconsistency = first.hasInconsistency || second.hasInconsistency;
            for (EffectivityConsistencyAnalysis analysis : List.of(first, second)) {
                for (Inconsistency inconsistency : analysis.inconsistentInstances.values()) {
                    // Entries are keyed by each Inconsistency's instancePID field, not by its map
                    // key, and an instance seen in both analyses shares one target that is created
                    // empty the first time.
                    Inconsistency target = merged.inconsistentInstances.computeIfAbsent(inconsistency.instancePID, pid -> {
                        Inconsistency i = new Inconsistency();
                        i.instancePID = pid;
                        return i;
                    });
                    // Option sets are unioned per model; for example, M1→{Red} in the first and
                    // M1→{Blue}, M2→{Red} in the second give M1→{Red, Blue}, M2→{Red}.
                    inconsistency.modelPIDsToInconsistentOptions.forEach((model, options) -> target.modelPIDsToInconsistentOptions.computeIfAbsent(model, m -> new HashSet<>()).addAll(options));
                }
            }
            Set<String> consistent = new HashSet<>(first.consistentInstances);
            consistent.addAll(second.consistentInstances);
            // Inconsistency in either analysis wins; for example, consistent {A,B} and {B,C} with
            // B inconsistent in one of them leave {A,C}, and duplicates collapse in the set.
            consistent.removeAll(merged.inconsistentInstances.keySet());
            // Since they pass through a HashSet, the merged consistent instances do not keep the
            // inputs' order.
            merged.consistentInstances.addAll(consistent);
            return merged;
        }

        @Override
        public String toString() {
            return "hasInconsistency=" + hasInconsistency + ", consistent=" + consistentInstances + ", inconsistent=" + inconsistentInstances.values();
        }
    }
}
