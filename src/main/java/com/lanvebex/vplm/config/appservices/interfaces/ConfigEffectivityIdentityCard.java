package com.lanvebex.vplm.config.appservices.interfaces;

public class ConfigEffectivityIdentityCard {
    public boolean isDecouplable() { throw new UnsupportedOperationException(); }
    public boolean isDecoupled() { throw new UnsupportedOperationException(); }
}
