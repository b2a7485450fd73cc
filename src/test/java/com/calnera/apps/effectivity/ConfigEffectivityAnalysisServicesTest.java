/*
 * Checks the effectivity consistency analysis on a fresh five-instance structure for each test.
 * Setup stores a compiled evolution on the connection that leads to Blue, and a compiled filter on
 * each model version. Each test then sets instance effectivities and compares the analysis's flag
 * and its consistent and inconsistent instance sets with the expected ones. Instances are passed
 * as a map of pid to compiled form, and the map's values are used only when the caller says forms
 * are provided. Otherwise the stored effectivities are read, and a pid the kernel does not hold
 * fails.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Instance effectivities against the evolution of the options they use (Blue exists from V3 on) and the
 * filters of the model versions (V1 allows Red only, V2 and V3 allow Red and Blue).
 */
class ConfigEffectivityAnalysisServicesTest {

    /**
     * Rebuilt before each test, so every test gets a model with its own unique name and no
     * effectivities left over from another test.
     */
    private ConfigTestStructure s;

    @BeforeEach
    void modelWithFiltersAndOptionEffectivities() throws Exception {
        // Classic storage (no xRevision context) with five VPMInstance children of the root,
        // enough for one instance per case in the first test.
        s = new ConfigTestStructure("VPMInstance", false, 5);
        Map<String, CfgEffectivityToSet> toSet = new HashMap<>();
        // The key "blue" only names the entry to read back from the result; this expression is set
        // in the evolution domain, not in the change domain that the instances use.
        toSet.put("blue", CfgEffectivityToSet.set(null, new CfgExpressionDomain[] { CfgExpressionDomain.set(
                s.effectivity("<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V3\"/>"), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }));
        // Compiles the expression in the context generated from the model alone, then takes the
        // compiled form of the "blue" entry.
        String blueEvolution = ((ExpressionCfgData) ConfigServicesToolbox.getExpressionServices(s.context, "", false).setByListEffectivityExpressionData(
                new ConfigDictionaryServices().generateExpressionContextFromModels(s.context, List.of(s.model)), toSet, false).get("blue")).exprCompiledForm;
        // The inner query reads the pid of the connection leading to Blue from its feature; the
        // outer one stores the compiled evolution in that connection's "Effectivity Compiled Form"
        // attribute.
        s.mql("mod connection $1 $2 $3", s.mql("print bus $1 select $2 dump", s.blue, "to[Configuration Options].physicalid"), "Effectivity Compiled Form",
                blueEvolution);
        for (int n = 1; n <= 3; n++) {
            // For n = 1 the OR holds Red only; for n = 2 and 3 it holds Red and Blue.
            String options = "<Single Type=\"Option\" Id=\"" + s.red + "\"/>" + (n > 1 ? "<Single Type=\"Option\" Id=\"" + s.blue + "\"/>" : "");
            // Each version's filter is that version AND the OR of its allowed options, compiled to
            // binary and stored on the version object.
            s.mql("mod bus $1 $2 $3", s.versions.get(n - 1), "Filter Compiled Form", new ConfigFilterBinaryServices().getCompiledFilterBinary(s.context,
                    "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection><Context HolderName=\"" + s.modelName + "\"><AND><Single Type=\"ProductState\" Id=\""
                            + s.versions.get(n - 1) + "\"/><OR>" + options + "</OR></AND></Context></FilterSelection></CfgFilterExpression>", null));
        }
    }

    /**
     * compiledFormsProvided makes the service analyse the map's values instead of the stored
     * forms; full asks for the per-instance results and not just the flag; the current expression
     * view is always used.
     */
    private EffectivityConsistencyAnalysis analyse(Map<String, String> instances, boolean compiledFormsProvided, boolean full) throws Exception {
        return ConfigOperationsServicesFactory.getConfigEffectivityAnalysisServices().performEffConsistencyAnalysis(s.context, instances, compiledFormsProvided,
                full, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
    }

    /**
     * Maps each pid to an empty form; a pid given twice keeps a single entry.
     */
    private static Map<String, String> withoutForms(String... instances) {
        Map<String, String> map = new HashMap<>();
        for (String instance : instances) map.put(instance, "");
        return map;
    }

    @Test
    void instancesOutsideTheEvolutionOfTheirOptionsOrTheFiltersAreInconsistent() throws Exception {
        List<String> i = s.instances;
        // Cases: i0 is Blue on V3, inside Blue's evolution; i1 is Blue on V2, before it; i3 is
        // Blue on any version; i4 is Red, which every version's filter allows.
        s.setEffectivities(i.get(0), s.effectivity("<AND>" + s.option("Blue") + s.version(3) + "</AND>"),
                i.get(1), s.effectivity("<AND>" + s.option("Blue") + s.version(2) + "</AND>"),
                i.get(3), s.effectivity(s.option("Blue")),
                i.get(4), s.effectivity(s.option("Red")));
        // i2 has no effectivity: the harmless mistake, it is consistent
        EffectivityConsistencyAnalysis analysis = analyse(withoutForms(i.toArray(new String[0])), false, true);
        assertTrue(analysis.hasInconsistency);
        assertEquals(Set.of(i.get(0), i.get(2), i.get(4)), Set.copyOf(analysis.consistentInstances));
        assertEquals(Set.of(i.get(1), i.get(3)), analysis.inconsistentInstances.keySet());
        // Blue on V2 is not included in Blue's own evolution; Blue alone meets the V2 filter where Blue does not exist yet
        assertEquals(Map.of(s.model, Set.of(s.blue)), analysis.inconsistentInstances.get(i.get(1)).modelPIDsToInconsistentOptions);
        assertEquals(Map.of(s.model, Set.of(s.blue)), analysis.inconsistentInstances.get(i.get(3)).modelPIDsToInconsistentOptions);

        // With full set to false the flag is still computed, but both result collections stay
        // empty, so finding which instances fail needs a full analysis.
        EffectivityConsistencyAnalysis quick = analyse(withoutForms(i.get(0), i.get(1)), false, false);
        assertTrue(quick.hasInconsistency);
        assertTrue(quick.consistentInstances.isEmpty() && quick.inconsistentInstances.isEmpty());
    }

    @Test
    void providedCompiledFormsAreAnalysedInsteadOfTheStoredOnesEvenForUnknownPIDs() throws Exception {
        s.setEffectivities(s.instances.get(0), s.effectivity("<AND>" + s.option("Blue") + s.version(2) + "</AND>"));
        String blueOnV2 = s.mql("print connection $1 select $2 dump", s.instances.get(0), "attribute[PLMInstance.V_EffectivityCompiledForm]");
        String unknown = "0123456789ABCDEF0123456789ABCDEF";
        Map<String, String> provided = new HashMap<>();
        // The empty provided form overrides the Blue-on-V2 effectivity stored on i0, so i0 is
        // analysed as having none and comes out consistent.
        provided.put(s.instances.get(0), "");
        // i1 has nothing stored, yet the provided Blue-on-V2 form makes it inconsistent; the
        // unknown pid is judged from its provided form alone and is reported as well.
        provided.put(s.instances.get(1), blueOnV2);
        provided.put(unknown, blueOnV2);
        EffectivityConsistencyAnalysis analysis = analyse(provided, true, true);
        assertEquals(Set.of(s.instances.get(0)), Set.copyOf(analysis.consistentInstances));
        assertEquals(Set.of(s.instances.get(1), unknown), analysis.inconsistentInstances.keySet());

        // Without provided forms, the stored effectivity of the unknown pid has to be read, and
        // that fails with a CfgException.
        assertThrows(CfgException.class, () -> analyse(withoutForms(unknown), false, true));
        // An empty map reports no inconsistency.
        assertFalse(analyse(new HashMap<>(), false, true).hasInconsistency);
    }

    @Test
    void onAStructureAttachedToAModelVersionEveryUsedOptionMustIncludeThatVersionsFilter() throws Exception {
        // an ER reference attached to the model and its first version by a path only: variant-only analysis
        String part = s.object("Part", s.modelName + " V1 Part");
        // The path ties the part to the model and to V1, so V1's filter, which allows Red only,
        // governs the options its instances use.
        s.mql("add path $1 owner $2 element $3 element $4", "Configuration Context", part, s.model, s.versions.get(0));
        // Adds the interface that owns the V_RefEffectivityKind attribute set on the next line.
        s.mql("mod bus $1 add interface $2", part, "ConfiguredReference");
        s.mql("mod bus $1 $2 $3", part, "ConfiguredReference.V_RefEffectivityKind", "1");
        String blue = s.connect("EBOM", part, s.object("VPMReference", s.modelName + " Blue Part"));
        String red = s.connect("EBOM", part, s.object("VPMReference", s.modelName + " Red Part"));
        s.setEffectivities(blue, s.effectivity(s.option("Blue")), red, s.effectivity(s.option("Red")));

        EffectivityConsistencyAnalysis analysis = analyse(withoutForms(blue, red), false, true);
        // Red passes the V1 filter, so it is the only consistent instance, and the single-element
        // list makes the comparison independent of order.
        assertEquals(List.of(red), List.copyOf(analysis.consistentInstances));
        // Blue is reported under the model's pid because the V1 filter leaves Blue out.
        assertEquals(Map.of(s.model, Set.of(s.blue)), analysis.inconsistentInstances.get(blue).modelPIDsToInconsistentOptions);
    }
}
