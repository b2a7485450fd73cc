/*
 * Keeps three append-only lists of criteria that are filled through the add methods and have no
 * getters, so only toString reads them. Duplicates and nulls are stored as given.
 */
package com.lanvebex.plm.config.expression.itf;

import java.util.ArrayList;
import java.util.List;

/** The criteria an effectivity uses: its dictionaries (models), its evolution criteria and its variant criteria. */
public class ConfigListOfExpressionCriteria {
    private final List<ConfigExpressionCriteria> dictionaryCriteria = new ArrayList<>();
    private final List<ConfigExpressionCriteria> evolutionCriteria = new ArrayList<>();
    private final List<ConfigExpressionCriteria> variantCriteria = new ArrayList<>();

    public ConfigListOfExpressionCriteria() { }

    public void addDictionaryCriteria(ConfigExpressionCriteria criteria) {
        dictionaryCriteria.add(criteria);
    }

    public void addEvolutionCriteria(ConfigExpressionCriteria criteria) {
        evolutionCriteria.add(criteria);
    }

    public void addVariantCriteria(ConfigExpressionCriteria criteria) {
        variantCriteria.add(criteria);
    }

    @Override
    public String toString() {
        // Each list prints through List.toString and each element through
        // ConfigExpressionCriteria.toString, for example "dictionaries [Model M1 (p1)], evolution
        // [], variant []".
        return "dictionaries " + dictionaryCriteria + ", evolution " + evolutionCriteria + ", variant " + variantCriteria;
    }
}
