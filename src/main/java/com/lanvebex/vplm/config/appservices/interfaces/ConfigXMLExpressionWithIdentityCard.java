package com.lanvebex.vplm.config.appservices.interfaces;

public class ConfigXMLExpressionWithIdentityCard {
    public ConfigEffectivityIdentityCard getEffectivityDecouplingIdentityCard() { throw new UnsupportedOperationException(); }
    public String[] getXMLExpression() { throw new UnsupportedOperationException(); }
}
