package com.calnera.apps.interfaces;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public interface IConfigurationExpressionAnalysisServices {
    CfgEvolutionExpressionBoundsInfos getevolutionExpressionBoundAnalysis(Context arg0, String[] arg1, boolean arg2) throws Exception;
    CfgEvolutionExpressionBoundsInfos getEvolutionExpressionBoundAnalysis(Context arg0, Set<String> arg1, boolean arg2) throws Exception;
    Map<String,List<ModelVersionUsageResult>> getModelVersionUsageInEffectivities(Context arg0, Set<String> arg1, EvolutionCriterionUsage arg2) throws Exception;

    class CfgBoundElement {
        public CfgBoundElement(String arg0, String arg1, boolean arg2) { }
    }

    class CfgBounds {
        public CfgBounds(ConfigurationConstants.Criteria arg0, IConfigurationExpressionAnalysisServices.CfgBoundElement arg1, IConfigurationExpressionAnalysisServices.CfgBoundElement arg2) { }
    }

    class CfgEvolutionExpressionBounds {
        public CfgEvolutionExpressionBounds() { }
        public void setErrorMessages(String arg0, String arg1) { }
        public void setExpressionForModel(String arg0, IConfigurationExpressionAnalysisServices.CfgBounds[] arg1) { }
    }

    class CfgEvolutionExpressionBoundsInfos {
        public CfgEvolutionExpressionBoundsInfos() { }
        public void setExpressionForEvolution(String arg0, IConfigurationExpressionAnalysisServices.CfgEvolutionExpressionBounds arg1) { }
        public void setWarningMessages(String arg0, String arg1) { }
    }

    enum EvolutionCriterionUsage {
        INCLUDED, BOTH, MENTIONED
    }

    class ModelVersionUsageResult {
        public ModelVersionUsageResult(String arg0, String arg1, String arg2, IConfigurationExpressionAnalysisServices.EvolutionCriterionUsage arg3) { }
    }
}
