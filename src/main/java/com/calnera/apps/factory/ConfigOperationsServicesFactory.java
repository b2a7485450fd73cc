package com.calnera.apps.factory;

import com.calnera.apps.interfaces.IConfiguredOperationsServices;

public class ConfigOperationsServicesFactory {
    public static IConfiguredOperationsServices getConfiguredOperationsServices() { throw new UnsupportedOperationException(); }
}
