/* Stand-in for the platform's PathHolder: the elements (objects or connections) of one path to create. */
package com.lanvebex.platform.model;

import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import java.util.ArrayList;
import java.util.List;

public class PathHolder {
    private final List<String> elementPids = new ArrayList<>();

    /** A path of one element. */
    public PathHolder(String physicalid) {
        elementPids.add(physicalid);
    }

    /** A path through the elements, each an IOxIdentifiable (NavBusObjectOxid, NavBusConnectionOxid), an Oxid or a physicalid. */
    public PathHolder(List elements) {
        for (Object e : elements) {
            if (e instanceof IOxIdentifiable i) elementPids.add(i.getOxid().getPhysicalid());
            else if (e instanceof Oxid o) elementPids.add(o.getPhysicalid());
            else elementPids.add(String.valueOf(e));
        }
    }

    public List<String> getElementPids() {
        return elementPids;
    }
}
