/*
 * Declares what configuration revisions read from a list of instances: the expression binaries,
 * each instance's effectivity extract for given change actions, the operation stack as nested
 * CfgOperation lists or as one string per key, false statuses for a target change, and a unified
 * partial context. One method replaces a source change by a target change on one instance.
 */
package com.calnera.apps.modeler_integration;

import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression.CfgOperation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.FalseStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/** What the configuration revisions read from a list of instances. */
public interface IConfigNavInternalFilterableForConfigurationRevision {

    /**
     * Takes no Context; the map has the value type that IConfigNavListOfFilterables.setNewBinaries
     * accepts.
     */
    Map<String, ExpressionCfgData> getMapOfBinaries() throws Exception;

    Map<String, ConfigNavEffExtractForConfigurationRevision> getCfgRevEffectivityData(Context context, List<String> listOfCAPIDs) throws Exception;

    Map<String, List<List<CfgOperation>>> getOperationsStack(Context context) throws Exception;

    Map<String, String> getOperationsStackForCfgRev(Context context) throws Exception;

    Map<String, FalseStatus> getFalseStatusForTargetCA(Context context, String targetCAPid) throws Exception;

    ExpressionContext getUnifiedPartialContext(Context context) throws Exception;

    ExpressionContext getUnifiedPartialContextWithDescription(Context context) throws Exception;

    void replaceSourceCAByTargetCAForInstance(Context context, String instPid, String sourceCAPid, String targetCAPid) throws Exception;
}
