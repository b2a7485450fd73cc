package com.lanvebex.vplm.config.CVServices;

import java.util.ArrayList;
import java.util.Map;
import matrix.db.Context;

public class ConfigCloudViewDictionaryServices {
    public ConfigCloudViewDictionaryServices() { }
    public Map<String,Map<String,String>> navigateFromModelVersionToModel(Context arg0, ArrayList<String> arg1) { throw new UnsupportedOperationException(); }
}
