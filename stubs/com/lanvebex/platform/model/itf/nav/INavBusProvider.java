package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;

public interface INavBusProvider {
    INavBusConnection createNavBusConnection(Context arg0, RelationshipWithSelect arg1) throws Exception;
    INavBusConnection createNavBusConnection(Context arg0, Oxid arg1) throws Exception;
}
