package com.lanvebex.plm.config.expression.storage;

public class ConfigNavERDependencyData {
    public boolean EffUsageBusObj;
    public String EffUsagePID;
    public String EffUsageTarget;
    public String EffUsageTargetType;
    public ConfigNavERDependencyData() { }
}
