package com.lanvebex.vplm.config.CVServices;

import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public class ConfigCloudViewVariantValuesFinder {
    public ConfigCloudViewVariantValuesFinder() { }
    public void getFilterCompiledFormsOfModelVersions(Context arg0, Set<String> arg1, Map<String,String> arg2) { }
    public Map<String,String> getVariantValues(Context arg0, Set<String> arg1, Map<String,String> arg2, Object arg3, Object arg4) { throw new UnsupportedOperationException(); }
}
