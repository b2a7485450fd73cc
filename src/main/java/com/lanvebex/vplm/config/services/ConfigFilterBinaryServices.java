package com.lanvebex.vplm.config.services;

import java.util.HashSet;
import java.util.Map;
import matrix.db.Context;

public class ConfigFilterBinaryServices {
    public ConfigFilterBinaryServices() { }
    public String generateSingleModelVersionFilterBin(Context arg0, String arg1, String arg2, String arg3, String arg4, boolean arg5) { throw new UnsupportedOperationException(); }
    public String getCompiledFilterBinary(Context arg0, String arg1, String arg2) { throw new UnsupportedOperationException(); }
    public Map<String,String> getMapOfFilterBinariesForModelVersions(Context arg0, String arg1, String arg2, HashSet<String> arg3, boolean arg4) { throw new UnsupportedOperationException(); }
}
