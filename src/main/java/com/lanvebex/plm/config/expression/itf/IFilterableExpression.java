package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import matrix.db.Context;

public interface IFilterableExpression {
    void applyOperation(Context arg0, IFilterableExpression.CfgOperationType arg1, IConfigOperand arg2) throws Exception;
    IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary(Context arg0) throws Exception;
    boolean setExpressions(Context arg0, IConfigExpressionServices.CfgExpressionDomain[] arg1) throws Exception;

    enum CfgOperationType {
        Cfg_ADD, Cfg_CUT, Cfg_EXTEND
    }
}
