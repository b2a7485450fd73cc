/*
 * Exercises the variant-effectivity service in two ways: through its public set and unset entries,
 * which are shown to be refused by the licence with no expression changed, and through the steps
 * behind that check, reached by reflection via call and a directly looked-up unified unset
 * overload. Each test assigns a new ConfigTestStructure to the field s, writes starting
 * effectivities either through it or through setUnified, runs one step, then checks statuses,
 * exception codes and messages, recorded log facts or the stored compiled form. The read, unified
 * and compiledForm helpers re-read persisted state after a step, so the assertions see what was
 * written. freezeVersion1 has to run after the effectivities are written and before the frozen
 * check.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant.CfgOpOnVariantResult;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant.CfgOpOnVariantStatus;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityXMLs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/**
 * Set and unset of the variant part of effectivities. Their licence always refuses here, so past the entry
 * the steps run on their own: the input and frozen checks, the change log, and the unified unset (which has no check).
 */
class ConfiguredOperationsServicesOnVariantImplTest {

    /**
     * Built once per test-class instance; with JUnit 5's default per-method lifecycle each test
     * gets its own.
     */
    private final IConfiguredOperationsServicesOnVariant services = ConfigOperationsServicesFactory.getConfiguredOperationsServicesOnVariant();
    /**
     * Reassigned at the start of each test and read by every helper, so a helper may only run
     * after the test has assigned it; the logging test reassigns it halfway, and the later helper
     * calls then use the second structure.
     */
    private ConfigTestStructure s;

    @Test
    void setAndUnsetAreRefusedByTheLicenceBeforeAnythingIsWritten() throws Exception {
        s = new ConfigTestStructure("VPMInstance", false, 2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        s.setEffectivities(i1, s.effectivity("<AND>" + s.version(2) + s.option("Red") + "</AND>"));
        // Snapshot of the stored current XML expressions of both instances, taken before the
        // refused calls so the final comparison can prove nothing was written.
        Map<String, List<String>> before = read(i1, i2);

        Map<String, CfgExpressionDomain> blue = Map.of(i1, variant(s.option("Blue")), i2, variant(s.option("Blue")));
        assertThrows(CfgLicenseNotGrantedException.class, () -> services.setVariantEffectivities(s.context, blue, s.list(i1, i2)));
        assertThrows(CfgLicenseNotGrantedException.class, () -> services.unSetVariantEffectivities(s.context, s.list(i1, i2)));
        // Even an empty list gets the licence exception rather than an input error; the message
        // records that ordering.
        assertThrows(CfgLicenseNotGrantedException.class, () -> services.unSetVariantEffectivities(s.context, s.list()), "the licence comes before the input check");
        // Map equality compares each instance's expression list, so a change to any expression of
        // either instance fails here.
        assertEquals(before, read(i1, i2));
    }

    @Test
    void unifiedUnsetDropsTheVariantPartAndIgnoresTheInstancesItCannotUnset() throws Exception {
        s = new ConfigTestStructure("VPMInstance", true, 3);
        String withVariant = s.instances.get(0), evolutionOnly = s.instances.get(1), none = s.instances.get(2);
        // Three starting cases: version 2 with Red, version 3 with no variant (null skips the
        // variant XML in setUnified), and no effectivity at all for the third instance.
        setUnified(withVariant, s.version(2), s.option("Red"));
        setUnified(evolutionOnly, s.version(3), null);
        // This instance hangs under a reference that is never given a model or criteria, which
        // leads to IGNORED_NO_CONFIGURATION_CONTEXT below.
        String unconfigured = s.connect("VPMInstance", s.object("VPMReference", s.modelName + " Bare"), s.object("VPMReference", s.modelName + " X"));
        String statesOnlyRoot = s.object("VPMReference", s.modelName + " StatesOnly");
        // This root gets the model but only the STATES criterion, so its child below lacks the
        // feature criterion and is reported as IGNORED_FEATURE_CRITERIA_NOT_ENABLED.
        IConfiguredEntity statesOnly = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, statesOnlyRoot);
        statesOnly.attachModels(s.context, List.of(s.model));
        statesOnly.enableCriterias(s.context, List.of(Criteria.STATES));
        String noFeatures = s.connect("VPMInstance", statesOnlyRoot, s.object("VPMReference", s.modelName + " Y"));
        String compiledForm = compiledForm(evolutionOnly);

        IConfigNavListOfFilterables list = s.list(withVariant, evolutionOnly, none, unconfigured, noFeatures);
        // Looked up by its exact three-parameter signature and invoked directly, so the public
        // entry and its licence check are not on this path.
        Method unifiedUnset = ConfiguredOperationsServicesOnVariantImpl.class.getDeclaredMethod("unSetVariantEffectivities", Context.class,
                IConfigNavListOfFilterables.class, IConfigNavUEListOfFilterables.class);
        unifiedUnset.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, CfgOpOnVariantResult> results = (Map<String, CfgOpOnVariantResult>) unifiedUnset.invoke(services, s.context, list,
                list.getUEListOfFilterables(s.context));

        // Every listed instance gets a result, ignored ones included, not only those that were
        // changed.
        assertEquals(Set.of(withVariant, evolutionOnly, none, unconfigured, noFeatures), results.keySet());
        assertEquals(CfgOpOnVariantStatus.UNSET, results.get(withVariant).instanceStatus);
        assertEquals(CfgOpOnVariantStatus.IGNORED_NO_VARIANT_PART, results.get(evolutionOnly).instanceStatus);
        assertEquals("This instance only has an evolution effectivity.", results.get(evolutionOnly).details.get());
        assertEquals(CfgOpOnVariantStatus.IGNORED_NO_EFFECTIVITY, results.get(none).instanceStatus);
        assertEquals(CfgOpOnVariantStatus.IGNORED_NO_CONFIGURATION_CONTEXT, results.get(unconfigured).instanceStatus);
        assertEquals(CfgOpOnVariantStatus.IGNORED_FEATURE_CRITERIA_NOT_ENABLED, results.get(noFeatures).instanceStatus);
        assertTrue(results.get(noFeatures).details.get().contains("Variants and Options"), results.get(noFeatures).details.get());

        // Re-read from storage with both domains so the assertions see the saved state rather than
        // the list used for the call.
        IConfigPrivateNavUEListOfFilterables after = unified(withVariant, evolutionOnly);
        EffectivityCfgData variantPart = after.getInstanceData().get(withVariant).getBinaries(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
        assertTrue(variantPart == null || !variantPart.hasVariant(), "the variant part is gone");
        assertTrue(after.getInstanceData().get(withVariant).hasEffectivity(), "the evolution part stays");
        // Worked check: the stored form was version 2 AND Red; with the variant part gone it holds
        // for version 2 with Blue, and since the version condition remains it still fails for
        // version 1 with Red.
        assertTrue(intersects(compiledForm(withVariant), 2, "Blue") && !intersects(compiledForm(withVariant), 1, "Red"));
        assertEquals(compiledForm, compiledForm(evolutionOnly), "an ignored instance is not written");
    }

    @Test
    void setTakesOneVariantXMLPerInstanceOfTheList() throws Exception {
        s = new ConfigTestStructure("VPMInstance", false, 2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        IConfigNavListOfFilterables list = s.list(i1, i2);

        // One variant couple for a two-instance list is refused as an input error.
        assertEquals(EnumCfgException.ErrorInputParameter, refusal(() -> call("checkInputParameters", Map.of(i1, variant(s.option("Red"))), list)).getCode(),
                "one couple for two instances");
        // A couple in the evolution domain is refused with its own message even when the instance
        // count matches.
        CfgException evolution = refusal(() -> call("checkInputParameters", Map.of(i1, variant(s.option("Red")),
                i2, CfgExpressionDomain.set(s.effectivity(s.version(1)), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)), list));
        assertTrue(evolution.getMessage().contains("API takes only Variant domain"), evolution.getMessage());
        assertEquals(EnumCfgException.ErrorInputParameter, refusal(() -> call("checkInputParameters", Map.of(), list)).getCode());
        // One variant couple per listed instance passes; any exception here would fail the test.
        call("checkInputParameters", Map.of(i1, variant(s.option("Red")), i2, variant(s.option("Blue"))), list);
    }

    @Test
    void setOutsideAWorkUnderRefusesEffectivitiesHoldingAFrozenCriterion() throws Exception {
        // Runs once with classic and once with unified effectivities; the argument's runtime type
        // then picks the matching overload of the frozen check inside call.
        for (boolean unified : new boolean[] { false, true }) {
            s = new ConfigTestStructure("VPMInstance", unified, 2);
            String inV1 = s.instances.get(0), inV3 = s.instances.get(1);
            if (unified) {
                setUnified(inV1, s.version(1), s.option("Red"));
                setUnified(inV3, s.version(3), null);
            } else {
                s.setEffectivities(inV1, s.effectivity("<AND>" + s.version(1) + s.option("Red") + "</AND>"), inV3, s.effectivity(s.version(3)));
            }
            // Freezes version 1 only after both instances have their effectivities, so only the
            // one referencing version 1 is affected.
            freezeVersion1();
            for (String instance : List.of(inV1, inV3)) {
                IConfigNavListOfFilterables list = s.list(instance);
                Object argument = unified ? list.getUEListOfFilterables(s.context) : list;
                // The version 3 instance holds no frozen criterion, so the check returns normally
                // and the loop moves on.
                if (instance.equals(inV3)) {
                    call("checkNoFrozenCriteriaInExistingInstancesEffs", s.context, argument);
                    continue;
                }
                CfgException frozen = refusal(() -> call("checkNoFrozenCriteriaInExistingInstancesEffs", s.context, argument));
                assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, frozen.getCode());
                assertTrue(frozen.getMessage().contains("at least one frozen criterion"), frozen.getMessage());
            }
        }
    }

    @Test
    void eachChangedInstanceIsLoggedOnItsParentReference() throws Exception {
        s = new ConfigTestStructure("VPMInstance", false, 2);
        String withEffectivity = s.instances.get(0), without = s.instances.get(1);
        s.setEffectivities(withEffectivity, s.effectivity(s.option("Red")));
        String chapter = s.object("Chapter", s.modelName + " Chapter");
        // Giving a Chapter the ConfiguredReference interface makes it a parent whose child, per
        // the assertion below, is logged without any effectivity.
        s.mql("mod bus $1 add interface $2", chapter, "ConfiguredReference");
        String requirement = s.connect("VPMInstance", chapter, s.object("VPMReference", s.modelName + " Req"));

        // Cleared so that only the facts recorded by this call are counted.
        LWCServices.clearRecords();
        // setVariantLogs takes the raw filterables, reached through the private list interface
        // cast.
        call("setVariantLogs", s.context, ((IConfigPrivateNavListOfFilterables) s.list(withEffectivity, without, requirement)).getFilterables());
        List<LWCServices.Userfact> logged = LWCServices.getRecordedUserfacts();
        // The id of each fact's first event is the changed instance, so this set lists exactly the
        // logged instances.
        assertEquals(Set.of(withEffectivity, requirement), logged.stream().map(fact -> fact.getEvents().get(0).getId()).collect(Collectors.toSet()),
                "an instance without effectivity is logged only under a requirement");
        LWCServices.Userfact fact = logged.stream().filter(f -> f.getEvents().get(0).getId().equals(withEffectivity)).findFirst().get();
        // The event's owner is the parent reference of the instance.
        assertEquals(s.root, fact.getEvents().get(0).getOwnerId());
        // Details must be exactly the operation name followed by a numeric date, with nothing
        // else.
        assertTrue(fact.getDetails().matches("Operation:'SETVARIANTATTRIBUTE',Date:\\d+"), fact.getDetails());

        // Second structure uses unified effectivities with none set; both instances are still
        // expected in the log.
        s = new ConfigTestStructure("VPMInstance", true, 2);
        LWCServices.clearRecords();
        Collection<?> instances = unified(s.instances.get(0), s.instances.get(1)).getInstanceData().values();
        call("setVariantUELogs", s.context, instances);
        assertEquals(2, LWCServices.getRecordedUserfacts().size(), "IRPC instances are logged with or without effectivity");
        assertEquals(s.root, LWCServices.getRecordedUserfacts().get(0).getEvents().get(0).getOwnerId());
    }

    // ---------------------------------------------------------------- helpers

    private interface Call {
        /**
         * Lets refusal accept lambdas that throw checked exceptions.
         */
        void run() throws Exception;
    }

    /**
     * Returns the caught exception so callers can assert its code and message; a subclass of
     * CfgException also satisfies assertThrows.
     */
    private static CfgException refusal(Call call) {
        return assertThrows(CfgException.class, call::run);
    }

    /** Runs a private step of the service (the parts after the licence check). */
    private Object call(String method, Object... arguments) throws Exception {
        // Takes the first declared method whose name and arity match and whose parameter types
        // accept each argument; a null argument never matches because isInstance is false for
        // null.
        for (Method candidate : ConfiguredOperationsServicesOnVariantImpl.class.getDeclaredMethods()) {
            Class<?>[] types = candidate.getParameterTypes();
            boolean fits = candidate.getName().equals(method) && types.length == arguments.length;
            for (int i = 0; fits && i < types.length; i++)
                fits = types[i].isInstance(arguments[i]);
            if (!fits)
                continue;
            candidate.setAccessible(true);
            try {
                return candidate.invoke(services, arguments);
            } catch (InvocationTargetException e) {
                // Rethrows the method's own exception instead of the reflective wrapper, so
                // refusal and assertThrows see the CfgException itself.
                throw (Exception) e.getCause();
            }
        }
        // Reached only when no declared method fits the name and argument types.
        throw new NoSuchMethodException(method);
    }

    private CfgExpressionDomain variant(String body) {
        // Tags the effectivity XML with the variant domain, the only domain checkInputParameters
        // accepts.
        return CfgExpressionDomain.set(s.effectivity(body), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
    }

    private Map<String, List<String>> read(String... instances) throws Exception {
        IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(s.context);
        // Reads current XML expressions in the configuration-change domain for the listed
        // instances, keyed by instance.
        return factory.createCVListOfFilterables(s.context, s.list(instances).getNavBusConnections(s.context)).getExpressions(s.context,
                CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, new HashMap<>());
    }

    private void freezeVersion1() throws Exception {
        // Computes the filter binary for the first model version, which is the value stored below
        // as the frozen one.
        String filterOfV1 = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(s.context, s.modelName, s.model,
                new HashSet<>(Set.of(s.versions.get(0))), true).get(s.versions.get(0));
        // The interface is added before its attribute is set.
        s.mql("mod bus $1 add interface $2", s.model, "CfgPreComputedInformation");
        s.mql("mod bus $1 $2 $3", s.model, "CfgPreComputedInformation.Frozen Model Version FCB", filterOfV1);
    }

    private IConfigPrivateNavUEListOfFilterables unified(String... instances) throws Exception {
        IConfigPrivateNavUEListOfFilterables list = (IConfigPrivateNavUEListOfFilterables) s.list(instances).getUEListOfFilterables(s.context);
        // Loads both evolution and variant data; the save in setUnified and the assertions on
        // getBinaries depend on it.
        list.readData(s.context, false, DomainToProcess.BothDomains);
        return list;
    }

    /** Writes a unified effectivity as the set does after its licence check: the engine's couples, then the save. */
    private void setUnified(String instance, String evolution, String variant) throws Exception {
        // One model's couple: the evolution XML always, the variant XML only when given.
        EffectivityXMLs.XMLsPerModel perModel = new EffectivityXMLs.XMLsPerModel();
        perModel.modelPID = s.model;
        perModel.xmlEvolution = s.effectivity(evolution);
        perModel.xmlVariant = variant == null ? null : s.effectivity(variant);
        EffectivityXMLs xmls = new EffectivityXMLs();
        xmls.xmlsOfModels.add(perModel);
        // The engine turns the couple into per-instance effectivity data using the expression
        // context of the model.
        Map<String, EffectivityCfgData> effectivities = ConfigServicesToolbox.getEffectivityServices("").setEffectivitiesFromXMLs(
                new ConfigDictionaryServices().generateExpressionContextFromModels(s.context, List.of(s.model)), Map.of(instance, List.of(xmls)), new HashMap<>());
        ConfigPartialLoaderUnifiedEffCriteriaMap criteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        // Empty old data, so the save treats the instance as having no previous effectivity.
        criteria.setOldInstanceData(new HashMap<>(), new HashMap<>());
        criteria.setNewInstanceData(effectivities);
        unified(instance).saveEffectivities(s.context, effectivities, criteria);
    }

    private String compiledForm(String instance) throws Exception {
        // With dump, the print returns only the compiled-form attribute value, which the tests
        // compare as a string.
        return s.mql("print connection $1 select $2 dump", instance, "attribute[UnifiedEffectivity.EffCompiledForm]");
    }

    /** Whether the compiled form holds in model version n with the option. */
    private boolean intersects(String compiledForm, int version, String option) throws Exception {
        // Builds and compiles a filter that selects model version n together with the option, then
        // tests whether it overlaps the compiled form in the current view.
        String filter = new ConfigFilterBinaryServices().getCompiledFilterBinary(s.context, "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection>"
                + "<Context HolderName=\"" + s.modelName + "\"><AND>" + s.version(version) + s.option(option) + "</AND></Context></FilterSelection></CfgFilterExpression>", null);
        return ConfigServicesToolbox.getExpressionAnalysisServices("").isIntersect(filter, compiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                CfgExpressionView.CFG_EXPRVIEW_CURRENT);
    }
}
