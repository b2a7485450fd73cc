/*
 * Whether an instance's criterion dependency is deleted or created.
 */
package com.lanvebex.vplm.config.services;

public enum ConfigPartialLoaderCriteriaStatus {
    toDelete, toCreate
}
