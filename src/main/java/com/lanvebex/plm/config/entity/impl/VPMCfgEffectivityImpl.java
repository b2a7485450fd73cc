package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import matrix.db.Attribute;
import matrix.db.Context;

public class VPMCfgEffectivityImpl {
    public VPMCfgEffectivityImpl(Context arg0, String arg1) { }
    public void createDependencies(Context arg0, IConfigExpressionServices.ExpressionCfgData arg1, String arg2) { }
    public void delete(Context arg0) { }
    public void deleteAllSemanticRelations(Context arg0) { }
    public void generateFullExpressionCfgData(Context arg0, IConfigExpressionServices.ExpressionCfgData arg1, Map<String,IConfigOperand> arg2) { }
    public Attribute getAttribute(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
}
