package com.lanvebex.plm.config.expression.itf;

public class ConfigListOfExpressionCriteria {
    public ConfigListOfExpressionCriteria() { }
    public void addDictionaryCriteria(ConfigExpressionCriteria arg0) { }
    public void addEvolutionCriteria(ConfigExpressionCriteria arg0) { }
    public void addVariantCriteria(ConfigExpressionCriteria arg0) { }
}
