package com.lanvebex.plm.config.expression.services.immutability;

import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public class ModelImmutabilityServices {
    public static Map<String,Map<String,Object>> getFrozenCriteriaListByModels(Context arg0, Set<String> arg1) { throw new UnsupportedOperationException(); }
}
