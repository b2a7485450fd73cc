/*
 * Reads and writes effectivity binaries for lists of instances. It renders XML per domain from a
 * decoded effectivity and its computed value, and writes XML per domain into binaries through
 * CfgEngine.setXML. It also rewrites histories when changes are partly realised, replaced, or
 * their models detached. Each method decodes with CfgEngine.decode, works on the CfgEffectivity,
 * and re-encodes with CfgEngine.toData and a CfgDictionary; no state is kept between calls.
 * Results are keyed or ordered like their inputs.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEffectivity.Op;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The list-of-filterables engine API: sets XMLs per domain, writes XMLs back, re-derives binaries. */
class ConfigExpressionServicesImpl implements IConfigExpressionServices {

    @Override
    public Map<String, CfgPartialEffectivityFromCAs> computePartialEffectivitiesFromCAList(ExpressionContext ctx, HashMap<String, ExpressionCfgData> binaries,
            String[] changePIDs, CfgExpressionView view, Map<String, EffStatusForConfigRev> statusOut) throws Exception {
        CfgDictionary dico = new CfgDictionary(ctx);
        // A null list realises no change, so every operation tied to a change is left out of the
        // partial effectivity.
        Set<String> realised = new HashSet<>(List.of(changePIDs == null ? new String[0] : changePIDs));
        Map<String, CfgPartialEffectivityFromCAs> out = new HashMap<>();
        for (Map.Entry<String, ExpressionCfgData> entry : binaries.entrySet()) {
            CfgEffectivity eff = CfgEngine.decode(entry.getValue());
            // statusOut only flags instances that hold a change unknown to the context; other
            // instances get no entry, and several unknown changes rewrite the same entry.
            for (String change : eff.changes())
                if (CfgEngine.change(ctx, change) == null && statusOut != null)
                    statusOut.put(entry.getKey(), EffStatusForConfigRev.ChangeMissingInContext);
            // Working on a copy leaves eff untouched. Operations without a change are always kept,
            // and change operations only when realised.
            CfgEffectivity partial = eff.copy();
            partial.history.removeIf(op -> op.change() != null && !realised.contains(op.change()));
            // The value is taken before the symbols are pruned, and both XMLs are rendered from
            // the pruned copy with that value.
            CfgModelFormula value = partial.value();
            CfgPartialEffectivityFromCAs photo = new CfgPartialEffectivityFromCAs();
            partial.pruneSymbols();
            photo.effCompiledForm = partial.encode();
            photo.evolutionXML = CfgEngine.xml(partial, value, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, null, dico);
            photo.variantXML = CfgEngine.xml(partial, value, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT, null, dico);
            photo.isDecouplable = CfgEngine.isDecouplable(value);
            out.put(entry.getKey(), photo);
        }
        return out;
    }

    @Override
    public ConfigXMLExpressionWithIdentityCard[] getByListXMLExpressionForEffectivities(ExpressionContext[] ctx, ExpressionCfgData[] binaries,
            CfgExpressionView view, CfgDomain[] domain, boolean partialPIIDonly, boolean partialLoad, String[][] modelsPerInstance) throws Exception {
        // Only the first context feeds the dictionary; a null or empty array gives a dictionary
        // with no context.
        CfgDictionary dico = new CfgDictionary(ctx == null || ctx.length == 0 ? null : ctx[0]);
        ConfigXMLExpressionWithIdentityCard[] out = new ConfigXMLExpressionWithIdentityCard[binaries.length];
        for (int i = 0; i < binaries.length; i++) {
            CfgEffectivity eff = CfgEngine.decode(binaries[i]);
            CfgModelFormula value = eff.value();
            // Models per instance are optional, and a missing row or a short array passes null
            // models for this instance.
            String[] models = modelsPerInstance == null || i >= modelsPerInstance.length ? null : modelsPerInstance[i];
            // One XML per requested domain, in the order of domain; view, partialPIIDonly and
            // partialLoad do not affect the result.
            String[] xml = new String[domain.length];
            for (int d = 0; d < domain.length; d++)
                xml[d] = CfgEngine.xml(eff, value, domain[d], models, dico);
            out[i] = new ConfigXMLExpressionWithIdentityCard(xml,
                    new ConfigEffectivityIdentityCard(eff.decoupled, CfgEngine.isDecouplable(value)));
        }
        return out;
    }

    @Override
    public CfgDomain[] getValuatedDomainsFromBinary(String compiledForm) throws Exception {
        // Without the flag, the form is read as an effectivity, so a change history adds
        // CONFIG_CHANGE.
        return getValuatedDomainsFromBinary(compiledForm, true);
    }

    /** Evolution / variant when some criterion of it is used; CONFIG_CHANGE when an effectivity has a change history. */
    @Override
    public CfgDomain[] getValuatedDomainsFromBinary(String compiledForm, boolean isEffectivity) throws Exception {
        CfgEffectivity eff = CfgEffectivity.decode(compiledForm);
        CfgModelFormula value = eff.value();
        List<CfgDomain> domains = new ArrayList<>();
        if (CfgEngine.constrains(value, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION))
            domains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
        if (CfgEngine.constrains(value, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT))
            domains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
        // Domains come in a fixed order: evolution, variant, then CONFIG_CHANGE. A form read as a
        // non-effectivity never reports CONFIG_CHANGE.
        if (isEffectivity && !eff.changes().isEmpty())
            domains.add(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
        return domains.toArray(new CfgDomain[0]);
    }

    @Override
    public String[] getXMLExpressionForEffectivity(ExpressionContext ctx, ExpressionCfgData binaries, CfgExpressionView view, CfgDomain[] domain,
            boolean partialPIIDonly, boolean partialLoad) throws Exception {
        CfgEffectivity eff = CfgEngine.decode(binaries);
        CfgDictionary dico = new CfgDictionary(ctx);
        String[] xml = new String[domain.length];
        for (int d = 0; d < domain.length; d++)
            xml[d] = CfgEngine.xml(eff, eff.value(), domain[d], null, dico);
        return xml;
    }

    /**
     * Shared by the three public setters, which differ only in specificModels, passed through to
     * setXML. Domains are written in list order into the same effectivity; a null list or null
     * entry is skipped, so an entry without domains is only decoded and re-encoded.
     */
    private Map<String, ExpressionCfgData> set(ExpressionContext ctx, Map<String, CfgEffectivityToSet> toSet, boolean specificModels) throws Exception {
        CfgDictionary dico = new CfgDictionary(ctx);
        Map<String, ExpressionCfgData> out = new HashMap<>();
        for (Map.Entry<String, CfgEffectivityToSet> entry : toSet.entrySet()) {
            CfgEffectivity eff = CfgEngine.decode(entry.getValue().InstanceEff);
            if (entry.getValue().domains != null)
                for (CfgExpressionDomain domain : entry.getValue().domains)
                    if (domain != null)
                        CfgEngine.setXML(eff, domain.ExpressionDomain, domain.XMLExpression, ctx, specificModels);
            out.put(entry.getKey(), CfgEngine.toData(eff, dico));
        }
        return out;
    }

    /** Per model named in the XMLs, that model's part of the domain is replaced; the other models are kept. */
    @Override
    public Map setByListEffOnSpecificModelsExprDataOrderedByModel(ExpressionContext ctx, Map<String, CfgEffectivityToSet> toSet) throws Exception {
        return set(ctx, toSet, true);
    }

    /** The whole part of each given domain is replaced by its XML; flagAllocationCall (removal of allocations) changes nothing. */
    @Override
    public Map setByListEffectivityExpressionData(ExpressionContext ctx, Map<String, CfgEffectivityToSet> toSet, boolean flagAllocationCall) throws Exception {
        return set(ctx, toSet, false);
    }

    /** As setByListEffectivityExpressionData (the XMLs come merged by model; the criteria lists are always grouped by model). */
    @Override
    public Map setByListEffectivityExpressionDataOrderedByModel(ExpressionContext ctx, Map<String, CfgEffectivityToSet> toSet) throws Exception {
        return set(ctx, toSet, false);
    }

    /** Removes from each effectivity every model loaded in the context (the models being detached). */
    @Override
    public Map setByListRemoveModelFromExprData(ExpressionContext ctx, Map<String, ExpressionCfgData> binaries) throws Exception {
        CfgDictionary dico = new CfgDictionary(ctx);
        // Every model PID known to the context dictionary is stripped from the base and from every
        // history operand.
        Set<String> removed = dico.modelPIDs();
        Map<String, ExpressionCfgData> out = new HashMap<>();
        for (Map.Entry<String, ExpressionCfgData> entry : binaries.entrySet()) {
            CfgEffectivity eff = CfgEngine.decode(entry.getValue());
            eff.base = eff.base.without(removed);
            eff.history.replaceAll(op -> new Op(op.change(), op.type(), op.operand().without(removed)));
            // Encoded with a dictionary over a null context, not with dico.
            out.put(entry.getKey(), CfgEngine.toData(eff, new CfgDictionary(null)));
        }
        return out;
    }

    /**
     * Re-derives binaries whose impacting list was edited: a change replaced at some position is renamed in the history,
     * and its operations take the applicability of the new change (from the context).
     */
    @Override
    public ExpressionCfgData[] updateBinaries(ExpressionContext ctx, ExpressionCfgData[] binaries) throws Exception {
        CfgDictionary dico = new CfgDictionary(ctx);
        ExpressionCfgData[] out = new ExpressionCfgData[binaries.length];
        for (int i = 0; i < binaries.length; i++) {
            CfgEffectivity eff = CfgEngine.decode(binaries[i]);
            List<String> current = eff.changes();
            // A null binary has no wanted list, so its decoded effectivity gets no renaming.
            List<String> wanted = binaries[i] == null ? List.of() : binaries[i].listOfOrderedImpactingCriteria;
            Map<String, String> renamed = new HashMap<>();
            Map<String, CfgModelFormula> applied = new HashMap<>();
            // Position j of the history's change list is compared with position j of the wanted
            // list, and entries past the shorter list are neither renamed nor removed. For current
            // [A,B,C] and wanted [A,D], B becomes D and C stays.
            for (int j = 0; j < Math.min(current.size(), wanted.size()); j++) {
                String source = current.get(j), target = wanted.get(j);
                if (source.equals(target))
                    continue;
                ChangeRefData change = CfgEngine.change(ctx, target);
                // A target unknown to the context gets no new applicability; its operations are
                // renamed but keep their operand.
                CfgModelFormula applicability = change == null ? null
                        : CfgEngine.operand(change.XMLExpression, ctx, eff, eff.decoupled ? CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION : null);
                renamed.put(source, target);
                applied.put(source, applicability);
            }
            // The new name and operand are looked up by the old change PID, so all operations of
            // that change are rewritten together.
            eff.history.replaceAll(op -> !renamed.containsKey(op.change()) ? op
                    : new Op(renamed.get(op.change()), op.type(),
                            applied.get(op.change()) != null ? applied.get(op.change()) : op.operand()));
            out[i] = CfgEngine.toData(eff, dico);
        }
        return out;
    }
}
