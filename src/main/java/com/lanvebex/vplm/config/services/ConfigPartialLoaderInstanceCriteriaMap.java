package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The criteria diff of instances whose effectivities are ExpressionCfgData (list of filterables). */
public class ConfigPartialLoaderInstanceCriteriaMap extends ConfigPartialLoaderCriteriaDiff {
    public ConfigPartialLoaderInstanceCriteriaMap() { }

    static List<String> criteriaOf(ExpressionCfgData data) {
        List<String> out = new ArrayList<>();
        if (data != null) {
            out.addAll(data.listOfOrderedCriteriaDictionaries);
            out.addAll(data.listOfOrderedCriteriaUUID);
        }
        return out;
    }

    /** The new effectivities (instance PID to ExpressionCfgData) computed by the engine. */
    public void setNewInstanceData(Map newData) {
        for (Object entry : newData.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            recordNew(String.valueOf(e.getKey()), criteriaOf((ExpressionCfgData) e.getValue()));
        }
    }

    /** The names (external ids) and current effectivities of the instances, by instance PID. */
    public void setOldInstanceData(Map<String,String> instanceNames, Map<String,ExpressionCfgData> oldData) {
        oldData.forEach((instance, data) -> recordOld(instanceNames, instance, criteriaOf(data)));
    }
}
