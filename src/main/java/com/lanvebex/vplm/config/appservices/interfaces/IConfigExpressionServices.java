package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.services.modelData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IConfigExpressionServices {
    Map<String,IConfigExpressionServices.CfgPartialEffectivityFromCAs> computePartialEffectivitiesFromCAList(IConfigExpressionServices.ExpressionContext ctx, HashMap<String,IConfigExpressionServices.ExpressionCfgData> binaries, String[] changePIDs, IConfigExpressionServices.CfgExpressionView view, Map<String,IConfigExpressionServices.EffStatusForConfigRev> statusOut) throws Exception;
    ConfigXMLExpressionWithIdentityCard[] getByListXMLExpressionForEffectivities(IConfigExpressionServices.ExpressionContext[] ctx, IConfigExpressionServices.ExpressionCfgData[] binaries, IConfigExpressionServices.CfgExpressionView view, IConfigExpressionServices.CfgDomain[] domain, boolean partialPIIDonly, boolean partialLoad, String[][] modelsPerInstance) throws Exception;
    IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary(String compiledForm) throws Exception;
    IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary(String compiledForm, boolean isEffectivity) throws Exception;
    String[] getXMLExpressionForEffectivity(IConfigExpressionServices.ExpressionContext ctx, IConfigExpressionServices.ExpressionCfgData binaries, IConfigExpressionServices.CfgExpressionView view, IConfigExpressionServices.CfgDomain[] domain, boolean partialPIIDonly, boolean partialLoad) throws Exception;
    Map setByListEffOnSpecificModelsExprDataOrderedByModel(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigExpressionServices.CfgEffectivityToSet> toSet) throws Exception;
    Map setByListEffectivityExpressionData(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigExpressionServices.CfgEffectivityToSet> toSet, boolean flagAllocationCall) throws Exception;
    Map setByListEffectivityExpressionDataOrderedByModel(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigExpressionServices.CfgEffectivityToSet> toSet) throws Exception;
    Map setByListRemoveModelFromExprData(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigExpressionServices.ExpressionCfgData> binaries) throws Exception;
    IConfigExpressionServices.ExpressionCfgData[] updateBinaries(IConfigExpressionServices.ExpressionContext ctx, IConfigExpressionServices.ExpressionCfgData[] binaries) throws Exception;

    enum CfgChangeRefPublicationStatus {
        CFG_PUBSTATUS_UNPUBLISHED
    }

    /** The parts of an effectivity: coupled change-driven (CONFIG_CHANGE), evolution, variant. */
    enum CfgDomain {
        CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, CFG_DOMAIN_CONFIG_CHANGE_VARIANT, CFG_DOMAIN_CONFIG_CHANGE
    }

    /** The old binaries of an instance and the XMLs to set on it, one per domain. */
    class CfgEffectivityToSet {
        public ExpressionCfgData InstanceEff;
        public CfgExpressionDomain[] domains;

        public static IConfigExpressionServices.CfgEffectivityToSet set(IConfigExpressionServices.ExpressionCfgData oldBinaries, IConfigExpressionServices.CfgExpressionDomain[] domains) {
            CfgEffectivityToSet toSet = new CfgEffectivityToSet();
            toSet.InstanceEff = oldBinaries;
            toSet.domains = domains;
            return toSet;
        }
    }

    /** Per model PID, the evolution intervals of an expression, or a message why there are none. */
    class CfgEvolutionBounds {
        public Map<String,String> modelPIDToErrorMessage;
        public Map<String,IConfigExpressionServices.CfgEvolutionIntervals[]> modelPIDToIntervals;
    }

    /** One end of an evolution interval: the criterion's PID, its value (name, unit or date) and whether it belongs to the interval. */
    class CfgEvolutionBound {
        public String identifier;
        public String value;
        public boolean isIncluded;
    }

    /** An interval of one evolution criterion kind (a ConfigurationConstants.Criteria name); a null end is open. */
    class CfgEvolutionIntervals {
        public CfgEvolutionBound from;
        public CfgEvolutionBound to;
        public String type;
    }

    class CfgExpressionDomain {
        public IConfigExpressionServices.CfgDomain ExpressionDomain;
        public String XMLExpression;

        public static IConfigExpressionServices.CfgExpressionDomain set(String xml, IConfigExpressionServices.CfgDomain domain) {
            CfgExpressionDomain d = new CfgExpressionDomain();
            d.XMLExpression = xml;
            d.ExpressionDomain = domain;
            return d;
        }
    }

    /** CURRENT and PROJECTED give the same value in this engine: every change is replaced by its applicability. */
    enum CfgExpressionView {
        CFG_EXPRVIEW_CURRENT, CFG_EXPRVIEW_PROJECTED
    }

    class CfgPartialEffectivityFromCAs {
        public String effCompiledForm;
        public String evolutionXML;
        public boolean isDecouplable;
        public String variantXML;
    }

    /** A change (CA) known to an expression context; equal by UUID (its physical id). */
    class ChangeRefData {
        public String UUID;
        public String XMLExpression;
        public Object name;
        public IConfigExpressionServices.CfgChangeRefPublicationStatus publicationStatus;
        public ChangeRefData() { }

        @Override
        public boolean equals(Object o) {
            return o instanceof ChangeRefData && java.util.Objects.equals(UUID, ((ChangeRefData) o).UUID);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hashCode(UUID);
        }

        @Override
        public String toString() {
            return "Change[" + name + " " + UUID + "]";
        }
    }

    /** Why an instance's configuration-revision photo may be wrong. */
    enum EffStatusForConfigRev {
        ChangeMissingInContext
    }

    /**
     * An effectivity as stored: the compiled form ("" = no effectivity), its XML, the models it uses, the criteria it names
     * (grouped by model) and the changes of its history.
     */
    class ExpressionCfgData {
        public String exprCompiledForm = "";
        public String exprDefinition = "";
        public ArrayList<String> listOfOrderedCriteriaDictionaries = new ArrayList<>();
        public ArrayList<String> listOfOrderedCriteriaUUID = new ArrayList<>();
        public ArrayList<String> listOfOrderedImpactingCriteria = new ArrayList<>();
        public ExpressionCfgData() { }

        @Override
        public String toString() {
            return "{" + exprCompiledForm + " models=" + listOfOrderedCriteriaDictionaries + " criteria=" + listOfOrderedCriteriaUUID
                    + " changes=" + listOfOrderedImpactingCriteria + "}";
        }
    }

    /** What the engine may use besides the compiled forms: the changes and the model dictionaries loaded. */
    class ExpressionContext {
        public List listChangeRefs;
        public List<modelData> listDictionaries = new ArrayList<>();
        public IConfigExpressionServices.ExpressionCtxtUsageMode usageMode = ExpressionCtxtUsageMode.READ_WRITE;
        public ExpressionContext() { }

        /** Adds the changes not yet known (by UUID); the PIDs are those of the changes, in the same order. */
        public void addChangeRefData(List<String> changePIDs, List<IConfigExpressionServices.ChangeRefData> changes) {
            if (listChangeRefs == null)
                listChangeRefs = new ArrayList<ChangeRefData>();
            for (int i = 0; i < changes.size(); i++) {
                ChangeRefData change = changes.get(i);
                if (change.UUID == null && changePIDs != null && i < changePIDs.size())
                    change.UUID = changePIDs.get(i);
                if (!listChangeRefs.contains(change))
                    listChangeRefs.add(change);
            }
        }

        public IConfigExpressionServices.ExpressionCtxtUsageMode getUsageMode() {
            return usageMode;
        }

        @Override
        public String toString() {
            List<String> models = new ArrayList<>();
            for (modelData m : listDictionaries)
                models.add(m.modelName + "(" + m.modelPID + ")");
            return "ExpressionContext[changes=" + listChangeRefs + " models=" + models + " mode=" + usageMode + "]";
        }
    }

    /** READ_ONLY: some model needed could not be read, so no effectivity may be computed and saved. */
    enum ExpressionCtxtUsageMode {
        READ_ONLY, READ_WRITE
    }
}
