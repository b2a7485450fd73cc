package com.lanvebex.platform.model;

public class Oxid {
    public Oxid(String arg0, String arg1, BaseKind arg2) { }
    public String getPhysicalid() { throw new UnsupportedOperationException(); }
    public String getType() { throw new UnsupportedOperationException(); }
    public String getId() { throw new UnsupportedOperationException(); }
}
