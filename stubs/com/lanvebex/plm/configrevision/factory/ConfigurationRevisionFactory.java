package com.lanvebex.plm.configrevision.factory;

import com.lanvebex.plm.configrevision.itf.IConfigurationRevision;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionServices;
import matrix.db.Context;

public class ConfigurationRevisionFactory {
    public static ConfigurationRevisionFactory getConfigurationRevisionFactory(Context arg0) { throw new UnsupportedOperationException(); }
    public IConfigurationRevision getConfigurationRevision(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public IConfigurationRevisionServices getConfigurationRevisionServices(Context arg0) { throw new UnsupportedOperationException(); }
}
