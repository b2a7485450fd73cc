package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

public interface IStaticMappingServices {
    void createStaticMapping(Context arg0, String arg1, IConfigurationFilter arg2) throws Exception;
    void deleteStaticMapping(Context arg0, String arg1) throws Exception;
    boolean hasStaticMapping(Context arg0, String arg1) throws Exception;
}
