/* Stand-in for the domain framework's PropertyUtil: symbolic schema names of the installed kernel and RPE values. */
package com.calnera.apps.domain.util;

import java.util.Map;
import matrix.db.Context;

public class PropertyUtil {
    /** Symbolic name to the kernel's name, for the names whose kernel name is not the part after the prefix. */
    private static final Map<String, String> SCHEMA = Map.of(
        "person_UserAgent", "User Agent",
        "attribute_EffectivityProposedExpression", "EffectivityProposedExpression");

    /**
     * The kernel name of a symbolic schema name ("relationship_EffectivityUsage" gives "EffectivityUsage",
     * "person_UserAgent" gives "User Agent"); needs no context, so it serves static initialisers.
     */
    public static String getSchemaProperty(String symbolicName) {
        String name = SCHEMA.get(symbolicName);
        if (name != null) return name;
        int underscore = symbolicName.indexOf('_');
        return underscore < 0 ? symbolicName : symbolicName.substring(underscore + 1);
    }

    public static String getSchemaProperty(Context context, String symbolicName) {
        return getSchemaProperty(symbolicName);
    }

    public static void setRPEValue(Context context, String key, String value, boolean global) {
        context.setRPEValue(key, value);
    }
}
