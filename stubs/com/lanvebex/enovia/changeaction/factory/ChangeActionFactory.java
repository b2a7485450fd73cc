/*
 * Stand-in for the change-action application: change actions (type "Change Action" in the in-memory
 * kernel, attribute "Applicability Expression" = their applicability XML, "Compiled Expression" = its
 * compiled form) and the objects they govern ("Change Affected Item" connections from the change action).
 * A change action is also an operand of the configuration modeler: its expression is its applicability.
 */
package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import java.util.ArrayList;
import java.util.List;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import com.lanvebex.enovia.authoringcontext.modeler.AuthoringContextBO;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ChangeActionFactory implements IChangeActionServices {
    static final String TYPE_CHANGE_ACTION = "Change Action";
    static final String REL_AFFECTED_ITEM = "Change Affected Item";
    /** The states in which a change action still accepts modifications. */
    static final List<String> AUTHORING_STATES = List.of("Draft", "Prepare", "In Work");

    public static ChangeActionFactory CreateChangeActionFactory() {
        return new ChangeActionFactory();
    }

    public IChangeAction retrieveChangeActionFromDatabase(Context context, String changeActionID) throws MatrixException {
        String isChangeAction = "type.kindof[" + TYPE_CHANGE_ACTION + "]";
        BusinessObjectWithSelect row = BusinessObject.getSelectBusinessObjectData(context, new String[] { changeActionID },
                StringList.create("physicalid", isChangeAction)).getElement(0);
        if (!"TRUE".equals(row.getSelectData(isChangeAction))) throw new MatrixException("'" + changeActionID + "' is not a " + TYPE_CHANGE_ACTION);
        return new ChangeAction(row.getSelectData("physicalid"));
    }

    /**
     * Allowed when the session's change action still accepts modifications and governs the object, or a
     * revision of it (same logicalid), through a "Change Affected Item" connection.
     */
    public void checkIfConfiguredOperationAllowedOnObjectForChange(Context context, BusinessObject object) throws MatrixException {
        String changeActionID = context.getCustomData("Change Id");
        if (changeActionID == null || changeActionID.isEmpty()) throw new MatrixException("The session works under no change action");
        ChangeAction changeAction = (ChangeAction) retrieveChangeActionFromDatabase(context, changeActionID);
        String refusal = changeAction.refusalToModify(context);
        if (refusal != null) throw new MatrixException(refusal);
        String governed = "from[" + REL_AFFECTED_ITEM + "].to.logicalid";
        BusinessObjectWithSelect objectRow = object.select(context, StringList.create("logicalid", "name"));
        if (!new BusinessObject(changeAction.physicalid).select(context, StringList.create(governed)).getSelectDataList(governed)
                .contains(objectRow.getSelectData("logicalid"))) {
            throw new MatrixException("The object " + objectRow.getSelectData("name") + " is not governed by the change action "
                    + changeAction.getName(context) + ": it cannot be modified under it");
        }
    }

    private static final class ChangeAction implements IChangeAction, IConfigOperand {
        private final String physicalid;

        ChangeAction(String physicalid) {
            this.physicalid = physicalid;
        }

        @Override
        public boolean isComplete(Context context) throws MatrixException {
            return "Complete".equals(new BusinessObject(physicalid).select(context, "current"));
        }

        @Override
        public String getPhysicalid(Context context) {
            return physicalid;
        }

        @Override
        public Object getName(Context context) throws MatrixException {
            return new BusinessObject(physicalid).select(context, "name");
        }

        @Override
        public IMasterExpression getExpression(Context context) throws Exception {
            return new ApplicabilityExpression(context, new HolderBusExpression(context, physicalid));
        }

        /**
         * Whether the applicability uses frozen criteria: its compiled form constrains the evolution domain and
         * intersects one of the frozen filters of the models it names.
         */
        @Override
        public boolean doesExpressionUseFrozenCriteria(Context context) throws Exception {
            List<String> models = getExpression(context).getAttachedModels(context);
            String compiledForm = new BusinessObject(physicalid).select(context, "attribute[Compiled Expression]");
            return AuthoringContextBO.constrainsEvolutionInAFrozenFilter(context, models, compiledForm);
        }

        /** Refused when the change action no longer accepts modifications. */
        @Override
        public void checkIfOperationIsValid(Context context, List<String> messages, List<String> errors) throws Exception {
            String refusal = refusalToModify(context);
            if (refusal != null) {
                errors.add(refusal);
                throw new ConfigInvalidOperationException(refusal);
            }
        }

        /**
         * Checks an operation under this change action against an instance's history (rows of operands with,
         * in parallel, true for an add or extend and false for a cut): refused when the change action no longer
         * accepts modifications, when the history is malformed, or when this change action already cut the instance.
         */
        @Override
        public void checkIfOperationIsValid2D(Context context, List<List<IConfigOperand>> operationStack, List<List<Boolean>> operationStatus) throws Exception {
            checkIfOperationIsValid(context, new ArrayList<>(), new ArrayList<>());
            if (operationStack.size() != operationStatus.size()) throw new ConfigInvalidOperationException("The operations and their statuses do not match");
            for (int row = 0; row < operationStack.size(); row++) {
                List<IConfigOperand> operands = operationStack.get(row);
                if (operands.size() != operationStatus.get(row).size()) throw new ConfigInvalidOperationException("The operations and their statuses do not match");
                for (int i = 0; i < operands.size(); i++) {
                    if (operands.get(i) == null) throw new ConfigInvalidOperationException("The history of the instance uses an unknown change");
                    if (!operationStatus.get(row).get(i) && physicalid.equals(operands.get(i).getPhysicalid(context))) {
                        throw new ConfigInvalidOperationException("The change action " + getName(context) + " already removed this instance: it cannot operate on it again");
                    }
                }
            }
        }

        /** Why the change action accepts no modification, or null when it does. */
        String refusalToModify(Context context) throws MatrixException {
            String state = new BusinessObject(physicalid).select(context, "current");
            return AUTHORING_STATES.contains(state) ? null : "The change action " + getName(context) + " is " + state + ": it accepts no modification";
        }
    }
}
