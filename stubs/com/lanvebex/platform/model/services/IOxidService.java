package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.Oxid;
import matrix.db.Context;

public interface IOxidService {
    Oxid getOxidFromPid(Context arg0, String arg1) throws Exception;
}
