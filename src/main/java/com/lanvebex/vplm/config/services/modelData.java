/*
 * Holds one model's identity and seven criterion maps, each keyed by criterion PID. The maps start
 * empty, so a model can be filled in partly.
 */
package com.lanvebex.vplm.config.services;

import java.util.HashMap;

/** The dictionary of one model: its criteria, each list keyed by the criterion's PID. */
public class modelData {
    public HashMap<String,modelItemData> listOfBuilds = new HashMap<>();
    public HashMap<String,modelItemData> listOfConfigFeatures = new HashMap<>();
    public HashMap<String,modelItemData> listOfConfigOptions = new HashMap<>();
    public HashMap<String,modelItemData> listOfManufacturingPlans = new HashMap<>();
    public HashMap<String,modelItemData> listOfMilestoneTracks = new HashMap<>();
    public HashMap<String,modelItemData> listOfMilestones = new HashMap<>();
    public HashMap<String,modelItemData> listOfProductStates = new HashMap<>();
    public String modelName;
    public String modelPID;
    public String modelType;

    @Override
    public String toString() {
        // Gives the type, name and PID, for example in trace output.
        return modelType + " " + modelName + " (" + modelPID + ")";
    }
}
