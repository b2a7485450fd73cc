package com.calnera.apps.modeler_integration;

public interface IConfigNavIntListOfFilterablesForSynchro {
}
