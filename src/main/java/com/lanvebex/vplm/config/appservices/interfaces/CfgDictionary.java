package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.services.modelData;
import com.lanvebex.vplm.config.services.modelItemData;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Look-ups in the model dictionaries of an expression context: by PID or by name. */
final class CfgDictionary {
    private final Map<String, modelData> models = new HashMap<>();

    CfgDictionary(ExpressionContext ctx) {
        if (ctx != null && ctx.listDictionaries != null)
            for (modelData m : ctx.listDictionaries)
                models.put(m.modelPID, m);
    }

    modelData model(String pid) {
        return models.get(pid);
    }

    Set<String> modelPIDs() {
        return new TreeSet<>(models.keySet());
    }

    String modelPIDByName(String name) {
        for (modelData m : models.values())
            if (name.equals(m.modelName))
                return m.modelPID;
        return null;
    }

    /** The item of the list with this PID, else the (last revision of the) item with this name. */
    static modelItemData find(Map<String, modelItemData> items, String pid, String name) {
        if (items == null)
            return null;
        if (pid != null && !pid.isEmpty())
            return items.get(pid);
        modelItemData found = null;
        for (modelItemData item : items.values())
            if (name != null && name.equals(item.itemName)
                    && (found == null || String.valueOf(item.itemRevision).compareTo(String.valueOf(found.itemRevision)) > 0))
                found = item;
        return found;
    }

    /** Per variant key "V:"+feature, the options the dictionary of the model knows. */
    Map<String, Set<String>> optionsPerFeature(String modelPID) {
        Map<String, Set<String>> out = new TreeMap<>();
        modelData m = models.get(modelPID);
        if (m != null)
            for (modelItemData option : m.listOfConfigOptions.values())
                if (option.parentPID != null)
                    out.computeIfAbsent(CfgFormula.VARIANT_PREFIX + option.parentPID, k -> new TreeSet<>()).add(option.itemPID);
        return out;
    }
}
