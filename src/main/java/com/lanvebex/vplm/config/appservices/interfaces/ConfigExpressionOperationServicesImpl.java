/*
 * Changes effectivities by applying operands built from change or authoring XML, and checks them
 * against frozen filters and change applicability. Binaries are decoded through CfgEngine, changed
 * in their history or base, and encoded again with a CfgDictionary built from the context; the
 * read-only checks use CfgEffectivity.valueOf on compiled strings. The decoupling flag, fixed at
 * construction, is the only state, and it decides in both performOperation overloads whether
 * operands act on the evolution domain. Per-input results keep the keys or positions of their
 * inputs.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEffectivity.Op;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Configured operations on effectivities (constrain, cut, extend), the change history, frozen-criteria checks. */
class ConfigExpressionOperationServicesImpl implements IConfigExpressionOperationServices {
    /** Decoupled mode: operands act on the evolution part only. */
    private final boolean decoupling;

    ConfigExpressionOperationServicesImpl(boolean decoupling) {
        this.decoupling = decoupling;
    }

    /** AND of the effectivities, seen on the requested domains; null when it is empty. */
    @Override
    public ExpressionCfgData calculateIntersectionOfEffectivities(ExpressionContext ctx, ExpressionCfgData[] binaries, CfgDomain[] domains) throws Exception {
        // Bases are ANDed in array order and symbol tables merged; a later binary's symbol
        // replaces an earlier one under the same key.
        CfgEffectivity result = new CfgEffectivity();
        for (ExpressionCfgData data : binaries) {
            CfgEffectivity eff = CfgEngine.decode(data);
            result.base = result.base.and(eff.value());
            result.symbols.putAll(eff.symbols);
        }
        // An empty conjunction returns null rather than an encoded empty effectivity.
        if (result.base.isFalse())
            return null;
        // The result is projected only when exactly one domain is asked and it is not
        // CONFIG_CHANGE; no domains, several domains, or CONFIG_CHANGE keep the full conjunction.
        List<CfgDomain> asked = domains == null ? List.of() : Arrays.asList(domains);
        if (!asked.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) && asked.size() == 1)
            result.base = CfgEngine.project(result.base, asked.get(0));
        return CfgEngine.toData(result, new CfgDictionary(ctx));
    }

    @Override
    public List<List<ChangeOperationStack>> getOrderedStackOfChanges2D(ExpressionContext ctx, ExpressionCfgData[] binaries, CfgExpressionView view) throws Exception {
        List<List<ChangeOperationStack>> out = new ArrayList<>();
        // Builds one stack list per binary, in the binaries' order.
        for (ExpressionCfgData data : binaries)
            out.add(CfgEngine.stacks(CfgEngine.decode(data)));
        return out;
    }

    /** Per effectivity: does it meet a non-empty frozen filter of some model ("" = no effectivity meets any)? */
    @Override
    public List<Boolean> isEffIntersectingAFrozenCriteria(List<String> compiledForms, Map<String, List<String>> frozenFiltersPerModel) throws Exception {
        List<Boolean> out = new ArrayList<>();
        for (String compiledForm : compiledForms)
            out.add(meetsAFilter(CfgEffectivity.valueOf(compiledForm), frozenFiltersPerModel));
        return out;
    }

    private static boolean meetsAFilter(CfgModelFormula f, Map<String, List<String>> frozenFiltersPerModel) throws CfgEngineException {
        // The model keys are not consulted: every filter of every model is matched against the
        // whole formula. Null lists and blank filters are skipped, and the first filter that meets
        // the formula ends the search.
        for (List<String> filters : frozenFiltersPerModel.values())
            if (filters != null)
                for (String filter : filters)
                    if (!CfgEngine.isBlank(filter) && f.intersects(CfgEffectivity.valueOf(filter)))
                        return true;
        return false;
    }

    /**
     * False: the effectivity is empty within the change's applicability (from the history, else the context); NotFalse
     * otherwise; NoExpression without effectivity.
     */
    @Override
    public Map<String, FalseStatus> isEffectivityFalseForCA(ExpressionContext ctx, HashMap<String, ExpressionCfgData> binaries, String changePID) throws Exception {
        Map<String, FalseStatus> out = new HashMap<>();
        // The change is looked up once in the context and serves as the fallback for every entry.
        ChangeRefData change = CfgEngine.change(ctx, changePID);
        for (Map.Entry<String, ExpressionCfgData> entry : binaries.entrySet()) {
            // Null binaries and blank compiled forms are reported as NoExpression without being
            // decoded.
            if (entry.getValue() == null || CfgEngine.isBlank(entry.getValue().exprCompiledForm)) {
                out.put(entry.getKey(), FalseStatus.NoExpression);
                continue;
            }
            CfgEffectivity eff = CfgEngine.decode(entry.getValue());
            CfgModelFormula applicability = null;
            // The loop does not stop at the first match, so the operand of the last operation
            // recorded for the change is the one judged.
            for (Op op : eff.history)
                if (changePID.equals(op.change()))
                    applicability = op.operand();
            if (applicability == null && change != null)
                applicability = CfgEngine.operand(change.XMLExpression, ctx, new CfgEffectivity(),
                        eff.decoupled ? CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION : null);
            if (applicability == null) // a change unknown to the context and the history: judged on all configurations
                applicability = CfgModelFormula.TRUE;
            out.put(entry.getKey(), eff.value().intersects(applicability) ? FalseStatus.NotFalse : FalseStatus.False);
        }
        return out;
    }

    @Override
    public boolean isEvolutionExprInBinary(String compiledForm, CfgExpressionView view) throws Exception {
        return CfgEngine.constrains(CfgEffectivity.valueOf(compiledForm), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
    }

    /** Per pair: does the change (current XOR new) meet a non-empty frozen filter? */
    @Override
    public List<Boolean> isXORIntersectingWithFrozenCriteriaFilters(List<String> currentForms, List<String> newForms, Map<String, List<String>> frozenFiltersPerModel)
            throws Exception {
        List<Boolean> out = new ArrayList<>();
        // Pairs are taken by index, so newForms must hold at least as many entries as
        // currentForms. The XOR keeps the configurations where the two effectivities differ.
        for (int i = 0; i < currentForms.size(); i++)
            out.add(meetsAFilter(CfgEffectivity.valueOf(currentForms.get(i)).xor(CfgEffectivity.valueOf(newForms.get(i))), frozenFiltersPerModel));
        return out;
    }

    /** Applies a change's applicability to each effectivity, recording the operation in its history. */
    @Override
    public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext ctx, ExpressionCfgData[] previous, ChangeRefData change,
            String[] attachedModels) throws Exception {
        // The change's UUID is what gets recorded in the history, so rejectCAForGivenInstances and
        // isEffectivityFalseForCA must be given that same identifier.
        return perform(operation, ctx, previous, change.UUID, change.XMLExpression, decoupling ? CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION : null, attachedModels);
    }

    /** Applies an XML operand (authoring context) to each effectivity, on the given domain (or the evolution when decoupled). */
    @Override
    public ExpressionCfgData[] performOperation(CfgOperationType operation, ExpressionContext ctx, ExpressionCfgData[] previous, String xml, CfgDomain[] domain,
            String[] attachedModels) throws Exception {
        // Decoupling overrides the caller's domains. Otherwise only the first domain is used, and
        // a null or empty array gives a null domain.
        CfgDomain actingOn = decoupling ? CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION : domain == null || domain.length == 0 ? null : domain[0];
        return perform(operation, ctx, previous, null, xml, actingOn, attachedModels);
    }

    private ExpressionCfgData[] perform(CfgOperationType operation, ExpressionContext ctx, ExpressionCfgData[] previous, String changePID, String xml,
            CfgDomain actingOn, String[] attachedModels) throws Exception {
        CfgEffectivity names = new CfgEffectivity();
        // The operand is built once and shared by every effectivity, and the same names object is
        // passed to both operand and record.
        CfgModelFormula operand = CfgEngine.operand(xml, ctx, names, actingOn);
        if (attachedModels != null)
            operand = operand.restrictTo(Arrays.asList(attachedModels));
        // The flag comes from the acting domain, so the authoring overload with an explicit
        // evolution domain also records its operation as decoupled.
        boolean decoupled = actingOn == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
        CfgDictionary dico = new CfgDictionary(ctx);
        ExpressionCfgData[] out = new ExpressionCfgData[previous.length];
        for (int i = 0; i < previous.length; i++) {
            CfgEffectivity eff = CfgEngine.decode(previous[i]);
            // A null changePID here marks an operation from the authoring overload.
            CfgEngine.record(eff, changePID, operation, operand, names, decoupled);
            out[i] = CfgEngine.toData(eff, dico);
        }
        return out;
    }

    /** Removes every operation of the change from the history of each effectivity. */
    @Override
    public Map<String, ExpressionCfgData> rejectCAForGivenInstances(ExpressionContext ctx, String changePID, Map<String, ExpressionCfgData> binaries) throws Exception {
        CfgDictionary dico = new CfgDictionary(ctx);
        Map<String, ExpressionCfgData> out = new HashMap<>();
        for (Map.Entry<String, ExpressionCfgData> entry : binaries.entrySet()) {
            CfgEffectivity eff = CfgEngine.decode(entry.getValue());
            // Every operation of the change is dropped, whatever its type; operations of other
            // changes and those without a change stay in order.
            eff.history.removeIf(op -> changePID.equals(op.change()));
            out.put(entry.getKey(), CfgEngine.toData(eff, dico));
        }
        return out;
    }
}
