package com.lanvebex.vplm.config.appservices.interfaces;

/** How an effectivity is made: stored as separate evolution/variant parts, or equal to the AND of its two parts. */
public class ConfigEffectivityIdentityCard {
    private final boolean decoupled;
    private final boolean decouplable;

    ConfigEffectivityIdentityCard(boolean decoupled, boolean decouplable) {
        this.decoupled = decoupled;
        this.decouplable = decouplable;
    }

    public boolean isDecouplable() {
        return decouplable;
    }

    public boolean isDecoupled() {
        return decoupled;
    }
}
