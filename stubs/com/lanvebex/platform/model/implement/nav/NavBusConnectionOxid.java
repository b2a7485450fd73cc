package com.lanvebex.platform.model.implement.nav;

import com.lanvebex.platform.model.Oxid;
import matrix.db.Context;

public class NavBusConnectionOxid {
    public NavBusConnectionOxid(Context arg0, Oxid arg1) { }
}
