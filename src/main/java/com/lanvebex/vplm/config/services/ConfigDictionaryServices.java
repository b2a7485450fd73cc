/*
 * Builds expression contexts from model dictionaries read in the database.
 * generateExpressionContextFromModels drops duplicate ids and calls loadModels. loadModels returns
 * the models already in this object's cache and reads the others in one select query covering
 * versions, features and plans. It then reads each model's options in a second query on that
 * model's features. The cache is shared by every call on the same object until useCache(false)
 * empties it.
 */
package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Reads model dictionaries from the database: Model -[Main Product|Products]-> model versions (Node Index), Model
 * -[Configuration Features]-> features -[Configuration Options]-> options, Model <-[Series Master]- series -[Managed
 * Series]-> manufacturing plans.
 */
public class ConfigDictionaryServices {
    public static final String TYPE_CHANGE_ACTION = "Change Action";

    /**
     * Versions found through either relationship go into the same listOfProductStates map, keyed
     * by PID.
     */
    private static final String[] VERSION_RELS = { "Main Product", "Products" };
    private static final String FEATURES = "from[Configuration Features].to.";
    private static final String PLANS = "to[Series Master].from.from[Managed Series].to.";
    private static final String OPTIONS = "from[Configuration Options].";

    /**
     * Keyed by model PID; only objects that are Models are stored here, never other objects such
     * as xRevision graph masters.
     */
    private final Map<String, modelData> cache = new HashMap<>();
    private boolean cached = true;

    public ConfigDictionaryServices() { }

    /** An expression context holding the dictionaries of the models (or xRevision graph masters); READ_ONLY if one cannot be read. */
    public ExpressionContext generateExpressionContextFromModels(Context context, List models) throws Exception {
        ExpressionContext ctx = new ExpressionContext();
        List<String> pids = new ArrayList<>();
        // Keeps only the first occurrence of each id, so the count compared below is a count of
        // distinct ids.
        for (Object model : models)
            if (!pids.contains(String.valueOf(model)))
                pids.add(String.valueOf(model));
        ctx.listDictionaries.addAll(loadModels(context, pids));
        // Any id not loaded makes the context READ_ONLY. With ids A, B and C where C is
        // unreadable, there are two dictionaries against three ids. A non-model object counts as
        // loaded.
        if (ctx.listDictionaries.size() < pids.size())
            ctx.usageMode = IConfigExpressionServices.ExpressionCtxtUsageMode.READ_ONLY;
        return ctx;
    }

    /** Keep (true, the default) or not the dictionaries read by this object for its next calls. */
    public void useCache(boolean useCache) {
        cached = useCache;
        // Emptying the cache means that turning it back on later starts again from fresh reads.
        if (!useCache)
            cache.clear();
    }

    /**
     * The dictionaries of the given PIDs: whole for a model, name and type only for another object (an xRevision graph
     * master, which holds the Context of xRevision expressions); ids that cannot be read are left out.
     */
    List<modelData> loadModels(Context context, Collection<String> modelPIDs) throws Exception {
        List<modelData> out = new ArrayList<>();
        List<String> toRead = new ArrayList<>();
        // Cached models go straight into the result, ahead of the ones read now. Null, empty and
        // repeated ids are never queried.
        for (String pid : modelPIDs)
            if (cached && cache.containsKey(pid))
                out.add(cache.get(pid));
            else if (pid != null && !pid.isEmpty() && !toRead.contains(pid))
                toRead.add(pid);
        // Nothing is left to read, so no database call is made.
        if (toRead.isEmpty())
            return out;
        StringList selects = StringList.create("physicalid", "type", "name", "type.kindof[Model]");
        // Six selects per version relationship, including the Node Index attribute that items()
        // stores as itemIndex.
        for (String rel : VERSION_RELS)
            for (String s : new String[] { "physicalid", "name", "revision", "type", "logicalid", "attribute[Node Index]" })
                selects.add("from[" + rel + "].to." + s);
        for (String s : new String[] { "physicalid", "name", "revision", "type", "logicalid" }) {
            selects.add(FEATURES + s);
            selects.add(PLANS + s);
        }
        // One batch read covers all uncached ids; the feature options need a second read in
        // readOptions.
        BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, toRead.toArray(new String[0]), selects);
        for (BusinessObjectWithSelect row : rows) {
            modelData m = new modelData();
            m.modelPID = row.getSelectData("physicalid");
            m.modelName = row.getSelectData("name");
            m.modelType = row.getSelectData("type");
            // A row with an empty type is treated as unreadable and left out of the result, which
            // is what makes the context READ_ONLY.
            if (m.modelType.isEmpty())
                continue;
            // Not a Model: only its PID, name and type are kept, and the entry is not cached.
            if (!"TRUE".equalsIgnoreCase(row.getSelectData("type.kindof[Model]"))) {
                out.add(m);
                continue;
            }
            for (String rel : VERSION_RELS)
                for (modelItemData mv : items(row, "from[" + rel + "].to.", "attribute[Node Index]"))
                    m.listOfProductStates.put(mv.itemPID, mv);
            for (modelItemData feature : items(row, FEATURES, null))
                m.listOfConfigFeatures.put(feature.itemPID, feature);
            for (modelItemData plan : items(row, PLANS, null))
                m.listOfManufacturingPlans.put(plan.itemPID, plan);
            readOptions(context, m);
            // A model is cached only after its options are filled in, so a cache hit returns a
            // whole dictionary.
            if (cached)
                cache.put(m.modelPID, m);
            out.add(m);
        }
        return out;
    }

    /**
     * Pairs up the parallel select lists under path by index: the i-th PID goes with the i-th
     * name, revision, type, logical id and optional index.
     */
    private static List<modelItemData> items(BusinessObjectWithSelect row, String path, String indexSelect) {
        List<modelItemData> out = new ArrayList<>();
        StringList pids = row.getSelectDataList(path + "physicalid");
        for (int i = 0; pids != null && i < pids.size(); i++) {
            modelItemData item = new modelItemData();
            item.itemPID = pids.get(i);
            item.itemName = at(row, path + "name", i);
            item.itemRevision = at(row, path + "revision", i);
            item.itemType = at(row, path + "type", i);
            item.itemLogicalID = at(row, path + "logicalid", i);
            if (indexSelect != null)
                item.itemIndex = at(row, path + indexSelect, i);
            out.add(item);
        }
        return out;
    }

    /**
     * Returns an empty string, not null, when the select gave no list or a list shorter than i.
     */
    private static String at(BusinessObjectWithSelect row, String select, int i) {
        StringList values = row.getSelectDataList(select);
        return values != null && i < values.size() ? values.get(i) : "";
    }

    private static void readOptions(Context context, modelData m) throws Exception {
        // With no features there are no options, so the second query is skipped.
        if (m.listOfConfigFeatures.isEmpty())
            return;
        StringList selects = StringList.create("physicalid", OPTIONS + "physicalid");
        for (String s : new String[] { "physicalid", "name", "revision", "type", "logicalid" })
            selects.add(OPTIONS + "to." + s);
        BusinessObjectWithSelectList rows = BusinessObject.getSelectBusinessObjectData(context, m.listOfConfigFeatures.keySet().toArray(new String[0]), selects);
        for (BusinessObjectWithSelect row : rows) {
            List<modelItemData> options = items(row, OPTIONS + "to.", null);
            // Options are keyed by PID across all features. An option found under two features
            // keeps the parent and link of the last feature row read.
            for (int i = 0; i < options.size(); i++) {
                modelItemData option = options.get(i);
                option.parentPID = row.getSelectData("physicalid");
                // The Configuration Options connection at the same index i, that is, the link from
                // this feature to this option.
                option.CFCOLinkPID = at(row, OPTIONS + "physicalid", i);
                m.listOfConfigOptions.put(option.itemPID, option);
            }
        }
    }
}
