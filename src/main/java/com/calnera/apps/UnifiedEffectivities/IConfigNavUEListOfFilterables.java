package com.calnera.apps.UnifiedEffectivities;

import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public interface IConfigNavUEListOfFilterables {
    List<IUpdateChangeOperandExpressionServices.InstanceInfo> getImpactedInstancesForStacking(Context arg0, String arg1, String arg2) throws Exception;
    Map<String,List<ConfigurationConstants.Criteria>> getUsedCriteriaTypes(Context arg0) throws Exception;
    boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context arg0) throws Exception;
    void setEffectivities(Context arg0, Map<String,Set<String>> arg1) throws Exception;
    Map<String,Map<String,String>> unsetEffectivitiesForDomain(Context arg0, IConfigExpressionServices.CfgDomain arg1) throws Exception;
}
