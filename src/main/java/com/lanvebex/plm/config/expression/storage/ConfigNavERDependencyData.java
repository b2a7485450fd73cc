package com.lanvebex.plm.config.expression.storage;

/** An EffectivityUsage dependency of an ER instance: its target, and whether that target is an object (else a connection). */
public class ConfigNavERDependencyData {
    /** Whether the target is a business object; the dependency managers set false for a connection target. */
    public boolean EffUsageBusObj = true;
    public String EffUsagePID;
    public String EffUsageTarget;
    public String EffUsageTargetType;

    @Override
    public String toString() {
        return (EffUsageBusObj ? "object " : "connection ") + EffUsageTarget + " (" + EffUsageTargetType + ")" + (EffUsagePID == null ? "" : " by " + EffUsagePID);
    }
}
