/*
 * Turns filters into the engine's compiled form. A filter is either a given filter XML or a
 * generated one that selects a single model version. Each path first builds an expression context
 * from the dictionaries of the models involved, then passes the XML to the expression services.
 * The context must exist before compile is called, because the XML is compiled against those
 * dictionaries. When variant values are asked for, the version filter is intersected with the
 * variant part of the version's stored compiled form.
 */
package com.lanvebex.vplm.config.services;

import com.lanvebex.vplm.config.appservices.interfaces.CfgEngineException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.XMLOutputter;

/** Compiles filters (sets of configurations) from filter XMLs or for one model version, in the engine's compiled form. */
public class ConfigFilterBinaryServices {
    /**
     * Namespace given to every element of the generated version filter XML.
     */
    private static final Namespace NS = Namespace.getNamespace("urn:com:lanvebex:config");

    public ConfigFilterBinaryServices() { }

    /** Compiles an XML on the given dictionaries: the configurations of the models it names that satisfy it. */
    static String compile(ExpressionContext ctx, String xml) throws Exception {
        // The XML is sent as a one-entry map under the key "filter", and the same key picks the
        // result out of the returned map. The XML is given a single config-change domain.
        Map<String, CfgEffectivityToSet> toSet = new HashMap<>();
        toSet.put("filter", CfgEffectivityToSet.set(null, new CfgExpressionDomain[] { CfgExpressionDomain.set(xml, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) }));
        return ((ExpressionCfgData) ConfigServicesToolbox.getExpressionServices(null, "").setByListEffectivityExpressionData(ctx, toSet, false).get("filter"))
                .exprCompiledForm;
    }

    /**
     * The filter of exactly one model version (by name and revision) of the model; withVariantValues: also restricted to the
     * variant values allowed by the version's own "Filter Compiled Form" (when it has one).
     */
    public String generateSingleModelVersionFilterBin(Context context, String modelName, String modelPID, String versionName, String versionRevision,
            boolean withVariantValues) throws Exception {
        // Only the given model's dictionary is loaded; an empty dictionary list means that model
        // could not be read.
        ExpressionContext ctx = new ConfigDictionaryServices().generateExpressionContextFromModels(context, List.of(modelPID));
        if (ctx.listDictionaries.isEmpty())
            throw new CfgEngineException("Cannot read the model " + modelName + " (" + modelPID + ")");
        // Versions match by name, and by revision only when one is given. With a null revision the
        // map's iteration order decides which revision of that name is used.
        for (modelItemData version : ctx.listDictionaries.get(0).listOfProductStates.values())
            if (version.itemName.equals(versionName) && (versionRevision == null || versionRevision.equals(version.itemRevision)))
                return versionFilter(context, ctx, modelName, modelPID, version.itemPID, withVariantValues);
        // Reached when no version matches; a null revision appears as "null" in the message.
        throw new CfgEngineException("No model version " + versionName + " " + versionRevision + " in the model " + modelName);
    }

    private static String versionFilter(Context context, ExpressionContext ctx, String modelName, String modelPID, String versionPID, boolean withVariantValues)
            throws Exception {
        // The generated XML nests CfgFilterExpression, FilterSelection (Strict), Context (the
        // model's name and PID) and Single (the version's PID).
        Element single = new Element("Single", NS).setAttribute("Type", "ProductState").setAttribute("Id", versionPID);
        Element filterContext = new Element("Context", NS).setAttribute("HolderName", modelName).setAttribute("HolderId", modelPID).addContent(single);
        Element root = new Element("CfgFilterExpression", NS).addContent(new Element("FilterSelection", NS).setAttribute("SelectionMode", "Strict")
                .addContent(filterContext));
        String filter = compile(ctx, new XMLOutputter().outputString(root));
        if (!withVariantValues)
            return filter;
        // Reads the version object's own stored "Filter Compiled Form" attribute from the
        // database.
        String stored = BusinessObject.getSelectBusinessObjectData(context, new String[] { versionPID }, StringList.create("attribute[Filter Compiled Form]"))
                .getElement(0).getSelectData("attribute[Filter Compiled Form]");
        // A version with no stored form gets the plain filter even when variant values were asked
        // for.
        if (stored == null || stored.isEmpty())
            return filter;
        var operations = ConfigServicesToolbox.getExpressionOperationServices(context, "", false);
        // Intersecting the stored form alone on the variant domain keeps its variant part. A null
        // result skips the second step and ends in the exception below.
        ExpressionCfgData variants = operations.calculateIntersectionOfEffectivities(ctx, new ExpressionCfgData[] { data(stored) },
                new CfgDomain[] { CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT });
        // The version filter and that variant part are then intersected on the config-change
        // domain.
        ExpressionCfgData both = variants == null ? null
                : operations.calculateIntersectionOfEffectivities(ctx, new ExpressionCfgData[] { data(filter), variants }, new CfgDomain[] { CfgDomain.CFG_DOMAIN_CONFIG_CHANGE });
        if (both == null)
            throw new CfgEngineException("The filter of the model version " + versionPID + " allows no configuration");
        return both.exprCompiledForm;
    }

    /**
     * Wraps a compiled form so it can be an operand of the intersections; its other fields keep
     * their defaults.
     */
    private static ExpressionCfgData data(String compiledForm) {
        ExpressionCfgData data = new ExpressionCfgData();
        data.exprCompiledForm = compiledForm;
        return data;
    }

    /** Compiles a filter XML (CfgFilterExpression); its models are read from the database (the xRevision graph by its master PID). */
    public String getCompiledFilterBinary(Context context, String filterXML, String xRevisionGraphPID) throws Exception {
        // Only models read with READ_SUCCESS are kept, by their PID at index 1; the others are
        // left out without an error.
        List<String> models = new ArrayList<>();
        for (StringList found : ConfigurationNavigationServices.getModelContextIdsFromXML(context, filterXML, true, null, null, xRevisionGraphPID).values())
            if (ConfigurationNavigationServices.READ_SUCCESS.equals(found.get(0)))
                models.add(found.get(1));
        return compile(new ConfigDictionaryServices().generateExpressionContextFromModels(context, models), filterXML);
    }

    /** Per model version PID, its single model version filter. */
    public Map<String,String> getMapOfFilterBinariesForModelVersions(Context context, String modelName, String modelPID, HashSet<String> versionPIDs,
            boolean withVariantValues) throws Exception {
        // One context serves every version. Unlike the single-version method, an unreadable model
        // is not checked for here.
        ExpressionContext ctx = new ConfigDictionaryServices().generateExpressionContextFromModels(context, List.of(modelPID));
        Map<String,String> out = new HashMap<>();
        // Each PID is used as given, without checking that it is a version of the model; an empty
        // set returns an empty map.
        for (String versionPID : versionPIDs)
            out.put(versionPID, versionFilter(context, ctx, modelName, modelPID, versionPID, withVariantValues));
        return out;
    }
}
