package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/** A modeler's duplication of instances, used when a configured operation splits them. */
public interface IDuplicationServiceForConfiguredOperations {

    /** Duplicates each instance; gives each original its duplicate. */
    Map<INavBusConnection, INavBusConnection> duplicateInstanceList(Context context, Set<INavBusConnection> instances, Hashtable<String, Object> parameters) throws Exception;
}
