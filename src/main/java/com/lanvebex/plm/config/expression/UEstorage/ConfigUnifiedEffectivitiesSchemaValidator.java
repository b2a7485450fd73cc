package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import java.util.Map;
import matrix.db.Context;

public class ConfigUnifiedEffectivitiesSchemaValidator {
    public ConfigUnifiedEffectivitiesSchemaValidator() { }
    public void validateAfterUpdate(Context arg0, Map<String,ConfigUnifiedEffectivitiesInstanceData> arg1, Map<String,ConfigUnifiedEffectivitiesReferenceData> arg2, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg3) { }
    public boolean validateUnifiedEffectivities(Context arg0, Map<String,Map<String,Object>> arg1, Map<String,Map<String,Object>> arg2) { throw new UnsupportedOperationException(); }
}
