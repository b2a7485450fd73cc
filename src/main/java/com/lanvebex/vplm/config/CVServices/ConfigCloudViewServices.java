package com.lanvebex.vplm.config.CVServices;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigCloudViewServices {
    public ConfigCloudViewServices() { }
    public ConfigCloudViewConfiguredStructure buildConfiguredStructure(Context arg0, ArrayList<String> arg1, ArrayList<String> arg2) { throw new UnsupportedOperationException(); }
    public List<Object> getChangeRefData(Context arg0, IConfigExpressionServices.ExpressionCfgData[] arg1) { throw new UnsupportedOperationException(); }
    public Map<String,String> getExpressionsForInstancesFromCfgRevPID(Context arg0, String arg1, String arg2) { throw new UnsupportedOperationException(); }
    public Map<String,Map<String,String>> navigateFromModelToInstances(Context arg0, String arg1, StringList arg2) { throw new UnsupportedOperationException(); }
}
