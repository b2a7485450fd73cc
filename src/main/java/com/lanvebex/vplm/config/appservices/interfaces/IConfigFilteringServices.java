package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Map;

public interface IConfigFilteringServices {
    Map<String,String> transformToStrictFilter(Map<String,String> arg0, Object arg1, IConfigExpressionServices.CfgExpressionView arg2) throws Exception;
    String get150FilterFromStrictCompiledBinary(String arg0) throws Exception;
}
