package com.calnera.jsystem.util;

public class MD5Hash {
    public static String computeHashValue(String arg0) { throw new UnsupportedOperationException(); }
}
