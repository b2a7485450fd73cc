package com.lanvebex.plm.config.expression.storage;

import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigNavListOfEffectivityData {
    public StringList SR1LIDs;
    public StringList SR1PIDs;
    public StringList SR1Types;
    public StringList SRAppIndexes;
    public StringList SRLIDs;
    public StringList SRPIDs;
    public StringList SRRoles;
    public StringList SRTypes;
    public Map<String,IConfigOperand> configOperands;
    public String effectivityBinaryExpression;
    public String effectivityID;
    public String effectivityPID;
    public IConfigExpressionServices.ExpressionCfgData expressionData;
    public ConfigNavListOfEffectivityData() { }
    public IConfigExpressionServices.ExpressionCfgData generateExpressionCfgData(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public Map<String,IConfigOperand> getConfigOperands(Context arg0, Map<String,IConfigOperand> arg1) { throw new UnsupportedOperationException(); }
    public void replaceSourceCAByTargetCA(String arg0, String arg1) { }
}
