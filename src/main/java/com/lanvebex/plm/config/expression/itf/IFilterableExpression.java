/*
 * Operations on one instance's effectivity: applying an operand with an operation kind, reading
 * the domains its binary valuates, and replacing its per-domain expressions.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import matrix.db.Context;

/** The effectivity of one instance. */
public interface IFilterableExpression {
    void applyOperation(Context context, IFilterableExpression.CfgOperationType operationType, IConfigOperand operand) throws Exception;
    IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary(Context context) throws Exception;
    boolean setExpressions(Context context, IConfigExpressionServices.CfgExpressionDomain[] expressions) throws Exception;

    enum CfgOperationType {
        /**
         * The operation kinds recorded in CfgOperation entries of an operation history.
         */
        Cfg_ADD, Cfg_CUT, Cfg_EXTEND
    }
}
