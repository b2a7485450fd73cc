package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public class ConfigEffectivityMasterExpressionImpl implements IFilterableExpression, IConfigPrivateExpression {
    public ConfigEffectivityMasterExpressionImpl(Context arg0, String arg1, IConfigPrivateExpression arg2) { }
    public ConfigEffectivityMasterExpressionImpl(Context arg0, IConfigExpressionServices.ExpressionCfgData arg1, String arg2, List<String> arg3, Map<String,IConfigOperand> arg4) { }
    public ConfigEffectivityMasterExpressionImpl(Context arg0, IConfigExpressionServices.ExpressionCfgData arg1, String arg2, List<String> arg3, Map<String,IConfigOperand> arg4, boolean arg5, boolean arg6) { }
    public IConfigExpressionServices.ExpressionCfgData getBinaries(Context arg0) { throw new UnsupportedOperationException(); }
    public void setDisplayIdentifiers(String arg0) { }
    public void setInstWithoutEff(boolean arg0) { }
    public void setInstancePID(String arg0) { }
    public void setParentReferenceOfInstance(IConfiguredEntity arg0) { }
    public void setServices(IConfigExpressionServices arg0, IConfigExpressionOperationServices arg1, IConfigExpressionAnalysisServices arg2) { }
    public void updateBinaries(IConfigExpressionServices.ExpressionCfgData arg0) { }
    public void updateExpressionContextData(Context arg0, IConfigExpressionServices.ExpressionContext arg1, IConfigOperand arg2) { }
    public void applyOperation(Context arg0, IFilterableExpression.CfgOperationType arg1, IConfigOperand arg2) throws Exception { }
    public IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public boolean setExpressions(Context arg0, IConfigExpressionServices.CfgExpressionDomain[] arg1) throws Exception { throw new UnsupportedOperationException(); }
    public List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context arg0, IConfigExpressionServices.ExpressionContext arg1) throws Exception { throw new UnsupportedOperationException(); }
    public IConfigExpressionServices.ExpressionContext getPartialExpressionContext(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public List getSourceOperationsStack(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public boolean unsetDomains(Context arg0, IConfigExpressionServices.CfgDomain[] arg1) throws Exception { throw new UnsupportedOperationException(); }
}
