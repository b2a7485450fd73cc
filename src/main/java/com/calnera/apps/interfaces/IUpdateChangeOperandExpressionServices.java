package com.calnera.apps.interfaces;

import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import java.util.List;

public interface IUpdateChangeOperandExpressionServices {

    class InstanceInfo {
        public InstanceInfo() { }
        public String getInstancePID() { throw new UnsupportedOperationException(); }
        public boolean isToUpdate() { throw new UnsupportedOperationException(); }
        public void setInstancePID(String arg0) { }
        public void setOperands(List<List<IConfigOperand>> arg0) { }
        public void setOperandsStatus(List<List<Boolean>> arg0) { }
        public void setToUpdate(boolean arg0) { }
    }

    enum completionSetting {
        Early
    }
}
