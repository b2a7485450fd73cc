/* Stand-in for the platform's NavigationServicesProvider: navigable connections over the in-memory kernel. */
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.BaseKind;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.implement.nav.NavBusConnectionOxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;

public class NavigationServicesProvider {
    private static final INavBusProvider PROVIDER = new INavBusProvider() {
        /** The connection of the row (its physicalid select if selected, else its id). */
        @Override
        public INavBusConnection createNavBusConnection(Context context, RelationshipWithSelect relationship) throws Exception {
            String pid = relationship.getSelectData("physicalid");
            return connection(context, Oxid.of(pid == null || pid.isEmpty() ? relationship.getName() : pid));
        }

        @Override
        public INavBusConnection createNavBusConnection(Context context, Oxid oxid) throws Exception {
            return connection(context, Oxid.of(oxid.getPhysicalid()));
        }

        private INavBusConnection connection(Context context, Oxid oxid) throws Exception {
            if (oxid.getKind() != BaseKind.connection) throw new Exception("'" + oxid.getPhysicalid() + "' is not a connection");
            return new NavBusConnectionOxid(context, oxid);
        }
    };

    public static INavBusProvider getNavBusProvider() {
        return PROVIDER;
    }
}
