package com.calnera.apps.domain;

import com.calnera.apps.domain.util.MapList;
import matrix.db.Context;
import matrix.util.StringList;

public class DomainRelationship {
    public static void disconnect(Context arg0, String[] arg1, boolean arg2) { }
    public static MapList getInfo(Context arg0, String[] arg1, StringList arg2) { throw new UnsupportedOperationException(); }
}
