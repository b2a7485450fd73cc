/*
 * Implements the effectivity service over CfgEffectivity: each call decodes the stored data of
 * every instance, works on the decoded effectivity, and writing calls rebuild the stored data with
 * toData. decode prefers the compiled form and otherwise rebuilds the effectivity as the OR of the
 * stored couples. toData splits each model's part into evolution and variant pairs, numbers them
 * model-k and sets each couple's status by matching those IDs against the old couples. Reading
 * calls turn the same pairs into XMLs per couple, and change operations parse their XML operand
 * once in the evolution domain before recording it on every instance.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperationStack;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The unified-effectivity API: an effectivity is kept whole in exprCompiledForm and shown as couples, one per model
 * (several when a model's part is not the AND of its evolution and variant parts), with a status against the old couples.
 * Operations act on the evolution (decoupling is always on here).
 */
class ConfigEngineEffectivityServicesImpl implements IConfigEngineEffectivityServices {
    private static final CfgDomain EVOLUTION = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;

    /** The effectivity held by the data: its compiled form, else the OR of its couples. */
    static CfgEffectivity decode(EffectivityCfgData data) throws CfgEngineException {
        // Falls back to the compiled form when there is no data, when a compiled form is set, or
        // when there are no couples to rebuild from.
        if (data == null || !CfgEngine.isBlank(data.exprCompiledForm) || data.coupleToModelToExpressionData.isEmpty())
            return CfgEffectivity.decode(data == null ? null : data.exprCompiledForm);
        CfgEffectivity eff = new CfgEffectivity();
        eff.decoupled = true;
        eff.base = CfgModelFormula.FALSE;
        for (List<ExpressionData> couple : data.coupleToModelToExpressionData)
            if (couple != null)
                for (ExpressionData part : couple) {
                    // A part is keyed by its model PID, or by its xRevision family when the model
                    // PID is missing or empty.
                    String model = part.modelPID != null && !part.modelPID.isEmpty() ? part.modelPID : part.xRevisionFamilyPID;
                    CfgEffectivity evolution = CfgEffectivity.decode(part.evolutionExpressionBinary), variant = CfgEffectivity.decode(part.variantExpressionBinary);
                    eff.symbols.putAll(evolution.symbols);
                    eff.symbols.putAll(variant.symbols);
                    // Each couple contributes its evolution AND its variant for its model, and the
                    // couples are ORed together starting from FALSE, so models with no couple stay
                    // excluded.
                    eff.base = eff.base.or(CfgModelFormula.single(model, evolution.value().get(model).and(variant.value().get(model))));
                }
        return eff;
    }

    /** The evolution/variant pairs of a model's part. */
    private static List<CfgFormula[]> pairs(CfgFormula part) {
        List<CfgFormula[]> out = new ArrayList<>();
        // A single cube is always the AND of its evolution and variant parts, so a part that is
        // not decouplable is split into one pair per cube. Example: (S=1:2;V:f=+a)(S=3:4;V:f=+b)
        // gives the pairs (S=1:2, V:f=+a) and (S=3:4, V:f=+b).
        if (part.isDecouplable())
            out.add(new CfgFormula[] { part.evolutionPart(), part.variantPart() });
        else
            for (TreeMap<String, CfgSetValue> cube : part.cubes) {
                CfgFormula f = CfgFormula.of(List.of(cube));
                out.add(new CfgFormula[] { f.evolutionPart(), f.variantPart() });
            }
        return out;
    }

    private static String binary(CfgEffectivity eff, String model, CfgFormula part) {
        // A TRUE half, one that constrains nothing, is stored as empty text instead of being
        // encoded.
        return part.isTrue() ? "" : CfgEffectivity.encodeFormula(CfgModelFormula.single(model, part), eff.symbols, true);
    }

    /** The stored form of an effectivity: couples per model, statuses against the old couples. */
    static EffectivityCfgData toData(CfgEffectivity eff, EffectivityCfgData old) {
        // Symbols are pruned before the compiled form and the couple binaries are encoded from the
        // effectivity.
        eff.pruneSymbols();
        EffectivityCfgData data = new EffectivityCfgData();
        data.exprCompiledForm = eff.encode();
        data.listOfOrderedImpactingCriteria.addAll(eff.changes());
        // Old couples are indexed by ID, and each one matched by a new couple is removed, so the
        // couples left at the end are those that no longer exist.
        Map<String, ExpressionData> previous = new LinkedHashMap<>();
        if (old != null)
            for (List<ExpressionData> couple : old.coupleToModelToExpressionData)
                if (couple != null)
                    for (ExpressionData part : couple)
                        if (part != null && part.coupleID != null)
                            previous.put(part.coupleID, part);
        CfgModelFormula value = eff.value();
        for (Map.Entry<String, CfgFormula> entry : value.perModel.entrySet()) {
            String model = entry.getKey();
            // A model whose part is FALSE gets no couple; any old couples it had are emitted below
            // as emptied.
            List<CfgFormula[]> pairs = entry.getValue().isFalse() ? List.of() : pairs(entry.getValue());
            for (int k = 0; k < pairs.size(); k++) {
                ExpressionData part = new ExpressionData();
                // The couple ID depends only on the model and the pair's position, e.g. M-0 and
                // M-1 for a model M with two pairs, so a couple keeps its ID as long as its model
                // splits the same way.
                part.coupleID = model + "-" + k;
                part.modelPID = model;
                // The family PID is filled in when the part uses the xRevision dimension in any
                // cube.
                if (entry.getValue().keys().contains("X"))
                    part.xRevisionFamilyPID = model;
                part.evolutionExpressionBinary = binary(eff, model, pairs.get(k)[0]);
                part.variantExpressionBinary = binary(eff, model, pairs.get(k)[1]);
                part.evolution_listOfOrderedCriteriaUUID.addAll(eff.criteria(CfgModelFormula.single(model, pairs.get(k)[0])));
                part.variant_listOfOrderedCriteriaUUID.addAll(eff.criteria(CfgModelFormula.single(model, pairs.get(k)[1])));
                ExpressionData before = previous.remove(part.coupleID);
                // New IDs are marked for creation and IDs whose binaries changed are marked for
                // modification; unchanged couples get no status here.
                if (before == null)
                    part.exprDataStatus = coupleStatus.CoupleToCreate;
                else if (!part.evolutionExpressionBinary.equals(before.evolutionExpressionBinary)
                        || !part.variantExpressionBinary.equals(before.variantExpressionBinary))
                    part.exprDataStatus = coupleStatus.CoupleToModify;
                // Each couple goes into its own one-element list.
                data.coupleToModelToExpressionData.add(new ArrayList<>(List.of(part)));
            }
        }
        // Old couples with no successor are returned with their IDs, without expressions, and
        // marked for modification.
        for (ExpressionData gone : previous.values()) {
            ExpressionData emptied = new ExpressionData();
            emptied.coupleID = gone.coupleID;
            emptied.modelPID = gone.modelPID;
            emptied.xRevisionFamilyPID = gone.xRevisionFamilyPID;
            emptied.exprDataStatus = coupleStatus.CoupleToModify;
            data.coupleToModelToExpressionData.add(new ArrayList<>(List.of(emptied)));
        }
        return data;
    }

    /** Per couple, the XMLs of the requested domain (xRevision families give an xRevision XML). */
    @Override
    public Map<String, List<EffectivityXMLs>> getEffectivitiesXMLs(ExpressionContext ctx, Map<String, EffectivityCfgData> binaries, CfgExpressionView view,
            Map<String, CfgDomain> domainPerInstance, Map<String, String[]> modelsPerInstance) throws Exception {
        CfgDictionary dico = new CfgDictionary(ctx);
        Map<String, List<EffectivityXMLs>> out = new HashMap<>();
        for (Map.Entry<String, EffectivityCfgData> entry : binaries.entrySet()) {
            CfgEffectivity eff = decode(entry.getValue());
            CfgDomain domain = domainPerInstance == null ? null : domainPerInstance.get(entry.getKey());
            String[] models = modelsPerInstance == null ? null : modelsPerInstance.get(entry.getKey());
            List<EffectivityXMLs> xmls = new ArrayList<>();
            CfgModelFormula value = eff.value();
            for (Map.Entry<String, CfgFormula> part : value.perModel.entrySet()) {
                String model = part.getKey();
                // A FALSE part gets no couple, and when a model list is given for the instance,
                // models outside that list are skipped; && binds before ||, so the list test
                // applies only when a list exists.
                if (part.getValue().isFalse() || models != null && !Arrays.asList(models).contains(model))
                    continue;
                for (CfgFormula[] pair : pairs(part.getValue())) {
                    EffectivityXMLs couple = new EffectivityXMLs();
                    // A null domain asks for both XMLs, the variant domain suppresses the
                    // evolution XML, and the evolution domain suppresses the variant XML; a TRUE
                    // half gives no XML.
                    String evolution = domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT || pair[0].isTrue() ? null
                            : CfgExpressionXML.write(CfgModelFormula.single(model, pair[0]), List.of(model), CfgExpressionXML.EVOLUTION_MARKER, eff, dico);
                    String variant = domain == EVOLUTION || pair[1].isTrue() ? null
                            : CfgExpressionXML.write(CfgModelFormula.single(model, pair[1]), List.of(model), CfgExpressionXML.VARIANT_MARKER, eff, dico);
                    // When the evolution half uses the xRevision dimension, its XML is reported as
                    // the couple's xRevision XML instead of a per-model XML.
                    if (pair[0].keys().contains("X")) {
                        couple.xRevisionFamilyPID = model;
                        couple.xRevisionXML = evolution;
                        evolution = null;
                    }
                    if (evolution != null || variant != null) {
                        EffectivityXMLs.XMLsPerModel perModel = new EffectivityXMLs.XMLsPerModel();
                        perModel.modelPID = model;
                        perModel.xmlEvolution = evolution;
                        perModel.xmlVariant = variant;
                        couple.xmlsOfModels.add(perModel);
                    }
                    // The couple is listed even when it carries no XML.
                    xmls.add(couple);
                }
            }
            out.put(entry.getKey(), xmls);
        }
        return out;
    }

    @Override
    public Map<String, List<ChangeOperationStack>> getOrderedStackOfChanges2D(ExpressionContext ctx, Map<String, EffectivityCfgData> binaries,
            CfgExpressionView view) throws Exception {
        Map<String, List<ChangeOperationStack>> out = new HashMap<>();
        for (Map.Entry<String, EffectivityCfgData> entry : binaries.entrySet())
            out.put(entry.getKey(), CfgEngine.stacks(decode(entry.getValue())));
        return out;
    }

    private Map<String, EffectivityCfgData> perform(ExpressionContext ctx, Map<String, EffectivityCfgData> binaries, String changePID, String xml,
            CfgOperationType operation) throws Exception {
        // The operand is parsed once into a fresh effectivity that collects its symbols, and that
        // same operand is recorded on each instance.
        CfgEffectivity names = new CfgEffectivity();
        CfgModelFormula operand = CfgEngine.operand(xml, ctx, names, EVOLUTION);
        Map<String, EffectivityCfgData> out = new HashMap<>();
        for (Map.Entry<String, EffectivityCfgData> entry : binaries.entrySet()) {
            CfgEffectivity eff = decode(entry.getValue());
            CfgEngine.record(eff, changePID, operation, operand, names, true);
            // Passing the input data as the old data gives each couple its status against the
            // instance's current couples.
            out.put(entry.getKey(), toData(eff, entry.getValue()));
        }
        return out;
    }

    /** Applies an XML operand (on the evolution); only xRevisionXML is read, the family being named by its Context. */
    @Override
    public Map<String, EffectivityCfgData> performOperation(ExpressionContext ctx, Map<String, EffectivityCfgData> binaries, EffectivityXMLs operand,
            CfgOperationType operation) throws Exception {
        // A plain XML operand is recorded with no change PID.
        return perform(ctx, binaries, null, operand.xRevisionXML, operation);
    }

    /** Applies a change's applicability (on the evolution); familyPID, one of the attached models, names no restriction. */
    @Override
    public Map<String, EffectivityCfgData> performOperation(ExpressionContext ctx, Map<String, EffectivityCfgData> binaries, ChangeRefData change,
            CfgOperationType operation, String familyPID) throws Exception {
        // The operation is recorded under the change's UUID, which rejectCAForGivenInstances later
        // matches; familyPID is not read.
        return perform(ctx, binaries, change.UUID, change.XMLExpression, operation);
    }

    @Override
    public Map<String, EffectivityCfgData> rejectCAForGivenInstances(ExpressionContext ctx, String changePID, Map<String, EffectivityCfgData> binaries) throws Exception {
        Map<String, EffectivityCfgData> out = new HashMap<>();
        for (Map.Entry<String, EffectivityCfgData> entry : binaries.entrySet()) {
            CfgEffectivity eff = decode(entry.getValue());
            // Removes every recorded operation of that change from the history before the data is
            // rebuilt.
            eff.history.removeIf(op -> changePID.equals(op.change()));
            out.put(entry.getKey(), toData(eff, entry.getValue()));
        }
        return out;
    }

    /** Per instance, the parts named by its XMLs replace the old ones of that model and domain; other parts are kept. */
    @Override
    public Map<String, EffectivityCfgData> setEffectivitiesFromXMLs(ExpressionContext ctx, Map<String, List<EffectivityXMLs>> xmls,
            Map<String, EffectivityCfgData> old) throws Exception {
        Map<String, EffectivityCfgData> out = new HashMap<>();
        for (Map.Entry<String, List<EffectivityXMLs>> entry : xmls.entrySet()) {
            // An instance with no old data starts from what decode gives for null; instances
            // present only in old are not returned.
            EffectivityCfgData before = old == null ? null : old.get(entry.getKey());
            CfgEffectivity eff = decode(before);
            for (EffectivityXMLs couple : entry.getValue()) {
                // Each couple's XMLs are applied in list order: the xRevision XML and each model's
                // evolution XML go to the evolution domain, each variant XML goes to the variant
                // domain, and blank XMLs are skipped.
                if (!CfgEngine.isBlank(couple.xRevisionXML))
                    CfgEngine.setXML(eff, EVOLUTION, couple.xRevisionXML, ctx, true);
                if (couple.xmlsOfModels != null)
                    for (EffectivityXMLs.XMLsPerModel perModel : couple.xmlsOfModels) {
                        if (!CfgEngine.isBlank(perModel.xmlEvolution))
                            CfgEngine.setXML(eff, EVOLUTION, perModel.xmlEvolution, ctx, true);
                        if (!CfgEngine.isBlank(perModel.xmlVariant))
                            CfgEngine.setXML(eff, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, perModel.xmlVariant, ctx, true);
                    }
            }
            out.put(entry.getKey(), toData(eff, before));
        }
        return out;
    }

    /** The domain's part becomes free in every model; unsetting the evolution (or everything) drops the history. */
    @Override
    public Map<String, EffectivityCfgData> unsetEffectivityOnDomain(ExpressionContext ctx, Map<String, EffectivityCfgData> binaries, CfgDomain domain) throws Exception {
        Map<String, EffectivityCfgData> out = new HashMap<>();
        for (Map.Entry<String, EffectivityCfgData> entry : binaries.entrySet()) {
            CfgEffectivity eff = decode(entry.getValue());
            // A null XML is passed to setXML as the new content of the domain.
            CfgEngine.setXML(eff, domain, null, ctx, false);
            out.put(entry.getKey(), toData(eff, entry.getValue()));
        }
        return out;
    }
}
