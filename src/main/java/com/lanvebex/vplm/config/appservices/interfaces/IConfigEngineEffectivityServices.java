package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IConfigEngineEffectivityServices {
    Map<String,List<IConfigEngineEffectivityServices.EffectivityXMLs>> getEffectivitiesXMLs(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg1, IConfigExpressionServices.CfgExpressionView arg2, Map<String,IConfigExpressionServices.CfgDomain> arg3, Map<String,String[]> arg4) throws Exception;
    Map<String,List<IConfigExpressionOperationServices.ChangeOperationStack>> getOrderedStackOfChanges2D(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg1, IConfigExpressionServices.CfgExpressionView arg2) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> performOperation(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg1, IConfigEngineEffectivityServices.EffectivityXMLs arg2, IConfigExpressionOperationServices.CfgOperationType arg3) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> performOperation(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg1, IConfigExpressionServices.ChangeRefData arg2, IConfigExpressionOperationServices.CfgOperationType arg3, String arg4) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> rejectCAForGivenInstances(IConfigExpressionServices.ExpressionContext arg0, String arg1, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg2) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> setEffectivitiesFromXMLs(IConfigExpressionServices.ExpressionContext arg0, Map<String,List<IConfigEngineEffectivityServices.EffectivityXMLs>> arg1, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg2) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> unsetEffectivityOnDomain(IConfigExpressionServices.ExpressionContext arg0, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> arg1, IConfigExpressionServices.CfgDomain arg2) throws Exception;

    class EffectivityCfgData {
        public ArrayList<List<IConfigEngineEffectivityServices.ExpressionData>> coupleToModelToExpressionData;
        public String exprCompiledForm;
        public ArrayList<String> listOfOrderedImpactingCriteria;
        public EffectivityCfgData() { }
        public static IConfigEngineEffectivityServices.EffectivityCfgData copyFrom(IConfigEngineEffectivityServices.EffectivityCfgData arg0, IConfigEngineEffectivityServices.coupleStatus arg1) { throw new UnsupportedOperationException(); }
        public boolean hasVariant() { throw new UnsupportedOperationException(); }
    }

    class EffectivityModelExprData {
    }

    class EffectivityXMLs {
        public String xRevisionFamilyPID;
        public String xRevisionXML;
        public ArrayList<IConfigEngineEffectivityServices.EffectivityXMLs.XMLsPerModel> xmlsOfModels;
        public EffectivityXMLs() { }

        public static class XMLsPerModel {
            public String modelPID;
            public String xmlEvolution;
            public String xmlVariant;
            public XMLsPerModel() { }
        }
    }

    class ExpressionData {
        public String coupleID;
        public String evolutionExpressionBinary;
        public ArrayList<String> evolution_listOfOrderedCriteriaUUID;
        public IConfigEngineEffectivityServices.coupleStatus exprDataStatus;
        public String modelPID;
        public String variantExpressionBinary;
        public Collection<String> variant_listOfOrderedCriteriaUUID;
        public String xRevisionFamilyPID;
        public ExpressionData() { }
    }

    enum coupleStatus {
        CoupleToCreate, CoupleToModify
    }
}
