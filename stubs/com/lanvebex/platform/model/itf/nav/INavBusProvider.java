/* Stand-in for the platform's INavBusProvider: makes navigable connections of the kernel. */
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;

public interface INavBusProvider {
    INavBusConnection createNavBusConnection(Context context, RelationshipWithSelect relationship) throws Exception;

    INavBusConnection createNavBusConnection(Context context, Oxid oxid) throws Exception;
}
