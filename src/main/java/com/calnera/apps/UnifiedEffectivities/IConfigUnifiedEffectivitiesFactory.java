package com.calnera.apps.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.List;
import matrix.db.Context;

/** Builds the lists of instances whose effectivities are on unified (xRevision) storage. */
public interface IConfigUnifiedEffectivitiesFactory {

    IConfigNavUEListOfFilterables createListOfFilterables(Context context, List<INavBusConnection> instances) throws Exception;

    IConfigNavUEListOfFilterables createListOfFilterablesFromPIDs(Context context, List<String> instancePIDs) throws Exception;
}
