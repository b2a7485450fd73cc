package com.lanvebex.vplm.config.services;

public class ConfigPartialLoaderCriteriaData {
    public Object physicalID;
    public ConfigPartialLoaderCriteriaStatus status;
}
