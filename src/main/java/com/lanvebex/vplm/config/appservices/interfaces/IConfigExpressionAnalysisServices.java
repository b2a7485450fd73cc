/*
 * Contract of analysis questions on compiled forms: equality and intersection of two forms,
 * inclusion of a filter, validity on a domain, evolution bounds and the models a form valuates.
 * Checks on two forms take one view per form, so each side may be read in its own view.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IConfigExpressionAnalysisServices {
    Set<String> computeCompatiblesMV(List<String> instanceForms, Map<String,String> allocationForms, List<String> filterForms) throws Exception;
    String[] getModelPIDsValuatedInExpression(String compiledForm, IConfigExpressionServices.CfgExpressionView view) throws Exception;
    /**
     * The evolution intervals of a compiled form per model PID and criterion kind (onlyModelVersions: model versions and
     * xRevisions only); null when it constrains no evolution criterion. A model whose evolution is empty gets a message.
     */
    IConfigExpressionServices.CfgEvolutionBounds getEvolutionBounds(IConfigExpressionServices.ExpressionContext ctx, String compiledForm, boolean onlyModelVersions) throws Exception;
    boolean isEffectivityValidOnDomain(IConfigExpressionServices.CfgDomain domain, String compiledForm, IConfigExpressionServices.CfgExpressionView view) throws Exception;
    boolean isEqual(String first, String second, IConfigExpressionServices.CfgExpressionView firstView, IConfigExpressionServices.CfgExpressionView secondView) throws Exception;
    boolean isEqualOnDomain(IConfigExpressionServices.CfgDomain domain, String first, String second, IConfigExpressionServices.CfgExpressionView firstView, IConfigExpressionServices.CfgExpressionView secondView) throws Exception;
    Collection<Boolean> isEvolutionExpressionsIncludingByModel(String optionForm, String[] instanceForms, String modelPID, IConfigExpressionServices.CfgExpressionView view) throws Exception;
    /**
     * CfgInclusionResult has the single constant CfgInclusion_Success, so the returned value
     * carries no answer. Answers per key come back through inclusionOut, as Cfg_Included or
     * Cfg_NotIncluded.
     */
    IConfigExpressionAnalysisServices.CfgInclusionResult isFilterIncludedIn(String filterForm, Map<String,String> forms, Map<String,IConfigExpressionAnalysisServices.CfgInclusion> inclusionOut) throws Exception;
    boolean isIntersect(String first, String second, IConfigExpressionServices.CfgExpressionView firstView, IConfigExpressionServices.CfgExpressionView secondView) throws Exception;
    /**
     * Each answer per key is CFG_TRUE or CFG_FALSE, the two constants of CfgResult.
     */
    Map<String,IConfigExpressionAnalysisServices.CfgResult> isModelVersionABound(String modelPID, String nodeIndex, Map<String,String> forms) throws Exception;

    enum CfgInclusion {
        Cfg_Included, Cfg_NotIncluded
    }

    enum CfgInclusionResult {
        CfgInclusion_Success
    }

    enum CfgResult {
        CFG_TRUE, CFG_FALSE
    }
}
