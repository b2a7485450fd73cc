package com.calnera.apps.interfaces;

import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import java.util.Hashtable;
import matrix.db.Context;

public interface IConfiguredOperationsServices {
    ICfgOperationImplementer.ConfiguredOperationGlobalResult EvolveInstance(Context arg0, Hashtable<String,Object> arg1, IConfigNavListOfFilterables arg2) throws Exception;

    enum CFG_OPERATION_CALLER {
        WS_SPLIT;
        public static final String key = "CFG_OPERATION_CALLER";
    }

    enum CfgExtendType {
        Cfg_Baseline, Cfg_Extend
    }
}
