package com.lanvebex.enovia.authoringcontext.modeler;

import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.enums.DictionaryElementType;
import java.util.List;
import matrix.db.Context;

public class LightAuthoringContext implements IConfigOperand {
    public LightAuthoringContext(Context arg0, String arg1, DictionaryElementType arg2) { }
    public void checkIfOperationIsValid(Context arg0, List<String> arg1, List<String> arg2) throws Exception { }
    public void checkIfOperationIsValid2D(Context arg0, List<List<IConfigOperand>> arg1, List<List<Boolean>> arg2) throws Exception { }
    public boolean doesExpressionUseFrozenCriteria(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public IMasterExpression getExpression(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public Object getName(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public String getPhysicalid(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
}
