package com.lanvebex.vplm.config.services;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import java.util.ArrayList;
import java.util.List;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigConfigurationsServices {
    public ConfigConfigurationsServices() { }
    public StringBuffer buildWhereClauseForQueryWithMatchlist(String arg0, String[] arg1) { throw new UnsupportedOperationException(); }
    public StringList buildWhereClauseForQueryWithMatchlist(String arg0, String[] arg1, boolean arg2) { throw new UnsupportedOperationException(); }
    public List<String> confirmExistenceOfRelationships(Context arg0, ArrayList<String> arg1) { throw new UnsupportedOperationException(); }
    public List<INavBusConnection> getListOfNavBusConnections(Context arg0, List<String> arg1) { throw new UnsupportedOperationException(); }
}
