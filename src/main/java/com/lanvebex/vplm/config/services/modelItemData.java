package com.lanvebex.vplm.config.services;

public class modelItemData {
    public String CFCOLinkPID;
    public String itemLogicalID;
    public String itemName;
    public String itemPID;
    public String itemRevision;
    public String itemType;
}
