/*
 * Declares how callers obtain filterables: single ones from a physical id or a connection, lists
 * from connections or from ids, and internal variants for synchronisation and configuration
 * revision. It also offers a CV list and a variant manager, and
 * getNavBusConnectionFromNavFilterable goes the other way, from a filterable back to its
 * connection.
 */
package com.calnera.apps.interfaces;

import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavGetAvailableVariantValues;
import com.calnera.apps.modeler_integration.IConfigNavIntListOfFilterablesForSynchro;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.List;
import matrix.db.Context;

/** Builds the filterable instances and lists of them that the effectivity services work on. */
public interface IConfigFilterablesFactory {

    IConfigNavFilterable createFilterable(Context context, String physicalId) throws Exception;

    IConfigNavFilterable createFilterable(Context context, INavBusConnection instance) throws Exception;

    IConfigNavInternalFilterableForSynchros createInternalFilterableForSynchro(Context context, String physicalId) throws Exception;

    IConfigNavListOfFilterables createListOfFilterables(Context context, List<INavBusConnection> instances) throws Exception;

    /**
     * The example builds its lists through this form, then asks the list for its connections
     * whenever a service needs those instead.
     */
    IConfigNavListOfFilterables createListOfFilterablesFromPIDs(Context context, List<String> instancePIDs) throws Exception;

    IConfigNavInternalFilterableForConfigurationRevision createInternalListOfFilterablesForCfgRev(Context context, List<String> instancePIDs) throws Exception;

    IConfigNavIntListOfFilterablesForSynchro createIntListOfFilterablesForSynchro(Context context, List<String> instancePIDs) throws Exception;

    /**
     * The example reads effectivities through this list, which is built from connections rather
     * than ids.
     */
    ICVIndexListOfFilterables createCVListOfFilterables(Context context, List<INavBusConnection> instances) throws Exception;

    IConfigNavGetAvailableVariantValues createVariantManager() throws Exception;

    INavBusConnection getNavBusConnectionFromNavFilterable(Context context, IConfigNavFilterable filterable) throws Exception;
}
