package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.Set;
import matrix.db.Context;

public interface IModelerImplAccessForConfig {
    Object getModelerImplementation(Context arg0, INavBusConnection arg1, Class<IDuplicationServiceForConfiguredOperations> arg2) throws Exception;
    boolean isSupporting(Context arg0, Set<INavBusConnection> arg1);
}
