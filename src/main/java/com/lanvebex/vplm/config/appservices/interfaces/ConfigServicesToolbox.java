package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

public class ConfigServicesToolbox {
    public static IConfigChangeMultiModelControlActivation getChangeMultiModelControlActivationParam() { throw new UnsupportedOperationException(); }
    public static IConfigDecouplingActivation getDecouplingParam() { throw new UnsupportedOperationException(); }
    public static IConfigEngineEffectivityServices getEffectivityServices(String arg0) { throw new UnsupportedOperationException(); }
    public static IConfigExpressionAnalysisServices getExpressionAnalysisServices(String arg0) { throw new UnsupportedOperationException(); }
    public static IConfigExpressionAnalysisServices getExpressionAnalysisServices(Context arg0, String arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public static IConfigExpressionOperationServices getExpressionOperationServices(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static IConfigExpressionOperationServices getExpressionOperationServices(Context arg0, String arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public static IConfigExpressionServices getExpressionServices(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static IConfigExpressionServices getExpressionServices(Context arg0, String arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public static IConfigFilteringServices getFilteringServices() { throw new UnsupportedOperationException(); }
    public static IConfigFilteringServices getFilteringServices(Object arg0) { throw new UnsupportedOperationException(); }
}
