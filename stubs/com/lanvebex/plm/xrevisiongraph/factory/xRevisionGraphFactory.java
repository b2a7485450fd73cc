package com.lanvebex.plm.xrevisiongraph.factory;

import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public class xRevisionGraphFactory {
    public static xRevisionGraphFactory getIxRevisionGraphFactory(Context arg0) { throw new UnsupportedOperationException(); }
    public Map<String,IxRevisionGraphMaster> retrieveGraphMasters(Context arg0, Set<String> arg1) { throw new UnsupportedOperationException(); }
}
