package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public interface IDuplicationServiceForConfiguredOperations {
    Map<INavBusConnection,INavBusConnection> duplicateInstanceList(Context arg0, Set<INavBusConnection> arg1, Hashtable<String,Object> arg2) throws Exception;
}
