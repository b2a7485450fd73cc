package com.lanvebex.vplm.config.appservices.interfaces;

/** The XML of an effectivity in the domain asked for, with its identity card. */
public class ConfigXMLExpressionWithIdentityCard {
    private final String[] xml;
    private final ConfigEffectivityIdentityCard card;

    ConfigXMLExpressionWithIdentityCard(String[] xml, ConfigEffectivityIdentityCard card) {
        this.xml = xml;
        this.card = card;
    }

    public ConfigEffectivityIdentityCard getEffectivityDecouplingIdentityCard() {
        return card;
    }

    public String[] getXMLExpression() {
        return xml;
    }
}
