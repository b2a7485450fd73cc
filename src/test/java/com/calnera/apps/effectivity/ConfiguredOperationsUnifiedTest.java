/*
 * Exercises the unified-effectivity configured operations on instances whose parent reference
 * carries an xRevision context. It covers add, delete or cut, replace, reparent, extend, baseline
 * and evolve, checking both the returned statuses and what ends up stored on each instance
 * connection. Calls without a work-under operand go through the services entry points. Under a
 * change id or an authoring context those entry points are refused by licence, so those tests call
 * the micro manager's operations, or private implementer methods through reflection, and then the
 * private save. Every helper depends on the structure field that structure() sets, and at()
 * depends on a filter cache that structure() clears, so each test must call structure() first.
 * Stored effectivities are read back as sorted sets of keys such as "2R" (model version 2 with
 * Red).
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEAbstractOperationImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEAddImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEDeleteImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEEvolveInstanceImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEExtendImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEOperationMicroManager;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEReparentImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEReplaceImplementer;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CfgExtendType;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityXMLs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/**
 * Configured operations on lists whose parent reference has an xRevision context: the unified twins
 * (ConfigUE*Implementer, ConfigUEOperationMicroManager). Under a work-under the licence always refuses, so those
 * paths are run from the part after the check; the paths without an operand go through the entry points.
 */
class ConfiguredOperationsUnifiedTest {

    /**
     * Fetched once from the factory; each entry-point test calls it with the current structure's
     * context.
     */
    private final IConfiguredOperationsServices services = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
    /**
     * The structure of the running test: null until structure() runs, and replaced by every call
     * to it, so no state carries from one test to the next.
     */
    private ConfigTestStructure s;
    /**
     * Compiled filter binaries keyed "1R" to "3B", filled lazily by at(). structure() clears it
     * because the binaries embed the version and option ids of the structure they were built for.
     */
    private final Map<String, String> filters = new HashMap<>();

    // ---------------------------------------------------------------- no work-under operand: the entry points

    @Test
    void withoutOperandAddOnlyReportsWhileDeleteAndReplaceDropTheStoredCouples() throws Exception {
        // Three instances under the unified root, with no change id or authoring context set, so
        // the services see no work-under operand.
        structure(3);
        String i1 = s.instances.get(0), i2 = s.instances.get(1), i3 = s.instances.get(2);
        // V1 onward with Red gives the keys 1R, 2R and 3R. V1 to V2 with no variant gives 1R, 1B,
        // 2R and 2B. V2 onward gives 2R, 2B, 3R and 3B.
        setEffectivity(i1, range(1, 0), s.option("Red"));
        setEffectivity(i2, range(1, 2), null);
        setEffectivity(i3, range(2, 0), null);
        // The couple ids are kept so that a later comparison can show that Add left the stored
        // couples untouched.
        List<String> couplesOfI1 = couples(i1);
        assertEquals(1, couplesOfI1.size());

        // Without an operand, Add returns NEED_PHYSICAL_OP for each instance with the detail "The
        // operand is empty", and it writes nothing.
        ConfiguredOperationGlobalResult add = services.Add(s.context, s.list(i1, i2));
        assertEquals("Add", add.operationName);
        assertEquals(Set.of(i1, i2), add.results.keySet());
        assertEquals(ConfiguredOperationStatus.NEED_PHYSICAL_OP, status(add, i1));
        assertEquals("The operand is empty", add.results.get(i1).details.get());
        assertEquals(set("1R", "2R", "3R"), at(i1), "a physical add writes nothing");
        assertEquals(couplesOfI1, couples(i1));

        // Without an operand, Delete removes the stored effectivity and its couples, but it still
        // reports NEED_PHYSICAL_OP so that the caller performs the physical delete.
        ConfiguredOperationGlobalResult delete = services.Delete(s.context, s.list(i1, i2));
        assertEquals("Delete", delete.operationName);
        assertEquals(ConfiguredOperationStatus.NEED_PHYSICAL_OP, status(delete, i2));
        // at() returns null when the compiled-form attribute is empty, which is the case once the
        // effectivity is gone.
        assertNull(at(i1), "the effectivity goes before the physical delete");
        assertEquals(List.of(), couples(i1));
        assertEquals(List.of(), couples(i2));
        // The reread unified instance data agrees with the attribute: neither the couple nor the
        // effectivity remains.
        assertFalse(ue(i1).getInstanceData().get(i1).hasEffectivity());

        // Replace with only the replaced list and empty parameters acts on the stored data like
        // Delete: the effectivity and couple of i3 are dropped.
        ConfiguredOperationGlobalResult replace = services.Replace(s.context, s.list(i3), new Hashtable<>());
        assertEquals("Replace", replace.operationName);
        assertEquals(ConfiguredOperationStatus.NEED_PHYSICAL_OP, status(replace, i3));
        assertNull(at(i3));
        assertEquals(List.of(), couples(i3));
    }

    @Test
    void withoutOperandFrozenCriteriaInTheEffectivitiesForbidThePhysicalPath() throws Exception {
        // Two instances: i1 holds V1 alone and i2 holds V2 onward. Only i1 overlaps the version
        // that is frozen below.
        structure(2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        setEffectivity(i1, range(1, 1), null);
        setEffectivity(i2, range(2, 0), null);
        // The filter binary built for the first model version alone, which is then stored on the
        // model as its frozen version binary.
        String frozenV1 = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(s.context, s.modelName, s.model,
                new HashSet<>(Set.of(s.versions.get(0))), true).get(s.versions.get(0));
        // The interface must be added before its attribute can be set. Together, these two
        // commands mark V1 as frozen for the model.
        s.mql("mod bus $1 add interface $2", s.model, "CfgPreComputedInformation");
        s.mql("mod bus $1 $2 $3", s.model, "CfgPreComputedInformation.Frozen Model Version FCB", frozenV1);

        // Because i1 touches V1, the whole call throws. i2, passed in the same call, is not
        // deleted either, as its still-present couple shows below.
        CfgException refused = assertThrows(CfgException.class, () -> services.Delete(s.context, s.list(i1, i2)));
        assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, refused.getCode());
        assertEquals(set("1R", "1B"), at(i1), "nothing is deleted");
        assertEquals(1, couples(i2).size());
        // Add on an instance whose effectivity meets the frozen version is refused with the same
        // code.
        assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, assertThrows(CfgException.class, () -> services.Add(s.context, s.list(i1))).getCode());

        // Alone, i2 (V2 onward) does not meet frozen V1, so the delete goes ahead and the
        // effectivity is removed.
        ConfiguredOperationGlobalResult delete = services.Delete(s.context, s.list(i2));
        assertEquals(ConfiguredOperationStatus.NEED_PHYSICAL_OP, status(delete, i2), "V2 on is not frozen");
        assertNull(at(i2));
    }

    @Test
    void withoutOperandReparentKeepingTheOriginalsReportsPerOriginalAndCutAndPasteNeedsTheCriteriaLicence() throws Exception {
        structure(2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        setEffectivity(i1, range(1, 0), s.option("Red"));
        // Two instances under a second root that has the model attached and STATES and FEATURES
        // enabled, used as the pasted counterparts.
        List<String> pasted = otherRoot(2, true, Criteria.STATES, Criteria.FEATURES);
        String n1 = pasted.get(0), n2 = pasted.get(1);

        // With true as the last argument, the results are keyed by the originals. Each carries a
        // newInstanceCreatedResult that names its pasted counterpart, and nothing is copied onto
        // the new instances.
        ConfiguredOperationGlobalResult copy = services.Reparent(s.context, s.list(i1, i2), s.list(n1, n2), Map.of(i1, n1, i2, n2), true);
        assertEquals("Reparent", copy.operationName);
        assertEquals(Set.of(i1, i2), copy.results.keySet(), "keyed by the originals");
        assertEquals(ConfiguredOperationStatus.NEED_PHYSICAL_OP, status(copy, i1));
        assertEquals(n1, copy.results.get(i1).newInstanceCreatedResult.get().instancePID);
        assertNull(at(n1), "copy & paste keeps the originals and copies nothing");
        assertEquals(set("1R", "2R", "3R"), at(i1));

        // A substitution map with one entry for two-element lists makes Reparent return an empty
        // result instead of throwing.
        assertEquals(0, services.Reparent(s.context, s.list(i1, i2), s.list(n1, n2), Map.of(i1, n1), true).results.size(),
                "a substitution map shorter than the lists gives an empty result");

        // With false, the copy reads the used criteria first, and that read needs the
        // GET_USED_CRITERIA licence, which is refused here. The message names the licence, and n1
        // stays without an effectivity.
        CfgLicenseNotGrantedException refused = assertThrows(CfgLicenseNotGrantedException.class,
                () -> services.Reparent(s.context, s.list(i1, i2), s.list(n1, n2), Map.of(i1, n1, i2, n2), false));
        assertTrue(refused.getMessage().contains("GET_USED_CRITERIA"), "cut & paste copies the effectivities after reading their criteria");
        assertNull(at(n1));
        // Replace with a replacing list and a substitution map also copies, so it hits the same
        // licence. The originals keep their V1-onward Red effectivity.
        CfgLicenseNotGrantedException replace = assertThrows(CfgLicenseNotGrantedException.class,
                () -> services.Replace(s.context, s.list(i1), s.list(n1), Map.of(i1, n1), new Hashtable<>()));
        assertTrue(replace.getMessage().contains("GET_USED_CRITERIA"));
        assertEquals(set("1R", "2R", "3R"), at(i1), "the originals keep their effectivity when the copy is refused");
    }

    // ---------------------------------------------------------------- harmless mistakes

    @Test
    void emptyListsAnswerAsTheirImplementersSay() throws Exception {
        // One instance is built only so that the context and services exist; every call below uses
        // an empty list.
        structure(1);
        ConfiguredOperationGlobalResult add = services.Add(s.context, s.list());
        assertEquals("Add", add.operationName);
        assertTrue(add.results.isEmpty());
        // With no parent in the list, the classic Delete implementer answers, yet the operation
        // name is still "Delete".
        assertEquals("Delete", services.Delete(s.context, s.list()).operationName, "no parent seen: the classic implementer answers");
        assertTrue(services.Replace(s.context, s.list(), new Hashtable<>()).results.isEmpty());

        // An empty unified list created straight from the factory, so that each unified
        // implementer can be run directly on it.
        IConfigNavUEListOfFilterables empty = ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(s.context)
                .createListOfFilterablesFromPIDs(s.context, new ArrayList<>());
        assertEquals("Add", new ConfigUEAddImplementer(s.context, empty, false).execute().operationName);
        ConfiguredOperationGlobalResult delete = new ConfigUEDeleteImplementer(s.context, empty).execute();
        assertEquals("Delete", delete.operationName);
        assertTrue(delete.results.isEmpty());
        assertEquals("Replace", new ConfigUEReplaceImplementer(s.context, empty, empty, Map.of(), new Hashtable<>()).execute().operationName);
        assertEquals("Reparent", new ConfigUEReparentImplementer(s.context, empty, empty, Map.of(), false).execute().operationName);
        // Extend and EvolveInstance throw the licence exception even on an empty list. The other
        // four implementers return a named result without one.
        assertThrows(CfgLicenseNotGrantedException.class, () -> new ConfigUEExtendImplementer(s.context, empty, CfgExtendType.Cfg_Extend).execute(),
                "Extend checks its licence before looking at the list");
        assertThrows(CfgLicenseNotGrantedException.class, () -> new ConfigUEEvolveInstanceImplementer(s.context, empty, new Hashtable<>()).execute());
    }

    @Test
    void replacingWithAListOfAnotherStorageGoesToTheClassicImplementer() throws Exception {
        structure(1);
        String i1 = s.instances.get(0);
        setEffectivity(i1, range(1, 0), null);
        // A second structure built with false. The null unified view of its list shows that its
        // instances are not in unified storage.
        ConfigTestStructure classic = new ConfigTestStructure("VPMInstance", false, 1);
        String other = classic.instances.get(0);
        assertNull(classic.list(other).getUEListOfFilterables(classic.context));

        // Mixing a unified replaced list with a classic replacing list sends Replace to the
        // classic implementer. The stack trace of the licence refusal contains the classic class
        // and not ConfigUEReplaceImplementer.
        CfgLicenseNotGrantedException refused = assertThrows(CfgLicenseNotGrantedException.class,
                () -> services.Replace(s.context, s.list(i1), classic.list(other), Map.of(i1, other), new Hashtable<>()));
        assertTrue(Arrays.stream(refused.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("effectivity.operations.ReplaceImplementer")));
        assertFalse(Arrays.stream(refused.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("ConfigUEReplaceImplementer")));
        // i1 keeps V1 onward on both options, so all six keys remain.
        assertEquals(set("1R", "1B", "2R", "2B", "3R", "3B"), at(i1));
    }

    // ---------------------------------------------------------------- under a change action

    @Test
    void underAWorkUnderEveryEntryPointIsRefusedByItsLicenceAndWritesNothing() throws Exception {
        structure(2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        setEffectivity(i1, range(1, 0), null);
        List<String> before = couples(i1);
        // Setting the change id in the context's custom data gives every entry point a work-under
        // operand. Each entry point then asks for a command licence that is refused here.
        s.context.setCustomData("Change Id", s.changeAction);
        // The key of each entry is the licence name that its call must report. Insertion order
        // keeps the failures in the listed order.
        Map<String, org.junit.jupiter.api.function.Executable> calls = new LinkedHashMap<>();
        calls.put("WORK_UNDER_CHANGE_CONFIGURED_ADD", () -> services.Add(s.context, s.list(i1, i2)));
        calls.put("WORK_UNDER_CHANGE_CONFIGURED_DELETE", () -> services.Delete(s.context, s.list(i1, i2)));
        calls.put("WORK_UNDER_CHANGE_CONFIGURED_REPLACE", () -> services.Replace(s.context, s.list(i1), new Hashtable<>()));
        calls.put("WORK_UNDER_CHANGE_CONFIGURED_CUT_OR_PASTE", () -> services.Reparent(s.context, s.list(i1), s.list(i2), Map.of(i1, i2), false));
        // Extend and EvolveInstance check before reading the operand: always the evolution command
        calls.put("WORK_UNDER_EVOLUTION_CONFIGURED_EXTEND", () -> services.Extend(s.context, s.list(i1), CfgExtendType.Cfg_Extend));
        calls.put("WORK_UNDER_EVOLUTION_CONFIGURED_EVOLVE_INSTANCE", () -> services.EvolveInstance(s.context, new Hashtable<>(), s.list(i1)));
        for (Map.Entry<String, org.junit.jupiter.api.function.Executable> call : calls.entrySet())
            assertTrue(assertThrows(CfgLicenseNotGrantedException.class, call.getValue()).getMessage().contains(" " + call.getKey() + " "), call.getKey());
        // After six refused calls, i1's couples and effectivity are unchanged, and i2 still has no
        // effectivity.
        assertEquals(before, couples(i1));
        assertEquals(set("1R", "1B", "2R", "2B", "3R", "3B"), at(i1));
        assertNull(at(i2));

        // The change id is removed before the authoring context is set, so that only the authoring
        // context gives the operand, here with applicability V2 onward.
        s.context.removeCustomData("Change Id");
        s.context.setCustomData("AuthoringContextID", s.object("Authoring Context", s.modelName + " AC", "Applicability Expression", s.effectivity(range(2, 0))));
        // Under an authoring context, Add asks the evolution command licence, while Delete below
        // still asks the change command licence.
        assertTrue(assertThrows(CfgLicenseNotGrantedException.class, () -> services.Add(s.context, s.list(i2))).getMessage()
                .contains("WORK_UNDER_EVOLUTION_CONFIGURED_ADD"));
        assertTrue(assertThrows(CfgLicenseNotGrantedException.class, () -> services.Delete(s.context, s.list(i2))).getMessage()
                .contains("WORK_UNDER_CHANGE_CONFIGURED_DELETE"), "the unified Delete asks the change command under an authoring context too");
    }

    @Test
    void addUnderAChangeGivesInstancesWithoutEffectivityTheChangeRange() throws Exception {
        structure(2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        // Neither instance has an effectivity. The add gives each instance the change's range,
        // which the assertion shows is V2 onward on both options, and both report CONFIGURED.
        Map<String, ConfiguredOperationResult> results = operate(Op.ADD, workUnder("Change Id", s.changeAction), i1, i2);
        assertEquals(ConfiguredOperationStatus.CONFIGURED, results.get(i1).instanceStatus);
        assertEquals(ConfiguredOperationStatus.CONFIGURED, results.get(i2).instanceStatus);
        assertEquals(set("2R", "2B", "3R", "3B"), at(i1));
        assertEquals(at(i1), at(i2));
        // A change operand records its id in the EffImpactingCriteria attribute of the instance
        // connection.
        assertEquals(s.changeAction, select(i1, "attribute[UnifiedEffectivity.EffImpactingCriteria]"), "the change is recorded");
        assertEquals(1, couples(i1).size());
        // A single new couple on the model: the evolution binary is filled and the variant binary
        // is empty, because the change carries no variant part.
        ExpressionData couple = storedCouple(i1);
        assertEquals(s.model, couple.modelPID);
        assertFalse(couple.evolutionExpressionBinary.isEmpty());
        assertTrue(couple.variantExpressionBinary.isEmpty());
    }

    @Test
    void deleteUnderAChangeCutsItsRangeInPlaceAndAsksAPhysicalDeleteWhenNothingWouldRemain() throws Exception {
        // Five instances with different effectivities, each cut by the change range of V2 onward.
        // Each case is checked below.
        structure(5);
        String i1 = s.instances.get(0), i2 = s.instances.get(1), i3 = s.instances.get(2), i4 = s.instances.get(3), i5 = s.instances.get(4);
        setEffectivity(i1, range(1, 0), s.option("Red"));
        setEffectivity(i2, range(1, 2), null);
        setEffectivity(i3, range(2, 0), null);
        setEffectivity(i4, range(2, 3), s.option("Blue"));
        // Variant only (Red in every version), so its couple has no evolution part and lacks the
        // UnifiedEvolutionEffectivity interface.
        setEffectivity(i5, null, s.option("Red"));
        List<String> coupleOfI1 = couples(i1), coupleOfI5 = couples(i5);
        assertEquals("FALSE", select(coupleOfI5.get(0), "interface[UnifiedEvolutionEffectivity]"));

        // Worked cuts: V1 onward Red minus V2 onward leaves 1R; V1 to V2 leaves 1R and 1B; Red
        // everywhere leaves 1R.
        Map<String, ConfiguredOperationResult> results = operate(Op.CUT, workUnder("Change Id", s.changeAction), i1, i2, i3, i4, i5);
        assertEquals(ConfiguredOperationStatus.CONFIGURED, results.get(i1).instanceStatus);
        assertEquals(set("1R"), at(i1));
        // The same couple id before and after shows that the cut rewrote the couple in place.
        assertEquals(coupleOfI1, couples(i1), "the couple is modified, not recreated");
        assertFalse(storedCouple(i1).variantExpressionBinary.isEmpty(), "the variant part stays");
        assertEquals(s.changeAction, select(i1, "attribute[UnifiedEffectivity.EffImpactingCriteria]"));
        assertEquals(set("1R", "1B"), at(i2));
        assertEquals(set("1R"), at(i5));
        assertEquals(coupleOfI5, couples(i5));
        // After the cut, i5's couple carries the evolution interface, because its expression now
        // holds an evolution range.
        assertEquals("TRUE", select(coupleOfI5.get(0), "interface[UnifiedEvolutionEffectivity]"), "a variant-only couple gains its evolution part");

        // V2 onward equals the cut range, so nothing would remain. The result asks for a physical
        // delete and the stored effectivity is left as it was.
        assertEquals(ConfiguredOperationStatus.NEED_PHYSICAL_OP, results.get(i3).instanceStatus);
        assertEquals("The effectivity expression is equal to the applicability: this operation cannot be applied.", results.get(i3).details.get());
        assertEquals(set("2R", "2B", "3R", "3B"), at(i3), "not saved");
        // V2 to V3 Blue lies wholly inside V2 onward, so the cut yields false. The result is
        // NEED_PHYSICAL_OP and the stored keys 2B and 3B stay.
        assertEquals(ConfiguredOperationStatus.NEED_PHYSICAL_OP, results.get(i4).instanceStatus, "V2..V3 Blue minus V2 on is always false");
        assertTrue(results.get(i4).details.get().startsWith("The resulting expression is false"));
        assertEquals(set("2B", "3B"), at(i4));
    }

    @Test
    void extendUnderAChangeWidensTheRangeAndBaselineNeedsOneSingleVersion() throws Exception {
        structure(2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        setEffectivity(i1, range(1, 1), null);
        setEffectivity(i2, range(2, 2), s.option("Blue"));
        // A separate change action whose range is V3 onward, used as the operand of the extend.
        String fromV3 = s.changeAction(range(3, 0));
        // Extending V1 alone by V3 onward gives 1R, 1B, 3R and 3B. V2 stays out, because extend
        // joins the two ranges without filling the gap.
        assertEquals(ConfiguredOperationStatus.CONFIGURED, operate(Op.EXTEND, workUnder("Change Id", fromV3), i1).get(i1).instanceStatus);
        assertEquals(set("1R", "1B", "3R", "3B"), at(i1));
        assertEquals(fromV3, select(i1, "attribute[UnifiedEffectivity.EffImpactingCriteria]"));

        // The default change action carries a range, and a baseline needs a single version, so the
        // operation throws and i2 keeps 2B.
        IConfigOperand ranged = workUnder("Change Id", s.changeAction);
        assertThrows(ConfigInvalidOperationException.class, () -> operate(Op.BASELINE, ranged, i2), "a range is no baseline");
        assertEquals(set("2B"), at(i2));
        String onlyV3 = s.changeAction("<Single Type=\"ProductState\" Name=\"" + s.modelName + " V3\"/>");
        // Baseline from V2 to V2 Blue with the single version V3 gives 2B and 3B: V3 is added and
        // Blue still restricts both versions.
        assertEquals(ConfiguredOperationStatus.CONFIGURED, operate(Op.BASELINE, workUnder("Change Id", onlyV3), i2).get(i2).instanceStatus);
        assertEquals(set("2B", "3B"), at(i2), "the variant part is kept on the baseline");
    }

    @Test
    void anAuthoringContextOperandAddsItsRangeAndCutsOnlyWhereItMeetsTheEffectivity() throws Exception {
        structure(3);
        String i1 = s.instances.get(0), i2 = s.instances.get(1), i3 = s.instances.get(2);
        setEffectivity(i1, range(1, 1), null);
        setEffectivity(i2, range(1, 0), s.option("Red"));
        // An operand from an authoring context whose applicability is V2 onward. It is reused for
        // a cut, a second cut and an add.
        IConfigOperand context = workUnder("AuthoringContextID", s.object("Authoring Context", s.modelName + " AC", "Applicability Expression",
                s.effectivity(range(2, 0))));

        // The cut is refused because i1 (V1 only) has no overlap with V2 onward, and i1's
        // effectivity is unchanged.
        assertThrows(ConfigInvalidOperationException.class, () -> operate(Op.CUT, context, i1), "V1 does not meet V2 on");
        assertEquals(set("1R", "1B"), at(i1));
        // V1 onward Red cut by V2 onward leaves 1R, the same result as a change operand gives.
        assertEquals(ConfiguredOperationStatus.CONFIGURED, operate(Op.CUT, context, i2).get(i2).instanceStatus);
        assertEquals(set("1R"), at(i2));
        // Unlike a change operand, an authoring-context operand leaves EffImpactingCriteria empty.
        assertEquals("", select(i2, "attribute[UnifiedEffectivity.EffImpactingCriteria]"), "an expression operand records no change");
        // i3 has no effectivity, so the add gives it the whole applicability: V2 onward on both
        // options.
        operate(Op.ADD, context, i3);
        assertEquals(set("2R", "2B", "3R", "3B"), at(i3));
    }

    @Test
    void replaceAfterItsLicenceReentersEvolveInstanceOrCopiesAfterReadingTheCriteria() throws Exception {
        structure(2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        setEffectivity(i1, range(1, 0), s.option("Red"));
        // The change id stays set for both replace paths below, so both of them run under a
        // change.
        s.context.setCustomData("Change Id", s.changeAction);
        Hashtable<String, Object> params = new Hashtable<>();

        // 3 arguments: through the factory's EvolveInstance, whose licence is the evolution command even under a change
        ConfigUEReplaceImplementer viaEvolve = new ConfigUEReplaceImplementer(s.context, s.list(i1), (IConfigNavUEListOfFilterables) ue(i1), params);
        assertTrue(assertThrows(CfgLicenseNotGrantedException.class, () -> invoke(ConfigUEReplaceImplementer.class, viaEvolve,
                "executeReplaceWithEvolveInstance", new Class<?>[0])).getMessage().contains("WORK_UNDER_EVOLUTION_CONFIGURED_EVOLVE_INSTANCE"));
        // The parameter table gains a "fakeID" entry before the licence refusal, so the table is
        // written even on this failing path.
        assertTrue(params.containsKey("fakeID"));

        // 5 arguments: the originals are cut, then the copy onto the replacing instances reads the used criteria (licensed)
        ConfigUEReplaceImplementer withList = new ConfigUEReplaceImplementer(s.context, (IConfigNavUEListOfFilterables) ue(i1),
                (IConfigNavUEListOfFilterables) ue(i2), Map.of(i1, i2), params);
        assertTrue(assertThrows(CfgLicenseNotGrantedException.class, () -> invoke(ConfigUEReplaceImplementer.class, withList, "executeReplace",
                new Class<?>[0])).getMessage().contains("GET_USED_CRITERIA"));
        // i1 still holds 1R, 2R and 3R and i2 holds nothing: the refusal during the copy left both
        // unsaved.
        assertEquals(set("1R", "2R", "3R"), at(i1), "the cut is saved only with the copies");
        assertNull(at(i2));
    }

    @Test
    void replaceUnderAnAuthoringContextOnAGraphOnlyParentGoesOnToCutAndCopy() throws Exception {
        structure(1);
        // Two instances under a root with no model attached and no criteria enabled, so only the
        // xRevision graph can configure them.
        List<String> graphOnly = otherRoot(2, false);
        String i1 = graphOnly.get(0), i2 = graphOnly.get(1);
        // Reads the id of the graph master, reached from the instance's parent reference through
        // its xRevisionContext connection.
        String master = s.mql("print connection $1 select $2 dump", i1, "from.from[xRevisionContext].to.physicalid");
        // The authoring context applies from index 2 of that graph master, through an XGraph range
        // instead of a model version range.
        s.context.setCustomData("AuthoringContextID", s.object("Authoring Context", s.modelName + " Graph AC", "Applicability Expression",
                "<CfgApplicabilityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><XGraph><Context HolderId=\"" + master
                        + "\"><Range Type=\"xRevision\" FromIndex=\"2\"/></Context></XGraph></Expression></CfgApplicabilityExpression>"));
        // Replaces the first graph-only instance by the second. Both lists are unified views read
        // in both domains.
        ConfigUEReplaceImplementer replace = new ConfigUEReplaceImplementer(s.context, (IConfigNavUEListOfFilterables) ue(i1),
                (IConfigNavUEListOfFilterables) ue(i2), Map.of(i1, i2), new Hashtable<>());
        // no model version is attached: past the authoring-context checks and the cut, the copy reads the used criteria (licensed)
        assertTrue(assertThrows(CfgLicenseNotGrantedException.class, () -> invoke(ConfigUEReplaceImplementer.class, replace, "executeReplace",
                new Class<?>[0])).getMessage().contains("GET_USED_CRITERIA"));
    }

    @Test
    void underAChangeOnlyAUnifiedParentWithTheVariantCriterionAloneNeedsAPhysicalOperation() throws Exception {
        structure(1);
        // A single instance under a root that has the model attached and only FEATURES enabled.
        String variantOnly = otherRoot(1, true, Criteria.FEATURES).get(0);
        ConfigUEAddImplementer add = new ConfigUEAddImplementer(s.context, (IConfigNavUEListOfFilterables) ue(variantOnly), false);
        Class<?>[] types = { ConfigUnifiedEffectivitiesReferenceData.class };
        // The list holds a single reference, so the first value of its reference data is that
        // root. For that root, the method answers true.
        assertTrue((Boolean) invoke(ConfigUEAbstractOperationImplementer.class, add, "shouldPerformPhysicalOperationUnderChange", types,
                ue(variantOnly).getReferenceData().values().iterator().next()));
        // The main root enables both STATES and FEATURES, so the same method answers false for it.
        assertFalse((Boolean) invoke(ConfigUEAbstractOperationImplementer.class, add, "shouldPerformPhysicalOperationUnderChange", types,
                ue(s.instances.get(0)).getReferenceData().get(s.root)), "STATES and FEATURES");
    }

    @Test
    void evolveUnderAChangeSplitsEachInstanceIntoItsCutAndADuplicateOfTheSameFamily() throws Exception {
        // i1 holds V1 onward Red and i2 holds V1 to V2. The change range is V2 onward.
        structure(2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        setEffectivity(i1, range(1, 0), s.option("Red"));
        setEffectivity(i2, range(1, 2), null);
        IConfigOperand change = workUnder("Change Id", s.changeAction);
        // The count before the duplication, so that exactly the userfacts logged by this run can
        // be counted afterwards.
        int userfacts = LWCServices.getRecordedUserfacts().size();

        // ConfigUEEvolveInstanceImplementer.internalExecute after its licence check: cut, duplicate, copy, add, save both
        IConfigPrivateNavUEListOfFilterables originals = ue(i1, i2);
        ConfigUEEvolveInstanceImplementer evolve = new ConfigUEEvolveInstanceImplementer(s.context, (IConfigNavUEListOfFilterables) originals, new Hashtable<>());
        // Snapshot of the originals' expressions taken before the cut. The duplicates' copies are
        // built from it, not from the cut data.
        @SuppressWarnings("unchecked")
        Map<String, EffectivityCfgData> initial = (Map<String, EffectivityCfgData>) invoke(ConfigUEAbstractOperationImplementer.class, evolve,
                "getOriginalExpressionsMap", new Class<?>[] { IConfigPrivateNavUEListOfFilterables.class }, originals);
        // The cut fills these two maps without saving. They are saved only after the duplicates
        // have been computed too.
        Map<String, EffectivityCfgData> cut = new HashMap<>();
        ConfigPartialLoaderUnifiedEffCriteriaMap cutCriteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        Map<String, ConfiguredOperationResult> results = new HashMap<>(new ConfigUEOperationMicroManager().cutOperation(s.context, change, originals, cut, cutCriteria));
        // duplicateInstancesAndLog receives a modifiable copy of the cut results and returns each
        // original pid mapped to the pid of its new duplicate.
        @SuppressWarnings("unchecked")
        Map<String, String> duplicates = (Map<String, String>) invoke(ConfigUEEvolveInstanceImplementer.class, evolve, "duplicateInstancesAndLog",
                new Class<?>[] { Map.class, Map.class }, results, new HashMap<>());
        assertEquals(Set.of(i1, i2), duplicates.keySet());
        String d1 = duplicates.get(i1);
        // The duplicates are read in both domains so that copyExpression and addOperation find
        // their data.
        IConfigPrivateNavUEListOfFilterables copies = (IConfigPrivateNavUEListOfFilterables) ConfigUnifiedEffectivitiesFactory
                .getConfigUnifiedEffectivitiesFactory(s.context).createListOfFilterablesFromPIDs(s.context, new ArrayList<>(duplicates.values()));
        copies.readData(s.context, false, DomainToProcess.BothDomains);
        // performExpressionCopyInNewFilterablesData after its criteria read (licence GET_USED_CRITERIA): copyExpression
        Map<String, EffectivityCfgData> toCopy = new HashMap<>();
        Map<String, String> newToOriginal = new HashMap<>();
        // Each duplicate receives its original's pre-cut data marked CoupleToCreate, since the
        // duplicate has no couple yet. newToOriginal maps each duplicate back to its original.
        duplicates.forEach((original, copy) -> {
            toCopy.put(copy, EffectivityCfgData.copyFrom(initial.get(original), coupleStatus.CoupleToCreate));
            newToOriginal.put(copy, original);
        });
        invoke(ConfigUEAbstractOperationImplementer.class, evolve, "copyExpression", new Class<?>[] { IConfigPrivateNavUEListOfFilterables.class,
                IConfigPrivateNavUEListOfFilterables.class, Map.class, IConfigOperand.class, Map.class, boolean.class }, originals, copies, toCopy, change, newToOriginal, true);
        Map<String, EffectivityCfgData> added = new LinkedHashMap<>();
        ConfigPartialLoaderUnifiedEffCriteriaMap addCriteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        // The add on the duplicates limits them to the change range, V2 onward.
        Map<String, ConfiguredOperationResult> addResults = new ConfigUEOperationMicroManager().addOperation(s.context, change, copies, added, addCriteria);
        // Both saves run only after every map is filled: the originals with their cut, and the
        // copies with their add.
        originals.saveEffectivities(s.context, cut, cutCriteria);
        copies.saveEffectivities(s.context, added, addCriteria);

        assertEquals(ConfiguredOperationStatus.CONFIGURED, results.get(i1).instanceStatus);
        assertEquals(ConfiguredOperationStatus.CONFIGURED, addResults.get(d1).instanceStatus);
        // Worked split: V1 onward Red becomes 1R on i1, and 2R and 3R on its duplicate. V1 to V2
        // becomes 1R and 1B on i2, and 2R and 2B on its duplicate.
        assertEquals(set("1R"), at(i1));
        assertEquals(set("2R", "3R"), at(d1), "the duplicate keeps the original's effectivity within the change range");
        assertEquals(set("1R", "1B"), at(i2));
        assertEquals(set("2R", "2B"), at(duplicates.get(i2)));
        // The duplicate hangs under the same parent and points to the same child reference as its
        // original, yet its couples differ.
        assertEquals(s.root, select(d1, "from.physicalid"));
        assertEquals(select(i1, "to.physicalid"), select(d1, "to.physicalid"));
        assertNotEquals(couples(i1), couples(d1));
        ConfigUnifiedEffectivitiesInstanceData duplicate = ue(d1).getInstanceData().get(d1);
        // The duplicate shares the original's effectivity family, and its derived-from value is
        // the original's pid.
        assertEquals(ue(i1).getInstanceData().get(i1).getEffFamilyID(), duplicate.getEffFamilyID(), "same family");
        assertEquals(i1, duplicate.getEffDerivedFrom());
        List<LWCServices.Userfact> logged = LWCServices.getRecordedUserfacts();
        // The run logged exactly two userfacts, and the last one is named SPLIT.
        assertEquals(2, logged.size() - userfacts);
        assertEquals("SPLIT", logged.get(logged.size() - 1).getName());

        // without params the duplication runs the same
        ConfigUEEvolveInstanceImplementer withoutParams = new ConfigUEEvolveInstanceImplementer(s.context, (IConfigNavUEListOfFilterables) ue(i1), null);
        assertEquals(Set.of(i1), ((Map<?, ?>) invoke(ConfigUEEvolveInstanceImplementer.class, withoutParams, "duplicateInstancesAndLog",
                new Class<?>[] { Map.class, Map.class }, results, new HashMap<>())).keySet());
    }

    // ---------------------------------------------------------------- helpers

    private ConfigTestStructure structure(int instances) throws Exception {
        // Passing true builds the structure in unified storage, unlike the classic structure built
        // in another test. The filter cache is cleared along with it.
        s = new ConfigTestStructure("VPMInstance", true, instances);
        filters.clear();
        return s;
    }

    /**
     * For example, range(1, 2) gives FromName "<model> V1" with ToName "<model> V2". A to of 0 or
     * less omits ToName, which gives an open range such as V1 onward.
     */
    private String range(int from, int to) {
        return "<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V" + from + "\"" + (to > 0 ? " ToName=\"" + s.modelName + " V" + to + "\"" : "") + "/>";
    }

    /** The unified list of the instances, read. */
    private IConfigPrivateNavUEListOfFilterables ue(String... instances) throws Exception {
        // Reading both domains loads the instance and reference data that getInstanceData,
        // getReferenceData and the saves rely on.
        IConfigNavUEListOfFilterables list = s.list(instances).getUEListOfFilterables(s.context);
        ((IConfigPrivateNavUEListOfFilterables) list).readData(s.context, false, DomainToProcess.BothDomains);
        return (IConfigPrivateNavUEListOfFilterables) list;
    }

    /** Writes an effectivity (evolution and variant bodies, either null) through the save, with the engine's data. */
    private void setEffectivity(String instance, String evolution, String variant) throws Exception {
        // The instance's list is read first so that the save at the end has its current data.
        IConfigPrivateNavUEListOfFilterables list = ue(instance);
        // A single model entry holds both bodies. A null body stays null, so that side of the
        // effectivity is left empty.
        EffectivityXMLs.XMLsPerModel perModel = new EffectivityXMLs.XMLsPerModel();
        perModel.modelPID = s.model;
        perModel.xmlEvolution = evolution == null ? null : s.effectivity(evolution);
        perModel.xmlVariant = variant == null ? null : s.effectivity(variant);
        EffectivityXMLs xmls = new EffectivityXMLs();
        xmls.xmlsOfModels.add(perModel);
        // The engine turns the XMLs into saveable data, keyed by instance, using an expression
        // context built from the structure's model.
        Map<String, EffectivityCfgData> effectivities = ConfigServicesToolbox.getEffectivityServices("").setEffectivitiesFromXMLs(
                new ConfigDictionaryServices().generateExpressionContextFromModels(s.context, List.of(s.model)), Map.of(instance, List.of(xmls)), new HashMap<>());
        // An empty old map makes the save treat the effectivity as new for this instance.
        save(list, effectivities, new HashMap<>());
    }

    private void save(IConfigPrivateNavUEListOfFilterables list, Map<String, EffectivityCfgData> effectivities, Map<String, EffectivityCfgData> old)
            throws Exception {
        // The criteria map gets empty old instance data plus the new effectivities, and it goes to
        // the save alongside them.
        ConfigPartialLoaderUnifiedEffCriteriaMap criteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        criteria.setOldInstanceData(new HashMap<>(), old);
        criteria.setNewInstanceData(effectivities);
        list.saveEffectivities(s.context, effectivities, criteria);
    }

    private String select(String instance, String selectable) throws Exception {
        // Prints one selectable of the instance connection. Several values are joined with "|",
        // which couples() splits on.
        return s.mql("print connection $1 select $2 dump $3", instance, selectable, "|");
    }

    /** Where the stored effectivity holds: "2R" = model version 2 with Red; empty when stored always false; null when none. */
    private Set<String> at(String instance) throws Exception {
        // An empty compiled form means no stored effectivity, which at() reports as null rather
        // than an empty set.
        String compiledForm = select(instance, "attribute[UnifiedEffectivity.EffCompiledForm]");
        if (compiledForm.isEmpty())
            return null;
        Set<String> where = new TreeSet<>();
        // Three versions times two options gives six keys. For example, version 2 with Blue gives
        // the key "2B".
        for (int version = 1; version <= 3; version++)
            for (String option : List.of("Red", "Blue")) {
                String key = version + option.substring(0, 1);
                String filter = filters.get(key);
                if (filter == null) {
                    // A filter selecting exactly one model version AND one option by their ids.
                    // Version n uses the id at index n - 1.
                    filter = new ConfigFilterBinaryServices().getCompiledFilterBinary(s.context, "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection>"
                            + "<Context HolderName=\"" + s.modelName + "\"><AND><Single Type=\"ProductState\" Id=\"" + s.versions.get(version - 1) + "\"/>"
                            + "<Single Type=\"Option\" Id=\"" + ("Red".equals(option) ? s.red : s.blue) + "\"/></AND></Context></FilterSelection></CfgFilterExpression>", null);
                    filters.put(key, filter);
                }
                // A key is kept when the compiled form intersects its filter in the current view.
                // A stored form that is always false intersects none, so the result is an empty
                // set.
                if (ConfigServicesToolbox.getExpressionAnalysisServices("").isIntersect(compiledForm, filter, CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                        CfgExpressionView.CFG_EXPRVIEW_CURRENT))
                    where.add(key);
            }
        return where;
    }

    private static Set<String> set(String... keys) {
        // A TreeSet, like at()'s result, so that failure messages list the keys in the same sorted
        // order.
        return new TreeSet<>(Arrays.asList(keys));
    }

    /** The stored couples (UnifiedEffectivityInfo connections) of an instance. */
    private List<String> couples(String instance) throws Exception {
        // Couple ids are split on "|". An empty answer gives an empty list instead of a list
        // holding one empty string.
        String found = select(instance, "frommid[UnifiedEffectivityInfo].physicalid");
        return found.isEmpty() ? List.of() : Arrays.asList(found.split("\\|"));
    }

    private ExpressionData storedCouple(String instance) throws Exception {
        // Fails unless exactly one couple is stored, then returns the expression data of that
        // couple's first model.
        EffectivityCfgData stored = ue(instance).getInstanceData().get(instance).getBinaries();
        assertEquals(1, stored.coupleToModelToExpressionData.size());
        return stored.coupleToModelToExpressionData.get(0).get(0);
    }

    private IConfigOperand workUnder(String key, String pid) throws Exception {
        // The custom data stays set after the call, so later entry-point calls in the same test
        // also run under this work-under.
        s.context.setCustomData(key, pid);
        return new ConfiguredOperationsTools().getWorkUnderOperand(s.context);
    }

    /**
     * EXTEND and BASELINE both call extendOperation and differ only in the CfgExtendType they
     * pass.
     */
    private enum Op { ADD, CUT, EXTEND, BASELINE }

    /** The micro manager's operation (the part after the implementers' licence check), then the implementers' save. */
    private Map<String, ConfiguredOperationResult> operate(Op op, IConfigOperand operand, String... instances) throws Exception {
        // The operation fills the effectivities and criteria maps, and the save then writes
        // whatever they hold.
        IConfigPrivateNavUEListOfFilterables list = ue(instances);
        Map<String, EffectivityCfgData> effectivities = new HashMap<>();
        ConfigPartialLoaderUnifiedEffCriteriaMap criteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        ConfigUEOperationMicroManager manager = new ConfigUEOperationMicroManager();
        Map<String, ConfiguredOperationResult> results = switch (op) {
            case ADD -> manager.addOperation(s.context, operand, list, effectivities, criteria);
            case CUT -> manager.cutOperation(s.context, operand, list, effectivities, criteria);
            case EXTEND -> manager.extendOperation(s.context, operand, CfgExtendType.Cfg_Extend, list, effectivities, criteria);
            case BASELINE -> manager.extendOperation(s.context, operand, CfgExtendType.Cfg_Baseline, list, effectivities, criteria);
        };
        // A new add implementer over the same list serves only as the target for the private save
        // declared on the abstract implementer.
        invoke(ConfigUEAbstractOperationImplementer.class, new ConfigUEAddImplementer(s.context, (IConfigNavUEListOfFilterables) list, false), "save",
                new Class<?>[] { matrix.db.Context.class, IConfigPrivateNavUEListOfFilterables.class, Map.class, ConfigPartialLoaderUnifiedEffCriteriaMap.class },
                s.context, list, effectivities, criteria);
        return results;
    }

    private static Object invoke(Class<?> owner, Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod searches only the class passed in, so private methods inherited from
        // the abstract implementer must be looked up on that class.
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets assertThrows see the licence or operation exception
            // itself, not the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }

    private static ConfiguredOperationStatus status(ConfiguredOperationGlobalResult result, String instance) {
        // Throws a NullPointerException when the instance is missing from the results.
        return result.results.get(instance).instanceStatus;
    }

    /** Another root reference with an xRevision context (the model attached, criteria enabled, when given), and n instances under it. */
    private List<String> otherRoot(int instances, boolean attachModel, Criteria... criteria) throws Exception {
        // The nanoTime suffix gives each call a new root name, so repeated calls in one structure
        // do not collide.
        String root = s.object("VPMReference", s.modelName + " Root" + System.nanoTime());
        IConfiguredEntity entity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, root);
        // Attaching the model is optional. The criteria are enabled as given, and an empty list
        // when none are passed.
        if (attachModel)
            entity.attachModels(s.context, List.of(s.model));
        entity.enableCriterias(s.context, List.of(criteria));
        // Linking the root to a new graph master through xRevisionContext is what makes its
        // instances unified.
        s.connect("xRevisionContext", root, s.object("xRevision Graph Master", root + " Graph"));
        List<String> created = new ArrayList<>();
        // Each returned id is used as an instance connection by the other helpers, like the
        // structure's own instances.
        for (int i = 0; i < instances; i++)
            created.add(s.connect("VPMInstance", root, s.object("VPMReference", root + " Child" + i)));
        return created;
    }
}
