package com.calnera.apps.modeler_services;

import matrix.db.Context;

public class TypeServices {
    public static boolean isInstanceTypeERFilterable(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static boolean isInstanceTypeIRPCFilterable(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public static boolean isInstanceTypeUnifiedFilterable(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
}
