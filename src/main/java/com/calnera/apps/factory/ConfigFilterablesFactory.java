/*
 * Holds the schema names of the effectivity framework on an instance: one interface, eight
 * attributes prefixed with the interface name, a select string for each of these, and two path
 * selects. Each select constant is built from its name constant, so renaming an attribute renames
 * its select too. getNecessarySelectsForRelationshipToConfigure gathers all the selects into one
 * list for reading an instance, and getConfigFilterablesFactory hands out a factory object.
 */
package com.calnera.apps.factory;

import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.lanvebex.plm.config.filterable.impl.ConfigFilterablesFactoryImpl;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Entry point to the filterables: the factory that builds them, and the schema names of the
 * effectivity framework that ER instances (second schema) carry.
 */
public class ConfigFilterablesFactory {

    /**
     * Every attribute name below starts with this interface name followed by a dot.
     */
    public static final String INTERFACE_EFFECTIVITY_FRAMEWORK = "EffectivityFramework";

    public static final String ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = "EffectivityFramework.CompiledForm";
    public static final String ATTRIBUTE_EFFECTIVITY_EXPRESSION = "EffectivityFramework.Expression";
    public static final String ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = "EffectivityFramework.ExpressionBinary";
    public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = "EffectivityFramework.OrderedCriteria";
    public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = "EffectivityFramework.OrderedCriteriaDictionary";
    public static final String ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = "EffectivityFramework.OrderedImpactingCriteria";
    public static final String ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES = "EffectivityFramework.VariableIndexes";
    public static final String ATTRIBUTE_EFFECTIVITY_TYPES = "EffectivityFramework.Types";

    /**
     * Selects take the interface[...] and attribute[...] forms; for example, the types select
     * expands to attribute[EffectivityFramework.Types].
     */
    public static final String SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK = "interface[" + INTERFACE_EFFECTIVITY_FRAMEWORK + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM = "attribute[" + ATTRIBUTE_EFFECTIVITY_COMPILED_FORM + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION = "attribute[" + ATTRIBUTE_EFFECTIVITY_EXPRESSION + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY = "attribute[" + ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA = "attribute[" + ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES = "attribute[" + ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES + "]";
    public static final String SELECT_ATTRIBUTE_EFFECTIVITY_TYPES = "attribute[" + ATTRIBUTE_EFFECTIVITY_TYPES + "]";
    /** The models the parent reference of an instance is attached to. */
    public static final String SELECT_IDS_OF_CONFIGURATION_CONTEXT = "from.from[Configuration Context].to.physicalid";
    /** The change actions an instance's effectivity depends on. */
    public static final String SELECT_IDS_OF_NAMED_EFFECTIVITY = "frommid[NamedEffectivityUsage].to.physicalid";

    /**
     * Returns a new factory object on each call, and the context argument is not read here.
     */
    public static IConfigFilterablesFactory getConfigFilterablesFactory(Context context) {
        return new ConfigFilterablesFactoryImpl();
    }

    /** The selects that read the effectivity of an ER instance; callers append their own. */
    public static StringList getNecessarySelectsForRelationshipToConfigure() {
        // Lists all eleven selects: the interface one, the eight attribute ones, then the model
        // ids through Configuration Context and the change action ids through
        // NamedEffectivityUsage.
        return StringList.create(SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK, SELECT_ATTRIBUTE_EFFECTIVITY_TYPES, SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION,
                SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES, SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY, SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA,
                SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA, SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY,
                SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM, SELECT_IDS_OF_CONFIGURATION_CONTEXT, SELECT_IDS_OF_NAMED_EFFECTIVITY);
    }
}
