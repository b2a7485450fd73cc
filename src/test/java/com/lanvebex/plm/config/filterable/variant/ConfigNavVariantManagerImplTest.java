/*
 * Tests the variant manager's getAvailableVariantValues, which maps each model PID to the options
 * it offers (option PID to s.color here) for a reference. structure() rebuilds the shared fields s
 * and manager: it sets Blue's option effectivity to V2 on and stores a filter on each model
 * version. It must therefore run before values() and compile(). values() always asks for s.root
 * and varies the work-under compiled form, the work-under PID and the instances' compiled forms.
 * Each case is checked against which model versions remain and whether Blue, offered from V2,
 * survives.
 */
package com.lanvebex.plm.config.filterable.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavGetAvailableVariantValues;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The variant values (options) a reference's models offer, per model, in the model versions that the work-under,
 * or the instances' evolution, leaves. In every structure here Blue is offered from V2 on, Red in every version.
 */
class ConfigNavVariantManagerImplTest {

    /**
     * Reassigned by structure() at the start of each test and within each loop pass, so assertions
     * always see the latest structure.
     */
    private ConfigTestStructure s;
    private IConfigNavGetAvailableVariantValues manager;

    @Test
    void aReferenceOffersTheOptionsOfEachAttachedModel() throws Exception {
        for (String instanceType : List.of("VPMInstance", "EBOM")) {
            structure(instanceType, false);
            // With no work-under and no instances every version remains, so both Red and Blue are
            // offered.
            assertEquals(Map.of(s.model, Map.of(s.red, s.color, s.blue, s.color)), values(null, null, null), instanceType);
            // A version PID in the last argument, where values() passes null, gives an empty
            // result.
            assertEquals(Map.of(), manager.getAvailableVariantValues(s.context, null, null, s.root, null, Set.of(s.versions.get(0))), "model not asked for");
        }
        // Built after the loop, so it belongs to the EBOM structure from the last pass.
        String noModel = s.object("Part", s.modelName + " Bare");
        assertEquals(Map.of(), manager.getAvailableVariantValues(s.context, null, null, noModel, null, null), "a reference without model offers nothing");
        // An empty reference PID throws instead of returning an empty map.
        assertThrows(Exception.class, () -> manager.getAvailableVariantValues(s.context, null, null, "", null, null));
    }

    @Test
    void instancesRestrictTheModelVersionsOnlyWhenAllHaveAnEvolutionPart() throws Exception {
        structure("VPMInstance", false);
        // Compiled in the config-change domain: version V1 with Red, an expression with an
        // evolution part.
        String version1Red = compile(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, "<AND>" + s.version(1) + s.option("Red") + "</AND>");
        // Blue only, so this expression has no evolution part.
        String blueOnly = compile(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, s.option("Blue"));

        // One instance restricted to V1 leaves only V1, where Blue is not yet offered.
        assertEquals(Map.of(s.model, Map.of(s.red, s.color)), values(null, null, Map.of("i1", version1Red)));
        assertEquals(Map.of(s.model, Map.of(s.red, s.color, s.blue, s.color)), values(null, null, Map.of("i1", version1Red, "i2", blueOnly)),
                "an instance without evolution part leaves every version");
        // singletonMap is used because Map.of rejects a null compiled form; a null value throws.
        assertThrows(Exception.class, () -> values(null, null, java.util.Collections.singletonMap("i1", null)));
        String noModel = s.object("VPMReference", s.modelName + " Bare");
        // With instances given, a reference without a model throws, while the same kind of call
        // without instances returned an empty map.
        assertThrows(Exception.class, () -> manager.getAvailableVariantValues(s.context, null, null, noModel, Map.of("i1", version1Red), null));
    }

    @Test
    void aWorkUnderRestrictsTheModelVersionsToItsEvolution() throws Exception {
        structure("VPMInstance", false);
        // The two expected results: only Red when the versions are limited to V1, Red and Blue
        // when V2 or later remains.
        Map<String, Map<String, String>> redOnly = Map.of(s.model, Map.of(s.red, s.color)), both = Map.of(s.model, Map.of(s.red, s.color, s.blue, s.color));

        // The work-under is given as a compiled evolution of V1 alone.
        assertEquals(redOnly, values(compile(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, s.version(1)), null, null));
        assertEquals(both, values(null, s.changeAction, null), "the change action applies from V2");
        // A change action whose applicability is V1 with Red restricts to V1, so Blue drops out.
        assertEquals(redOnly, values(null, s.changeAction("<AND>" + s.version(1) + s.option("Red") + "</AND>"), null));

        // The authoring context's applicability names Blue but only V1, so Blue is still not
        // offered.
        String authoringContext = s.object("Authoring Context", s.modelName + " AC", "Applicability Expression",
                s.effectivity("<AND>" + s.version(1) + s.option("Blue") + "</AND>"));
        // The work-under PID is treated as an authoring context only when it matches this custom
        // data on the context.
        s.context.setCustomData("AuthoringContextID", authoringContext);
        try {
            assertEquals(redOnly, values(null, authoringContext, null), "only the evolution of the authoring context restricts");
        } finally {
            // Removed even on failure, so later calls on this context do not see the authoring
            // context.
            s.context.removeCustomData("AuthoringContextID");
        }
        // The root as work-under PID is neither kind of work-under, and the call throws.
        assertThrows(Exception.class, () -> values(null, s.root, null), "neither a change action nor the authoring context");
    }

    @Test
    void anxRevisionGraphOffersTheOptionsOfTheModelVersionsItIsAllocatedTo() throws Exception {
        // The second constructor argument is true here; the reference has an xRevision graph
        // master, found below.
        structure("VPMInstance", true);
        // Before any allocation the graph leaves no model version in scope, so nothing is offered.
        assertEquals(Map.of(), values(null, null, null), "no allocation, no scope");
        String master = s.mql("print bus $1 select $2 dump", s.root, "from[xRevisionContext].to.physicalid");
        // Allocates the graph master to version V1 through an allocation connection with an empty
        // compiled form and V1 as target.
        s.mql("add connection $1 from $2 to $3 interface $4 $5 $6 $7 $8", "xRevisionComputedAllocation", master, s.versions.get(0), "UnifiedEffectivity",
                "UnifiedEffectivity.EffCompiledForm", "", "xRevisionComputedAllocation.TargetPID", s.versions.get(0));
        // Only V1 is in scope, where Blue is not yet offered.
        assertEquals(Map.of(s.model, Map.of(s.red, s.color)), values(null, null, null));
    }

    /** The structure, with Blue's own effectivity from V2 and the filters of the model versions stored. */
    private void structure(String instanceType, boolean unified) throws Exception {
        s = new ConfigTestStructure(instanceType, unified, 1);
        manager = ConfigFilterablesFactory.getConfigFilterablesFactory(s.context).createVariantManager();
        // Blue's effectivity sits on the Configuration Options connection above it, not on the
        // option object.
        String blueOption = s.mql("print bus $1 select $2 dump", s.blue, "to[Configuration Options].physicalid");
        // Writes an evolution compiled form from V2 on, which is why Blue disappears whenever only
        // V1 remains.
        s.mql("modify connection $1 $2 $3", blueOption, "Effectivity Compiled Form",
                compile(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, "<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V2\"/>"));
        // Computes one filter per model version and stores each on its version object, from which
        // the versions are filtered.
        Map<String, String> filters = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(s.context, s.modelName, s.model,
                new HashSet<>(s.versions), true);
        for (Map.Entry<String, String> filter : filters.entrySet())
            s.mql("modify bus $1 $2 $3", filter.getKey(), "Filter Compiled Form", filter.getValue());
    }

    private Map<String, Map<String, String>> values(String workUnderCompiledForm, String workUnderPID, Map<String, String> instances) throws Exception {
        // The last argument stays null, so no model is singled out.
        return manager.getAvailableVariantValues(s.context, workUnderCompiledForm, workUnderPID, s.root, instances, null);
    }

    private String compile(CfgDomain domain, String body) throws Exception {
        // Wraps the body as one expression in the given domain, which decides whether it is an
        // evolution or a config-change expression.
        CfgEffectivityToSet toSet = CfgEffectivityToSet.set(null, new CfgExpressionDomain[] { CfgExpressionDomain.set(s.effectivity(body), domain) });
        // Unlike the other test files' helpers, this one asks for the expression services with an
        // extra true argument, then returns the compiled form of the "k" entry.
        return ((ExpressionCfgData) ConfigServicesToolbox.getExpressionServices(s.context, "", true).setByListEffectivityExpressionData(
                new ConfigDictionaryServices().generateExpressionContextFromModels(s.context, List.of(s.model)), Map.of("k", toSet), false).get("k")).exprCompiledForm;
    }
}
