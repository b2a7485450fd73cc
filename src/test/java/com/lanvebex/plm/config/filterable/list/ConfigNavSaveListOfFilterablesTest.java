/*
 * Tests ConfigNavSaveListOfFilterables.saveExpressions on instances of the VPMInstance and EBOM
 * schemas. Each test computes binaries with the expression services, builds the saver from the
 * instance data of the list s.list gives, saves one instance, and reads the result back from the
 * database: the instance attribute, its usage connections, or the semantic relations of its
 * effectivity.
 */
package com.lanvebex.plm.config.filterable.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Saving expression binaries on instances of both schemas, with the instance data of the list the factory builds. */
class ConfigNavSaveListOfFilterablesTest {

    /** The binaries the engine computes for an effectivity body of the structure's model. */
    private static ExpressionCfgData binaries(ConfigTestStructure s, String body) throws Exception {
        // Compiles the body as the single config-change domain under key "new" against the
        // structure's model only, and returns all of its expression data, not just the compiled
        // form.
        Map<String, CfgEffectivityToSet> in = Map.of("new", CfgEffectivityToSet.set(null,
                new CfgExpressionDomain[] { CfgExpressionDomain.set(s.effectivity(body), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) }));
        return (ExpressionCfgData) ConfigServicesToolbox.getExpressionServices(s.context, "").setByListEffectivityExpressionData(
                new ConfigDictionaryServices().generateExpressionContextFromModels(s.context, List.of(s.model)), in, false).get("new");
    }

    /**
     * Saves one instance's binaries through a saver built from the list's data; withEffectivities
     * false passes null for the instance-to-effectivity map.
     */
    private static void save(ConfigTestStructure s, String instance, boolean withEffectivities, ExpressionCfgData binaries) throws Exception {
        IConfigPrivateNavListOfFilterables data = (IConfigPrivateNavListOfFilterables) s.list(instance);
        // A HashMap rather than Map.of, because a test passes null binaries and Map.of rejects
        // null values.
        Map<String, ExpressionCfgData> in = new HashMap<>();
        in.put(instance, binaries);
        new ConfigNavSaveListOfFilterables(s.context, data.getListOfIRPCInstances(), withEffectivities ? data.getListOfIRPCInstWithEffectivity() : null,
                data.getListOfERInstances(), data.getParentsReferences(s.context), false).saveExpressions(in);
    }

    private static String usages(ConfigTestStructure s, String instance) throws Exception {
        // Dumps the physical ids of the instance's EffectivityUsage connections joined by '|', so
        // two calls can be compared as strings.
        return s.mql("print connection $1 select $2 dump $3", instance, "frommid[EffectivityUsage].physicalid", "|");
    }

    @Test
    void aFirstEffectivityIsSavedWithoutAMapOfEffectivities() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 1);
        String instance = s.instances.get(0);
        // No effectivity exists yet and no effectivity map is given; the attribute read next shows
        // the save still marked the instance as carrying one.
        save(s, instance, false, binaries(s, s.version(2)));
        assertEquals("TRUE", s.mql("print connection $1 select $2 dump", instance, "attribute[PLMInstance.V_hasConfigEffectivity]"));
    }

    @Test
    void anERInstanceSavedWithoutBinariesKeepsItsDependencies() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 1);
        String instance = s.instances.get(0);
        // The instance gets a version-2 effectivity before its usages are captured.
        s.setEffectivities(instance, s.effectivity(s.version(2)));
        String before = usages(s, instance);
        // Saving null binaries with the effectivity map leaves the usage connections unchanged.
        save(s, instance, true, null);
        assertEquals(before, usages(s, instance));
    }

    /** What the instance's effectivity depends on (ER: usage connections; first schema: semantic relations of its effectivity). */
    private static String dependencies(ConfigTestStructure s, String instance) throws Exception {
        // A null map or a missing entry both mean the instance has no effectivity object, and its
        // usage connection targets are read instead.
        Map<String, String> effectivities = ((IConfigPrivateNavListOfFilterables) s.list(instance)).getListOfIRPCInstWithEffectivity();
        String effectivity = effectivities == null ? null : effectivities.get(instance);
        return effectivity == null ? s.mql("print connection $1 select $2 dump $3", instance, "frommid[EffectivityUsage].to.physicalid", "|")
                : s.mql("print bus $1 select $2 dump $3", effectivity, "paths[SemanticRelation].path.element[0].physicalid", "|");
    }

    @Test
    void anOptionWithoutFeatureIsADependencyOnTheOptionItself() throws Exception {
        // Runs the same check on both schemas, each on a fresh one-instance structure.
        for (String schema : new String[] { "VPMInstance", "EBOM" }) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 1);
            String instance = s.instances.get(0);
            // An option object created alone, with no feature above it.
            String loose = s.object("Configuration Option", s.modelName + " Loose");
            ExpressionCfgData data = binaries(s, s.version(2));
            // Appends the loose option to the ordered criteria, so the save must record it as a
            // dependency although the binaries were computed without it.
            data.listOfOrderedCriteriaUUID.add(loose);
            save(s, instance, true, data);
            // A substring test on the dumped ids; the schema name is the failure message.
            assertTrue(dependencies(s, instance).contains(loose), schema);
        }
    }
}
