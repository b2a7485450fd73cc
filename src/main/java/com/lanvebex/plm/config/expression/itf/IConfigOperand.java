package com.lanvebex.plm.config.expression.itf;

import java.util.List;
import matrix.db.Context;

public interface IConfigOperand {
    void checkIfOperationIsValid(Context arg0, List<String> arg1, List<String> arg2) throws Exception;
    void checkIfOperationIsValid2D(Context arg0, List<List<IConfigOperand>> arg1, List<List<Boolean>> arg2) throws Exception;
    boolean doesExpressionUseFrozenCriteria(Context arg0) throws Exception;
    IMasterExpression getExpression(Context arg0) throws Exception;
    Object getName(Context arg0) throws Exception;
    String getPhysicalid(Context arg0) throws Exception;
}
