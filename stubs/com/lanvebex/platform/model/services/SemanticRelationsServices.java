package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.ISRService;

public class SemanticRelationsServices {
    public static ISRService getSRServices() { throw new UnsupportedOperationException(); }
}
