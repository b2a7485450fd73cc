package com.calnera.apps.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.ArrayList;
import java.util.List;
import matrix.db.Context;

public class ConfigUnifiedEffectivitiesFactory {
    public static ConfigUnifiedEffectivitiesFactory getConfigUnifiedEffectivitiesFactory(Context arg0) { throw new UnsupportedOperationException(); }
    public IConfigNavUEListOfFilterables createListOfFilterables(Context arg0, List<INavBusConnection> arg1) { throw new UnsupportedOperationException(); }
    public Object createListOfFilterablesFromPIDs(Context arg0, ArrayList<String> arg1) { throw new UnsupportedOperationException(); }
}
