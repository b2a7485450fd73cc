/*
 * Contract of operations on arrays and maps of ExpressionCfgData: intersecting effectivities,
 * applying or rejecting a change, and testing against frozen criteria filters, plus records of
 * change history. performOperation takes either an XML operand with domains or a change reference.
 * getOrderedStackOfChanges2D returns history as lists of ChangeOperationStack, each a run of
 * ChangeOperation entries from one extend to the next.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IConfigExpressionOperationServices {
    IConfigExpressionServices.ExpressionCfgData calculateIntersectionOfEffectivities(IConfigExpressionServices.ExpressionContext ctx, IConfigExpressionServices.ExpressionCfgData[] binaries, IConfigExpressionServices.CfgDomain[] domains) throws Exception;
    List<List<IConfigExpressionOperationServices.ChangeOperationStack>> getOrderedStackOfChanges2D(IConfigExpressionServices.ExpressionContext ctx, IConfigExpressionServices.ExpressionCfgData[] binaries, IConfigExpressionServices.CfgExpressionView view) throws Exception;
    List<Boolean> isEffIntersectingAFrozenCriteria(List<String> compiledForms, Map<String,List<String>> frozenFiltersPerModel) throws Exception;
    Map<String,IConfigExpressionOperationServices.FalseStatus> isEffectivityFalseForCA(IConfigExpressionServices.ExpressionContext ctx, HashMap<String,IConfigExpressionServices.ExpressionCfgData> binaries, String changePID) throws Exception;
    boolean isEvolutionExprInBinary(String compiledForm, IConfigExpressionServices.CfgExpressionView view) throws Exception;
    List<Boolean> isXORIntersectingWithFrozenCriteriaFilters(List<String> currentForms, List<String> newForms, Map<String,List<String>> frozenFiltersPerModel) throws Exception;
    /**
     * This overload takes a ChangeRefData as operand; the next one takes XML text with an array of
     * domains.
     */
    IConfigExpressionServices.ExpressionCfgData[] performOperation(IConfigExpressionOperationServices.CfgOperationType operation, IConfigExpressionServices.ExpressionContext ctx, IConfigExpressionServices.ExpressionCfgData[] previous, IConfigExpressionServices.ChangeRefData change, String[] attachedModels) throws Exception;
    IConfigExpressionServices.ExpressionCfgData[] performOperation(IConfigExpressionOperationServices.CfgOperationType operation, IConfigExpressionServices.ExpressionContext ctx, IConfigExpressionServices.ExpressionCfgData[] previous, String xml, IConfigExpressionServices.CfgDomain[] domain, String[] attachedModels) throws Exception;
    Map<String,IConfigExpressionServices.ExpressionCfgData> rejectCAForGivenInstances(IConfigExpressionServices.ExpressionContext ctx, String changePID, Map<String,IConfigExpressionServices.ExpressionCfgData> binaries) throws Exception;

    /** CONSTRAIN = AND, CUT = AND NOT, EXTEND(_BASELINE) = OR of the operand within the variant condition kept. */
    enum CfgOperationType {
        CFG_OPERATION_CONSTRAIN, CFG_OPERATION_CUT, CFG_OPERATION_EXTEND_BASELINE, CFG_OPERATION_EXTEND
    }

    /** One recorded operation of a change on an effectivity. */
    class ChangeOperation {
        public String changePhysicalId;
        public IConfigExpressionOperationServices.CfgOperationType operationType;

        public ChangeOperation(String changePhysicalId, IConfigExpressionOperationServices.CfgOperationType operationType) {
            this.changePhysicalId = changePhysicalId;
            this.operationType = operationType;
        }

        @Override
        public String toString() {
            // Prints the operation type before the change id, for example "CFG_OPERATION_CUT p1".
            return operationType + " " + changePhysicalId;
        }
    }

    /** The change operations of an effectivity from one extend to the next. */
    class ChangeOperationStack {
        /**
         * getOperationStack hands out this list itself, so callers fill the stack by adding to it.
         * The final modifier fixes only the reference, not the contents.
         */
        private final List<IConfigExpressionOperationServices.ChangeOperation> operations = new ArrayList<>();

        public List<IConfigExpressionOperationServices.ChangeOperation> getOperationStack() {
            return operations;
        }

        @Override
        public String toString() {
            return operations.toString();
        }
    }

    /** Whether an effectivity is empty within the applicability of a change. */
    enum FalseStatus {
        /**
         * NoExpression keeps an absent effectivity apart from a test that came out False or
         * NotFalse.
         */
        NoExpression, False, NotFalse
    }
}
