/*
 * Tests ConfigNavSaveChecksFromCATIA.validateEffectivities, which is given per-PID attribute maps
 * for references, instances, effectivity objects and unified-effectivity couples, plus a boolean
 * that selects the pre-process (true) or the post-process (false). Each test builds a
 * ConfigTestStructure in the database and derives the maps from it. It then checks the boolean
 * verdict along with what the call wrote back into the maps or changed in the database. The
 * pre-process can remove entries from the instances map, so a test passes the same map objects to
 * the later post-process call. The flag-on branch is reached by invoking the private fillMaps
 * reflectively, reading the private fields it fills, and feeding them to
 * EvolutionEffectivityImmutabilityAnalyzer through DataBundleForEvolAnalysis.
 */
package com.lanvebex.plm.config.filterable.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.calnera.apps.ConfigTestStructure;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer.ContextCall;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityXMLs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/**
 * The checks the CATIA save runs (pre-process, then post-process) on the references, instances and effectivities it
 * saves, each given as a map of attributes per PID. The immutability-checks flag is read from the environment (off in
 * tests): the default path runs through validateEffectivities, the other branch through the analysis it runs on the data
 * fillMaps gathers.
 */
class ConfigNavSaveChecksFromCATIAJobTest {

    /**
     * Builds an attribute map from alternating name and value arguments: attributes("CRUD",
     * "Update") gives {CRUD=Update}. An odd argument count overruns the array on the last name,
     * and a repeated name keeps its last value.
     */
    private static Map<String, Object> attributes(Object... namesAndValues) {
        Map<String, Object> attributes = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) attributes.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return attributes;
    }

    /**
     * Same pairing as attributes, keyed by PID; the value cast is unchecked and null values are
     * kept, which the unified test relies on to pass an instance without attributes.
     */
    private static Map<String, Map<String, Object>> map(Object... pidsAndAttributes) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        for (int i = 0; i < pidsAndAttributes.length; i += 2) map.put((String) pidsAndAttributes[i], (Map<String, Object>) pidsAndAttributes[i + 1]);
        return map;
    }

    /**
     * Reads the immutability-checks flag for the structure's context; the default-path test uses
     * it with assumeFalse, so that test is skipped rather than failed when the flag is on.
     */
    private static boolean flagEnabled(ConfigTestStructure s) throws Exception {
        return ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_ENABLE_IMMUTABILITY_CHECKS_CATIA).isParameterEnabled(s.context);
    }

    /** The effectivity object (VPMCfgEffectivity) of an instance: the root owns it, its semantic relations point to the instance. */
    private static String effectivityObject(ConfigTestStructure s, String instance) throws Exception {
        // Lists the physical ids of the objects the root owns through V_Owner, split on the dump
        // separator, and keeps the first whose first semantic-relation path element contains the
        // instance id; contains is a substring test on the dumped list.
        for (String effectivity : s.mql("print bus $1 select $2 dump $3", s.root, "from[VPLMrel/PLMConnection/V_Owner].to.physicalid", "|").split("\\|")) {
            if (s.mql("print bus $1 select $2 dump $3", effectivity, "paths[SemanticRelation].path.element[0].physicalid", "|").contains(instance)) return effectivity;
        }
        // Reached when no owned object points to the instance, so a structure built without
        // effectivities fails here rather than returning null.
        throw new IllegalStateException("no effectivity object for " + instance);
    }

    /** The compiled form CATIA computes for an effectivity of the structure's model. */
    private static String compiledForm(ConfigTestStructure s, String xml) throws Exception {
        // Wraps the XML as the one config-change domain of an effectivity keyed "new", with null
        // as the first argument to set.
        Map<String, CfgEffectivityToSet> effectivity = Map.of("new", CfgEffectivityToSet.set(null,
                new CfgExpressionDomain[] { CfgExpressionDomain.set(xml, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) }));
        // Compiles against an expression context built from the structure's model alone and
        // returns the compiled form of the "new" entry; the instance maps carry this value as
        // V_EffectivityCompiledForm.
        return ((ExpressionCfgData) ConfigServicesToolbox.getExpressionServices(s.context, "").setByListEffectivityExpressionData(
                new ConfigDictionaryServices().generateExpressionContextFromModels(s.context, List.of(s.model)), effectivity, false).get("new")).exprCompiledForm;
    }

    /** The unified effectivity data of a variant body on a model, as the engine computes it. */
    private static EffectivityCfgData unified(ConfigTestStructure s, String instance, String variantBody) throws Exception {
        // Builds one XML-per-model entry carrying only the variant body for the structure's model,
        // so the unified data covers that model alone.
        EffectivityXMLs.XMLsPerModel perModel = new EffectivityXMLs.XMLsPerModel();
        perModel.modelPID = s.model;
        perModel.xmlVariant = s.effectivity(variantBody);
        EffectivityXMLs xmls = new EffectivityXMLs();
        xmls.xmlsOfModels.add(perModel);
        // Keys the input by the instance id and takes that instance's entry back out of the
        // result; the third argument is a fresh empty map.
        return ConfigServicesToolbox.getEffectivityServices("").setEffectivitiesFromXMLs(
                new ConfigDictionaryServices().generateExpressionContextFromModels(s.context, List.of(s.model)), Map.of(instance, List.of(xmls)), new HashMap<>()).get(instance);
    }

    @Test
    void anUpdatedEffectivityPassesPreAndPostProcessWithTheDefaultFlag() throws Exception {
        // A structure with two instances whose effectivities are then set, instance 0 to version 2
        // and instance 1 to the Red option.
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        assumeFalse(flagEnabled(s), "the default (flag unset) path");
        String instance = s.instances.get(0);
        s.setEffectivities(instance, s.effectivity(s.version(2)), s.instances.get(1), s.effectivity(s.option("Red")));
        String effectivity = effectivityObject(s, instance);
        Map<String, Map<String, Object>> references = map(s.root, attributes("CRUD", "Update"));
        // The instance's new compiled form is an open range from V2 on, replacing its stored
        // version-2 effectivity.
        Map<String, Map<String, Object>> instances = map(instance, attributes("CRUD", "Update", "V_EffectivityCompiledForm",
                compiledForm(s, s.effectivity("<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V2\"/>"))));
        Map<String, Map<String, Object>> effectivities = map(effectivity, attributes("CRUD", "Update"));

        ConfigNavSaveChecksFromCATIA checks = new ConfigNavSaveChecksFromCATIA();
        // Pre-process call: the effectivity entry enters with CRUD only, and the assertion below
        // shows the call filled in its pointed instance, owner and model.
        assertTrue(checks.validateEffectivities(s.context, true, true, references, instances, effectivities, new HashMap<>()));
        // the effectivity's instance, owner and models were read from its semantic relations and owner connection
        assertEquals(attributes("CRUD", "Update", "PointedInstance", instance, "V_Owner", s.root, "PointedModel1", s.model), effectivities.get(effectivity));
        // with the checks off nothing was processed, so nothing is taken out for the post-process
        assertTrue(instances.containsKey(instance));
        // Post-process with the same maps, after the pre-process had its chance to change them.
        assertTrue(checks.validateEffectivities(s.context, false, true, references, instances, effectivities, new HashMap<>()));
    }

    @Test
    void postProcessOfUnifiedEffectivitiesRefusesAModelNotAttached() throws Exception {
        // The second constructor argument is true here, and the list below is read for both
        // domains before the unified save.
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", true, 2);
        String instance = s.instances.get(0);
        IConfigPrivateNavUEListOfFilterables list = (IConfigPrivateNavUEListOfFilterables) s.list(instance).getUEListOfFilterables(s.context);
        list.readData(s.context, false, DomainToProcess.BothDomains);
        // Computes the unified data of the Red option for instance 0 and saves it with empty old
        // instance data, which creates the couple connection queried next.
        Map<String, EffectivityCfgData> effectivities = Map.of(instance, unified(s, instance, s.option("Red")));
        ConfigPartialLoaderUnifiedEffCriteriaMap criteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        criteria.setOldInstanceData(new HashMap<>(), new HashMap<>());
        criteria.setNewInstanceData(effectivities);
        list.saveEffectivities(s.context, effectivities, criteria);
        // The couple is the UnifiedEffectivityInfo connection hanging from the instance
        // connection; its physical id keys the couples map.
        String couple = s.mql("print connection $1 select $2 dump", instance, "frommid[UnifiedEffectivityInfo].physicalid");
        // an instance given without attributes is kept and does not refuse the save
        Map<String, Map<String, Object>> instances = map(instance, attributes("CRUD", "Update"), s.instances.get(1), null);
        Map<String, Map<String, Object>> couples = map(couple, attributes("CRUD", "Create"));
        // A created couple whose model is attached to the root passes the post-process.
        assertTrue(new ConfigNavSaveChecksFromCATIA().validateEffectivities(s.context, false, true, new HashMap<>(), instances, new HashMap<>(), couples));

        // the save rewrote the couple with the option of another model, which the root reference is not attached to
        ConfigTestStructure other = new ConfigTestStructure("VPMInstance", false, 0);
        // The first expression of the first couple in the other structure's data: Red's binary and
        // ordered criteria under the other model.
        ExpressionData otherRed = unified(other, instance, other.option("Red")).coupleToModelToExpressionData.get(0).get(0);
        // Overwrites the couple's model PID, variant binary and comma-joined ordered criteria in
        // place, so only the attached model changes in meaning.
        s.mql("mod connection $1 $2 $3 $4 $5 $6 $7", couple, "UnifiedVariantEffectivity.ModelPID", other.model, "UnifiedVariantEffectivity.VariantExprBinary",
                otherRed.variantExpressionBinary, "UnifiedVariantEffectivity.VariantOrderedCriteria", String.join(",", otherRed.variant_listOfOrderedCriteriaUUID));
        couples = map(couple, attributes("CRUD", "Update"));
        // The same couple sent as an update now names a model the root is not attached to, and the
        // post-process returns false.
        assertFalse(new ConfigNavSaveChecksFromCATIA().validateEffectivities(s.context, false, true, new HashMap<>(), instances, new HashMap<>(), couples));
    }

    @Test
    void aCreatedReferenceWithAnxRevisionGraphMovesToTheEffectivityBasedPolicyInPostProcess() throws Exception {
        // The structure has no instances; the references and instances below are created by the
        // test itself.
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", true, 0);
        String name = s.modelName + " Created";
        String created = s.object("VPMReference", name);
        // Makes the created reference configured: the structure's model is attached and the STATES
        // criterion is enabled, which gives it a model to check against.
        IConfiguredEntity entity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, created);
        entity.attachModels(s.context, List.of(s.model));
        entity.enableCriterias(s.context, List.of(Criteria.STATES));
        // The xRevisionContext connection to a graph master is what the post-process later acts on
        // for this reference.
        s.connect("xRevisionContext", created, s.object("xRevision Graph Master", name + " Graph"));
        String instance = s.connect("VPMInstance", created, s.object("VPMReference", name + " Child"));
        // A second created reference with no model, attached or enabled criterion, to contrast
        // with the configured one.
        String plain = s.object("VPMReference", name + " Plain");
        String plainInstance = s.connect("VPMInstance", plain, s.object("VPMReference", name + " Plain Child"));
        // Only the configured reference carries V_hasConfigContext TRUE; both are marked Create.
        Map<String, Map<String, Object>> references = map(created, attributes("CRUD", "Create", "V_hasConfigContext", "TRUE"), plain, attributes("CRUD", "Create"));
        Map<String, Map<String, Object>> instances = map(instance, attributes("CRUD", "Create", "V_Owner", created), plainInstance,
                attributes("CRUD", "Create", "V_Owner", plain));

        // Pre-process with no effectivities or couples; the assertions after it show which
        // instance it dropped and that the created reference kept its policy.
        assertTrue(new ConfigNavSaveChecksFromCATIA().validateEffectivities(s.context, true, true, references, instances, new HashMap<>(), new HashMap<>()));
        assertEquals(Set.of(instance), instances.keySet(), "nothing to check under a created reference without model: left out of the post-process");
        assertEquals("VPLM_SMB_Definition|" + name + "|A", s.mql("print bus $1 select $2 $3 $4 dump $5", created, "policy", "name", "revision", "|"),
                "the pre-process leaves the created reference to the post-process");
        // The post-process reuses the instances map the pre-process trimmed, holding only the
        // configured reference's instance.
        assertTrue(new ConfigNavSaveChecksFromCATIA().validateEffectivities(s.context, false, true, references, instances, new HashMap<>(), new HashMap<>()));
        // After the post-process the policy is EffectivityBasedItem_Definition and the revision is
        // dumped as a single space, where it was A before.
        assertEquals("EffectivityBasedItem_Definition|" + name + "| ", s.mql("print bus $1 select $2 $3 $4 dump $5", created, "policy", "name", "revision", "|"));
    }

    @Test
    void noInstancesAreValidANullMapIsThrown() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 0);
        // harmless mistake: an empty save is valid
        assertTrue(new ConfigNavSaveChecksFromCATIA().validateEffectivities(s.context, true, true, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()));
        // A null instances map is not tolerated: the call fails with NullPointerException instead
        // of returning a verdict.
        assertThrows(NullPointerException.class,
                () -> new ConfigNavSaveChecksFromCATIA().validateEffectivities(s.context, true, true, new HashMap<>(), null, new HashMap<>(), new HashMap<>()));
    }

    /**
     * Reads a private field of the class under test by name, so renaming one of those fields
     * breaks these tests with NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = ConfigNavSaveChecksFromCATIA.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The branch of the flag on, after the flag: the pre-process data fillMaps gathers, analysed for a created instance
     * whose effectivity holds a frozen model version and for existing instances whose new effectivity removes one.
     */
    @Test
    void withTheChecksOnNewFrozenCriteriaAndUpdatesThatDropOneAreRefused() throws Exception {
        // Two instances with ranges: v1v2 from V1 to V2, and v2v3 from V2 to V3.
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String v1v2 = s.instances.get(0), v2v3 = s.instances.get(1);
        s.setEffectivities(v1v2, s.effectivity("<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V1\" ToName=\"" + s.modelName + " V2\"/>"),
                v2v3, s.effectivity("<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V2\" ToName=\"" + s.modelName + " V3\"/>"));
        // Computes the filter binary of model version V1 alone and takes V1's entry.
        String frozenV1 = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(s.context, s.modelName, s.model,
                new HashSet<>(Set.of(s.versions.get(0))), true).get(s.versions.get(0));
        // Adds the precomputed-information interface to the model and stores V1's filter as its
        // frozen model version, so effectivities are judged against V1.
        s.mql("mod bus $1 add interface $2", s.model, "CfgPreComputedInformation");
        s.mql("mod bus $1 $2 $3", s.model, "CfgPreComputedInformation.Frozen Model Version FCB", frozenV1);
        // New effectivities: v1v2 becomes V2 only, which leaves out the frozen V1; v2v3 becomes V3
        // only, which never covered V1.
        Map<String, Map<String, Object>> instances = map(v1v2, attributes("CRUD", "Update", "V_EffectivityCompiledForm", compiledForm(s, s.effectivity(s.version(2)))),
                v2v3, attributes("CRUD", "Update", "V_EffectivityCompiledForm", compiledForm(s, s.effectivity(s.version(3)))));
        Map<String, Map<String, Object>> effectivities = map(effectivityObject(s, v1v2), attributes("CRUD", "Update"),
                effectivityObject(s, v2v3), attributes("CRUD", "Update"));
        // an instance and its effectivity the save creates (not in the database yet) under the existing root
        String created = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        instances.put(created, attributes("CRUD", "Create", "V_EffectivityCompiledForm", compiledForm(s, s.effectivity(s.version(1)))));
        // Because the created effectivity is not in the database, it already carries its pointed
        // instance, owner and model, the attributes the pre-process reads for existing ones.
        effectivities.put(UUID.randomUUID().toString().replace("-", "").toUpperCase(), attributes("CRUD", "Create", "PointedInstance", created,
                "V_Owner", s.root, "PointedModel1", s.model));

        ConfigNavSaveChecksFromCATIA checks = new ConfigNavSaveChecksFromCATIA();
        // fillMaps takes the context and then the references, instances and effectivities maps; it
        // is private, so it is found by signature and made accessible.
        Method fillMaps = ConfigNavSaveChecksFromCATIA.class.getDeclaredMethod("fillMaps", matrix.db.Context.class, Map.class, Map.class, Map.class);
        fillMaps.setAccessible(true);
        try {
            // The references map is empty, so everything fillMaps records comes from the instances
            // and effectivities maps.
            fillMaps.invoke(checks, s.context, new HashMap<>(), instances, effectivities);
        } catch (InvocationTargetException e) {
            // Rethrows the exception fillMaps itself raised instead of the reflection wrapper, so
            // a failure shows its real cause.
            throw (Exception) e.getCause();
        }
        // fillMaps recorded the instances' references as configured ones.
        assertTrue((Boolean) field(checks, "isRealConfiguredReferences"));
        assertEquals(Map.of(created, true), field(checks, "instancePIDsToProcessNewFrozen"), "created instances go to the frozen-criteria check");
        assertEquals(Map.of(v1v2, true, v2v3, true), field(checks, "instancePIDsToProcessSameFrozen"), "existing instances go to the replace check");
        // The analyzer is built for the save context call, the same one the flag-on branch of the
        // class uses.
        EvolutionEffectivityImmutabilityAnalyzer analyzer = new EvolutionEffectivityImmutabilityAnalyzer(ContextCall.SaveFromCATIA);
        assertTrue(analyzer.mustRunImmutabilityChecksToDefineEffs(s.context));
        // The created instance's V1 effectivity holds the frozen V1, so the new-frozen check
        // reports it.
        assertTrue(analyzer.doesAnyInstanceContainFrozenCriteria(s.context, bundle(s, checks, "instancePIDsToProcessNewFrozen")));
        // The replace check over the existing instances fails, because v1v2's new effectivity
        // drops V1.
        assertFalse(analyzer.canReplaceCurrentEffsByNewOnes(s.context, bundle(s, checks, "instancePIDsToProcessSameFrozen")));
        // The analyzer lists the breaking instances after both checks have run; assertEquals on a
        // List also checks their order.
        assertEquals(List.of(created, v1v2), analyzer.getInstancesBreakingImmutability(),
                "the new V1 holds the frozen V1, V1..V2 -> V2 drops it, V2..V3 -> V3 keeps out of it");
    }

    /** The analysis data of the instances one check map marks, as validateEffectivities builds it. */
    private static DataBundleForEvolAnalysis bundle(ConfigTestStructure s, ConfigNavSaveChecksFromCATIA checks, String instancesToProcess) throws Exception {
        // Passes the six private maps fillMaps filled, in the order build takes them, swapping in
        // only the map of instances to process.
        return DataBundleForEvolAnalysis.build(s.context, (Map) field(checks, "refPIDsToConfiguredEntity"), (Map) field(checks, "refPIDsToModelPIDs"),
                (Map) field(checks, "refPIDsToInstancePIDs"), (Map) field(checks, instancesToProcess),
                (Map) field(checks, "instancePIDsToCurrentEffs"), (Map) field(checks, "instancePIDsToNewEffsToSet"));
    }
}
