package com.lanvebex.vplm.config.nav.interfaces.services;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

public interface IConfigExpressionsEngineServices {
    IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData getCriteriasAndExpressionInfoFromInstances(Context arg0, boolean arg1, IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData arg2) throws Exception;
    Map<String,List<ConfigurationConstants.Criteria>> getEnabledCriteriaFromCompiledForm(Context arg0, Map<String,String> arg1) throws Exception;

    class CfgGetCriteriasFromInstancesData {
        public CfgGetCriteriasFromInstancesData(String arg0, Map<String,String> arg1) { }
        public Map<String,IConfigExpressionsEngineServices.optionsSelected[][]> getExpressionsForModel() { throw new UnsupportedOperationException(); }
    }

    class optionsSelected {
        public boolean _isNot;
        public String _optionPID;
    }
}
