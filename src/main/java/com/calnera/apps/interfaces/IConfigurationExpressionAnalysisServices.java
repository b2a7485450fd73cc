package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/** Analyses of the evolution expressions of changes and of where model versions are used. */
public interface IConfigurationExpressionAnalysisServices {

    CfgEvolutionExpressionBoundsInfos getevolutionExpressionBoundAnalysis(Context context, String[] changePIDs, boolean withRange) throws Exception;

    CfgEvolutionExpressionBoundsInfos getEvolutionExpressionBoundAnalysis(Context context, Set<String> changePIDs, boolean withRange) throws Exception;

    Set<String> getChangesIntersectingWithFilter(Context context, Map<String, String> changePIDsToExpressions, String filter) throws Exception;

    Map<String, List<ModelVersionUsageResult>> getModelVersionUsageInEffectivities(Context context, Set<String> modelVersionIds, EvolutionCriterionUsage criterionUsage) throws Exception;

    /** How a model version is used by an effectivity: inside its range, as one of its bounds, or either. */
    enum EvolutionCriterionUsage {
        INCLUDED, MENTIONED, BOTH
    }

    /** An instance (from, to, connection) whose effectivity uses a model version. */
    class ModelVersionUsageResult {
        public final String fromPID;
        public final String toPID;
        public final String instancePID;
        public final EvolutionCriterionUsage usage;

        public ModelVersionUsageResult(String fromPID, String toPID, String instancePID, EvolutionCriterionUsage usage) {
            this.fromPID = fromPID;
            this.toPID = toPID;
            this.instancePID = instancePID;
            this.usage = usage;
        }

        @Override
        public String toString() {
            return instancePID + " " + usage;
        }
    }

    /** One end of an evolution interval: the criterion, its value, and whether the end is included. */
    class CfgBoundElement {
        public final String identifier;
        public final String value;
        public final boolean isIncluded;

        public CfgBoundElement(String identifier, String value, boolean isIncluded) {
            this.identifier = identifier;
            this.value = value;
            this.isIncluded = isIncluded;
        }

        @Override
        public String toString() {
            return value + (isIncluded ? " (included)" : " (excluded)");
        }
    }

    /** An evolution interval of one criterion kind; a null end is open. */
    class CfgBounds {
        public final ConfigurationConstants.Criteria criterion;
        public final CfgBoundElement from;
        public final CfgBoundElement to;

        public CfgBounds(ConfigurationConstants.Criteria criterion, CfgBoundElement from, CfgBoundElement to) {
            this.criterion = criterion;
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return criterion + " [" + from + " .. " + to + "]";
        }
    }

    /** The evolution bounds of one expression, per model, and the errors met per model. */
    class CfgEvolutionExpressionBounds {
        public final Map<String, CfgBounds[]> modelPIDToBounds = new LinkedHashMap<>();
        public final Map<String, String> modelPIDToErrorMessage = new LinkedHashMap<>();

        public void setExpressionForModel(String modelPID, CfgBounds[] bounds) {
            modelPIDToBounds.put(modelPID, bounds);
        }

        public void setErrorMessages(String modelPID, String message) {
            modelPIDToErrorMessage.put(modelPID, message);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            modelPIDToBounds.forEach((model, bounds) -> text.append(model).append(Arrays.toString(bounds)));
            return text + (modelPIDToErrorMessage.isEmpty() ? "" : " errors " + modelPIDToErrorMessage);
        }
    }

    /** The evolution bounds of each change, and the warnings met per change. */
    class CfgEvolutionExpressionBoundsInfos {
        public final Map<String, CfgEvolutionExpressionBounds> changePIDToBounds = new LinkedHashMap<>();
        public final Map<String, String> changePIDToWarningMessage = new LinkedHashMap<>();

        public void setExpressionForEvolution(String changePID, CfgEvolutionExpressionBounds bounds) {
            changePIDToBounds.put(changePID, bounds);
        }

        public void setWarningMessages(String changePID, String message) {
            changePIDToWarningMessage.put(changePID, message);
        }

        @Override
        public String toString() {
            return "bounds " + changePIDToBounds + (changePIDToWarningMessage.isEmpty() ? "" : ", warnings " + changePIDToWarningMessage);
        }
    }
}
