package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import matrix.db.BusinessObject;
import matrix.db.Context;

/** Builds expression objects for the objects that hold them. */
public class ConfigExpressionFactory {

    /** The applicability of a change (action or order); null when the change has none. */
    public static IApplicabilityExpression initApplicabilityExpression(Context context, BusinessObject change) throws Exception {
        ApplicabilityExpression applicability = new ApplicabilityExpression(context, new HolderBusExpression(context, change.getObjectId()));
        return applicability.getExpressionWithoutPAndOIssues(context, EnumTypeExpr.TypeXML).isEmpty() ? null : applicability;
    }
}
