package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import matrix.db.BusinessObject;
import matrix.db.Context;

public class ChangeActionFactory implements IChangeActionServices {
    public static ChangeActionFactory CreateChangeActionFactory() { throw new UnsupportedOperationException(); }
    public IChangeAction retrieveChangeActionFromDatabase(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public void checkIfConfiguredOperationAllowedOnObjectForChange(Context arg0, BusinessObject arg1) throws Exception { }
}
