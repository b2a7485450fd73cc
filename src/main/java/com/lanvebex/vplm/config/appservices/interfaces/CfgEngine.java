package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEffectivity.Op;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperation;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.ChangeOperationStack;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/** What the engine services share: domains, parsing of operands, setting a domain, writing results. */
final class CfgEngine {
    private CfgEngine() {
    }

    static Predicate<String> keysOf(CfgDomain domain) {
        if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
            return k -> !CfgFormula.isVariantKey(k);
        if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
            return CfgFormula::isVariantKey;
        return k -> true;
    }

    /** The part of the configurations on a domain (the other dimensions left free). */
    static CfgModelFormula project(CfgModelFormula f, CfgDomain domain) {
        if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
            return f.evolutionPart();
        if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
            return f.variantPart();
        return f;
    }

    /** Whether some model's part uses a criterion of the domain. */
    static boolean constrains(CfgModelFormula f, CfgDomain domain) {
        Predicate<String> keys = keysOf(domain);
        for (CfgFormula part : f.perModel.values())
            if (part.keys().stream().anyMatch(keys))
                return true;
        return false;
    }

    static boolean isDecouplable(CfgModelFormula f) {
        return f.perModel.values().stream().allMatch(CfgFormula::isDecouplable);
    }

    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static CfgEffectivity decode(ExpressionCfgData data) throws CfgEngineException {
        return CfgEffectivity.decode(data == null ? null : data.exprCompiledForm);
    }

    static ChangeRefData change(ExpressionContext ctx, String pid) {
        if (ctx != null && ctx.listChangeRefs != null)
            for (Object o : ctx.listChangeRefs)
                if (o instanceof ChangeRefData c && pid.equals(c.UUID))
                    return c;
        return null;
    }

    /** Parses an operand XML, its names going to names; decoupled operands act on the evolution only. */
    static CfgModelFormula operand(String xml, ExpressionContext ctx, CfgEffectivity names, CfgDomain actingOn) throws CfgEngineException {
        if (isBlank(xml))
            throw new CfgEngineException("The operand has no expression");
        return project(CfgExpressionXML.parse(xml, new CfgDictionary(ctx), names.symbols, k -> true), actingOn);
    }

    static void record(CfgEffectivity e, String change, CfgOperationType type, CfgModelFormula operand, CfgEffectivity names, boolean decoupled) {
        e.symbols.putAll(names.symbols);
        e.history.add(new Op(change, type, operand));
        e.decoupled |= decoupled;
    }

    /**
     * Replaces the domain part of the configurations. Per model named by the XML, its new part is ANDed with the other
     * domain's part of the old value (a model only in one domain is free in the other). A model not named keeps its old
     * part (specificModels), else keeps only its other domain's part, and is dropped when that part is free. Models the
     * effectivity does not list are excluded once an XML names models; unsetting the last constrained part gives TRUE.
     */
    static CfgModelFormula setDomain(CfgModelFormula old, CfgDomain domain, CfgModelFormula xml, Set<String> named, boolean specificModels) {
        if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE && !specificModels)
            return xml;
        TreeMap<String, CfgFormula> out = new TreeMap<>();
        TreeSet<String> models = new TreeSet<>(named);
        models.addAll(old.perModel.keySet());
        for (String m : models) {
            if (!named.contains(m) && specificModels || domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
                out.put(m, named.contains(m) ? xml.get(m) : old.get(m));
                continue;
            }
            CfgFormula other = old.perModel.containsKey(m) ? old.get(m).exists(keysOf(domain)) : CfgFormula.TRUE;
            if (named.contains(m))
                out.put(m, xml.get(m).and(other));
            else if (!other.isTrue())
                out.put(m, other);
        }
        boolean rest = named.isEmpty() && (old.rest || out.isEmpty() && !specificModels);
        return new CfgModelFormula(out, rest);
    }

    /**
     * Sets the XML of one domain on an effectivity (see setDomain); the evolution or everything resets the history. An
     * evolution XML is projected onto the evolution (its options dropped, as for a decoupled operand: an authoring
     * context's whole XML compiled on the evolution domain); a variant XML may only name options.
     */
    static void setXML(CfgEffectivity e, CfgDomain domain, String xml, ExpressionContext ctx, boolean specificModels) throws CfgEngineException {
        Set<String> named = new TreeSet<>();
        boolean evolution = domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
        CfgModelFormula parsed = isBlank(xml) ? (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE ? CfgModelFormula.TRUE : CfgModelFormula.FALSE)
                : project(CfgExpressionXML.parse(xml, new CfgDictionary(ctx), e.symbols, evolution ? k -> true : keysOf(domain), named), domain);
        if (domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)
            e.base = setDomain(e.base, domain, parsed, named, specificModels);
        else {
            e.base = setDomain(e.value(), domain, parsed, named, specificModels);
            e.history.clear();
        }
        e.decoupled = domain != CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;
    }

    /** The models to write: those of the formula, plus the dictionary models a TRUE rest covers, within restrict if given. */
    static List<String> modelsToWrite(CfgModelFormula f, CfgDictionary dico, String[] restrict) {
        TreeSet<String> models = f.models();
        if (f.rest)
            for (String m : dico.modelPIDs())
                if (!f.get(m).isFalse())
                    models.add(m);
        if (restrict != null)
            models.retainAll(Arrays.asList(restrict));
        return new ArrayList<>(models);
    }

    /** The XML of a domain of the value ("" when the domain is not constrained, or no effectivity). */
    static String xml(CfgEffectivity e, CfgModelFormula value, CfgDomain domain, String[] restrict, CfgDictionary dico) {
        if (domain == null || domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) {
            if (value.isTrue())
                return "";
            return CfgExpressionXML.write(value, modelsToWrite(value, dico, restrict), null, e, dico);
        }
        if (!constrains(value, domain))
            return "";
        CfgModelFormula part = project(value, domain);
        String marker = domain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION ? CfgExpressionXML.EVOLUTION_MARKER : CfgExpressionXML.VARIANT_MARKER;
        return CfgExpressionXML.write(part, modelsToWrite(part, dico, restrict), marker, e, dico);
    }

    /** The stored form of an effectivity: compiled form, XML, models, criteria by model, changes. */
    static ExpressionCfgData toData(CfgEffectivity e, CfgDictionary dico) {
        e.pruneSymbols();
        ExpressionCfgData data = new ExpressionCfgData();
        data.exprCompiledForm = e.encode();
        CfgModelFormula value = e.value();
        data.exprDefinition = data.exprCompiledForm.isEmpty() ? "" : xml(e, value, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, null, dico);
        data.listOfOrderedCriteriaDictionaries.addAll(value.models());
        data.listOfOrderedCriteriaUUID.addAll(e.criteria(value));
        data.listOfOrderedImpactingCriteria.addAll(e.changes());
        return data;
    }

    /** The change operations of the history, a new stack at each extend; operations without change are left out. */
    static List<ChangeOperationStack> stacks(CfgEffectivity e) {
        List<ChangeOperationStack> stacks = new ArrayList<>();
        ChangeOperationStack current = new ChangeOperationStack();
        stacks.add(current);
        for (Op op : e.history) {
            boolean extend = op.type() == CfgOperationType.CFG_OPERATION_EXTEND || op.type() == CfgOperationType.CFG_OPERATION_EXTEND_BASELINE;
            if (extend && !current.getOperationStack().isEmpty()) {
                current = new ChangeOperationStack();
                stacks.add(current);
            }
            if (op.change() != null)
                current.getOperationStack().add(new ChangeOperation(op.change(), op.type()));
        }
        return stacks;
    }
}
