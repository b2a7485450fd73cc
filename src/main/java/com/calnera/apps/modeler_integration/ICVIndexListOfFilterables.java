package com.calnera.apps.modeler_integration;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public interface ICVIndexListOfFilterables {
    Map<String,List<String>> getExpressions(Context arg0, String arg1, IConfigExpressionServices.CfgDomain arg2, EnumTypeExpr arg3, IConfigExpressionServices.CfgExpressionView arg4, boolean arg5, boolean arg6, Map<String,String> arg7) throws Exception;
}
