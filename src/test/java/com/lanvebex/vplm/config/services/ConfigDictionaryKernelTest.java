/*
 * Builds one model in the kernel for each test instance: a Model, two Hardware Product versions
 * with Node Index 1 and 2, and a Configuration Feature with options Red and Blue. Every object
 * gets the random name as its revision, so runs never collide, and the model's name is that same
 * string, which the XML helper uses as HolderName. The first test reads dictionaries, looks up
 * models named in XML and runs the partial loader, checking when the context becomes read-only.
 * The second compiles a version filter, tests which effectivities intersect it, and checks the
 * criteria diff between old and new instance data.
 */
package com.lanvebex.vplm.config.services;

import static org.junit.jupiter.api.Assertions.*;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.*;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/** Dictionaries read from the kernel: a model with two versions, a feature Color with Red and Blue. */
class ConfigDictionaryKernelTest {
    final Context context = new Context("creator", "VPLMAdmin");
    final String name = "Bike-" + UUID.randomUUID();
    final String model, v1, v2, color, red, blue;
    final IConfigExpressionAnalysisServices analysis = ConfigServicesToolbox.getExpressionAnalysisServices("");
    /**
     * The current view is used on both sides of every isIntersect call below.
     */
    static final CfgExpressionView V = CfgExpressionView.CFG_EXPRVIEW_CURRENT;

    /**
     * Builds the "add bus" command, placing attribute name/value pairs between the revision and
     * select. With ("Node Index", "1"), args becomes [type, busName, name, "Node Index", "1",
     * "physicalid", "|"] and the command "add bus $1 $2 $3 $4 $5 select $6 dump $7". The output is
     * trimmed so the physicalid compares equal to ids read elsewhere.
     */
    String bus(String type, String busName, String... attributes) throws Exception {
        String[] args = new String[5 + attributes.length];
        args[0] = type;
        args[1] = busName;
        args[2] = name;
        System.arraycopy(attributes, 0, args, 3, attributes.length);
        args[3 + attributes.length] = "physicalid";
        args[4 + attributes.length] = "|";
        StringBuilder cmd = new StringBuilder("add bus $1 $2 $3");
        for (int i = 0; i < attributes.length; i++)
            cmd.append(" $").append(4 + i);
        cmd.append(" select $").append(4 + attributes.length).append(" dump $").append(5 + attributes.length);
        return MqlUtil.mqlCommand(context, cmd.toString(), args).trim();
    }

    /**
     * The output of the connection command is ignored; only its side effect in the kernel matters.
     */
    void connect(String rel, String from, String to) throws Exception {
        MqlUtil.mqlCommand(context, "add connection $1 from $2 to $3", rel, from, to);
    }

    /**
     * V1 is linked as Main Product and V2 through Products. Red and Blue keep their plain names
     * and are kept apart from other runs only by the shared revision. The Configuration Features
     * and Configuration Options links make Color the parent of both options, which the first test
     * reads back.
     */
    ConfigDictionaryKernelTest() throws Exception {
        model = bus("Model", name);
        v1 = bus("Hardware Product", name + "-V1", "Node Index", "1");
        v2 = bus("Hardware Product", name + "-V2", "Node Index", "2");
        connect("Main Product", model, v1);
        connect("Products", model, v2);
        color = bus("Configuration Feature", name + "-Color");
        red = bus("Configuration Option", "Red");
        blue = bus("Configuration Option", "Blue");
        connect("Configuration Features", model, color);
        connect("Configuration Options", color, red);
        connect("Configuration Options", color, blue);
    }

    /**
     * Wraps a body in an effectivity expression whose Context names the model; an empty body gives
     * a context with no criteria, and the tests edit this string to name other models.
     */
    String xml(String body) {
        return "<Eff xmlns=\"urn:com:lanvebex:config\"><Expression><Context HolderName=\"" + name + "\">" + body + "</Context></Expression></Eff>";
    }

    @Test
    void dictionaryAndModelNamesComeFromTheKernel() throws Exception {
        ExpressionContext ctx = new ConfigDictionaryServices().generateExpressionContextFromModels(context, List.of(model));
        modelData m = ctx.listDictionaries.get(0);
        assertEquals(name, m.modelName);
        // The itemIndex of V2 is expected to be its Node Index attribute, "2".
        assertEquals("2", m.listOfProductStates.get(v2).itemIndex);
        assertEquals(color, m.listOfConfigOptions.get(red).parentPID);
        // The link id expected here belongs to the Configuration Options connection added from
        // Color to Blue in the constructor.
        assertFalse(m.listOfConfigOptions.get(blue).CFCOLinkPID.isEmpty());
        assertEquals(ExpressionCtxtUsageMode.READ_WRITE, ctx.getUsageMode());
        // a model given twice is read once and does not forbid computing
        ExpressionContext twice = new ConfigDictionaryServices().generateExpressionContextFromModels(context, List.of(model, model));
        assertEquals(1, twice.listDictionaries.size());
        assertEquals(ExpressionCtxtUsageMode.READ_WRITE, twice.getUsageMode());

        // A second, unknown HolderName is spliced in before the closing Expression tag. The known
        // name must map to "ReadSuccess" followed by the model id, and the unknown one to a list
        // starting with "ReadFailure".
        Map<String, matrix.util.StringList> models = ConfigurationNavigationServices.getModelContextIdsFromXML(context,
                xml("") .replace("</Expression>", "<Context HolderName=\"NoSuchModel\"/></Expression>"), true);
        assertEquals(List.of("ReadSuccess", model), models.get(name));
        assertEquals("ReadFailure", models.get("NoSuchModel").get(0));

        ExpressionContext loaded = new ExpressionContext();
        // The criteria map is activated before computing, so loading the Red criterion records it
        // there under Red's physicalid as a modelItemData.
        ConfigPartialDictionaryLoader loader = new ConfigPartialDictionaryLoader(true);
        ConfigPartialLoaderInstanceCriteriaMap criteria = new ConfigPartialLoaderInstanceCriteriaMap();
        loader.activateInstanceCriteriaMap(criteria);
        loader.computePartialExpressionContextList(context, loaded, new String[] { xml("<Single Type=\"Option\" Name=\"Red\"/>") }, null, null);
        assertEquals(1, loaded.listDictionaries.size());
        assertTrue(criteria.getListOfCriteriaData().get(red) instanceof modelItemData);

        ExpressionContext missing = new ExpressionContext();
        // Replacing the name in the XML changes only HolderName, so the loader is asked for a
        // model that does not exist.
        new ConfigPartialDictionaryLoader(true).computePartialExpressionContextList(context, missing, new String[] {
                xml("").replace(name, "NoSuchModel") }, null, null);
        assertEquals(ExpressionCtxtUsageMode.READ_ONLY, missing.getUsageMode(), "an unreadable model forbids computing");
    }

    @Test
    void filtersOfModelVersionsAndTheCriteriaDiff() throws Exception {
        ConfigFilterBinaryServices filters = new ConfigFilterBinaryServices();
        // Compiles a filter for V2 AND Red and stores the binary on V2's Filter Compiled Form
        // attribute. generateSingleModelVersionFilterBin then builds V2's filter by version name,
        // and the test expects that filter to admit Red but not Blue.
        String v2Red = filters.getCompiledFilterBinary(context, "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection><Context HolderName=\""
                + name + "\"><AND><Single Type=\"ProductState\" Id=\"" + v2 + "\"/><Single Type=\"Option\" Id=\"" + red + "\"/></AND></Context></FilterSelection></CfgFilterExpression>", null);
        MqlUtil.mqlCommand(context, "mod bus $1 $2 $3", v2, "Filter Compiled Form", v2Red);
        String single = filters.generateSingleModelVersionFilterBin(context, name, model, name + "-V2", name, true);
        ExpressionContext ctx = new ConfigDictionaryServices().generateExpressionContextFromModels(context, List.of(model));
        IConfigExpressionServices services = ConfigServicesToolbox.getExpressionServices(context, "");
        Map<String, CfgEffectivityToSet> in = new HashMap<>();
        // Two effectivities keyed by label: a variant expression selecting Blue, and an evolution
        // Range on ProductState that gives only FromName V2.
        in.put("blue", CfgEffectivityToSet.set(null, new CfgExpressionDomain[] { CfgExpressionDomain.set(xml("<Single Type=\"Option\" Name=\"Blue\"/>"),
                CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) }));
        in.put("v2", CfgEffectivityToSet.set(null, new CfgExpressionDomain[] { CfgExpressionDomain.set(xml("<Range Type=\"ProductState\" FromName=\""
                + name + "-V2\"/>"), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }));
        Map<String, ExpressionCfgData> set = services.setByListEffectivityExpressionData(ctx, in, false);
        assertFalse(analysis.isIntersect(single, set.get("blue").exprCompiledForm, V, V), "the version only allows Red");
        assertTrue(analysis.isIntersect(single, set.get("v2").exprCompiledForm, V, V));
        // The filter built for V1 alone must not intersect the range that starts at V2.
        assertFalse(analysis.isIntersect(filters.getMapOfFilterBinariesForModelVersions(context, name, model, new java.util.HashSet<>(List.of(v1)), false)
                .get(v1), set.get("v2").exprCompiledForm, V, V));

        // Old data gives instance "i" the Blue effectivity and new data gives it the V2 range. The
        // diff is compared as a set, so Blue must be marked toDelete and V2 toCreate whatever
        // their order.
        ConfigPartialLoaderInstanceCriteriaMap criteria = new ConfigPartialLoaderInstanceCriteriaMap();
        criteria.setOldInstanceData(Map.of("i", "inst"), Map.of("i", set.get("blue")));
        criteria.setNewInstanceData(Map.of("i", set.get("v2")));
        assertEquals(java.util.Set.of(new ConfigPartialLoaderCriteriaData(blue, ConfigPartialLoaderCriteriaStatus.toDelete),
                new ConfigPartialLoaderCriteriaData(v2, ConfigPartialLoaderCriteriaStatus.toCreate)), criteria.getListOfCriteriaPerInstance().get("i"));
    }
}
