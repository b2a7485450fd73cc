package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusProvider;

public class NavigationServicesProvider {
    public static INavBusProvider getNavBusProvider() { throw new UnsupportedOperationException(); }
}
