/*
 * Builds the list-of-filterables object used for unified effectivities, either from bus
 * connections the caller already holds or from PIDs that are first resolved to connections. Both
 * methods wrap the construction in an entry and exit trace under the shared logger name, and both
 * return a new ConfigUnifiedEffectivitiesImpl.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.UnifiedEffectivities.IConfigUnifiedEffectivitiesFactory;

import java.util.List;

import matrix.db.Context;

public class ConfigUnifiedEffectivitiesFactoryImpl extends ConfigUnifiedEffectivitiesFactory implements IConfigUnifiedEffectivitiesFactory {

  private static final String LOGGER = "ConfigExpressionModeler";

  @Override
  public IConfigNavUEListOfFilterables createListOfFilterables(Context ctx,
      List<INavBusConnection> listFilterables) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "createListOfFilterables");

    IConfigNavUEListOfFilterables toBeReturned = null;

    // The finally block pairs TraceOut with the TraceIn above even when the constructor throws, so
    // the exception still reaches the caller.
    try {
      toBeReturned = new ConfigUnifiedEffectivitiesImpl(ctx, listFilterables);
    } finally {
      ConfigTrace.TraceOut(LOGGER);
    }

    return toBeReturned;
  }

  @Override
  public IConfigNavUEListOfFilterables createListOfFilterablesFromPIDs(Context ctx, List<String> listFilterablePID) throws Exception {
    ConfigTrace.TraceIn(LOGGER, "createListOfFilterablesFromPIDs");

    // PIDs are turned into bus connections here so the same constructor as createListOfFilterables
    // can be reused.
    List<INavBusConnection> listFilterable = (new ConfigConfigurationsServices()).getListOfNavBusConnections(ctx, listFilterablePID);
    try
    {
      return new ConfigUnifiedEffectivitiesImpl(ctx, listFilterable);
    }
    catch(Exception e)
    {
      // The exception is rethrown unchanged, and the finally block still closes the trace.
      throw e;
    }
    finally
    {
      ConfigTrace.TraceOut(LOGGER);
    }
  }

}
