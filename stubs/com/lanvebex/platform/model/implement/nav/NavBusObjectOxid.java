/* Stand-in for the platform's NavBusObjectOxid: a business object of the kernel known by its Oxid. */
package com.lanvebex.platform.model.implement.nav;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import matrix.db.Context;

public class NavBusObjectOxid implements IOxIdentifiable {
    private final Oxid oxid;

    public NavBusObjectOxid(Context context, Oxid oxid) {
        this.oxid = oxid;
    }

    @Override
    public Oxid getOxid() {
        return oxid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NavBusObjectOxid o && oxid.equals(o.oxid);
    }

    @Override
    public int hashCode() {
        return oxid.hashCode();
    }

    @Override
    public String toString() {
        return oxid.toString();
    }
}
