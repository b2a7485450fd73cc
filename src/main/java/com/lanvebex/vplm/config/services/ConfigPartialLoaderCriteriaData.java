package com.lanvebex.vplm.config.services;

import java.util.Objects;

/** A criterion (model or model item PID) of an instance's effectivity that is to be created or deleted as dependency. */
public class ConfigPartialLoaderCriteriaData {
    public String physicalID;
    public ConfigPartialLoaderCriteriaStatus status;

    ConfigPartialLoaderCriteriaData(String physicalID, ConfigPartialLoaderCriteriaStatus status) {
        this.physicalID = physicalID;
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigPartialLoaderCriteriaData d && Objects.equals(physicalID, d.physicalID) && status == d.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(physicalID, status);
    }

    @Override
    public String toString() {
        return status + " " + physicalID;
    }
}
