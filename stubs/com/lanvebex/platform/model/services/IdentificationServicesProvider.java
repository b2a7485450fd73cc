/* Stand-in for the platform's IdentificationServicesProvider: identification over the in-memory kernel. */
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;

public class IdentificationServicesProvider {
    /** The Oxid (physicalid, type, kind) the kernel has for a physicalid; an exception when there is none. */
    public static IOxidService getOxidService() {
        return (context, physicalid) -> Oxid.of(physicalid);
    }
}
