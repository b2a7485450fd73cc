package com.lanvebex.plm.config.expression.storage;

import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigNavListOfERInstanceData {
    public Map<String,IConfigOperand> configOperands;
    public IConfigExpressionServices.ExpressionCfgData expressionData;
    public StringList instanceConfigContextModelVersions;
    public StringList instanceConfigContexts;
    public String instanceEffCompiledForm;
    public String instanceEffCriteriaDictionary;
    public String instanceEffExpressionBinary;
    public String instanceEffImpactingCriteria;
    public String instanceEffOrderedCriteria;
    public String instanceEffectivityExpression;
    public String instanceEffectivityIndexes;
    public String instanceEffectivityTypes;
    public String instanceExternalID;
    public String instanceHasConfigEffectivity;
    public String instanceID;
    public StringList instanceNamedEffectivities;
    public String instancePID;
    public String instanceType;
    public boolean isOrderedCriteriaInModelOrder;
    public String referenceCfgItf;
    public String referenceEffKind;
    public String referenceID;
    public String referenceName;
    public String referencePID;
    public String referenceRevision;
    public String referenceType;
    public ConfigNavListOfERInstanceData() { }
    public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData(Context arg0) { throw new UnsupportedOperationException(); }
    public void replaceSourceCAByTargetCA(String arg0, String arg1) { }
    public Map<String,IConfigOperand> retrieveChanges(Context arg0, Map<String,IConfigOperand> arg1) { throw new UnsupportedOperationException(); }
}
