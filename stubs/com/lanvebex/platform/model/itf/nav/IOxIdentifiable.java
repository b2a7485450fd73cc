/* Stand-in for the platform's IOxIdentifiable: something identified by an Oxid. */
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {
    Oxid getOxid();
}
