/*
 * Declares services on the change actions that instance effectivities stack: checking two changes'
 * applicabilities against each other, finding the instances impacted when one change is stacked on
 * another, grouping instances into families, rejecting a change for given objects, and updating
 * change operands. InstanceInfo carries one instance's stacked operands and a status list of the
 * same nested shape, the shapes IConfigNavFilterable returns from getOperationStack and
 * getOperationStatus.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/** Services on the change actions that instances' effectivities depend on. */
public interface IUpdateChangeOperandExpressionServices {

    void checkApplicabilitiesCompatibility(Context context, IConfigOperand caSource, IConfigOperand caTarget) throws Exception;

    Map<String, List<InstanceInfo>> buildInstancesFamiliesInformation(Context context, List<String> instances) throws Exception;

    /**
     * Takes no Context, unlike the other services here; completionSetting has one value, Early.
     */
    void setCompletionSetting(completionSetting setting) throws Exception;

    void updateChangeOperands(Context context) throws Exception;

    List<InstanceInfo> getImpactedInstancesForStacking(Context context, IConfigOperand caSource, IConfigOperand caTarget) throws Exception;

    void rejectCAForInstances(Context context, String changeAction, Set<String> objectPIDs) throws Exception;

    /** When the configuration revisions take the transferred changes into account. */
    enum completionSetting {
        Early
    }

    /** An instance of a family and the changes its effectivity stacks. */
    class InstanceInfo {
        private String instancePID;
        private boolean toUpdate;
        /**
         * The operands and their statuses stay null until set, and the getters hand back the
         * stored lists themselves, so changes made through them reach this object.
         */
        private List<List<IConfigOperand>> operands;
        private List<List<Boolean>> operandsStatus;

        public String getInstancePID() {
            return instancePID;
        }

        public void setInstancePID(String instancePID) {
            this.instancePID = instancePID;
        }

        public boolean isToUpdate() {
            return toUpdate;
        }

        public void setToUpdate(boolean toUpdate) {
            this.toUpdate = toUpdate;
        }

        public List<List<IConfigOperand>> getOperands() {
            return operands;
        }

        public void setOperands(List<List<IConfigOperand>> operands) {
            this.operands = operands;
        }

        public List<List<Boolean>> getOperandsStatus() {
            return operandsStatus;
        }

        public void setOperandsStatus(List<List<Boolean>> operandsStatus) {
            this.operandsStatus = operandsStatus;
        }

        @Override
        public String toString() {
            // An instance to update prints as its physicalid followed by "(to update)"; any other
            // prints as the physicalid alone.
            return instancePID + (toUpdate ? " (to update)" : "");
        }
    }
}
