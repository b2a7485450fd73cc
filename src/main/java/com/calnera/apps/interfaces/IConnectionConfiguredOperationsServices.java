package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.Hashtable;
import matrix.db.Context;

public interface IConnectionConfiguredOperationsServices {
    INavBusConnection EvolveInstance(Context arg0, INavBusConnection arg1, Hashtable<String,Object> arg2) throws Exception;
}
