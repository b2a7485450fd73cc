package com.lanvebex.vplm.config.nav.implementation.services;

import java.util.HashMap;
import java.util.Map;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigurationNavigationServices {
    public static Map<String,StringList> getModelContextIdsFromXML(Context arg0, String arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public static Map getModelContextIdsFromXML(Context arg0, String arg1, boolean arg2, HashMap<String,StringList> arg3, HashMap<String,StringList> arg4) { throw new UnsupportedOperationException(); }
    public static Map<String,StringList> getModelContextIdsFromXML(Context arg0, String arg1, boolean arg2, Map<String,StringList> arg3, Map<String,StringList> arg4, String arg5) { throw new UnsupportedOperationException(); }
    public static void getModelContextIdsFromXML(Context arg0, String arg1, boolean arg2, Object arg3, Object arg4, Object arg5, HashMap arg6) { }
}
