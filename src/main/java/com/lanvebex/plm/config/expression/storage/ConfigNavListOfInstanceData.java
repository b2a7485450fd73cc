/*
 * Holds, as public string fields set by its callers, the values read for one instance and its
 * reference; with no logic of its own, every field stays null until assigned, and any parsing,
 * such as of flag strings, is left to whoever reads them.
 */
package com.lanvebex.plm.config.expression.storage;

public class ConfigNavListOfInstanceData {
    public String instanceCompiledForm;
    public String instanceExternalID;
    public String instanceHasConfigEffectivity;
    public String instanceHasConfigStaticMapping;
    public String instanceID;
    public String instancePID;
    public String instanceType;
    public String referenceAuthorityControl;
    public String referenceCfgEffKind;
    public String referenceCfgItf;
    public String referenceChgHistory;
    public String referenceEffectivityKind;
    public String referenceExternalID;
    public String referenceHasConfigContext;
    public String referenceID;
    public String referenceName;
    public String referencePID;
    public String referenceRevision;
    public String referenceType;
    public String referenceV_Usage;
    public String referenceXCAD;
    public ConfigNavListOfInstanceData() { }
}
