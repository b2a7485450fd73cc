/*
 * Contract of the effectivity engine, in which each call takes maps from a key to
 * EffectivityCfgData, plus the carriers those maps hold. An EffectivityCfgData nests per-model
 * ExpressionData inside couples, and EffectivityXMLs carries one couple as XML text.
 * getEffectivitiesXMLs and setEffectivitiesFromXMLs convert between the two forms. copyFrom
 * deep-copies an effectivity and stamps one status on every copied part.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IConfigEngineEffectivityServices {
    Map<String,List<IConfigEngineEffectivityServices.EffectivityXMLs>> getEffectivitiesXMLs(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> binaries, IConfigExpressionServices.CfgExpressionView view, Map<String,IConfigExpressionServices.CfgDomain> domainPerInstance, Map<String,String[]> modelsPerInstance) throws Exception;
    Map<String,List<IConfigExpressionOperationServices.ChangeOperationStack>> getOrderedStackOfChanges2D(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> binaries, IConfigExpressionServices.CfgExpressionView view) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> performOperation(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> binaries, IConfigEngineEffectivityServices.EffectivityXMLs operand, IConfigExpressionOperationServices.CfgOperationType operation) throws Exception;
    /**
     * Unlike the other overload, the operand here is a change reference, passed together with a
     * family PID.
     */
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> performOperation(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> binaries, IConfigExpressionServices.ChangeRefData change, IConfigExpressionOperationServices.CfgOperationType operation, String familyPID) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> rejectCAForGivenInstances(IConfigExpressionServices.ExpressionContext ctx, String changePID, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> binaries) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> setEffectivitiesFromXMLs(IConfigExpressionServices.ExpressionContext ctx, Map<String,List<IConfigEngineEffectivityServices.EffectivityXMLs>> xmls, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> old) throws Exception;
    Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> unsetEffectivityOnDomain(IConfigExpressionServices.ExpressionContext ctx, Map<String,IConfigEngineEffectivityServices.EffectivityCfgData> binaries, IConfigExpressionServices.CfgDomain domain) throws Exception;

    /**
     * An effectivity of the unified schema: the instance-level compiled form, its changes, and per couple (outer list) the
     * evolution/variant parts per model (inner list).
     */
    class EffectivityCfgData {
        /**
         * The outer index is the couple and the inner index the model part. Inner lists and their
         * elements may be null, and copyFrom and hasVariant skip such entries.
         */
        public ArrayList<List<IConfigEngineEffectivityServices.ExpressionData>> coupleToModelToExpressionData = new ArrayList<>();
        public String exprCompiledForm = "";
        public ArrayList<String> listOfOrderedImpactingCriteria = new ArrayList<>();
        public EffectivityCfgData() { }

        /** A deep copy whose couples all get the given status (e.g. to be created on a new instance). */
        public static IConfigEngineEffectivityServices.EffectivityCfgData copyFrom(IConfigEngineEffectivityServices.EffectivityCfgData source, IConfigEngineEffectivityServices.coupleStatus status) {
            EffectivityCfgData copy = new EffectivityCfgData();
            copy.exprCompiledForm = source.exprCompiledForm;
            copy.listOfOrderedImpactingCriteria.addAll(source.listOfOrderedImpactingCriteria);
            // A null couple still yields an empty list, so the copy has as many couples as the
            // source and couple indices match.
            for (List<ExpressionData> couple : source.coupleToModelToExpressionData) {
                List<ExpressionData> coupleCopy = new ArrayList<>();
                if (couple != null)
                    for (ExpressionData data : couple) {
                        // Null parts are dropped, so a couple [d1, null, d2] copies to [d1', d2']
                        // and model positions inside it can shift.
                        if (data == null)
                            continue;
                        ExpressionData d = new ExpressionData();
                        d.coupleID = data.coupleID;
                        d.modelPID = data.modelPID;
                        d.xRevisionFamilyPID = data.xRevisionFamilyPID;
                        d.evolutionExpressionBinary = data.evolutionExpressionBinary;
                        d.variantExpressionBinary = data.variantExpressionBinary;
                        // Fresh lists keep edits on the copy away from the source. The variant
                        // collection becomes an ArrayList whatever type the source held.
                        d.evolution_listOfOrderedCriteriaUUID = new ArrayList<>(data.evolution_listOfOrderedCriteriaUUID);
                        d.variant_listOfOrderedCriteriaUUID = new ArrayList<>(data.variant_listOfOrderedCriteriaUUID);
                        // The source's status is replaced on every copied part; passing null marks
                        // them all unchanged.
                        d.exprDataStatus = status;
                        coupleCopy.add(d);
                    }
                copy.coupleToModelToExpressionData.add(coupleCopy);
            }
            return copy;
        }

        /**
         * Returns true at the first part with a non-empty variant binary. Null and "" both count
         * as no variant, and an effectivity without couples gives false.
         */
        public boolean hasVariant() {
            for (List<ExpressionData> couple : coupleToModelToExpressionData)
                if (couple != null)
                    for (ExpressionData data : couple)
                        if (data != null && data.variantExpressionBinary != null && !data.variantExpressionBinary.isEmpty())
                            return true;
            return false;
        }

        @Override
        public String toString() {
            // Couples print through ArrayList.toString, so each part shows in ExpressionData's
            // bracketed form.
            return "{" + exprCompiledForm + " changes=" + listOfOrderedImpactingCriteria + " couples=" + coupleToModelToExpressionData + "}";
        }
    }

    class EffectivityModelExprData {
    }

    /** The XMLs of one couple: an xRevision (evolution) XML on its family, or per model an evolution and a variant XML. */
    class EffectivityXMLs {
        public String xRevisionFamilyPID;
        public String xRevisionXML;
        public ArrayList<IConfigEngineEffectivityServices.EffectivityXMLs.XMLsPerModel> xmlsOfModels = new ArrayList<>();
        public EffectivityXMLs() { }

        public static class XMLsPerModel {
            public String modelPID;
            public String xmlEvolution;
            public String xmlVariant;
            public XMLsPerModel() { }
        }
    }

    /** One model's part of a couple; binaries "" = unconstrained; status null = unchanged. */
    class ExpressionData {
        public String coupleID;
        public String evolutionExpressionBinary = "";
        public ArrayList<String> evolution_listOfOrderedCriteriaUUID = new ArrayList<>();
        public IConfigEngineEffectivityServices.coupleStatus exprDataStatus;
        public String modelPID;
        public String variantExpressionBinary = "";
        public Collection<String> variant_listOfOrderedCriteriaUUID = new ArrayList<>();
        public String xRevisionFamilyPID;
        public ExpressionData() { }

        @Override
        public String toString() {
            return "[" + coupleID + " " + exprDataStatus + " evol=" + evolutionExpressionBinary + " var=" + variantExpressionBinary + "]";
        }
    }

    /**
     * These are the statuses copyFrom can stamp. An unchanged part has no constant and carries
     * null instead.
     */
    enum coupleStatus {
        CoupleToCreate, CoupleToModify
    }
}
