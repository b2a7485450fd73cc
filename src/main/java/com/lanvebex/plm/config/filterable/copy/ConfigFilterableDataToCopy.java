/*
 * Mutable record pairing one source instance with one target instance and their physical ids;
 * authorizationToCopy starts true until a check vetoes the pair.
 */
package com.lanvebex.plm.config.filterable.copy;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;

public class ConfigFilterableDataToCopy {

	public INavBusConnection sourceInstance = null;
	public String sourceInstancePID = null;
	public INavBusConnection targetInstance = null;
	public String targetInstancePID = null;	
	public boolean authorizationToCopy = true;

	public ConfigFilterableDataToCopy() {
	}
}
