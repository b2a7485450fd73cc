package com.lanvebex.enovia.authoringcontext.modeler;

import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import java.util.List;
import matrix.db.Context;

public class AuthoringContextBO implements IConfigOperand {
    public String getPhysicalid(Context arg0) { throw new UnsupportedOperationException(); }
    public void checkIfOperationIsValid(Context arg0, List<String> arg1, List<String> arg2) throws Exception { }
    public void checkIfOperationIsValid2D(Context arg0, List<List<IConfigOperand>> arg1, List<List<Boolean>> arg2) throws Exception { }
    public boolean doesExpressionUseFrozenCriteria(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public IMasterExpression getExpression(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public Object getName(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
}
