package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.SRHolder;
import matrix.db.Context;

public interface ISRService {
    void createSR(Context arg0, Oxid arg1, SRHolder arg2) throws Exception;
    void deleteSR(Context arg0, Oxid arg1) throws Exception;
}
