package com.lanvebex.vplm.config.CVServices;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import matrix.db.Context;

/**
 * The configured structure of a list of instances, as read by ConfigCloudViewServices: the
 * effectivity data of the instances that have one, the instances that have none, and the models
 * the effectivities are expressed on.
 */
public class ConfigCloudViewConfiguredStructure {

    private final HashMap<String, IConfigExpressionServices.ExpressionCfgData> exprCfgData = new LinkedHashMap<>();
    private final Set<String> listOfInstance = new LinkedHashSet<>();
    private final HashMap<String, String> listOfInstanceWithoutEffectivity = new LinkedHashMap<>();
    private final Set<String> models = new LinkedHashSet<>();

    ConfigCloudViewConfiguredStructure() { }

    /** Instance PID to its effectivity data, for the instances with an effectivity. */
    public HashMap<String, IConfigExpressionServices.ExpressionCfgData> getExprCfgData() {
        return exprCfgData;
    }

    /** Every instance of the structure. */
    public Set<String> getListOfInstance() {
        return listOfInstance;
    }

    /** Instance PID to its schema ("IRPC" or "ER"), for the instances without an effectivity. */
    public HashMap<String, String> getListOfInstanceWithoutEffectivity() {
        return listOfInstanceWithoutEffectivity;
    }

    /**
     * The models attached to the parent references of the instances, then those the effectivities
     * name, without duplicates. They were read from the database when the structure was built.
     */
    public ArrayList<String> getListOfModels(Context context) {
        Set<String> all = new LinkedHashSet<>(models);
        for (IConfigExpressionServices.ExpressionCfgData data : exprCfgData.values()) {
            if (data.listOfOrderedCriteriaDictionaries != null) all.addAll(data.listOfOrderedCriteriaDictionaries);
        }
        all.remove("");
        all.remove(null);
        return new ArrayList<>(all);
    }

    void addInstanceWithEffectivity(String instancePID, IConfigExpressionServices.ExpressionCfgData data) {
        listOfInstance.add(instancePID);
        exprCfgData.put(instancePID, data);
    }

    void addInstanceWithoutEffectivity(String instancePID, String schema) {
        listOfInstance.add(instancePID);
        listOfInstanceWithoutEffectivity.put(instancePID, schema);
    }

    void addInstance(String instancePID) {
        listOfInstance.add(instancePID);
    }

    void addModels(java.util.Collection<String> modelPIDs) {
        if (modelPIDs != null) models.addAll(modelPIDs);
    }
}
