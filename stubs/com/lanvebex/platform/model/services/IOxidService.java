/* Stand-in for the platform's identification service: the Oxid of a physicalid. */
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import matrix.db.Context;

public interface IOxidService {
    Oxid getOxidFromPid(Context context, String physicalid) throws Exception;
}
