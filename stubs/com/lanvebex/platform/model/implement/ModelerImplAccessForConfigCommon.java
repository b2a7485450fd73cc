/*
 * Stand-in for the platform's common modeler access for configuration (loaded by name by
 * ModelerImplProviderForCfgOperations): it handles the instance connections of the in-memory kernel
 * and offers their duplication service.
 */
package com.lanvebex.platform.model.implement;

import com.calnera.apps.interfaces.IDuplicationServiceForConfiguredOperations;
import com.calnera.apps.interfaces.IModelerImplAccessForConfig;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.implement.nav.NavBusConnectionOxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.MdEventLogServices;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;
import matrix.db.Store;

public class ModelerImplAccessForConfigCommon implements IModelerImplAccessForConfig {

    /** Instance connections of the kernel: kinds of PLMInstance (IRPC) and EBOM (ER). */
    private static boolean isInstance(INavBusConnection connection) {
        Store.Node n = Store.get().find(connection.getOxid().getPhysicalid());
        return n != null && n.isConnection() && (Store.get().isKindOf(n.type, "PLMInstance") || Store.get().isKindOf(n.type, "EBOM"));
    }

    @Override
    public boolean isSupporting(Context context, Set<INavBusConnection> connections) {
        return connections.stream().allMatch(ModelerImplAccessForConfigCommon::isInstance);
    }

    @Override
    public Object getModelerImplementation(Context context, INavBusConnection connection, Class<IDuplicationServiceForConfiguredOperations> service) throws Exception {
        if (service != IDuplicationServiceForConfiguredOperations.class || !isInstance(connection)) return null;
        return (IDuplicationServiceForConfiguredOperations) ModelerImplAccessForConfigCommon::duplicate;
    }

    /**
     * Duplicates each instance connection: a new connection of the same type between the same ends, owned by the
     * context user, with a new physicalid and id, the original's logicalid (same family), interfaces and attributes.
     * A create event is logged for each duplicate unless the parameter CFGOP_DONOTLOGEVENT is true.
     */
    private static Map<INavBusConnection, INavBusConnection> duplicate(Context context, Set<INavBusConnection> instances, Hashtable<String, Object> parameters)
            throws Exception {
        Store store = Store.get();
        boolean log = parameters == null || !Boolean.TRUE.equals(parameters.get("CFGOP_DONOTLOGEVENT"))
            && !"true".equalsIgnoreCase(String.valueOf(parameters.get("CFGOP_DONOTLOGEVENT")));
        Map<INavBusConnection, INavBusConnection> duplicates = new LinkedHashMap<>();
        for (INavBusConnection original : instances) {
            if (!isInstance(original)) throw new Exception("Not an instance connection: " + ((IOxIdentifiable) original).getOxid());
            Store.Node source = store.require(original.getOxid().getPhysicalid());
            Store.Node copy = store.createConnection(source.type, source.from, source.to, context.getUser());
            copy.lid = source.lid;
            for (String itf : source.interfaces) store.addInterface(copy, itf);
            copy.attributes.putAll(source.attributes);
            INavBusConnection duplicate = new NavBusConnectionOxid(context, Oxid.of(copy.pid));
            duplicates.put(original, duplicate);
            if (log) {
                MdEventLogServices.logCreateEvent(context, "Duplicate of " + source.pid, duplicate, duplicate.getFrom(), duplicate.getTo(), original, true, parameters);
            }
        }
        return duplicates;
    }
}
