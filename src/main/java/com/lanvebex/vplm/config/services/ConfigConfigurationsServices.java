package com.lanvebex.vplm.config.services;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import java.util.ArrayList;
import java.util.List;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.StringList;

/** Queries on the instances (connections) of product structures, for the filterables factories. */
public class ConfigConfigurationsServices {

    private static final String LOGGER = "ConfigExpressionModeler";

    public ConfigConfigurationsServices() { }

    /**
     * A where clause selecting the objects whose select has one of the values:
     * {@code select matchlist 'v1,v2,...' ','}. No value selects nothing.
     */
    public StringBuffer buildWhereClauseForQueryWithMatchlist(String select, String[] values) {
        StringBuffer clause = new StringBuffer(select).append(" matchlist '");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) clause.append(',');
            clause.append(values[i] == null ? "" : values[i]);
        }
        return clause.append("' ','");
    }

    /**
     * The same where clause as the only element of a list, for a Query's where expression (a
     * one-element list prints as its element). The flag only distinguishes this overload.
     */
    public StringList buildWhereClauseForQueryWithMatchlist(String select, String[] values, boolean asStringList) {
        return new StringList(buildWhereClauseForQueryWithMatchlist(select, values).toString());
    }

    /** The physicalids of the given ids that are connections in the database, in input order. */
    public List<String> confirmExistenceOfRelationships(Context context, ArrayList<String> ids) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "confirmExistenceOfRelationships");
        List<String> existing = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            RelationshipWithSelectList rows = Relationship.getSelectRelationshipData(context, StringList.create(ids), new StringList("physicalid"));
            for (Object row : rows) {
                String pid = ((RelationshipWithSelect) row).getSelectData("physicalid");
                if (pid != null && !pid.isEmpty()) existing.add(pid);
            }
        }
        ConfigTrace.Trace(LOGGER, existing.size() + " of " + (ids == null ? 0 : ids.size()) + " ids are connections");
        ConfigTrace.TraceOut(LOGGER);
        return existing;
    }

    /** The navigable connections of the given ids, in input order; ids that are not connections are left out. */
    public List<INavBusConnection> getListOfNavBusConnections(Context context, List<String> ids) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getListOfNavBusConnections");
        List<INavBusConnection> connections = new ArrayList<>();
        try {
            for (String pid : confirmExistenceOfRelationships(context, ids == null ? new ArrayList<>() : new ArrayList<>(ids))) {
                connections.add(NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context,
                        IdentificationServicesProvider.getOxidService().getOxidFromPid(context, pid)));
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
        return connections;
    }
}
