package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IConfigExpressionAnalysisServices {
    Set<String> computeCompatiblesMV(List<String> arg0, Map<String,String> arg1, List<String> arg2) throws Exception;
    String[] getModelPIDsValuatedInExpression(String arg0, IConfigExpressionServices.CfgExpressionView arg1) throws Exception;
    boolean isEffectivityValidOnDomain(IConfigExpressionServices.CfgDomain arg0, String arg1, IConfigExpressionServices.CfgExpressionView arg2) throws Exception;
    boolean isEqual(String arg0, String arg1, IConfigExpressionServices.CfgExpressionView arg2, IConfigExpressionServices.CfgExpressionView arg3) throws Exception;
    boolean isEqualOnDomain(IConfigExpressionServices.CfgDomain arg0, String arg1, String arg2, IConfigExpressionServices.CfgExpressionView arg3, IConfigExpressionServices.CfgExpressionView arg4) throws Exception;
    Collection<Boolean> isEvolutionExpressionsIncludingByModel(String arg0, String[] arg1, String arg2, IConfigExpressionServices.CfgExpressionView arg3) throws Exception;
    IConfigExpressionAnalysisServices.CfgInclusionResult isFilterIncludedIn(String arg0, Map<String,String> arg1, Map<String,IConfigExpressionAnalysisServices.CfgInclusion> arg2) throws Exception;
    boolean isIntersect(String arg0, String arg1, IConfigExpressionServices.CfgExpressionView arg2, IConfigExpressionServices.CfgExpressionView arg3) throws Exception;
    Map<String,IConfigExpressionAnalysisServices.CfgResult> isModelVersionABound(String arg0, String arg1, Map<String,String> arg2) throws Exception;

    enum CfgInclusion {
        Cfg_Included
    }

    enum CfgInclusionResult {
        CfgInclusion_Success
    }

    enum CfgResult {
        CFG_TRUE
    }
}
