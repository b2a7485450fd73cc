package com.lanvebex.plm.config.expression.services;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.HashMap;
import matrix.db.Context;

public class ConfigNavFilterableServices {
    public ConfigNavFilterableServices() { }
    public static boolean areAllValuatedDomainsToBeUnset(IConfigExpressionServices.CfgDomain[] arg0, IConfigExpressionServices.CfgDomain[] arg1) { throw new UnsupportedOperationException(); }
    public static void checkList(IConfigExpressionServices.CfgDomain[] arg0) { }
    public static void displayListOfDomains(IConfigExpressionServices.CfgDomain[] arg0) { }
    public static boolean doesXMLContainCriteria(String arg0, ConfigurationConstants.Criteria arg1) { throw new UnsupportedOperationException(); }
    public static IConfigExpressionServices.CfgDomain[] getListOfDomainsToUnset(IConfigExpressionServices.CfgDomain[] arg0, IConfigExpressionServices.CfgDomain[] arg1) { throw new UnsupportedOperationException(); }
    public void checkForEnabledCriteria(Context arg0, String arg1, IConfiguredEntity arg2, IConfigExpressionServices.CfgExpressionDomain[] arg3, HashMap arg4) { }
}
