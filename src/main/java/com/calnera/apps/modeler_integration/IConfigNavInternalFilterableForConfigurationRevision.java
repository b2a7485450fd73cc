package com.calnera.apps.modeler_integration;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;

public interface IConfigNavInternalFilterableForConfigurationRevision {
    Map<String,IConfigExpressionServices.ExpressionCfgData> getMapOfBinaries() throws Exception;
}
