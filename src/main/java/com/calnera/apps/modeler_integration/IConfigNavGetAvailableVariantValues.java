package com.calnera.apps.modeler_integration;

import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public interface IConfigNavGetAvailableVariantValues {
    Map<String,Map<String,String>> getAvailableVariantValues(Context arg0, String arg1, String arg2, String arg3, Map<String,String> arg4, Set<String> arg5) throws Exception;
}
