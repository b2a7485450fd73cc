/*
 * Declares two filter conversions: a keyed map of forms into strict filters under an expression
 * view, and a strict filter into another filter string.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.Map;

public interface IConfigFilteringServices {
    Map<String,String> transformToStrictFilter(Map<String,String> forms, Object unused, IConfigExpressionServices.CfgExpressionView view) throws Exception;
    String get150FilterFromStrictCompiledBinary(String strictFilter) throws Exception;
}
