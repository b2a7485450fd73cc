/*
 * ConfigXMLMasterExpression implements this interface by returning the same XML for any domain,
 * and IApplicabilityExpression extends it. Attached models feed the dictionary loading of
 * getExpressionContext.
 */
package com.lanvebex.plm.config.expression.itf;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import matrix.db.Context;

/** The expression of an operand, as XML. */
public interface IMasterExpression {
    List<String> getAttachedModels(Context context) throws Exception;
    String getExpression(Context context, EnumTypeExpr type) throws Exception;
    String getExpression(Context context, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr type) throws Exception;
    String getExpressionAndDescription(Context context, EnumTypeExpr type, boolean withoutPAndOIssues) throws Exception;
    IConfigExpressionServices.ExpressionContext getExpressionContext(Context context) throws Exception;
}
