/*
 * Declares the configured operations on instances: add, delete, evolve, replace, reparent and
 * extend. Each takes a Context and a list of filterables and returns an
 * ICfgOperationImplementer.ConfiguredOperationGlobalResult. Replace and reparent have a two-list
 * form that pairs the instances to replace with the replacing ones through a map of occurrence
 * ids. CFG_OPERATION_CALLER carries the key and the value of a caller parameter, and CfgExtendType
 * chooses the kind of extension.
 */
package com.calnera.apps.interfaces;

import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import java.util.Hashtable;
import java.util.Map;
import matrix.db.Context;

/** Configured operations on instances: their effectivities follow the work-under change or authoring context. */
public interface IConfiguredOperationsServices {

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Add(Context context, IConfigNavListOfFilterables filterables) throws Exception;

    /**
     * Same as the two-argument Add, with a flag on whether effectivities already present are
     * accepted; Reparent takes the same flag in place of an attribute table.
     */
    ICfgOperationImplementer.ConfiguredOperationGlobalResult Add(Context context, IConfigNavListOfFilterables filterables, boolean authorizeEffectivitiesAlreadyPresent) throws Exception;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Delete(Context context, IConfigNavListOfFilterables filterables) throws Exception;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult EvolveInstance(Context context, Hashtable<String, Object> attributesToEvolvePerOccurrence, IConfigNavListOfFilterables filterables) throws Exception;

    /**
     * This form takes one list plus the attribute table; the overload below splits the input into
     * the instances to replace and the replacing ones.
     */
    ICfgOperationImplementer.ConfiguredOperationGlobalResult Replace(Context context, IConfigNavListOfFilterables filterables, Hashtable<String, Object> attributesToEvolvePerOccurrence) throws Exception;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Replace(Context context, IConfigNavListOfFilterables filterablesToReplace, IConfigNavListOfFilterables filterablesReplacing,
            Map<String, String> substitutionPerOccurrenceId, Hashtable<String, Object> attributesToEvolvePerOccurrence) throws Exception;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Reparent(Context context, IConfigNavListOfFilterables filterablesToReplace, IConfigNavListOfFilterables filterablesReplacing,
            Map<String, String> substitutionPerOccurrenceId, boolean authorizeEffectivitiesAlreadyPresent) throws Exception;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Extend(Context context, IConfigNavListOfFilterables filterables, CfgExtendType extendType) throws Exception;

    /** Key and values of the evolve parameter that names the caller of the operation. */
    enum CFG_OPERATION_CALLER {
        WS_SPLIT;

        /**
         * A static constant of the enum type, read as CFG_OPERATION_CALLER.key; its value is the
         * enum's own name written as a string.
         */
        public static final String key = "CFG_OPERATION_CALLER";
    }

    enum CfgExtendType {
        Cfg_Extend, Cfg_Baseline
    }
}
