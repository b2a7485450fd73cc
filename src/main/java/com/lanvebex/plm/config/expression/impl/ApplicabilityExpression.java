package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import matrix.db.Context;

public class ApplicabilityExpression {
    public ApplicabilityExpression(Context arg0, HolderBusExpression arg1) { }
    public IConfigExpressionServices.ChangeRefData generateChangeRefData(Context arg0) { throw new UnsupportedOperationException(); }
    public String getExpressionAndDescription(Context arg0, EnumTypeExpr arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public String getExpressionWithoutPAndOIssues(Context arg0, EnumTypeExpr arg1) { throw new UnsupportedOperationException(); }
    public boolean isApplicabilityReadOnlyForCurrentUser() { throw new UnsupportedOperationException(); }
}
