/*
 * Reads the criteria used by unified effectivities (model, xRevision family and criterion PIDs)
 * and hands them to the inherited diff. Old data must be recorded before new data, because
 * recordNew compares each instance against its recorded old criteria.
 */
package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The criteria diff of instances whose effectivities are unified (couples of evolution/variant parts per model). */
public class ConfigPartialLoaderUnifiedEffCriteriaMap extends ConfigPartialLoaderCriteriaDiff {
    public ConfigPartialLoaderUnifiedEffCriteriaMap() { }

    /**
     * Parts whose evolution and variant binaries are both empty add nothing. Model and family PIDs
     * are added once each, while criterion UUIDs are appended as they come. Example: a part with
     * model M, family F, evolution [a] and variant [b] gives [M, F, a, b].
     */
    static List<String> criteriaOf(EffectivityCfgData data) {
        List<String> out = new ArrayList<>();
        if (data != null)
            for (List<ExpressionData> couple : data.coupleToModelToExpressionData)
                if (couple != null)
                    for (ExpressionData part : couple) {
                        if (part == null || part.evolutionExpressionBinary.isEmpty() && part.variantExpressionBinary.isEmpty())
                            continue;
                        // Null or empty model and family PIDs are skipped.
                        for (String model : new String[] { part.modelPID, part.xRevisionFamilyPID })
                            if (model != null && !model.isEmpty() && !out.contains(model))
                                out.add(model);
                        out.addAll(part.evolution_listOfOrderedCriteriaUUID);
                        out.addAll(part.variant_listOfOrderedCriteriaUUID);
                    }
        return out;
    }

    /**
     * An instance with no recorded old data gets all its criteria as toCreate.
     */
    public void setNewInstanceData(Map<String,EffectivityCfgData> newData) {
        newData.forEach((instance, data) -> recordNew(instance, criteriaOf(data)));
    }

    public void setOldInstanceData(Map<String,String> instanceNames, Map<String,EffectivityCfgData> oldData) {
        oldData.forEach((instance, data) -> recordOld(instanceNames, instance, criteriaOf(data)));
    }
}
