package com.lanvebex.plm.config.expression.itf;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class ConfigExpressionFactory {
    public static IApplicabilityExpression initApplicabilityExpression(Context arg0, BusinessObject arg1) { throw new UnsupportedOperationException(); }
}
