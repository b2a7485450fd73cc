package com.lanvebex.plm.config.entity.itf;

public class StaticMappingServicesFactory {
    public static IStaticMappingServices getStaticMappingServices() { throw new UnsupportedOperationException(); }
}
