/*
 * Implements the connection evolve-instance service as a stub whose single method never evolves
 * anything and fails on every call.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.interfaces.IConnectionConfiguredOperationsServices;

import java.util.Hashtable;

import matrix.db.Context;

public class ConnectionConfiguredOperationsServicesImpl implements IConnectionConfiguredOperationsServices {

	@Override
	public INavBusConnection EvolveInstance(Context context,INavBusConnection connection, Hashtable<String, Object> previousRevisionContent) throws ConfigObjectNeedsPhysicalOperation, ConfigInvalidOperationException,Exception {
		// Every call throws a plain Exception naming IConfiguredOperationsServices as the API to
		// use; the connection and previousRevisionContent arguments are never read.
		throw new Exception("API deprecated. Do not use this API but use the one in: IConfiguredOperationsServices");
	}

}
