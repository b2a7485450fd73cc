/*
 * Builds a model in the database through MQL with two versions, one feature and three options,
 * then checks which options the variant values finder offers for each set of versions. Helper
 * methods create objects and connections and return their physical ids so later steps can
 * reference them. The Blue option link gets version 2's compiled filter binary as its effectivity,
 * and version 1 gets a strict compiled filter. The finder's option-to-feature maps must satisfy
 * both constraints.
 */
package com.lanvebex.vplm.config.CVServices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/** The variant values offered in model versions follow the versions' filters and the options' own effectivities. */
class ConfigCloudViewVariantValuesFinderTest {

    /**
     * One context per test instance; every helper and finder call runs through it.
     */
    private final Context ctx = new Context("VariantValuesUser", "VPLMCreator");

    /**
     * Each argument fills the command's $n placeholder by position, and the command's output text
     * is returned.
     */
    private String mql(String command, String... args) throws Exception {
        return MqlUtil.mqlCommand(ctx, command, args);
    }

    /**
     * Creates an object with revision A. The select and dump clauses make the output the new
     * object's physical id alone.
     */
    private String bus(String type, String name) throws Exception {
        return mql("add bus $1 $2 $3 select $4 dump $5", type, name, "A", "physicalid", "|");
    }

    /**
     * Returns the new connection's physical id, so a later MQL call can modify that exact link.
     */
    private String connect(String rel, String from, String to) throws Exception {
        return mql("add connection $1 from $2 to $3 select $4 dump $5", rel, from, to, "physicalid", "|");
    }

    @Test
    void optionsOfferedAreThoseTheVersionFiltersAndOptionEffectivitiesAllow() throws Exception {
        // A random suffix keeps the model and feature names unique across runs against the same
        // database.
        String modelName = "VVModel" + UUID.randomUUID();
        String model = bus("Model", modelName);
        String mv1 = bus("Hardware Product", modelName + "-V1");
        String mv2 = bus("Hardware Product", modelName + "-V2");
        // Node indexes give the versions their order: 1, then 2.
        mql("mod bus $1 $2 $3", mv1, "Node Index", "1");
        mql("mod bus $1 $2 $3", mv2, "Node Index", "2");
        connect("Main Product", model, mv1);
        connect("Products", model, mv2);
        String feature = bus("Configuration Feature", "Color" + UUID.randomUUID());
        connect("Configuration Features", model, feature);
        String red = bus("Configuration Option", "Red");
        String blue = bus("Configuration Option", "Blue");
        String green = bus("Configuration Option", "Green");
        connect("Configuration Options", feature, red);
        String blueOption = connect("Configuration Options", feature, blue);
        connect("Configuration Options", feature, green);
        // Blue exists from the second version on only
        String v2Only = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(ctx, modelName, model, new HashSet<>(Set.of(mv2)), false).get(mv2);
        // The binary is set on the Blue connection, not on the Blue object. The finder therefore
        // meets it when it reads the feature's option links.
        mql("mod connection $1 $2 $3", blueOption, "Effectivity Compiled Form", v2Only);
        // the first version offers only Red (and Blue, were it valid there)
        String v1Filter = new ConfigFilterBinaryServices().getCompiledFilterBinary(ctx, "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\">"
                + "<FilterSelection SelectionMode=\"Strict\"><Context HolderName=\"" + modelName + "\" HolderId=\"" + model + "\"><OR>"
                + "<Single Type=\"Option\" Id=\"" + red + "\" FeatureId=\"" + feature + "\"/><Single Type=\"Option\" Id=\"" + blue + "\" FeatureId=\""
                + feature + "\"/></OR><Single Type=\"ProductState\" Id=\"" + mv1 + "\"/></Context></FilterSelection></CfgFilterExpression>", null);
        // Only version 1 gets a stored filter. Version 2 has none, so every option passes its
        // filter there.
        mql("mod bus $1 $2 $3", mv1, "Filter Compiled Form", v1Filter);

        ConfigCloudViewVariantValuesFinder finder = new ConfigCloudViewVariantValuesFinder();
        // For version 1, Red passes the filter and has no effectivity. Blue passes the filter but
        // fails its version 2 effectivity. Green fails the strict filter.
        assertEquals(Map.of(red, feature), finder.getVariantValues(ctx, Set.of(mv1), new HashMap<>(), null, null));
        Map<String, String> filters = new HashMap<>();
        // The filters map is passed empty and the finder fills it.
        assertEquals(Map.of(red, feature, blue, feature, green, feature), finder.getVariantValues(ctx, Set.of(mv2), filters, null, null));
        // The map ends up keyed by the one version that was read.
        assertEquals(Set.of(mv2), filters.keySet());
        // Over both versions the result is the union of the two: Blue and Green come from version
        // 2.
        assertEquals(Map.of(red, feature, blue, feature, green, feature), finder.getVariantValues(ctx, Set.of(mv1, mv2), new HashMap<>(), null, null));
    }
}
