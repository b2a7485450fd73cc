package com.calnera.apps.modeler_integration;

/** The effectivity of one instance as a configuration revision records it. */
public class ConfigNavEffExtractForConfigurationRevision {
    public String compiledForm;
    public String evolutionExpression;
    public String variantExpression;
    public boolean isDecouplable;

    @Override
    public String toString() {
        return "evolution=" + evolutionExpression + ", variant=" + variantExpression + ", decouplable=" + isDecouplable + ", compiledForm=" + compiledForm;
    }
}
