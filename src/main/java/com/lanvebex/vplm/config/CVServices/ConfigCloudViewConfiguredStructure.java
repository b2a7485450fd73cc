package com.lanvebex.vplm.config.CVServices;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import matrix.db.Context;

public class ConfigCloudViewConfiguredStructure {
    public HashMap<String,IConfigExpressionServices.ExpressionCfgData> getExprCfgData() { throw new UnsupportedOperationException(); }
    public Set<String> getListOfInstance() { throw new UnsupportedOperationException(); }
    public HashMap<String,String> getListOfInstanceWithoutEffectivity() { throw new UnsupportedOperationException(); }
    public ArrayList<String> getListOfModels(Context arg0) { throw new UnsupportedOperationException(); }
}
