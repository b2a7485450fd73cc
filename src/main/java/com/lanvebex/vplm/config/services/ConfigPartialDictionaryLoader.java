package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public class ConfigPartialDictionaryLoader {
    public ConfigPartialDictionaryLoader(boolean arg0) { }
    public ConfigPartialDictionaryLoader(boolean arg0, boolean arg1, boolean arg2) { }
    public void activateInstanceCriteriaMap(ConfigPartialLoaderInstanceCriteriaMap arg0) { }
    public void activateInstanceCriteriaMap(ConfigPartialLoaderUnifiedEffCriteriaMap arg0) { }
    public void computePartialExpressionContextList(Context arg0, IConfigExpressionServices.ExpressionContext arg1, String[] arg2, IConfigExpressionServices.ExpressionCfgData[] arg3, List<String> arg4) { }
    public void computePartialExpressionContextList(Context arg0, IConfigExpressionServices.ExpressionContext arg1, String[] arg2, IConfigExpressionServices.ExpressionCfgData[] arg3, List<String> arg4, boolean arg5) { }
    public Map<String,modelData> getListOfCriteria(Context arg0, IConfigExpressionServices.ExpressionCfgData[] arg1, ArrayList<String> arg2) { throw new UnsupportedOperationException(); }
    public void restrictLoadForModels(Set<String> arg0, String[] arg1) { }
    public void setMapOfXMLToxRevMasterPIDs(Map<String,Set<String>> arg0) { }
    public void setMapReferenceToxRevisionGraph(HashMap arg0) { }
}
