package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import matrix.db.Context;

public interface IMasterExpression {
    List<String> getAttachedModels(Context arg0) throws Exception;
    String getExpression(Context arg0, EnumTypeExpr arg1) throws Exception;
    String getExpression(Context arg0, IConfigExpressionServices.CfgDomain arg1, EnumTypeExpr arg2) throws Exception;
    String getExpressionAndDescription(Context arg0, EnumTypeExpr arg1, boolean arg2) throws Exception;
    IConfigExpressionServices.ExpressionContext getExpressionContext(Context arg0) throws Exception;
}
