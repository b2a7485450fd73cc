/*
 * Declares one operation that evolves a single instance connection, given a table of its previous
 * revision content, and returns the resulting connection.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.Hashtable;
import matrix.db.Context;

/** Deprecated: configured operations on a single connection. */
public interface IConnectionConfiguredOperationsServices {

    INavBusConnection EvolveInstance(Context context, INavBusConnection connection, Hashtable<String, Object> previousRevisionContent) throws Exception;
}
