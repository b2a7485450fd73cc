/*
 * Wraps a ConfiguredOperationsTools and uses it in a validity check that applies only when the
 * work-under operand is a Change Action.
 */
package com.calnera.apps.UnifiedEffectivities.operations;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class ConfigUEOperationTools {
    private ConfiguredOperationsTools operationsTools = null;

        public ConfigUEOperationTools(ConfiguredOperationsTools tools) {
            ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigUEOperationTools");
            operationsTools = tools;
            ConfigTrace.TraceOut("ConfigExpressionModeler");
        }

        /**
         * Does nothing under an Evolution. Under a Change Action it asks the operand to validate
         * the operation, passing two fresh message lists that stay local to this method.
         */
        public void checkOperationValidityPCS(Context context, IConfigOperand operand, IConfigPrivateNavUEListOfFilterables listOfFilterablesToCheck) throws ConfigInvalidOperationException, Exception  {
            ConfigTrace.TraceIn("ConfigExpressionModeler", "checkOperationValidityPCS");
            if (operationsTools.isOperandCA()) {
                List<String> message = new ArrayList<>();
                List<String> messageError = new ArrayList<>();

                ConfigUnifiedEffectivitiesInstanceData instanceData = listOfFilterablesToCheck.getInstanceData().get("");
                boolean instanceAlreadyProcessed = false;
                if (instanceData != null) {
                    instanceAlreadyProcessed = instanceData.isControlledByCA();
                }
                // A missing entry counts as not yet processed, so the operand check still runs; an
                // entry already controlled by a Change Action skips it.
                if (!instanceAlreadyProcessed) {
                    operand.checkIfOperationIsValid(context, message, messageError);
                }
            }
            ConfigTrace.TraceOut("ConfigExpressionModeler");
        }


}
