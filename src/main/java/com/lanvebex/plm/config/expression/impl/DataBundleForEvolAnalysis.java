package com.lanvebex.plm.config.expression.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public class DataBundleForEvolAnalysis {
    public static DataBundleForEvolAnalysis build(Context arg0, Map<String,IConfiguredEntity> arg1, Map<String,List<String>> arg2, Map<String,List<String>> arg3, Map<String,Boolean> arg4, Map arg5, Map arg6) { throw new UnsupportedOperationException(); }
    public static DataBundleForEvolAnalysis unitaryBuild(Context arg0, IConfiguredEntity arg1, List<String> arg2, String arg3, IConfigExpressionServices.ExpressionCfgData arg4, IConfigExpressionServices.ExpressionCfgData arg5) { throw new UnsupportedOperationException(); }
    public boolean hasDataToAnalyze() { throw new UnsupportedOperationException(); }
}
