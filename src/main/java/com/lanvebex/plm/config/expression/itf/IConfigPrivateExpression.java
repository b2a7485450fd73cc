package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import matrix.db.Context;

/** The effectivity of one instance, as the modeler sees it: binaries, operation history, partial context. */
public interface IConfigPrivateExpression {
    IConfigExpressionServices.ExpressionCfgData getBinaries(Context context) throws Exception;
    List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context context) throws Exception;
    List<List<IConfigPrivateExpression.CfgOperation>> getOperationsStack(Context context, IConfigExpressionServices.ExpressionContext expressionContext) throws Exception;
    IConfigExpressionServices.ExpressionContext getPartialExpressionContext(Context context) throws Exception;
    List getSourceOperationsStack(Context context) throws Exception;
    boolean unsetDomains(Context context, IConfigExpressionServices.CfgDomain[] domains) throws Exception;

    /** One operation of the history: a change and what was done with it. */
    class CfgOperation {
        public IConfigOperand operand;
        public IFilterableExpression.CfgOperationType operationType;
        public CfgOperation() { }
    }
}
