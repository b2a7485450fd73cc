package com.calnera.apps.modeler_integration;

/** A list of filterable instances as the synchronisation services read it. */
public interface IConfigNavIntListOfFilterablesForSynchro extends IConfigNavListOfFilterables {
}
