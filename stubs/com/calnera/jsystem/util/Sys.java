package com.calnera.jsystem.util;

public class Sys {
    public static String getEnvEx(String arg0) { throw new UnsupportedOperationException(); }
}
