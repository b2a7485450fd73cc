package com.calnera.apps.modeler_integration;

/** A filterable instance as the synchronisation services read it. */
public interface IConfigNavInternalFilterableForSynchros extends IConfigNavFilterable {
}
