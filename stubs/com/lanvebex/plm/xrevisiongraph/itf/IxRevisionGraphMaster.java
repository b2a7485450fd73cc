package com.lanvebex.plm.xrevisiongraph.itf;

import java.util.Map;
import matrix.db.Context;

public class IxRevisionGraphMaster {
    public Map<String,String> getAvailableVariantValues(Context arg0, String arg1, String arg2) { throw new UnsupportedOperationException(); }
    public Map<String,String> getScope(Context arg0) { throw new UnsupportedOperationException(); }
}
