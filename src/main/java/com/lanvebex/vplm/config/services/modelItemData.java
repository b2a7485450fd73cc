package com.lanvebex.vplm.config.services;

/** A criterion of a model dictionary: a model version, feature, option, manufacturing plan, milestone... */
public class modelItemData {
    /** For an option, the PID of the Configuration Options connection from its feature. */
    public String CFCOLinkPID;
    public String itemLogicalID;
    public String itemName;
    public String itemPID;
    public String itemRevision;
    public String itemType;
    /** For a model version, its "Node Index" (its order in the model). */
    public String itemIndex;
    /** For an option, the PID of its feature. */
    public String parentPID;

    @Override
    public String toString() {
        return itemType + " " + itemName + " " + itemRevision + " (" + itemPID + ")";
    }
}
