package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

/** A Product Configuration (an object of type "Product Configuration"). */
public interface IProductConfiguration {
    String getPhysicalId(Context context) throws Exception;
}
