package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.services.IOxidService;

public class IdentificationServicesProvider {
    public static IOxidService getOxidService() { throw new UnsupportedOperationException(); }
}
