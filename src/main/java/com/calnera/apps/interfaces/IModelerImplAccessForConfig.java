package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.Set;
import matrix.db.Context;

/** Access to the implementations a modeler offers the configured operations for its instances. */
public interface IModelerImplAccessForConfig {

    /** Whether this modeler handles all these instances. */
    boolean isSupporting(Context context, Set<INavBusConnection> connections);

    /** The modeler's implementation of the service for this instance. */
    Object getModelerImplementation(Context context, INavBusConnection connection, Class<IDuplicationServiceForConfiguredOperations> service) throws Exception;
}
