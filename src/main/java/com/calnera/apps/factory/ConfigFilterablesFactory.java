package com.calnera.apps.factory;

import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import matrix.db.Context;
import matrix.util.StringList;

public class ConfigFilterablesFactory {
    public static String ATTRIBUTE_EFFECTIVITY_COMPILED_FORM;
    public static String ATTRIBUTE_EFFECTIVITY_EXPRESSION;
    public static String ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY;
    public static String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA;
    public static String ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY;
    public static String ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA;
    public static String ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES;
    public static String INTERFACE_EFFECTIVITY_FRAMEWORK;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_TYPES;
    public static String SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES;
    public static String SELECT_IDS_OF_CONFIGURATION_CONTEXT;
    public static String SELECT_IDS_OF_NAMED_EFFECTIVITY;
    public static String SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK;
    public static IConfigFilterablesFactory getConfigFilterablesFactory(Context arg0) { throw new UnsupportedOperationException(); }
    public static StringList getNecessarySelectsForRelationshipToConfigure() { throw new UnsupportedOperationException(); }
}
