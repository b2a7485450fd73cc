package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

/** Static mapping of an instance to a Product Configuration. */
public interface IStaticMappingServices {
    void createStaticMapping(Context context, String instancePID, IConfigurationFilter configuration) throws Exception;
    void deleteStaticMapping(Context context, String instancePID) throws Exception;
    boolean hasStaticMapping(Context context, String instancePID) throws Exception;
}
