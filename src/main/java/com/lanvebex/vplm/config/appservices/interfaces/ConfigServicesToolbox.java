package com.lanvebex.vplm.config.appservices.interfaces;

import matrix.db.Context;

/**
 * Factory of the expression engine services. The XSD path is not used (the engine checks the XML itself). Server settings
 * come from the environment: CFG_DecouplingActivated (default true) and CFG_ChangeMultiModelControl (default false).
 */
public class ConfigServicesToolbox {

    private static boolean setting(String name, boolean defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static IConfigChangeMultiModelControlActivation getChangeMultiModelControlActivationParam() {
        return context -> setting("CFG_ChangeMultiModelControl", false);
    }

    public static IConfigDecouplingActivation getDecouplingParam() {
        return context -> setting("CFG_DecouplingActivated", true);
    }

    public static IConfigEngineEffectivityServices getEffectivityServices(String xsdPath) {
        return new ConfigEngineEffectivityServicesImpl();
    }

    public static IConfigExpressionAnalysisServices getExpressionAnalysisServices(String xsdPath) {
        return new ConfigExpressionAnalysisServicesImpl();
    }

    public static IConfigExpressionAnalysisServices getExpressionAnalysisServices(Context context, String xsdPath, boolean decoupling) {
        return new ConfigExpressionAnalysisServicesImpl();
    }

    /** Operation services acting on the evolution part when the decoupling setting is on. */
    public static IConfigExpressionOperationServices getExpressionOperationServices(Context context, String xsdPath) throws Exception {
        return new ConfigExpressionOperationServicesImpl(getDecouplingParam().isDecouplingActivated(context));
    }

    /** Operation services; with decoupling, change operands act on the evolution part only. */
    public static IConfigExpressionOperationServices getExpressionOperationServices(Context context, String xsdPath, boolean decoupling) {
        return new ConfigExpressionOperationServicesImpl(decoupling);
    }

    public static IConfigExpressionServices getExpressionServices(Context context, String xsdPath) {
        return new ConfigExpressionServicesImpl();
    }

    public static IConfigExpressionServices getExpressionServices(Context context, String xsdPath, boolean decoupling) {
        return new ConfigExpressionServicesImpl();
    }

    public static IConfigFilteringServices getFilteringServices() {
        return new ConfigFilteringServicesImpl();
    }

    public static IConfigFilteringServices getFilteringServices(Object unused) {
        return new ConfigFilteringServicesImpl();
    }
}
