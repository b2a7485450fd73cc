/*
 * Stand-in for the authoring-context application's business object: an authoring context (type
 * "Authoring Context" in the in-memory kernel) whose attribute "Applicability Expression" holds the
 * effectivity XML of the range the user works under. As an operand its expression is that XML.
 */
package com.lanvebex.enovia.authoringcontext.modeler;

import com.lanvebex.plm.config.expression.impl.ConfigXMLMasterExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class AuthoringContextBO implements IConfigOperand {
    static final String TYPE_AUTHORING_CONTEXT = "Authoring Context";
    static final String ATTRIBUTE_EXPRESSION = "Applicability Expression";
    private static final StringList FROZEN_FILTERS = StringList.create("attribute[CfgPreComputedInformation.Frozen Model Version FCB]",
            "attribute[CfgPreComputedInformation.Frozen Manufacturing Plan FCB]", "attribute[CfgPreComputedInformation.Frozen Unit FCB]");

    private final String physicalid;

    AuthoringContextBO(String physicalid) {
        this.physicalid = physicalid;
    }

    public String getPhysicalid(Context context) {
        return physicalid;
    }

    public Object getName(Context context) throws MatrixException {
        return new BusinessObject(physicalid).select(context, "name");
    }

    public IMasterExpression getExpression(Context context) throws MatrixException {
        return new ConfigXMLMasterExpression(new BusinessObject(physicalid).select(context, "attribute[" + ATTRIBUTE_EXPRESSION + "]"));
    }

    public boolean doesExpressionUseFrozenCriteria(Context context) throws Exception {
        return usesFrozenCriteria(context, physicalid, getExpression(context));
    }

    /** An authoring context sets no rule on the change history of the instances. */
    public void checkIfOperationIsValid(Context context, List<String> messages, List<String> errors) {
    }

    /** An authoring context sets no rule on the change history of the instances. */
    public void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> operationStack, List<List<Boolean>> operationStatus) {
    }

    /** Whether a work-under expression uses frozen criteria of the models it names. */
    static boolean usesFrozenCriteria(Context context, String operandPID, IMasterExpression expression) throws Exception {
        String xml = expression.getExpression(context, EnumTypeExpr.TypeXML);
        List<String> models = expression.getAttachedModels(context);
        if (xml.isEmpty() || models.isEmpty()) return false;
        String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);
        IConfigExpressionServices services = ConfigServicesToolbox.getExpressionServices(context, xsdPath);
        Map<String, CfgEffectivityToSet> toCompile = new HashMap<>();
        toCompile.put(operandPID, CfgEffectivityToSet.set(null, new CfgExpressionDomain[] { CfgExpressionDomain.set(xml, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) }));
        String compiledForm = ((ExpressionCfgData) services.setByListEffectivityExpressionData(expression.getExpressionContext(context), toCompile, false)
                .get(operandPID)).exprCompiledForm;
        return constrainsEvolutionInAFrozenFilter(context, models, compiledForm);
    }

    /**
     * Whether the compiled form constrains the evolution domain and intersects one of the frozen filters (Model
     * Versions, Manufacturing Plans, Units) of the models.
     */
    public static boolean constrainsEvolutionInAFrozenFilter(Context context, List<String> models, String compiledForm) throws Exception {
        String xsdPath = ConfigExpressionXMLServices.getXSDPath(context);
        if (models.isEmpty() || !Arrays.asList(ConfigServicesToolbox.getExpressionServices(context, xsdPath).getValuatedDomainsFromBinary(compiledForm))
                .contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)) {
            return false;
        }
        IConfigExpressionAnalysisServices analysis = ConfigServicesToolbox.getExpressionAnalysisServices(xsdPath);
        for (BusinessObjectWithSelect model : BusinessObject.getSelectBusinessObjectData(context, models.toArray(new String[0]), FROZEN_FILTERS)) {
            for (String frozenFilter : FROZEN_FILTERS) {
                String filter = model.getSelectData(frozenFilter);
                if (!filter.isEmpty() && analysis.isIntersect(filter, compiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                    return true;
                }
            }
        }
        return false;
    }
}
