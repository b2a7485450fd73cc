/* Stand-in for the platform's NavBusConnectionOxid: a connection of the kernel known by its Oxid, with its ends. */
package com.lanvebex.platform.model.implement.nav;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import matrix.db.Context;
import matrix.db.Store;

public class NavBusConnectionOxid implements INavBusConnection {
    private final Context context;
    private final Oxid oxid;

    public NavBusConnectionOxid(Context context, Oxid oxid) {
        this.context = context;
        this.oxid = oxid;
    }

    @Override
    public Oxid getOxid() {
        return oxid;
    }

    @Override
    public IOxIdentifiable getFrom() throws Exception {
        return end(Store.get().require(oxid.getPhysicalid()).from);
    }

    @Override
    public IOxIdentifiable getTo() throws Exception {
        return end(Store.get().require(oxid.getPhysicalid()).to);
    }

    private IOxIdentifiable end(Store.Node node) throws Exception {
        Oxid end = Oxid.of(node.pid);
        return node.isBus() ? new NavBusObjectOxid(context, end) : new NavBusConnectionOxid(context, end);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NavBusConnectionOxid o && oxid.equals(o.oxid);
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
