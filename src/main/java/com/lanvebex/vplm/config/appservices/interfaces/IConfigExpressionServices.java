package com.lanvebex.vplm.config.appservices.interfaces;

import com.calnera.jsystem.util.UUID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IConfigExpressionServices {
    Map<String,IConfigExpressionServices.CfgPartialEffectivityFromCAs> computePartialEffectivitiesFromCAList(IConfigExpressionServices.ExpressionContext arg0, HashMap<String,IConfigExpressionServices.ExpressionCfgData> arg1, String[] arg2, IConfigExpressionServices.CfgExpressionView arg3, Map<String,IConfigExpressionServices.EffStatusForConfigRev> arg4) throws Exception;
    ConfigXMLExpressionWithIdentityCard[] getByListXMLExpressionForEffectivities(IConfigExpressionServices.ExpressionContext[] arg0, IConfigExpressionServices.ExpressionCfgData[] arg1, IConfigExpressionServices.CfgExpressionView arg2, IConfigExpressionServices.CfgDomain[] arg3, boolean arg4, boolean arg5, String[][] arg6) throws Exception;
    IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary(String arg0) throws Exception;
    IConfigExpressionServices.CfgDomain[] getValuatedDomainsFromBinary(String arg0, boolean arg1) throws Exception;
    String[] getXMLExpressionForEffectivity(IConfigExpressionServices.ExpressionContext arg0, IConfigExpressionServices.ExpressionCfgData arg1, IConfigExpressionServices.CfgExpressionView arg2, IConfigExpressionServices.CfgDomain[] arg3, boolean arg4, boolean arg5) throws Exception;
    Map setByListEffOnSpecificModelsExprDataOrderedByModel(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigExpressionServices.CfgEffectivityToSet> arg1) throws Exception;
    Map setByListEffectivityExpressionData(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigExpressionServices.CfgEffectivityToSet> arg1, boolean arg2) throws Exception;
    Map setByListEffectivityExpressionDataOrderedByModel(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigExpressionServices.CfgEffectivityToSet> arg1) throws Exception;
    Map setByListRemoveModelFromExprData(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigExpressionServices.ExpressionCfgData> arg1) throws Exception;
    IConfigExpressionServices.ExpressionCfgData[] updateBinaries(IConfigExpressionServices.ExpressionContext arg0, IConfigExpressionServices.ExpressionCfgData[] arg1) throws Exception;

    enum CfgChangeRefPublicationStatus {
        CFG_PUBSTATUS_UNPUBLISHED
    }

    enum CfgDomain {
        CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, CFG_DOMAIN_CONFIG_CHANGE_VARIANT, CFG_DOMAIN_CONFIG_CHANGE
    }

    class CfgEffectivityToSet {
        public Object InstanceEff;
        public static IConfigExpressionServices.CfgEffectivityToSet set(IConfigExpressionServices.ExpressionCfgData arg0, IConfigExpressionServices.CfgExpressionDomain[] arg1) { throw new UnsupportedOperationException(); }
    }

    class CfgEvolutionBounds {
        public Map<String,String> modelPIDToErrorMessage;
        public Map<String,IConfigExpressionServices.CfgEvolutionIntervals[]> modelPIDToIntervals;
    }

    class CfgEvolutionBound {
        public String identifier;
        public String value;
        public boolean isIncluded;
    }

    class CfgEvolutionIntervals {
        public CfgEvolutionBound from;
        public CfgEvolutionBound to;
        public String type;
    }

    class CfgExpressionDomain {
        public IConfigExpressionServices.CfgDomain ExpressionDomain;
        public String XMLExpression;
        public static IConfigExpressionServices.CfgExpressionDomain set(String arg0, IConfigExpressionServices.CfgDomain arg1) { throw new UnsupportedOperationException(); }
    }

    enum CfgExpressionView {
        CFG_EXPRVIEW_CURRENT, CFG_EXPRVIEW_PROJECTED
    }

    class CfgPartialEffectivityFromCAs {
        public String effCompiledForm;
        public String evolutionXML;
        public boolean isDecouplable;
        public String variantXML;
    }

    class ChangeRefData {
        public String UUID;
        public String XMLExpression;
        public Object name;
        public IConfigExpressionServices.CfgChangeRefPublicationStatus publicationStatus;
        public ChangeRefData() { }
    }

    class EffStatusForConfigRev {
    }

    class ExpressionCfgData {
        public String exprCompiledForm;
        public String exprDefinition;
        public ArrayList<String> listOfOrderedCriteriaDictionaries;
        public ArrayList<String> listOfOrderedCriteriaUUID;
        public ArrayList<String> listOfOrderedImpactingCriteria;
        public ExpressionCfgData() { }
    }

    class ExpressionContext {
        public List listChangeRefs;
        public Object listDictionaries;
        public ExpressionContext() { }
        public void addChangeRefData(List<String> arg0, List<IConfigExpressionServices.ChangeRefData> arg1) { }
        public IConfigExpressionServices.ExpressionCtxtUsageMode getUsageMode() { throw new UnsupportedOperationException(); }
    }

    enum ExpressionCtxtUsageMode {
        READ_ONLY
    }
}
