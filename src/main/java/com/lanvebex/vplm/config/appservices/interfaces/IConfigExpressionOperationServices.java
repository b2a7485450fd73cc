package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IConfigExpressionOperationServices {
    IConfigExpressionServices.ExpressionCfgData calculateIntersectionOfEffectivities(IConfigExpressionServices.ExpressionContext arg0, IConfigExpressionServices.ExpressionCfgData[] arg1, IConfigExpressionServices.CfgDomain[] arg2) throws Exception;
    List<List<IConfigExpressionOperationServices.ChangeOperationStack>> getOrderedStackOfChanges2D(IConfigExpressionServices.ExpressionContext arg0, IConfigExpressionServices.ExpressionCfgData[] arg1, IConfigExpressionServices.CfgExpressionView arg2) throws Exception;
    List<Boolean> isEffIntersectingAFrozenCriteria(List<String> arg0, Map<String,List<String>> arg1) throws Exception;
    Map<String,IConfigExpressionOperationServices.FalseStatus> isEffectivityFalseForCA(IConfigExpressionServices.ExpressionContext arg0, HashMap<String,IConfigExpressionServices.ExpressionCfgData> arg1, String arg2) throws Exception;
    boolean isEvolutionExprInBinary(String arg0, IConfigExpressionServices.CfgExpressionView arg1) throws Exception;
    List<Boolean> isXORIntersectingWithFrozenCriteriaFilters(List<String> arg0, List<String> arg1, Map<String,List<String>> arg2) throws Exception;
    IConfigExpressionServices.ExpressionCfgData[] performOperation(IConfigExpressionOperationServices.CfgOperationType arg0, IConfigExpressionServices.ExpressionContext arg1, IConfigExpressionServices.ExpressionCfgData[] arg2, IConfigExpressionServices.ChangeRefData arg3, String[] arg4) throws Exception;
    IConfigExpressionServices.ExpressionCfgData[] performOperation(IConfigExpressionOperationServices.CfgOperationType arg0, IConfigExpressionServices.ExpressionContext arg1, IConfigExpressionServices.ExpressionCfgData[] arg2, String arg3, IConfigExpressionServices.CfgDomain[] arg4, String[] arg5) throws Exception;
    Map<String,IConfigExpressionServices.ExpressionCfgData> rejectCAForGivenInstances(IConfigExpressionServices.ExpressionContext arg0, String arg1, Map<String,IConfigExpressionServices.ExpressionCfgData> arg2) throws Exception;

    enum CfgOperationType {
        CFG_OPERATION_CONSTRAIN, CFG_OPERATION_CUT, CFG_OPERATION_EXTEND_BASELINE, CFG_OPERATION_EXTEND
    }

    class ChangeOperation {
        public String changePhysicalId;
        public IConfigExpressionOperationServices.CfgOperationType operationType;
    }

    class ChangeOperationStack {
        public List<IConfigExpressionOperationServices.ChangeOperation> getOperationStack() { throw new UnsupportedOperationException(); }
    }

    enum FalseStatus {
        NoExpression
    }
}
