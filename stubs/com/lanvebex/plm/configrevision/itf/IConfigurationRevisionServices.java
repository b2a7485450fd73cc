package com.lanvebex.plm.configrevision.itf;

import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public interface IConfigurationRevisionServices {
    Map<String,List<String>> getListOfFrozenConfigRevisionForListOfInstances(Context arg0, List<String> arg1) throws Exception;
    void manageImpactOfRejectCAOnCfgRevs(Context arg0, Map<String,IConfigExpressionServices.ExpressionCfgData> arg1, IConfigExpressionServices.ExpressionContext arg2) throws Exception;
    void updateCfgRevEffAfterEffectivityDeletion(Context arg0, List<String> arg1) throws Exception;
    void updateCfgRevEffAfterEffectivityModification(Context arg0, Map arg1, IConfigExpressionServices.ExpressionContext arg2) throws Exception;
    void updateCfgRevEffAfterTransferOfRealizedChanges(Context arg0, String arg1, String arg2, String arg3, IUpdateChangeOperandExpressionServices.completionSetting arg4) throws Exception;
}
