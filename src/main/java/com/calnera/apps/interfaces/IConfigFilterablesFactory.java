package com.calnera.apps.interfaces;

import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.List;
import matrix.db.Context;

public interface IConfigFilterablesFactory {
    IConfigNavFilterable createFilterable(Context arg0, String arg1) throws Exception;
    IConfigNavInternalFilterableForSynchros createInternalFilterableForSynchro(Context arg0, String arg1) throws Exception;
    IConfigNavInternalFilterableForConfigurationRevision createInternalListOfFilterablesForCfgRev(Context arg0, List<String> arg1) throws Exception;
    IConfigNavListOfFilterables createListOfFilterables(Context arg0, List<INavBusConnection> arg1) throws Exception;
    IConfigNavListOfFilterables createListOfFilterablesFromPIDs(Context arg0, List<String> arg1) throws Exception;
}
