package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import java.util.Map;

public class ConfigPartialLoaderUnifiedEffCriteriaMap {
    public ConfigPartialLoaderUnifiedEffCriteriaMap() { }
    public void display() { }
    public void setNewInstanceData(Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg0) { }
    public void setOldInstanceData(Map<String,String> arg0, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg1) { }
}
