package com.calnera.apps.modeler_integration;

public class ConfigNavEffExtractForConfigurationRevision {
    public String compiledForm;
    public String evolutionExpression;
    public boolean isDecouplable;
    public String variantExpression;
    public ConfigNavEffExtractForConfigurationRevision() { }
}
