/*
 * Resolves model versions to the model that owns them with one batched select read over the given
 * version PIDs. For each version row, the two relationship paths in TO_MODEL are tried in order.
 * The first path that returns a non-empty model physicalid supplies that model's PID, name and
 * type. The resulting map keeps the order in which the rows come back.
 */
package com.lanvebex.vplm.config.CVServices;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/** Navigation in the configuration dictionaries (models and their versions). */
public class ConfigCloudViewDictionaryServices {

    private static final String LOGGER = "ConfigExpressionModeler";

    /**
     * Tried in this order, so a version linked both ways is mapped through Main Product.
     */
    private static final String[] TO_MODEL = { "to[Main Product].from", "to[Products].from" };

    public ConfigCloudViewDictionaryServices() { }

    /**
     * Model Version PID to its model ("physicalid", "name" and "type" of the model connected to it by
     * Main Product or Products); versions without a model are left out.
     */
    public Map<String, Map<String, String>> navigateFromModelVersionToModel(Context context, ArrayList<String> modelVersionPIDs) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "navigateFromModelVersionToModel");
        Map<String, Map<String, String>> models = new LinkedHashMap<>();
        try {
            StringList selects = new StringList("physicalid");
            for (String toModel : TO_MODEL) {
                selects.add(toModel + ".physicalid");
                selects.add(toModel + ".name");
                selects.add(toModel + ".type");
            }
            for (Object row : BusinessObject.getSelectBusinessObjectData(context, StringList.create(modelVersionPIDs), selects, false)) {
                BusinessObjectWithSelect version = (BusinessObjectWithSelect) row;
                for (String toModel : TO_MODEL) {
                    String modelPID = version.getSelectData(toModel + ".physicalid");
                    if (modelPID != null && !modelPID.isEmpty()) {
                        Map<String, String> model = new LinkedHashMap<>();
                        model.put("physicalid", modelPID);
                        model.put("name", version.getSelectData(toModel + ".name"));
                        model.put("type", version.getSelectData(toModel + ".type"));
                        // Keyed by the physicalid read back from the row, not by the input string;
                        // a version with no model under either path gets no entry.
                        models.put(version.getSelectData("physicalid"), model);
                        ConfigTrace.Trace(LOGGER, "Model Version " + version.getSelectData("physicalid") + " -> Model " + modelPID);
                        // Stops at the first path that has a model, so a later path never
                        // overwrites the entry of the same version.
                        break;
                    }
                }
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
        return models;
    }
}
