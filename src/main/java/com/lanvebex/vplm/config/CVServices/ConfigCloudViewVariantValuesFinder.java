package com.lanvebex.vplm.config.CVServices;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

import static com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;

/**
 * The variant values (Configuration Options) available in model versions: an option of a feature
 * of a version's model is available when, for at least one of the versions, the engine finds the
 * version's filter intersecting both the option's own effectivity (the "Effectivity Compiled Form"
 * of its Configuration Options connection, "" = always) and the filter that selects the option.
 */
public class ConfigCloudViewVariantValuesFinder {

    private static final String LOGGER = "ConfigExpressionModeler";

    private static final String FILTER = "attribute[Filter Compiled Form]";
    private static final String OPTIONS = "from[Configuration Options]";

    public ConfigCloudViewVariantValuesFinder() { }

    /**
     * Puts in the map the filter compiled form of each model version: its "Filter Compiled Form",
     * or, when that is empty, the filter the engine generates for the version.
     */
    public void getFilterCompiledFormsOfModelVersions(Context context, Set<String> modelVersionPIDs, Map<String, String> ioFilterCompiledForms) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getFilterCompiledFormsOfModelVersions");
        try {
            // model PID -> versions of that model without a stored filter
            Map<String, HashSet<String>> toGenerate = new LinkedHashMap<>();
            Map<String, String> modelNames = new HashMap<>();
            Map<String, Map<String, String>> models = new ConfigCloudViewDictionaryServices().navigateFromModelVersionToModel(context, new ArrayList<>(modelVersionPIDs));
            for (Object row : BusinessObject.getSelectBusinessObjectData(context, StringList.create(modelVersionPIDs), StringList.create("physicalid", FILTER), false)) {
                BusinessObjectWithSelect version = (BusinessObjectWithSelect) row;
                String versionPID = version.getSelectData("physicalid");
                String filter = version.getSelectData(FILTER);
                if (versionPID == null || versionPID.isEmpty()) continue;
                if (filter != null && !filter.isEmpty()) {
                    ioFilterCompiledForms.put(versionPID, filter);
                } else if (models.containsKey(versionPID)) {
                    String modelPID = models.get(versionPID).get("physicalid");
                    modelNames.put(modelPID, models.get(versionPID).get("name"));
                    toGenerate.computeIfAbsent(modelPID, k -> new HashSet<>()).add(versionPID);
                }
            }
            ConfigFilterBinaryServices filterServices = new ConfigFilterBinaryServices();
            for (Map.Entry<String, HashSet<String>> entry : toGenerate.entrySet()) {
                ConfigTrace.Trace(LOGGER, "Generating the filters of " + entry.getValue() + " of the model " + entry.getKey());
                ioFilterCompiledForms.putAll(filterServices.getMapOfFilterBinariesForModelVersions(context, modelNames.get(entry.getKey()), entry.getKey(), entry.getValue(), true));
            }
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
    }

    /**
     * Variant value (option) PID to its variant (feature) PID, for the options available in at
     * least one of the model versions. The filters of the versions are taken from the map, read
     * (or generated) when missing there. When given, the two other maps receive, for each option
     * returned, its Configuration Options connection PID (option PID to connection PID) and the
     * effectivity compiled form of that connection (connection PID to form).
     */
    public Map<String, String> getVariantValues(Context context, Set<String> modelVersionPIDs, Map<String, String> ioFilterCompiledForms,
            Map<String, String> oOptionConnectionCompiledForms, Map<String, String> oOptionToOptionConnection) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getVariantValues");
        Map<String, String> variantValues = new LinkedHashMap<>();
        try {
            Set<String> missingFilters = new HashSet<>();
            for (String versionPID : modelVersionPIDs) {
                String filter = ioFilterCompiledForms.get(versionPID);
                if (filter == null || filter.isEmpty()) missingFilters.add(versionPID);
            }
            if (!missingFilters.isEmpty()) getFilterCompiledFormsOfModelVersions(context, missingFilters, ioFilterCompiledForms);

            // model PID -> its versions among the input
            Map<String, List<String>> versionsOfModel = new LinkedHashMap<>();
            Map<String, String> modelNames = new HashMap<>();
            new ConfigCloudViewDictionaryServices().navigateFromModelVersionToModel(context, new ArrayList<>(modelVersionPIDs)).forEach((versionPID, model) -> {
                versionsOfModel.computeIfAbsent(model.get("physicalid"), k -> new ArrayList<>()).add(versionPID);
                modelNames.put(model.get("physicalid"), model.get("name"));
            });

            IConfigExpressionAnalysisServices analysis = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(context));
            for (Map.Entry<String, List<String>> model : versionsOfModel.entrySet()) {
                String modelName = modelNames.get(model.getKey());
                Set<String> featurePIDs = new LinkedHashSet<>(((BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context,
                        new StringList(model.getKey()), new StringList("from[Configuration Features].to.physicalid")).getElement(0))
                        .getSelectDataList("from[Configuration Features].to.physicalid"));
                featurePIDs.remove("");
                if (featurePIDs.isEmpty()) continue;
                StringList selects = StringList.create("physicalid", OPTIONS + ".physicalid", OPTIONS + ".to.physicalid", OPTIONS + ".attribute[Effectivity Compiled Form]");
                for (Object row : BusinessObject.getSelectBusinessObjectData(context, StringList.create(featurePIDs), selects, false)) {
                    BusinessObjectWithSelect feature = (BusinessObjectWithSelect) row;
                    StringList connections = feature.getSelectDataList(OPTIONS + ".physicalid");
                    StringList options = feature.getSelectDataList(OPTIONS + ".to.physicalid");
                    StringList forms = feature.getSelectDataList(OPTIONS + ".attribute[Effectivity Compiled Form]");
                    for (int i = 0; i < options.size(); i++) {
                        String optionForm = i < forms.size() ? forms.get(i) : "";
                        String optionFilterXML = optionFilterXML(model.getKey(), modelName, feature.getSelectData("physicalid"), options.get(i));
                        if (!isAvailableInOneVersion(context, analysis, optionForm, optionFilterXML, model.getValue(), ioFilterCompiledForms)) continue;
                        variantValues.put(options.get(i), feature.getSelectData("physicalid"));
                        if (oOptionToOptionConnection != null) oOptionToOptionConnection.put(options.get(i), connections.get(i));
                        if (oOptionConnectionCompiledForms != null) oOptionConnectionCompiledForms.put(connections.get(i), optionForm);
                    }
                }
            }
            ConfigTrace.Trace(LOGGER, "Variant values available in " + modelVersionPIDs + " : " + variantValues);
        } finally {
            ConfigTrace.TraceOut(LOGGER);
        }
        return variantValues;
    }

    /**
     * Whether a version's filter intersects the option's effectivity and the option's own filter
     * (compiled from its XML only when needed).
     */
    private static boolean isAvailableInOneVersion(Context context, IConfigExpressionAnalysisServices analysis, String optionForm, String optionFilterXML,
            List<String> versionPIDs, Map<String, String> filterCompiledForms) throws Exception {
        String optionFilter = null;
        for (String versionPID : versionPIDs) {
            String filter = filterCompiledForms.get(versionPID);
            if (filter == null || !analysis.isIntersect(filter, optionForm == null ? "" : optionForm, CFG_EXPRVIEW_CURRENT, CFG_EXPRVIEW_CURRENT)) continue;
            if (optionFilter == null) optionFilter = new ConfigFilterBinaryServices().getCompiledFilterBinary(context, optionFilterXML, null);
            if (analysis.isIntersect(filter, optionFilter, CFG_EXPRVIEW_CURRENT, CFG_EXPRVIEW_CURRENT)) return true;
        }
        return false;
    }

    /** The filter XML that selects the option of the feature in the model. */
    private static String optionFilterXML(String modelPID, String modelName, String featurePID, String optionPID) {
        return "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection><Context HolderName=\"" + escape(modelName) + "\" HolderId=\""
                + escape(modelPID) + "\"><Single Type=\"Option\" Id=\"" + escape(optionPID) + "\" FeatureId=\"" + escape(featurePID)
                + "\"/></Context></FilterSelection></CfgFilterExpression>";
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
