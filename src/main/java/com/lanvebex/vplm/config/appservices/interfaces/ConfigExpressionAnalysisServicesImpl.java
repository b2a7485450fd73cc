/*
 * Answers read-only questions about effectivities given as compiled strings. Each public method
 * decodes its strings through CfgEffectivity: with valueOf straight to a CfgModelFormula, or with
 * decode to a CfgEffectivity when the symbol table or per-model parts are needed. It then asks the
 * formula to intersect, imply, project or compare. No state is kept between calls, and no method
 * reads its view arguments. The evolution-bound methods share one reading of a model-version range
 * end: a symbol at the end names it as included, else a symbol just outside names it as excluded,
 * else the raw number stands.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Analyses on compiled forms alone ("" = no effectivity = every configuration). */
class ConfigExpressionAnalysisServicesImpl implements IConfigExpressionAnalysisServices {

    /**
     * The allocation targets whose form meets every instance, plus the model versions named by the non-allocated filters
     * that meet every instance.
     */
    @Override
    public Set<String> computeCompatiblesMV(List<String> instanceForms, Map<String, String> allocationForms, List<String> filterForms) throws Exception {
        // Every instance form is decoded once up front, so each candidate below is tested against
        // the same list. With no instances, allMatch is vacuously true, so every allocation key
        // and every S/X criterion of every filter is returned.
        List<CfgModelFormula> instances = new ArrayList<>();
        for (String form : instanceForms)
            instances.add(CfgEffectivity.valueOf(form));
        // The TreeSet returns the keys sorted and keeps a single copy of a model version reached
        // both by an allocation and by a filter.
        Set<String> out = new TreeSet<>();
        for (Map.Entry<String, String> allocation : allocationForms.entrySet())
            if (meetsAll(CfgEffectivity.valueOf(allocation.getValue()), instances))
                out.add(allocation.getKey());
        // A null filter list means no filters, so only the allocations count.
        if (filterForms != null)
            for (String form : filterForms) {
                CfgEffectivity filter = CfgEffectivity.decode(form);
                CfgModelFormula value = filter.value();
                // Only filters that meet all instances contribute, and of their criteria only
                // symbols of kind S or X are kept; a criterion with no symbol entry is dropped.
                if (meetsAll(value, instances))
                    for (String pid : filter.criteria(value)) {
                        CfgEffectivity.Sym sym = filter.symbols.get(pid);
                        if (sym != null && (sym.kind() == 'S' || sym.kind() == 'X'))
                            out.add(pid);
                    }
            }
        return out;
    }

    private static boolean meetsAll(CfgModelFormula f, List<CfgModelFormula> instances) {
        // True when f shares at least one configuration with each instance; an empty list passes.
        return instances.stream().allMatch(f::intersects);
    }

    @Override
    public String[] getModelPIDsValuatedInExpression(String compiledForm, CfgExpressionView view) throws Exception {
        return CfgEffectivity.valueOf(compiledForm).models().toArray(new String[0]);
    }

    @Override
    public IConfigExpressionServices.CfgEvolutionBounds getEvolutionBounds(IConfigExpressionServices.ExpressionContext ctx, String compiledForm,
            boolean onlyModelVersions) throws Exception {
        // Decoded rather than read with valueOf, because the symbol table is needed to name range
        // ends in intervals.
        CfgEffectivity eff = CfgEffectivity.decode(compiledForm);
        CfgModelFormula evolution = eff.value().evolutionPart();
        // Returns null, not an empty bounds object, when the formula puts no constraint on the
        // evolution domain.
        if (!CfgEngine.constrains(evolution, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION))
            return null;
        CfgDictionary dico = new CfgDictionary(ctx);
        IConfigExpressionServices.CfgEvolutionBounds bounds = new IConfigExpressionServices.CfgEvolutionBounds();
        bounds.modelPIDToIntervals = new TreeMap<>();
        bounds.modelPIDToErrorMessage = new TreeMap<>();
        // Each model's evolution part is handled apart. A false part gets only an error message,
        // and a model whose criteria yield no interval is left out of modelPIDToIntervals.
        for (Map.Entry<String, CfgFormula> part : evolution.perModel.entrySet()) {
            if (part.getValue().isFalse()) {
                bounds.modelPIDToErrorMessage.put(part.getKey(), "The evolution expression is never valid for this model");
                continue;
            }
            List<IConfigExpressionServices.CfgEvolutionIntervals> intervals = new ArrayList<>();
            for (String key : part.getValue().keys()) {
                // With onlyModelVersions set, only the S and X criteria are reported.
                if (onlyModelVersions && !key.equals("S") && !key.equals("X"))
                    continue;
                // The other criteria are projected away with exists, then this criterion's values
                // are ORed across the remaining cubes. A cube that does not name the key, or an
                // empty cube list, gives the full range. Cubes {S:[1,4]} and {S:[8,9]} give
                // [1,4]∪[8,9], hence two intervals.
                CfgSetValue values = part.getValue().exists(k -> !k.equals(key)).cubes.stream().map(c -> c.getOrDefault(key, CfgFormula.full(key)))
                        .reduce(CfgSetValue::or).orElse(CfgFormula.full(key));
                intervals.addAll(intervals(eff, dico, part.getKey(), key, values));
            }
            if (!intervals.isEmpty())
                bounds.modelPIDToIntervals.put(part.getKey(), intervals.toArray(new IConfigExpressionServices.CfgEvolutionIntervals[0]));
        }
        return bounds;
    }

    /**
     * Maps the first letter of a criterion key to the type string put on each interval; a letter
     * not in the map gives a null type.
     */
    private static final Map<Character, String> CRITERIA = Map.of('S', "STATES", 'X', "XREVISIONS", 'U', "UNITS", 'D', "GLOBAL_DATE", 'C',
            "CONTEXTUAL_DATE", 'P', "MANUFACTURING_PLANS", 'T', "MILESTONE");

    private static List<IConfigExpressionServices.CfgEvolutionIntervals> intervals(CfgEffectivity eff, CfgDictionary dico, String model, String key, CfgSetValue values) {
        List<IConfigExpressionServices.CfgEvolutionIntervals> out = new ArrayList<>();
        String type = CRITERIA.get(key.charAt(0));
        // An enumerated set yields one interval per item, with from and to both naming that item.
        // The bounds are marked excluded when the set is an all-but set, and a PID without a
        // symbol is shown as itself.
        if (values instanceof CfgValueSet set) {
            for (String pid : set.items) {
                CfgEffectivity.Sym sym = eff.symbols.get(pid);
                IConfigExpressionServices.CfgEvolutionIntervals interval = new IConfigExpressionServices.CfgEvolutionIntervals();
                interval.type = type;
                interval.from = bound(pid, sym == null ? pid : sym.name(), !set.allBut);
                interval.to = bound(pid, sym == null ? pid : sym.name(), !set.allBut);
                out.add(interval);
            }
            return out;
        }
        // Any value that is not a CfgValueSet is cast to CfgIntervalSet here.
        CfgIntervalSet ranges = (CfgIntervalSet) values;
        for (int i = 0; i < ranges.size(); i++) {
            IConfigExpressionServices.CfgEvolutionIntervals interval = new IConfigExpressionServices.CfgEvolutionIntervals();
            interval.type = type;
            // Each end is passed to end together with its outer neighbour. For the range [3,7],
            // the lower end is looked up at 3, then at 2, and the upper end at 7, then at 8.
            interval.from = end(eff, model, key.charAt(0), ranges.lo(i), ranges.lo(i) - 1, CfgIntervalSet.NEG_INF);
            interval.to = end(eff, model, key.charAt(0), ranges.hi(i), ranges.hi(i) + 1, CfgIntervalSet.POS_INF);
            out.add(interval);
        }
        return out;
    }

    private static IConfigExpressionServices.CfgEvolutionBound bound(String identifier, String value, boolean included) {
        IConfigExpressionServices.CfgEvolutionBound b = new IConfigExpressionServices.CfgEvolutionBound();
        b.identifier = identifier;
        b.value = value;
        b.isIncluded = included;
        return b;
    }

    /** A range end named as the XML names it: the model version at it (included) or next to it (excluded); null when open. */
    private static IConfigExpressionServices.CfgEvolutionBound end(CfgEffectivity eff, String model, char kind, long at, long outside, long infinite) {
        // An infinite end is an open side and gets no bound object.
        if (at == infinite)
            return null;
        if (kind == 'S' || kind == 'X') {
            // The outside neighbour is looked up only when no symbol sits at the end itself.
            CfgEffectivity.Sym inside = eff.symbolAt(model, kind, at), next = inside == null ? eff.symbolAt(model, kind, outside) : null;
            CfgEffectivity.Sym named = inside != null ? inside : next;
            // When neither position has a symbol, the raw position is given as included, with an
            // empty identifier.
            return named == null ? bound("", Long.toString(at), true) : bound(eff.pidOf(named), named.name(), inside != null);
        }
        // Unit criteria give the plain number; every other criterion is read as epoch milliseconds
        // and written as an ISO-8601 instant.
        return bound("", kind == 'U' ? Long.toString(at) : java.time.Instant.ofEpochMilli(at).toString(), true);
    }

    @Override
    public boolean isEffectivityValidOnDomain(CfgDomain domain, String compiledForm, CfgExpressionView view) throws Exception {
        // Valid means the projection onto the domain keeps at least one configuration.
        return !CfgEngine.project(CfgEffectivity.valueOf(compiledForm), domain).isFalse();
    }

    @Override
    public boolean isEqual(String first, String second, CfgExpressionView firstView, CfgExpressionView secondView) throws Exception {
        return CfgEffectivity.valueOf(first).equivalent(CfgEffectivity.valueOf(second));
    }

    @Override
    public boolean isEqualOnDomain(CfgDomain domain, String first, String second, CfgExpressionView firstView, CfgExpressionView secondView) throws Exception {
        // Both sides are projected onto the same domain before the comparison, so differences
        // outside it are ignored.
        return CfgEngine.project(CfgEffectivity.valueOf(first), domain).equivalent(CfgEngine.project(CfgEffectivity.valueOf(second), domain));
    }

    /** Per instance: is its evolution range on the model within the option's? */
    @Override
    public List<Boolean> isEvolutionExpressionsIncludingByModel(String optionForm, String[] instanceForms, String modelPID, CfgExpressionView view) throws Exception {
        // Compares per-model evolution parts: an instance counts as included when its part implies
        // the option's part, and results follow the order of instanceForms.
        CfgFormula option = CfgEffectivity.valueOf(optionForm).get(modelPID).evolutionPart();
        List<Boolean> out = new ArrayList<>();
        for (String form : instanceForms)
            out.add(CfgEffectivity.valueOf(form).get(modelPID).evolutionPart().implies(option));
        return out;
    }

    @Override
    public CfgInclusionResult isFilterIncludedIn(String filterForm, Map<String, String> forms, Map<String, CfgInclusion> out) throws Exception {
        CfgModelFormula filter = CfgEffectivity.valueOf(filterForm);
        // The caller's out map gets one verdict per key, and the return value is always success; a
        // decoding failure leaves the entries already put in out.
        for (Map.Entry<String, String> entry : forms.entrySet())
            out.put(entry.getKey(), filter.implies(CfgEffectivity.valueOf(entry.getValue())) ? CfgInclusion.Cfg_Included : CfgInclusion.Cfg_NotIncluded);
        return CfgInclusionResult.CfgInclusion_Success;
    }

    @Override
    public boolean isIntersect(String first, String second, CfgExpressionView firstView, CfgExpressionView secondView) throws Exception {
        return CfgEffectivity.valueOf(first).intersects(CfgEffectivity.valueOf(second));
    }

    /** CFG_TRUE when the model version (by node index) ends a model-version range of the effectivity, as its XML names it. */
    @Override
    public Map<String, CfgResult> isModelVersionABound(String modelPID, String nodeIndex, Map<String, String> forms) throws Exception {
        // The index is parsed after trimming, and a non-numeric string throws
        // NumberFormatException.
        long index = Long.parseLong(nodeIndex.trim());
        Map<String, CfgResult> out = new HashMap<>();
        for (Map.Entry<String, String> entry : forms.entrySet()) {
            CfgEffectivity eff = CfgEffectivity.decode(entry.getValue());
            boolean bound = false;
            // Only the S criterion of each of the model's cubes is examined; enumerated S values
            // and all other criteria never make a bound.
            for (TreeMap<String, CfgSetValue> cube : eff.value().get(modelPID).cubes)
                if (cube.get("S") instanceof CfgIntervalSet ranges)
                    for (int i = 0; i < ranges.size(); i++)
                        bound |= namedEnd(eff, modelPID, ranges.lo(i), ranges.lo(i) - 1, index) || namedEnd(eff, modelPID, ranges.hi(i), ranges.hi(i) + 1, index);
            out.put(entry.getKey(), bound ? CfgResult.CFG_TRUE : CfgResult.CFG_FALSE);
        }
        return out;
    }

    private static boolean namedEnd(CfgEffectivity eff, String model, long end, long outside, long index) {
        // Open ends never match.
        if (end == CfgIntervalSet.NEG_INF || end == CfgIntervalSet.POS_INF)
            return false;
        // Reads the end as end() does: the end itself is the named position when a symbol sits
        // there or none sits outside, and otherwise the outside neighbour is. For a range starting
        // at 5 with a symbol at 4 but none at 5, only index 4 matches.
        boolean namedInside = eff.symbolAt(model, 'S', end) != null || eff.symbolAt(model, 'S', outside) == null;
        return index == (namedInside ? end : outside);
    }
}
