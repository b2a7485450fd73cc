package com.calnera.apps.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Class to load PIDs and compiled forms from database so that
 * we can perform effectivity consistency analysis.
 */
class ConfigEffConsistencyAnalysisDataLoader {

    /**
     * This uses the same logger name as the analyzer classes, so loader traces interleave with
     * analysis traces.
     */
    private static final String LOGGER = "CFG_NAVSERVICES_TRACES";

    /**
     * A class to hold the filter information of the models like MPs or Model
     * versions.
     */
    class EvolCritDBData {
        /**
         * This is the PID of the related model version or manufacturing plan, not of the queried
         * model.
         */
        String pid;
        String filter;
        FilterTypeToLoad filterType;
    }

    /**
     * Enums to indicate data to load.
     */
    enum FilterTypeToLoad {
        MANUF_PLANS,
        MODEL_VERSIONS;
    }

    /**
     * Select PID
     */
    private static final String SELECT_PID = "physicalid";

    /**
     * Select Filter (of Model Version)
     */
    private static final String SELECT_MV_FILTER = "attribute[Filter Compiled Form]";

    /**
     * Select PID of the MV related to the MP
     */
    private static final String SELECT_NAV_TO_MV_PID = "from[Products].to.physicalid";

    /**
     * Select Filter of the MV related to the MP
     */
    private static final String SELECT_NAV_TO_MV_FILTER = "from[Products].to.attribute[Filter Compiled Form]";

    /**
     * Select PID of the MP
     */
    private static final String SELECT_NAV_TO_MP_PID = "to[Series Master].from.from[Managed Series].to.physicalid";

    /**
     * Select Filter of the MP
     */
    private static final String SELECT_NAV_TO_MP_FILTER = "to[Series Master].from.from[Managed Series].to.attribute[Filter Compiled Form]";

    /**
     * The effectivity compiled form attached to the option.
     */
    private static final String SELECT_NAV_TO_OPTION_COMPILED_FORM = "to[Configuration Options].attribute[Effectivity Compiled Form]";

    /**
     * The Matrix context.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param mx                   The Matrix context.
     */
    ConfigEffConsistencyAnalysisDataLoader(Context mx) {

        // The context is held for every later database read made by this loader.
        this.context = mx;
    }

    /**
     * Load the Effectivity Compiled Form for each given Option PID.
     *
     * @param optionPIDsSet The Option PIDs given as argument.
     * @return the optionCompiledForms Map of optionPIDsSet value to Effectivity Compiled Forms.
     * @throws MatrixException Thrown if something went wrong accessing the MQL context.
     */
    Map<String, String> loadOptionsCompiledForm(Set<String> optionPIDsSet) throws MatrixException {
        ConfigTrace.TraceIn(LOGGER, "loadOptionsCompiledForm");
        Map<String, String> optionCompiledForms = new HashMap<>();
        StringList selectList = StringList.create(SELECT_PID, SELECT_NAV_TO_OPTION_COMPILED_FORM);
        // All option PIDs are read in one batch query. The returned map is keyed by the PID read
        // back from each object.
        BusinessObjectWithSelectList bows = BusinessObject.getSelectBusinessObjectData(context, StringList.create(optionPIDsSet), selectList, false);
        for (BusinessObjectWithSelect bo : bows) {
            ConfigTrace.Trace(LOGGER, "Fetched Option PID: " + bo.getSelectData(SELECT_PID) + " with Compiled Form: " + bo.getSelectData(SELECT_NAV_TO_OPTION_COMPILED_FORM));
            // If two returned objects share a PID, the later one overwrites the earlier.
            optionCompiledForms.put(bo.getSelectData(SELECT_PID), bo.getSelectData(SELECT_NAV_TO_OPTION_COMPILED_FORM));
        }
        ConfigTrace.TraceOut(LOGGER);
        return optionCompiledForms;
    }

    /**
     * Load the evolution criterion filter compiled forms for each given Model PID from
     * database.
     * <p>
     * Each path to load has its own select list.
     *
     * @param filterTypeToModelPIDs The evolution criterion filter compiled forms on the models to
     *                              load with their path as criterion for loading.
     * @return The evolution criterion filter compiled forms if they exist. Key is model PID,
     * value is the list of {@code EvolCritDBData} objects for each model PID
     * having evolution criterion compiled form.
     * @throws MatrixException Thrown when a persistent error occurs.
     */
    Map<String, List<EvolCritDBData>> loadAllEvolFilterCompiledFormsFromModels(Map<FilterTypeToLoad, Set<String>> filterTypeToModelPIDs) throws MatrixException {
        ConfigTrace.TraceIn(LOGGER, "loadAllEvolFilterCompiledFormsFromModels");
        Map<String, List<EvolCritDBData>> result = new HashMap<>();

        // Each filter type is loaded with its own select list, and the results are merged with
        // putAll. A model PID returned under both types keeps the list from whichever entry is
        // processed last.
        for (Map.Entry<FilterTypeToLoad, Set<String>> entry : filterTypeToModelPIDs.entrySet()) {
            FilterTypeToLoad path = entry.getKey();
            // A null key makes this switch throw NullPointerException. Each enum constant needs
            // its own case, because unmatched constants are silently skipped.
            switch (path) {
                case MANUF_PLANS:
                    StringList selectList = StringList.create(SELECT_PID, SELECT_NAV_TO_MP_PID, SELECT_NAV_TO_MP_FILTER);
                    result.putAll(loadFilterCompiledFormsFromModels(entry.getValue(), path, selectList));
                    break;
                case MODEL_VERSIONS:
                    StringList stringList = StringList.create(SELECT_PID, SELECT_NAV_TO_MV_PID, SELECT_NAV_TO_MV_FILTER);
                    result.putAll(loadFilterCompiledFormsFromModels(entry.getValue(), path, stringList));
                    break;
            }
        }

        ConfigTrace.TraceOut(LOGGER);
        return result;
    }

    /**
     * Loads the filter compiled forms from the models of the given filter type.
     *
     * @param modelPIDs      The PIDs of the models of the given filter type.
     * @param filterTypeToLoad The filter type to load.
     * @param selectList     The selectList with the needed selectables.
     * @return The filter compiled forms if they exist. Key is model PID,
     * value is the list of {@code EvolCritDBData} objects for each model PID
     * having filter compiled form.
     * @throws MatrixException Thrown when a persistent error occurs.
     */
    private Map<String, List<EvolCritDBData>> loadFilterCompiledFormsFromModels(Set<String> modelPIDs, FilterTypeToLoad filterTypeToLoad,
                                                                                StringList selectList) throws MatrixException {
        ConfigTrace.TraceIn(LOGGER, "loadFilterCompiledFormsFromModels");
        Map<String, List<EvolCritDBData>> result = new HashMap<>();
        ConfigTrace.Trace(LOGGER, "Loading filter compiled forms of type: " + filterTypeToLoad);

        String prefix;
        String compiledFormExpr;
        // Every type other than MODEL_VERSIONS is read through the manufacturing plan paths.
        if(filterTypeToLoad==FilterTypeToLoad.MODEL_VERSIONS){
            prefix = SELECT_NAV_TO_MV_PID;
            compiledFormExpr = SELECT_NAV_TO_MV_FILTER;
        } else {
            prefix = SELECT_NAV_TO_MP_PID;
            compiledFormExpr = SELECT_NAV_TO_MP_FILTER;
        }
        // For each given model PID, read the PIDs and filters of the related objects
        BusinessObjectWithSelectList bows = BusinessObject.getSelectBusinessObjectData(context, StringList.create(modelPIDs), selectList, false);

        for (BusinessObjectWithSelect bo : bows) {
            String modelPID = bo.getSelectData(SELECT_PID); // This is the model PID
            // These selects are multi-valued: one value per related object reached through the
            // relationship path.
            StringList stringListWithProductsPID = bo.getSelectDataList(prefix);
            StringList strListFilter = bo.getSelectDataList(compiledFormExpr);

            // A model with no filter is left out of the result entirely rather than mapped to an
            // empty list. Callers must therefore treat a missing key as "no filter".
            if(ConfigUtil.isNotNullAndNotEmpty(strListFilter)) {
                ConfigTrace.Trace(LOGGER, "We found " + strListFilter.size() + " evolution criterion compiled forms from the model PID: " + modelPID);
                // The loop is driven by the PID list size, so the filter list must have at least
                // as many entries as the PID list.
                List<EvolCritDBData> evolObjectsList = new ArrayList<>(stringListWithProductsPID.size());

                // One entry per related object, PID and filter share the same index
                for (int i = 0; i < stringListWithProductsPID.size(); i++) {
                    EvolCritDBData data = new EvolCritDBData();
                    data.pid = stringListWithProductsPID.get(i);
                    data.filter = strListFilter.get(i);
                    data.filterType = filterTypeToLoad;
                    evolObjectsList.add(data);
                }
                // Each model PID appears once per query result, so this put does not merge with
                // earlier lists.
                result.put(modelPID, evolObjectsList);
            }
        }

        ConfigTrace.TraceOut(LOGGER);
        return result;
    }

    /**
     * Loads the filter compiled forms of the given Model Versions.
     *
     * @param mvPIDs The PIDs of the model versions.
     * @return The filter compiled forms. Key is model PID, value is the filter compiled form.
     * @throws MatrixException Thrown when a persistent error occurs.
     */
    Map<String, String> loadMVFilterCompiledFormsFromMVs(Set<String> mvPIDs) throws MatrixException {
        ConfigTrace.TraceIn(LOGGER, "loadMVFilterCompiledFormsFromMVs");
        Map<String, String> result = new HashMap<>();
        // select physical ID and filter
        StringList slSelect = StringList.create(SELECT_PID, SELECT_MV_FILTER);
        //query business object
        BusinessObjectWithSelectList bows = BusinessObject.getSelectBusinessObjectData(context, StringList.create(mvPIDs), slSelect, false);

        for (BusinessObjectWithSelect bo : bows) {
            String modelPID = bo.getSelectData(SELECT_PID);
            // Unlike the multi-model loader, this one keeps every returned model version, even one
            // whose filter value is empty.
            String filterBinary = bo.getSelectData(SELECT_MV_FILTER);
            ConfigTrace.Trace(LOGGER, "Fetched the Model Version " + modelPID + " filter binary");
            result.put(modelPID, filterBinary);
        }

        ConfigTrace.TraceOut(LOGGER);
        return result;
    }
}
