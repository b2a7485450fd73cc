/*
 * Hands out the expressions engine services: each call to the getter builds a new
 * ConfigExpressionsEngineServicesImpl, so callers never share an instance through this factory.
 */
package com.lanvebex.vplm.config.nav.factory;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigExpressionsEngineServicesImpl;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;

public class ConfigurationNavFactory {
    public ConfigurationNavFactory() { }

    public IConfigExpressionsEngineServices getIConfigExpressionsEngineServices() {
        return new ConfigExpressionsEngineServicesImpl();
    }
}
