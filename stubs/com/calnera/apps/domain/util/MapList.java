package com.calnera.apps.domain.util;

public class MapList {
    public Object get(int arg0) { throw new UnsupportedOperationException(); }
}
