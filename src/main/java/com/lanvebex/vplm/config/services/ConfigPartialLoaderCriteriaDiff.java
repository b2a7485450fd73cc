package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The criteria (models and model items) each instance's effectivity uses before and after a change, and the dictionary
 * data of those criteria: the difference gives the dependencies to create and to delete.
 */
abstract class ConfigPartialLoaderCriteriaDiff {
    private final Map<String, Set<String>> oldCriteria = new HashMap<>();
    private final Map<String, String> instanceNames = new HashMap<>();
    private final HashMap<String, HashSet<ConfigPartialLoaderCriteriaData>> perInstance = new HashMap<>();
    private final HashMap<String, Object> criteriaData = new HashMap<>();

    /** Per criterion PID, its modelData (a model) or modelItemData (a model version, feature, option, plan...). */
    public HashMap<String, Object> getListOfCriteriaData() {
        return criteriaData;
    }

    /** Per instance, the criteria to create and to delete. */
    public HashMap<String, HashSet<ConfigPartialLoaderCriteriaData>> getListOfCriteriaPerInstance() {
        return perInstance;
    }

    public void display() {
        perInstance.forEach((instance, criteria) -> ConfigTrace.Trace("ConfigExpressionModeler",
                "criteria of instance " + instance + " (" + instanceNames.get(instance) + ") : " + criteria));
    }

    void recordOld(Map<String, String> names, String instance, Collection<String> criteria) {
        if (names != null && names.containsKey(instance))
            instanceNames.put(instance, names.get(instance));
        oldCriteria.put(instance, new TreeSet<>(criteria));
    }

    void recordNew(String instance, Collection<String> criteria) {
        Set<String> before = oldCriteria.getOrDefault(instance, Set.of());
        HashSet<ConfigPartialLoaderCriteriaData> changes = new HashSet<>();
        for (String pid : criteria)
            if (!before.contains(pid))
                changes.add(new ConfigPartialLoaderCriteriaData(pid, ConfigPartialLoaderCriteriaStatus.toCreate));
        for (String pid : before)
            if (!criteria.contains(pid))
                changes.add(new ConfigPartialLoaderCriteriaData(pid, ConfigPartialLoaderCriteriaStatus.toDelete));
        perInstance.put(instance, changes);
    }

    /** Makes the criteria of a loaded dictionary known (features also by logical id). */
    void addDictionary(modelData model) {
        criteriaData.put(model.modelPID, model);
        for (Map<String, modelItemData> items : java.util.List.of(model.listOfProductStates, model.listOfConfigFeatures, model.listOfConfigOptions,
                model.listOfManufacturingPlans, model.listOfMilestones, model.listOfMilestoneTracks, model.listOfBuilds))
            for (modelItemData item : items.values()) {
                criteriaData.put(item.itemPID, item);
                if ("Configuration Feature".equals(item.itemType) && item.itemLogicalID != null && !item.itemLogicalID.isEmpty())
                    criteriaData.put(item.itemLogicalID, item);
            }
    }
}
