package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ConfigPartialLoaderInstanceCriteriaMap {
    public ConfigPartialLoaderInstanceCriteriaMap() { }
    public void display() { }
    public HashMap<String,Object> getListOfCriteriaData() { throw new UnsupportedOperationException(); }
    public HashMap<String,HashSet<ConfigPartialLoaderCriteriaData>> getListOfCriteriaPerInstance() { throw new UnsupportedOperationException(); }
    public void setNewInstanceData(Map arg0) { }
    public void setOldInstanceData(Map<String,String> arg0, Map<String,IConfigExpressionServices.ExpressionCfgData> arg1) { }
}
