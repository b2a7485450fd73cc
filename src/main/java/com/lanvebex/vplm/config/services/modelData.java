package com.lanvebex.vplm.config.services;

import java.util.HashMap;

public class modelData {
    public HashMap<String,modelItemData> listOfBuilds;
    public HashMap<String,modelItemData> listOfConfigFeatures;
    public HashMap<String,modelItemData> listOfConfigOptions;
    public HashMap<String,modelItemData> listOfManufacturingPlans;
    public HashMap<String,modelItemData> listOfMilestoneTracks;
    public HashMap<String,modelItemData> listOfMilestones;
    public HashMap<String,modelItemData> listOfProductStates;
    public String modelName;
    public String modelPID;
    public String modelType;
}
