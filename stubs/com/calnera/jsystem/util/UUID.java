package com.calnera.jsystem.util;

public class UUID {
    public static String getNewUUIDHEXString() { throw new UnsupportedOperationException(); }
}
