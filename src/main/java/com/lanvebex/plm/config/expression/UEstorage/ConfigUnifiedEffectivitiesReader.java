package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public class ConfigUnifiedEffectivitiesReader {
    public ConfigUnifiedEffectivitiesReader(boolean arg0) { }
    public void readInstances(Context arg0, boolean arg1, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess arg2, List<String> arg3, Map<String,ConfigUnifiedEffectivitiesInstanceData> arg4, Map<String,ConfigUnifiedEffectivitiesReferenceData> arg5, Map<String,INavBusConnection> arg6) { }
}
