package com.lanvebex.plm.config.expression.itf;

import java.util.List;
import matrix.db.Context;

/**
 * What an effectivity can be operated with: a change action (its expression is an ApplicabilityExpression)
 * or an authoring context (its expression is a ConfigXMLMasterExpression).
 */
public interface IConfigOperand {
    void checkIfOperationIsValid(Context context, List<String> messages, List<String> errors) throws Exception;
    void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> operationStack, List<List<Boolean>> operationStatus) throws Exception;
    boolean doesExpressionUseFrozenCriteria(Context context) throws Exception;
    IMasterExpression getExpression(Context context) throws Exception;
    Object getName(Context context) throws Exception;
    String getPhysicalid(Context context) throws Exception;
}
