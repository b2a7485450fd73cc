package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

public interface IProductConfiguration {
    String getPhysicalId(Context arg0) throws Exception;
}
