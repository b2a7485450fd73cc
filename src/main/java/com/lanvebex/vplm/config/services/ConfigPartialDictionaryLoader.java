package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Loads into an expression context the dictionaries of the models an operation needs: the models given, those named by
 * the XMLs and those used by the binaries (or only the models the load is restricted to); xRevision graph masters get
 * a name-only entry. A model that cannot be read makes the context READ_ONLY. The whole dictionary of each model is read.
 */
public class ConfigPartialDictionaryLoader {
    private final boolean readOnlyUse;
    private Set<String> restrictedModels;
    private ConfigPartialLoaderCriteriaDiff criteriaMap;
    private final Map<Object, Object> extraModels = new HashMap<>();
    private final ConfigDictionaryServices dictionaries = new ConfigDictionaryServices();

    /** fullData: whether every criterion or only those used is needed; this loader always reads whole dictionaries. */
    public ConfigPartialDictionaryLoader(boolean fullData) {
        this(fullData, false, false);
    }

    /** readOnlyUse: the context is only read (a model that cannot be read does not make it READ_ONLY then). */
    public ConfigPartialDictionaryLoader(boolean fullData, boolean unused, boolean readOnlyUse) {
        this.readOnlyUse = readOnlyUse;
    }

    /** The dictionaries loaded will give their criteria data to this map. */
    public void activateInstanceCriteriaMap(ConfigPartialLoaderInstanceCriteriaMap map) {
        criteriaMap = map;
    }

    public void activateInstanceCriteriaMap(ConfigPartialLoaderUnifiedEffCriteriaMap map) {
        criteriaMap = map;
    }

    public void computePartialExpressionContextList(Context context, ExpressionContext ctx, String[] xmls, ExpressionCfgData[] binaries, List<String> models)
            throws Exception {
        computePartialExpressionContextList(context, ctx, xmls, binaries, models, false);
    }

    /** isHybrid: the operand is a change (the loading is the same). */
    public void computePartialExpressionContextList(Context context, ExpressionContext ctx, String[] xmls, ExpressionCfgData[] binaries, List<String> models,
            boolean isHybrid) throws Exception {
        Set<String> wanted = new LinkedHashSet<>();
        Set<String> unresolvedNames = new HashSet<>();
        if (models != null)
            wanted.addAll(models);
        if (xmls != null)
            for (String xml : xmls) {
                if (xml == null || xml.isBlank())
                    continue;
                for (Map.Entry<String, StringList> found : ConfigurationNavigationServices.getModelContextIdsFromXML(context, xml, true).entrySet())
                    if (ConfigurationNavigationServices.READ_SUCCESS.equals(found.getValue().get(0)))
                        wanted.add(found.getValue().get(1));
                    else
                        unresolvedNames.add(found.getKey());
            }
        if (binaries != null)
            for (ExpressionCfgData data : binaries)
                if (data != null) {
                    wanted.addAll(data.listOfOrderedCriteriaDictionaries);
                    wanted.addAll(Arrays.asList(ConfigServicesToolbox.getExpressionAnalysisServices("").getModelPIDsValuatedInExpression(data.exprCompiledForm,
                            IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT)));
                }
        extraModels.keySet().forEach(pid -> wanted.add(String.valueOf(pid)));
        if (restrictedModels != null)
            wanted.retainAll(restrictedModels);
        ctx.listDictionaries.forEach(m -> wanted.remove(m.modelPID));
        List<modelData> loaded = dictionaries.loadModels(context, wanted);
        ctx.listDictionaries.addAll(loaded);
        if (criteriaMap != null)
            ctx.listDictionaries.forEach(criteriaMap::addDictionary);
        // a name not found as a model may be that of an xRevision graph master loaded by PID
        ctx.listDictionaries.forEach(m -> unresolvedNames.remove(m.modelName));
        if ((!unresolvedNames.isEmpty() || loaded.size() < wanted.size()) && !readOnlyUse)
            ctx.usageMode = IConfigExpressionServices.ExpressionCtxtUsageMode.READ_ONLY;
        ConfigTrace.Trace("ConfigExpressionModeler", "dictionaries loaded: " + ctx);
    }

    /** The used criteria of the binaries, per model (the given models and those of the binaries). */
    public Map<String,modelData> getListOfCriteria(Context context, ExpressionCfgData[] binaries, ArrayList<String> models) throws Exception {
        Set<String> used = new HashSet<>();
        Set<String> wanted = new LinkedHashSet<>(models == null ? List.of() : models);
        for (ExpressionCfgData data : binaries)
            if (data != null) {
                used.addAll(data.listOfOrderedCriteriaUUID);
                wanted.addAll(data.listOfOrderedCriteriaDictionaries);
            }
        Map<String,modelData> out = new HashMap<>();
        for (modelData m : dictionaries.loadModels(context, wanted)) {
            modelData u = new modelData();
            u.modelPID = m.modelPID;
            u.modelName = m.modelName;
            u.modelType = m.modelType;
            m.listOfProductStates.forEach((pid, item) -> { if (used.contains(pid)) u.listOfProductStates.put(pid, item); });
            m.listOfManufacturingPlans.forEach((pid, item) -> { if (used.contains(pid)) u.listOfManufacturingPlans.put(pid, item); });
            m.listOfMilestones.forEach((pid, item) -> { if (used.contains(pid)) u.listOfMilestones.put(pid, item); });
            m.listOfConfigOptions.forEach((pid, item) -> {
                if (used.contains(pid)) {
                    u.listOfConfigOptions.put(pid, item);
                    modelItemData feature = m.listOfConfigFeatures.get(item.parentPID);
                    if (feature != null)
                        u.listOfConfigFeatures.put(feature.itemPID, feature);
                }
            });
            out.put(m.modelPID, u);
        }
        return out;
    }

    /** Only these models will be loaded; refKinds (IRPC/ER per instance) change nothing. */
    public void restrictLoadForModels(Set<String> models, String[] refKinds) {
        restrictedModels = models == null ? null : new HashSet<>(models);
    }

    /** The xRevision graph masters named per XML (they are not model dictionaries; kept for information). */
    public void setMapOfXMLToxRevMasterPIDs(Map<String,Set<String>> mastersPerXML) {
        ConfigTrace.Trace("ConfigExpressionModeler", "xRevision masters per XML: " + mastersPerXML);
    }

    /** Models (PID to name) found in the operand XMLs: their dictionaries are loaded too. */
    public void setMapReferenceToxRevisionGraph(HashMap foundModels) {
        if (foundModels != null)
            extraModels.putAll(foundModels);
    }
}
