package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import matrix.db.Context;

public interface IConfigPrivateExpression {
    IConfigExpressionServices.ExpressionCfgData getBinaries(Context arg0) throws Exception;
    List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context arg0) throws Exception;
    List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context arg0, IConfigExpressionServices.ExpressionContext arg1) throws Exception;
    IConfigExpressionServices.ExpressionContext getPartialExpressionContext(Context arg0) throws Exception;
    List getSourceOperationsStack(Context arg0) throws Exception;
    boolean unsetDomains(Context arg0, IConfigExpressionServices.CfgDomain[] arg1) throws Exception;

    class CfgOperation {
        public IConfigOperand operand;
        public IFilterableExpression.CfgOperationType operationType;
        public CfgOperation() { }
    }
}
