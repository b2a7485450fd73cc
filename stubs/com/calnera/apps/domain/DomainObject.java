package com.calnera.apps.domain;

import matrix.db.Context;

public class DomainObject {
    public DomainObject(String arg0) { }
    public Object getInfo(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
}
