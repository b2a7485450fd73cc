package com.calnera.apps.modeler_integration;

import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public interface IConfigNavListOfFilterables {
    Map<String,List<String>> getExpressions(Context arg0, IConfigExpressionServices.CfgDomain arg1, EnumTypeExpr arg2, IConfigExpressionServices.CfgExpressionView arg3, boolean arg4, boolean arg5, boolean arg6) throws Exception;
    IConfigNavFilterable getFilterable(String arg0) throws Exception;
    List<INavBusConnection> getNavBusConnections(Context arg0) throws Exception;
    List<String> getPhysicalidList(Context arg0) throws Exception;
    IConfigNavUEListOfFilterables getUEListOfFilterables(Context arg0) throws Exception;
    Map<String,List<ConfigurationConstants.Criteria>> getUsedCriteriaTypes(Context arg0) throws Exception;
    boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context arg0) throws Exception;
    boolean isEmpty() throws Exception;
    boolean setExpressions(Context arg0, Map<String,List<IConfigExpressionServices.CfgExpressionDomain>> arg1) throws Exception;
    int size() throws Exception;

    class FrozenEvolutionsInfo {
        public FrozenEvolutionsInfo(Set<String> arg0, Set<String> arg1, Set<String> arg2) { }
    }
}
