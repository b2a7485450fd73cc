package com.calnera.apps.effectivity;

import java.util.ArrayList;
import java.util.LinkedList;
import matrix.db.Context;

public class ConfiguredEntity {
    public ConfiguredEntity(Context arg0, String arg1, boolean arg2) { }
    public static String getConfiguredEffectivityTypes(Context arg0, String arg1, String arg2) { throw new UnsupportedOperationException(); }
    public static String getDelimitedString(Context arg0, LinkedList<String> arg1) { throw new UnsupportedOperationException(); }
    public static ArrayList<String> getListFromDelimitedString(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public void removeEffectivity(Context arg0) { }
    public void setEffectivityTypes(Context arg0, String arg1) { }
}
