package com.lanvebex.enovia.changeaction.interfaces;

import matrix.db.BusinessObject;
import matrix.db.Context;

public interface IChangeActionServices {
    void checkIfConfiguredOperationAllowedOnObjectForChange(Context arg0, BusinessObject arg1) throws Exception;
    IChangeAction retrieveChangeActionFromDatabase(Context arg0, String arg1) throws Exception;
}
