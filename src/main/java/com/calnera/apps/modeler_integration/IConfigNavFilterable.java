package com.calnera.apps.modeler_integration;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public interface IConfigNavFilterable {
    IFilterableExpression getEffectivity(Context arg0) throws Exception;
    String getId();
    INavBusConnection getNavBusConnection(Context arg0) throws Exception;
    List<List<IConfigOperand>> getOperationStack(Context arg0) throws Exception;
    List<List<Boolean>> getOperationStatus(Context arg0) throws Exception;
    IConfiguredEntity getParentReference(Context arg0) throws Exception;
    boolean hasEffectivity(Context arg0) throws Exception;
    Map<String,Map<String,String>> unsetExpressions(Context arg0, List<IConfigExpressionServices.CfgDomain> arg1) throws Exception;
}
