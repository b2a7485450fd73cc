package com.calnera.apps.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.List;
import matrix.db.Context;

public interface IConfigUnifiedEffectivitiesFactory {
    IConfigNavUEListOfFilterables createListOfFilterables(Context arg0, List<INavBusConnection> arg1) throws Exception;
    IConfigNavUEListOfFilterables createListOfFilterablesFromPIDs(Context arg0, List<String> arg1) throws Exception;
}
