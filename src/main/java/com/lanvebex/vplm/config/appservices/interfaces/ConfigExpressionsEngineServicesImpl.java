/*
 * Reshapes compiled effectivity forms for callers of the expression engine. For each key it builds
 * either the variant constraints as rows of option literals, read as an OR of ANDs, or the sorted
 * kinds of criteria the form uses. Both methods decode each form with CfgEffectivity.valueOf and
 * walk its per-model formulas. The static letter table is the only state they share.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import matrix.db.Context;

/** The criteria used by compiled forms; public only for ConfigurationNavFactory. */
public final class ConfigExpressionsEngineServicesImpl implements IConfigExpressionsEngineServices {
    private static final Map<Character, Criteria> CRITERIA_OF_KEY = Map.of('S', Criteria.STATES, 'X', Criteria.XREVISIONS, 'U', Criteria.UNITS,
            'D', Criteria.GLOBAL_DATE, 'C', Criteria.CONTEXTUAL_DATE, 'P', Criteria.MANUFACTURING_PLANS, 'T', Criteria.MILESTONE, 'V', Criteria.FEATURES);

    /** Per key, the variant part of its compiled form on the model (every model if none given), as OR of ANDs of option literals. */
    @Override
    public CfgGetCriteriasFromInstancesData getCriteriasAndExpressionInfoFromInstances(Context context, boolean unused, CfgGetCriteriasFromInstancesData data)
            throws Exception {
        for (Map.Entry<String, String> entry : data.compiledForms.entrySet()) {
            CfgModelFormula value = CfgEffectivity.valueOf(entry.getValue()).variantPart();
            List<optionsSelected[]> conjunctions = new ArrayList<>();
            // A null modelPID keeps every model, so the cubes of all models pool into one key's
            // rows.
            for (Map.Entry<String, CfgFormula> part : value.perModel.entrySet())
                if (data.modelPID == null || data.modelPID.equals(part.getKey()))
                    for (TreeMap<String, CfgSetValue> cube : part.getValue().cubes) {
                        // Starts from one empty row so the first value set has a prefix to extend,
                        // and each value set then extends or multiplies the rows. For example,
                        // {a1,a2} followed by allBut {b1} gives two rows, [a1, b1 flagged true]
                        // and [a2, b1 flagged true].
                        List<List<optionsSelected>> expanded = new ArrayList<>(List.of(new ArrayList<>()));
                        for (CfgSetValue values : cube.values()) {
                            CfgValueSet options = (CfgValueSet) values;
                            List<List<optionsSelected>> next = new ArrayList<>();
                            for (List<optionsSelected> prefix : expanded)
                                if (options.allBut) {
                                    List<optionsSelected> all = new ArrayList<>(prefix);
                                    // An allBut set adds all its options, flagged true, to the
                                    // same row, so the row count stays the same.
                                    options.items.forEach(o -> all.add(new optionsSelected(o, true)));
                                    next.add(all);
                                } else
                                    for (String option : options.items) {
                                        // A plain set branches into one copy of the prefix per
                                        // option, so the row count multiplies by the set's size.
                                        // An empty set leaves no rows, so that cube adds nothing.
                                        List<optionsSelected> one = new ArrayList<>(prefix);
                                        one.add(new optionsSelected(option, false));
                                        next.add(one);
                                    }
                            expanded = next;
                        }
                        // A cube with no values still yields one empty row.
                        expanded.forEach(c -> conjunctions.add(c.toArray(new optionsSelected[0])));
                    }
            // A form with no matching model stores a zero-length array. The data object is filled
            // in place and returned.
            data.getExpressionsForModel().put(entry.getKey(), conjunctions.toArray(new optionsSelected[0][]));
        }
        return data;
    }

    /** Per key, the kinds of criteria its compiled form uses (none for "" = no effectivity). */
    @Override
    public Map<String, List<Criteria>> getEnabledCriteriaFromCompiledForm(Context context, Map<String, String> compiledForms) throws Exception {
        Map<String, List<Criteria>> out = new HashMap<>();
        for (Map.Entry<String, String> entry : compiledForms.entrySet()) {
            // TreeSet keeps each kind once, in Criteria's natural order. A key letter missing from
            // the table yields null, and adding that null throws NullPointerException.
            TreeSet<Criteria> used = new TreeSet<>();
            for (CfgFormula part : CfgEffectivity.valueOf(entry.getValue()).perModel.values())
                for (String key : part.keys())
                    used.add(CRITERIA_OF_KEY.get(key.charAt(0)));
            out.put(entry.getKey(), new ArrayList<>(used));
        }
        return out;
    }
}
