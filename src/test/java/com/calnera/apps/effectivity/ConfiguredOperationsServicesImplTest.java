/*
 * Tests every configured operation on a structure whose instances carry effectivities over
 * versions V1 to V3 and the options Red and Blue. Outcomes are read in three ways: the
 * configurations where each stored compiled form holds, the operand history of each filterable,
 * and the change-log user facts owned by the root. Public entry points are called wherever they
 * run to the end. Where the licence refuses them, the test replays the same sequence in order: the
 * operand is read, the micro manager runs, effectivities are copied, then the save and log steps
 * follow. The implementer steps are called by method name and argument count, so these tests
 * depend on those private signatures.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.*;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.effectivity.operations.AddImplementer;
import com.calnera.apps.effectivity.operations.CfgOperationMicroManager;
import com.calnera.apps.effectivity.operations.DeleteImplementer;
import com.calnera.apps.effectivity.operations.EvolveInstanceImplementer;
import com.calnera.apps.effectivity.operations.ExtendImplementer;
import com.calnera.apps.effectivity.operations.ReparentImplementer;
import com.calnera.apps.effectivity.operations.ReplaceImplementer;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationResult;
import com.calnera.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CfgExtendType;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.services.MdEventLogServices;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import matrix.db.RelationshipWithSelect;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Configured Add, Delete, EvolveInstance, Replace, Reparent and Extend on classic storage, and the deprecated connection evolve. Under a work-under
 * change the licence refuses every entry point; the part after the check is run as the implementer runs it: the micro manager
 * with the operand the implementer reads, then the implementer's own save and change-log steps (by reflection).
 */
public class ConfiguredOperationsServicesImplTest {

    /**
     * Every result in these tests has one of these two statuses.
     */
    static final ConfiguredOperationStatus CONFIGURED = ConfiguredOperationStatus.CONFIGURED, PHYSICAL = ConfiguredOperationStatus.NEED_PHYSICAL_OP;

    static IConfiguredOperationsServices operations() {
        return ConfigOperationsServicesFactory.getConfiguredOperationsServices();
    }

    /** Effectivity XML of the structure: versions from..to (0 = open) and an option (null = any). */
    static String eff(ConfigTestStructure s, int from, int to, String option) {
        // For example eff(s, 1, 3, "Red") gives a Range from V1 to V3 ANDed with the Red option,
        // and eff(s, 0, 1, null) gives a Range with only a ToName of V1.
        String range = "<Range Type=\"ProductState\"" + (from > 0 ? " FromName=\"" + s.modelName + " V" + from + "\"" : "")
                + (to > 0 ? " ToName=\"" + s.modelName + " V" + to + "\"" : "") + "/>";
        return s.effectivity(option == null ? range : "<AND>" + range + s.option(option) + "</AND>");
    }

    static String compiledForm(ConfigTestStructure s, String instance) throws Exception {
        // The PLMInstance attribute is tried first, then the EffectivityFramework attribute; an
        // empty string means neither holds a form.
        String irpc = s.mql("print connection $1 select $2 dump", instance, "attribute[PLMInstance.V_EffectivityCompiledForm]");
        return irpc.isEmpty() ? s.mql("print connection $1 select $2 dump", instance, "attribute[EffectivityFramework.CompiledForm]") : irpc;
    }

    /** The configurations (version number + R|B) where the stored effectivity holds, e.g. "1R 2R 2B"; all six when none is stored. */
    static String on(ConfigTestStructure s, String instance) throws Exception {
        String form = compiledForm(s, instance);
        List<String> where = new ArrayList<>();
        // Each of the six version and option pairs is compiled into a filter and tested for
        // intersection with the stored form; for example eff(s, 1, 3, "Red") gives "1R 2R 3R".
        for (int v = 1; v <= 3; v++) {
            for (String option : List.of("Red", "Blue")) {
                String filter = new ConfigFilterBinaryServices().getCompiledFilterBinary(s.context, "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\">"
                        + "<FilterSelection><Context HolderName=\"" + s.modelName + "\"><AND>" + s.version(v) + s.option(option)
                        + "</AND></Context></FilterSelection></CfgFilterExpression>", null);
                // An empty form stands for no effectivity, which holds in every configuration, so
                // the pair is listed without compiling anything.
                if (form.isEmpty() || ConfigServicesToolbox.getExpressionAnalysisServices("").isIntersect(form, filter, CfgExpressionView.CFG_EXPRVIEW_CURRENT,
                        CfgExpressionView.CFG_EXPRVIEW_CURRENT)) {
                    where.add(v + option.substring(0, 1));
                }
            }
        }
        return String.join(" ", where);
    }

    /** The change actions of the stored history of an instance. */
    static List<String> history(ConfigTestStructure s, String instance) throws Exception {
        List<String> changes = new ArrayList<>();
        // The instance's operation stack is a list of operand lists; it is flattened in order into
        // the operands' physical ids.
        for (List<IConfigOperand> stack : s.list(instance).getFilterable(instance).getOperationStack(s.context)) {
            for (IConfigOperand operand : stack) changes.add(operand.getPhysicalid(s.context));
        }
        return changes;
    }

    static Map<String, ConfiguredOperationStatus> statuses(Map<String, ConfiguredOperationResult> results) {
        // Keeps only each result's instance status, keyed by instance id, so whole results can be
        // compared with all(...) or Map.of.
        return new TreeMap<>(results.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().instanceStatus)));
    }

    static Map<String, ConfiguredOperationStatus> all(ConfiguredOperationStatus status, String... instances) {
        Map<String, ConfiguredOperationStatus> expected = new TreeMap<>();
        for (String instance : instances) expected.put(instance, status);
        return expected;
    }

    static String refused(Executable entry) {
        // Returns the licence exception's message, so a test can check which command the licence
        // refused.
        return assertThrows(CfgLicenseNotGrantedException.class, entry).getMessage();
    }

    /** Runs a method of the implementer (or its base) that the licence check keeps out of reach otherwise. */
    static Object call(Object implementer, String name, Object... args) throws Exception {
        // Searches from the implementer's class up through its superclasses; the first declared
        // method with a matching name and argument count is invoked, and overloads with equal
        // counts are not told apart.
        for (Class<?> type = implementer.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(implementer, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the invoked method's own exception, so assertions see it
                        // unwrapped.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The operand the implementer reads from the context (this also tells its tools whether it is a change action). */
    static IConfigOperand workUnder(ConfigTestStructure s, Object implementer) throws Exception {
        // The field is looked up on the direct superclass only, so each implementer passed here
        // must directly extend the class that declares operationsTools.
        Field tools = implementer.getClass().getSuperclass().getDeclaredField("operationsTools");
        tools.setAccessible(true);
        return ((ConfiguredOperationsTools) tools.get(implementer)).getWorkUnderOperand(s.context);
    }

    /** The copy of the originals' expressions onto the new instances (the part of performExpressionCopyInNewFilterablesData after getUsedCriteriaTypes). */
    static void copy(Object implementer, IConfigOperand operand, IConfigNavListOfFilterables newList, Map<String, String> newPIDs,
            Map<String, ExpressionCfgData> originals, boolean useFakeEffectivityPID) throws Exception {
        Map<String, ExpressionCfgData> byNewPID = new HashMap<>();
        // Originals whose data is null are skipped; the others are rekeyed from the original id to
        // its new instance's id through newPIDs.
        originals.forEach((pid, data) -> { if (data != null) byNewPID.put(newPIDs.get(pid), data); });
        call(implementer, "copyExpression", newList, byNewPID, operand, useFakeEffectivityPID);
    }

    /** The change-log events logged since the last clear, per user fact: "NAME: Event Event ..." for the events owned by the root. */
    static List<String> userfacts(ConfigTestStructure s) {
        List<String> facts = new ArrayList<>();
        for (LWCServices.Userfact fact : LWCServices.getRecordedUserfacts()) {
            // Only events owned by the root are kept, and a fact left with none is dropped; for
            // example a MODIFY fact with one Create event reads "MODIFY: Create".
            List<LWCEvent> events = fact.getEvents().stream().filter(e -> s.root.equals(e.getOwnerId())).collect(Collectors.toList());
            if (!events.isEmpty()) facts.add(fact.getName() + ":" + events.stream().map(e -> " " + e.getEventType()).collect(Collectors.joining()));
        }
        return facts;
    }

    static String newInstance(ConfigTestStructure s, String parent, String name) throws Exception {
        // Creates a reference named after the model and connects it under parent; the new
        // connection's id is returned.
        return s.connect("VPMInstance", parent, s.object("VPMReference", s.modelName + " " + name));
    }

    @Test
    void addUnderAChangeConstrainsEachInstanceByTheApplicability() throws Exception {
        // The same scenario runs on both storages, and only the change-log expectation differs
        // between them.
        for (String schema : List.of("VPMInstance", "EBOM")) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 3);
            String a = s.instances.get(0), b = s.instances.get(1), c = s.instances.get(2);
            // a holds V1 to V3 with Red, b holds up to V1 with Blue, and c has no effectivity at
            // all.
            s.setEffectivities(a, eff(s, 1, 3, "Red"), b, eff(s, 0, 1, "Blue"));
            // Without a change, Add answers that every instance needs a physical operation and
            // writes nothing.
            assertEquals(all(PHYSICAL, a, b, c), statuses(operations().Add(s.context, s.list(a, b, c)).results));
            s.context.setCustomData("Change Id", s.changeAction);
            // Under the change the licence refuses Add, and a still holds 1R 2R 3R afterwards.
            assertTrue(refused(() -> operations().Add(s.context, s.list(a, b, c), true)).contains("WORK_UNDER_CHANGE_CONFIGURED_ADD"));
            assertEquals("1R 2R 3R", on(s, a));

            IConfigNavListOfFilterables list = s.list(a, b, c);
            // The same flag true is given as in the refused Add call above.
            AddImplementer add = new AddImplementer(s.context, list, true);
            // Reading the work-under operand first also tells the implementer's tools that the
            // work-under is a change action.
            IConfigOperand operand = workUnder(s, add);
            Map<String, ExpressionCfgData> binaries = new LinkedHashMap<>();
            // Drops the user facts recorded so far, so userfacts(s) only sees what the following
            // steps log.
            LWCServices.clearRecords();
            // addOperation computes the new binaries into the map; save, called next, writes them,
            // and fillChangeLogInfo then logs from the results.
            Map<String, ConfiguredOperationResult> results = CfgOperationMicroManager.addOperation(s.context, operand, list, binaries);
            call(add, "save", s.context, list, binaries);
            call(add, "fillChangeLogInfo", list, results);

            // b (V1 only) constrained from V2 on would never be effective: a physical operation, its effectivity is kept
            assertEquals(Map.of(a, CONFIGURED, b, PHYSICAL, c, CONFIGURED), statuses(results));
            // The change holds from V2 on: a is cut down to 2R 3R, and c, with no effectivity
            // before, gets every configuration of V2 and V3.
            assertEquals("2R 3R", on(s, a));
            assertEquals("1B", on(s, b));
            assertEquals("2R 2B 3R 3B", on(s, c));
            // The constrained instance records the change as its only operand.
            assertEquals(List.of(s.changeAction), history(s, c));
            // IRPC effectivities are logged as created, owned by the parent; ER instances carry their effectivity and log nothing
            assertEquals("VPMInstance".equals(schema) ? List.of("MODIFY: Create", "MODIFY: Create") : List.of(), userfacts(s));
        }
    }

    @Test
    void underAChangeOnlyAPartWithTheVariantCriterionAloneNeedsAPhysicalOperation() throws Exception {
        // the root, a Part with STATES and FEATURES, and a configured-reference Part with FEATURES only
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 1);
        // The Part gets a configuration-context path to the model and the configured-reference
        // interface with its effectivity kind set to 1.
        String part = s.object("Part", s.modelName + " Options");
        s.mql("add path $1 owner $2 element $3", "Configuration Context", part, s.model);
        s.mql("mod bus $1 add interface $2", part, "ConfiguredReference");
        s.mql("mod bus $1 $2 $3", part, "ConfiguredReference.V_RefEffectivityKind", "1");
        // The Blue Part hangs under the Part, so the list holds filterables under two different
        // parents.
        String blue = s.connect("EBOM", part, s.object("VPMReference", s.modelName + " Blue Part"));
        s.context.setCustomData("Change Id", s.changeAction);
        IConfigNavListOfFilterables list = s.list(blue, s.instances.get(0));
        AddImplementer add = new AddImplementer(s.context, list, true);
        // Called only for its effect on the implementer's tools; the returned operand is not used.
        workUnder(s, add);
        Map<String, IConfiguredEntity> parents = ((IConfigPrivateNavListOfFilterables) list).getParentsReferences(s.context);
        // The Part parent answers true and the root answers false.
        assertTrue((Boolean) call(add, "shouldPerformPhysicalOperationUnderChange", parents.get(part)));
        assertFalse((Boolean) call(add, "shouldPerformPhysicalOperationUnderChange", parents.get(s.root)));
    }

    @Test
    void deleteUnderAChangeCutsItsRangeAndAsksAPhysicalDeleteWhereNothingIsLeft() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 4);
        String a = s.instances.get(0), b = s.instances.get(1), c = s.instances.get(2), d = s.instances.get(3);
        // The change holds from V2 on; d has no effectivity.
        s.setEffectivities(a, eff(s, 1, 3, "Red"), b, eff(s, 2, 0, "Blue"), c, eff(s, 2, 0, null));
        s.context.setCustomData("Change Id", s.changeAction);
        assertTrue(refused(() -> operations().Delete(s.context, s.list(a, b, c, d))).contains("WORK_UNDER_CHANGE_CONFIGURED_DELETE"));

        IConfigNavListOfFilterables list = s.list(a, b, c, d);
        DeleteImplementer delete = new DeleteImplementer(s.context, list);
        IConfigOperand operand = workUnder(s, delete);
        Map<String, ExpressionCfgData> binaries = new HashMap<>();
        LWCServices.clearRecords();
        // The cut must come first, since it fills the binaries that save writes and the results
        // that the physical-op cleanup and the change log read.
        Map<String, ConfiguredOperationResult> results = CfgOperationMicroManager.cutOperation(s.context, operand, list, binaries);
        call(delete, "save", s.context, list, binaries);
        call(delete, "deleteEffsAndSMsBeforePhysicalOpOnInstances", list, new ConfiguredOperationGlobalResult("Delete", results));
        // The map gives the kind logged per instance: Update where an effectivity existed, and
        // Create for d, which had none.
        call(delete, "fillChangeLogInfo", list, Map.of(a, "Update", b, "Update", c, "Update", d, "Create"), results);

        // a, from V1 to V3, keeps V1; b, from V2 with Blue, and c, from V2, lie inside the
        // change's range and are sent to a physical delete; d keeps 1R 1B.
        assertEquals(Map.of(a, CONFIGURED, b, PHYSICAL, c, PHYSICAL, d, CONFIGURED), statuses(results));
        // The details passed with b's result contain "false", and those passed with c's result
        // contain "equal".
        assertTrue(results.get(b).details.get().contains("false"), results.get(b).details.get());
        assertTrue(results.get(c).details.get().contains("equal"), results.get(c).details.get());
        assertEquals("1R", on(s, a));
        assertEquals("1R 1B", on(s, d));
        assertEquals(List.of(s.changeAction), history(s, d));
        // the instances to delete physically lost their effectivity
        assertEquals("", compiledForm(s, b) + compiledForm(s, c));
        // per instance cut: its effectivity updated (d: created), the split (instance updated, left-over created), the left-over deleted
        assertEquals(List.of("MODIFY: Update", "SPLIT: Update Create", "MODIFY: Delete", "MODIFY: Create", "SPLIT: Update Create", "MODIFY: Delete"), userfacts(s));
        // the validity check that precedes the cut refuses a second operation of the change on an instance it removed
        ConfiguredOperationsTools tools = new ConfiguredOperationsTools();
        // A fresh tools object reads the same change from the context; the check accepts b but
        // refuses d.
        IConfigOperand again = tools.getWorkUnderOperand(s.context);
        tools.checkOperationValidityPCS(s.context, again, (IConfigPrivateNavListOfFilterables) s.list(b));
        assertTrue(assertThrows(ConfigInvalidOperationException.class, () -> tools.checkOperationValidityPCS(s.context, again,
                (IConfigPrivateNavListOfFilterables) s.list(d))).getMessage().contains("already removed this instance"));
    }

    @Test
    void physicalOperationsKeepEffectivitiesThatAreFrozen() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 3);
        String early = s.instances.get(0), late = s.instances.get(1), none = s.instances.get(2);
        s.setEffectivities(early, eff(s, 1, 1, "Red"), late, eff(s, 3, 0, null));
        String v1 = s.versions.get(0);
        // The binary for V1 alone, requested with the flag true, is stored as the model's frozen
        // model version binary.
        String frozenV1 = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(s.context, s.modelName, s.model, new HashSet<>(List.of(v1)), true)
                .get(v1);
        s.mql("mod bus $1 add interface $2", s.model, "CfgPreComputedInformation");
        s.mql("mod bus $1 $2 $3", s.model, "CfgPreComputedInformation.Frozen Model Version FCB", frozenV1);
        // an effectivity holding the frozen version V1 (no effectivity holds them all) cannot be altered physically
        for (String instance : List.of(early, none)) {
            // early holds V1, and none, with no effectivity, holds every version including V1, so
            // deleting either is refused.
            assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, assertThrows(CfgException.class, () -> operations().Delete(s.context, s.list(instance))).getCode());
        }
        // Adding the instance without an effectivity is refused for the same reason.
        assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, assertThrows(CfgException.class, () -> operations().Add(s.context, s.list(none))).getCode());
        assertEquals("1R", on(s, early));
        // an instance in a frozen configuration revision neither
        String revision = s.object("Configuration Revision", s.modelName + " CR");
        s.mql("modify bus $1 current $2", revision, "Frozen");
        // The frozen revision is connected to late's connection through torel, so late is the
        // impacted instance.
        s.mql("add connection $1 from $2 torel $3", "Configuration Revision Instance", revision, late);
        assertEquals(EnumCfgException.ErrorFrozenCfgRevImpacted, assertThrows(CfgException.class, () -> operations().Delete(s.context, s.list(late))).getCode());
        // late starts at V3, away from the frozen version, yet its effectivity is still kept.
        assertEquals("3R 3B", on(s, late));
    }

    @Test
    void deleteWithoutAChangeRemovesEffectivitiesAndStaticMappingsBeforeThePhysicalDelete() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 3);
        String a = s.instances.get(0), b = s.instances.get(1), kept = s.instances.get(2);
        s.setEffectivities(a, eff(s, 1, 3, "Red"), b, eff(s, 2, 0, "Blue"), kept, eff(s, 2, 0, null));
        String configuration = s.object("Product Configuration", s.modelName + " PC");
        // Gives a a static mapping to a product configuration, so the delete can be seen removing
        // it.
        s.mql("modify connection $1 add interface $2", a, "ConfigStaticMapping");
        s.mql("modify connection $1 $2 $3", a, "ConfigStaticMapping.ProductConfiguration", configuration);

        ConfiguredOperationGlobalResult result = operations().Delete(s.context, s.list(a, b));

        assertEquals("Delete", result.operationName);
        assertEquals(all(PHYSICAL, a, b), statuses(result.results));
        // Without a change the operand is empty, and the result's details say so.
        assertEquals("The operand is empty", result.results.get(a).details.get());
        assertEquals("", compiledForm(s, a) + compiledForm(s, b));
        assertFalse(StaticMappingServicesFactory.getStaticMappingServices().hasStaticMapping(s.context, a));
        assertEquals("2R 2B 3R 3B", on(s, kept));
        // Nothing is left under SPLIT in the transaction parameters.
        assertNull(s.context.getTransactionParams().getData(s.context, "SPLIT"));
    }

    @Test
    void evolveInstanceUnderAChangeKeepsTheRemainderAndGivesADuplicateTheRange() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String a = s.instances.get(0), b = s.instances.get(1);
        s.setEffectivities(a, eff(s, 1, 3, "Red"));
        // the licence is checked first, always with the evolution command, even for an empty list or without a change
        assertTrue(refused(() -> operations().EvolveInstance(s.context, new Hashtable<>(), s.list())).contains("WORK_UNDER_EVOLUTION_CONFIGURED_EVOLVE_INSTANCE"));
        s.context.setCustomData("Change Id", s.changeAction);
        assertTrue(refused(() -> operations().EvolveInstance(s.context, new Hashtable<>(), s.list(a, b))).contains("WORK_UNDER_EVOLUTION_CONFIGURED_EVOLVE_INSTANCE"));

        IConfigNavListOfFilterables list = s.list(a, b);
        IConfigPrivateNavListOfFilterables data = (IConfigPrivateNavListOfFilterables) list;
        EvolveInstanceImplementer evolve = new EvolveInstanceImplementer(s.context, list, new Hashtable<>());
        IConfigOperand operand = workUnder(s, evolve);
        Map<String, RelationshipWithSelect> logData = new HashMap<>();
        // The rows of the root's filterables are keyed by physicalid, for the duplication and log
        // steps that follow.
        for (Object row : (List<?>) call(evolve, "getAdditionalAttributes", s.context, data.getFilterablesByParentReference().get(s.root))) {
            logData.put(((RelationshipWithSelect) row).getSelectData("physicalid"), (RelationshipWithSelect) row);
        }
        @SuppressWarnings("unchecked")
        Map<String, ExpressionCfgData> originals = (Map<String, ExpressionCfgData>) call(evolve, "getOriginalExpressionsMap", data);
        Map<String, ExpressionCfgData> cut = new HashMap<>();
        LWCServices.clearRecords();
        Map<String, ConfiguredOperationResult> results = new HashMap<>(CfgOperationMicroManager.cutOperation(s.context, operand, list, cut));
        @SuppressWarnings("unchecked")
        Map<String, String> duplicates = (Map<String, String>) call(evolve, "duplicateInstancesAndLog", data, results, logData);
        IConfigNavListOfFilterables newList = (IConfigNavListOfFilterables) ConfigFilterablesFactory.getConfigFilterablesFactory(s.context)
                .createInternalListOfFilterablesForCfgRev(s.context, new ArrayList<>(duplicates.values()));
        copy(evolve, operand, newList, duplicates, originals, true);
        Map<String, ExpressionCfgData> added = new LinkedHashMap<>();
        // The duplicates get the change's range added: aa holds 2R 3R, and bb, whose original had
        // none, holds 2R 2B 3R 3B.
        Map<String, ConfiguredOperationResult> newResults = CfgOperationMicroManager.addOperation(s.context, operand, newList, added);
        // Each list is saved with its own binaries: the cut originals, then the duplicates.
        call(evolve, "save", s.context, data, cut);
        call(evolve, "save", s.context, newList, added);
        call(evolve, "performLogRecordings", newList, data, duplicates, logData, results);

        String aa = duplicates.get(a), bb = duplicates.get(b);
        assertEquals(all(CONFIGURED, a, b), statuses(results));
        assertEquals(all(CONFIGURED, aa, bb), statuses(newResults));
        assertEquals("1R", on(s, a));
        assertEquals("1R 1B", on(s, b));
        // Together a and aa cover a's former 1R 2R 3R, split at V2.
        assertEquals("2R 3R", on(s, aa));
        assertEquals("2R 2B 3R 3B", on(s, bb));
        // the duplicate is a sibling of the original: same parent, same child, same family
        for (String select : List.of("from.physicalid", "to.physicalid", "logicalid")) {
            assertEquals(s.mql("print connection $1 select $2 dump", a, select), s.mql("print connection $1 select $2 dump", aa, select));
        }
        List<String> logged = MdEventLogServices.getRecordedEvents().stream().filter(e -> List.of(a, aa).contains(e.getConnectionPid()))
                .map(e -> e.getKind() + " " + (a.equals(e.getConnectionPid()) ? "original" : "duplicate")).collect(Collectors.toList());
        // Only two events concern a or aa: the duplicate's create, then the original's update.
        assertEquals(List.of("create duplicate", "update original"), logged);
        // the duplicate's effectivity is created, the original's updated (a) or created (b had none), all stamped with the change
        assertEquals(List.of("MODIFY: Create", "MODIFY: Create", "MODIFY: Create", "MODIFY: Update"), userfacts(s).stream().sorted().collect(Collectors.toList()));
        // Every recorded user fact carries the change as its action id.
        assertTrue(LWCServices.getRecordedUserfacts().stream().flatMap(f -> f.getEvents().stream()).allMatch(e -> s.changeAction.equals(e.getActionId())));

        // without params the duplication runs the same: each original gets a new duplicate, created, and is updated
        int before = MdEventLogServices.getRecordedEvents().size();
        // A second implementer built with null params duplicates the same originals again, so new
        // ids are logged.
        Map<?, ?> again = (Map<?, ?>) call(new EvolveInstanceImplementer(s.context, list, null), "duplicateInstancesAndLog", data, results, logData);
        assertEquals(Set.of(a, b), again.keySet());
        List<MdEventLogServices.Event> events = MdEventLogServices.getRecordedEvents();
        assertEquals(Set.of("create " + again.get(a), "update " + a, "create " + again.get(b), "update " + b),
                events.subList(before, events.size()).stream().map(e -> e.getKind() + " " + e.getConnectionPid()).collect(Collectors.toSet()));
    }

    @Test
    void replaceUnderAChangeGivesTheOldInstanceTheRemainderAndTheNewOneTheRange() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 3);
        String a = s.instances.get(0), b = s.instances.get(1), c = s.instances.get(2);
        String na = newInstance(s, s.root, "NewA"), nb = newInstance(s, s.root, "NewB"), nc = newInstance(s, s.root, "NewC");
        Map<String, String> replacing = Map.of(a, na, b, nb, c, nc);
        s.setEffectivities(a, eff(s, 1, 3, "Red"), c, eff(s, 2, 0, null));
        s.context.setCustomData("Change Id", s.changeAction);
        // Both Replace signatures are refused under the change with the same command.
        assertTrue(refused(() -> operations().Replace(s.context, s.list(a, b, c), s.list(na, nb, nc), replacing, new Hashtable<>()))
                .contains("WORK_UNDER_CHANGE_CONFIGURED_REPLACE"));
        assertTrue(refused(() -> operations().Replace(s.context, s.list(a, b, c), new Hashtable<>())).contains("WORK_UNDER_CHANGE_CONFIGURED_REPLACE"));

        // executeReplace after the check: cut the originals, copy their effectivities onto the replacing instances, add there
        IConfigNavListOfFilterables list = s.list(a, b, c), newList = s.list(na, nb, nc);
        IConfigPrivateNavListOfFilterables data = (IConfigPrivateNavListOfFilterables) list, newData = (IConfigPrivateNavListOfFilterables) newList;
        ReplaceImplementer replace = new ReplaceImplementer(s.context, list, newList, replacing, new Hashtable<>());
        IConfigOperand operand = workUnder(s, replace);
        @SuppressWarnings("unchecked")
        Map<String, ExpressionCfgData> originals = (Map<String, ExpressionCfgData>) call(replace, "getOriginalExpressionsMap", data);
        Map<String, ExpressionCfgData> cut = new LinkedHashMap<>();
        LWCServices.clearRecords();
        Map<String, ConfiguredOperationResult> results = new HashMap<>(CfgOperationMicroManager.cutOperation(s.context, operand, list, cut));
        List<String> asIs = new ArrayList<>();
        replacing.forEach((original, replacement) -> {
            // An original the cut could not configure is deleted physically; its replacement is
            // taken out of the add and gets the original's expression as it is.
            if (results.get(original).instanceStatus != CONFIGURED) {
                asIs.add(replacement);
                newData.setInstanceToProcess(replacement, false);
            }
        });
        // The copy reads expressions captured before the cut, so each replacement starts from its
        // original's full effectivity.
        copy(replace, operand, newList, replacing, originals, true);
        Map<String, ExpressionCfgData> added = new LinkedHashMap<>();
        Map<String, ConfiguredOperationResult> newResults = CfgOperationMicroManager.addOperation(s.context, operand, newList, added);
        @SuppressWarnings("unchecked")
        Map<String, ExpressionCfgData> copiedAsIs = (Map<String, ExpressionCfgData>) call(replace, "getExprCfgDataMapForDuplicatesIfOriginalsNeedPhysicalOp", newData, asIs);
        // putIfAbsent keeps data the add produced for an instance over the unchanged copy.
        copiedAsIs.forEach(added::putIfAbsent);
        call(replace, "save", s.context, data, cut);
        call(replace, "save", s.context, newData, added);
        // a is logged as updated, and b as created because it had no effectivity.
        call(replace, "fillChangeLogInfo", data, Map.of(a, "Update", b, "Create"), results);
        // Removes the effectivity of each original that needs a physical operation, here c.
        call(replace, "deleteEffsAndSMsBeforePhysicalOpOnInstances", data, new ConfiguredOperationGlobalResult("Replace", results));

        assertEquals(Map.of(a, CONFIGURED, b, CONFIGURED, c, PHYSICAL), statuses(results));
        assertEquals(all(CONFIGURED, na, nb), statuses(newResults));
        assertEquals("1R", on(s, a));
        assertEquals("1R 1B", on(s, b));
        assertEquals("2R 3R", on(s, na));
        assertEquals("2R 2B 3R 3B", on(s, nb));
        // c equals the change's range: it is deleted physically and its replacement takes its effectivity unchanged
        assertEquals("", compiledForm(s, c));
        assertEquals("2R 2B 3R 3B", on(s, nc));
        // nc took c's effectivity unchanged, so no change entered its history.
        assertEquals(List.of(), history(s, nc));
        // per configured original: the split (original updated, replacement created), the replacement's effectivity created, the
        // original's updated (a) or created (b had none)
        assertEquals(List.of("SPLIT: Update Create", "MODIFY: Create", "MODIFY: Update", "SPLIT: Update Create", "MODIFY: Create", "MODIFY: Create"), userfacts(s));
    }

    @Test
    void replaceWithoutAChange() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String a = s.instances.get(0), b = s.instances.get(1), na = newInstance(s, s.root, "NewA"), nb = newInstance(s, s.root, "NewB");
        s.setEffectivities(a, eff(s, 1, 3, "Red"), b, eff(s, 2, 0, "Blue"));
        // with replacing instances the originals' effectivities are copied: the copy reads the used criteria, a licensed service
        assertTrue(refused(() -> operations().Replace(s.context, s.list(a, b), s.list(na, nb), Map.of(a, na, b, nb), new Hashtable<>()))
                .contains("GET_USED_CRITERIA"));
        assertEquals("1R 2R 3R", on(s, a));
        assertEquals("", compiledForm(s, na));
        // replace by evolution: a physical operation, the effectivities are removed first
        ConfiguredOperationGlobalResult result = operations().Replace(s.context, s.list(a, b), new Hashtable<>());
        assertEquals("Replace", result.operationName);
        assertEquals(all(PHYSICAL, a, b), statuses(result.results));
        assertEquals("", compiledForm(s, a) + compiledForm(s, b));
    }

    @Test
    void reparentReAddsTheEffectivitiesUnderTheNewParent() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String a = s.instances.get(0), b = s.instances.get(1);
        String newParent = s.object("VPMReference", s.modelName + " Root2");
        // The new parent gets the model attached and STATES and FEATURES enabled, so the pasted
        // instances can hold effectivities.
        IConfiguredEntity parent = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, newParent);
        parent.attachModels(s.context, List.of(s.model));
        parent.enableCriterias(s.context, List.of(Criteria.STATES, Criteria.FEATURES));
        String na = newInstance(s, newParent, "NewA"), nb = newInstance(s, newParent, "NewB");
        Map<String, String> pasted = Map.of(a, na, b, nb);
        s.setEffectivities(a, eff(s, 1, 3, "Red"), b, eff(s, 0, 1, "Blue"));

        // copy and paste without a change: a physical operation, reported under the originals, nothing written
        ConfiguredOperationGlobalResult copied = operations().Reparent(s.context, s.list(a, b), s.list(na, nb), pasted, true);
        assertEquals("Reparent", copied.operationName);
        assertEquals(all(PHYSICAL, a, b), statuses(copied.results));
        // Each original's result names the pasted instance that was created for it.
        assertEquals(na, copied.results.get(a).newInstanceCreatedResult.get().instancePID);
        assertEquals("", compiledForm(s, na) + compiledForm(s, nb));
        // cut and paste copies the effectivities: the copy reads the used criteria, a licensed service
        assertTrue(refused(() -> operations().Reparent(s.context, s.list(a, b), s.list(na, nb), pasted, false)).contains("GET_USED_CRITERIA"));
        s.context.setCustomData("Change Id", s.changeAction);
        // Setting the change switches the refused command from the used-criteria read to the
        // cut-or-paste command.
        assertTrue(refused(() -> operations().Reparent(s.context, s.list(a, b), s.list(na, nb), pasted, false)).contains("WORK_UNDER_CHANGE_CONFIGURED_CUT_OR_PASTE"));

        // cut and paste under the change after the check: the copied effectivities are added to under the new parent
        IConfigNavListOfFilterables list = s.list(a, b), newList = s.list(na, nb);
        ReparentImplementer reparent = new ReparentImplementer(s.context, list, newList, pasted, false);
        IConfigOperand operand = workUnder(s, reparent);
        @SuppressWarnings("unchecked")
        Map<String, ExpressionCfgData> originals = (Map<String, ExpressionCfgData>) call(reparent, "getOriginalExpressionsMap", list);
        copy(reparent, operand, newList, pasted, originals, true);
        Map<String, ExpressionCfgData> added = new LinkedHashMap<>();
        Map<String, ConfiguredOperationResult> results = CfgOperationMicroManager.addOperation(s.context, operand, newList, added);
        // The pasted list is saved through a new AddImplementer built on it.
        call(new AddImplementer(s.context, newList, true), "save", s.context, newList, added);

        // nb's copy, up to V1 with Blue, has nothing left from V2 on, so it needs a physical
        // operation and no form is stored.
        assertEquals(Map.of(na, CONFIGURED, nb, PHYSICAL), statuses(results));
        assertEquals("2R 3R", on(s, na));
        assertEquals("", compiledForm(s, nb));
        // The original keeps its effectivity, since only the pasted instances were saved.
        assertEquals("1R 2R 3R", on(s, a));
        assertEquals(List.of(s.changeAction), history(s, na));
    }

    @Test
    void extendWidensTheEvolutionOfTheEffectivitiesWithTheChange() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 3);
        String a = s.instances.get(0), b = s.instances.get(1), c = s.instances.get(2);
        // b carries only the Blue option, with no evolution range.
        s.setEffectivities(a, eff(s, 1, 1, "Red"), b, s.effectivity(s.option("Blue")), c, eff(s, 1, 1, null));
        // the licence is checked first, always with the evolution command, even for an empty list or without a change
        assertTrue(refused(() -> operations().Extend(s.context, s.list(), CfgExtendType.Cfg_Extend)).contains("WORK_UNDER_EVOLUTION_CONFIGURED_EXTEND"));
        s.context.setCustomData("Change Id", s.changeAction);
        assertTrue(refused(() -> operations().Extend(s.context, s.list(a, b), CfgExtendType.Cfg_Extend)).contains("WORK_UNDER_EVOLUTION_CONFIGURED_EXTEND"));

        IConfigNavListOfFilterables list = s.list(a, b);
        ExtendImplementer extend = new ExtendImplementer(s.context, list, CfgExtendType.Cfg_Extend);
        IConfigOperand operand = workUnder(s, extend);
        Map<String, ExpressionCfgData> binaries = new HashMap<>();
        LWCServices.clearRecords();
        Map<String, ConfiguredOperationResult> results = CfgOperationMicroManager.extendOperation(s.context, operand, CfgExtendType.Cfg_Extend, list, binaries);
        // Here the change log is filled before the save, in the order the test replays.
        call(extend, "fillChangeLogInfo", list);
        call(extend, "save", s.context, list, binaries);
        assertEquals(all(CONFIGURED, a, b), statuses(results));
        // a's V1-only range is widened to every version; b, having no range, already held every
        // version of Blue.
        assertEquals("1R 2R 3R", on(s, a));
        assertEquals("1B 2B 3B", on(s, b));
        // Each extended instance logs one user fact whose details are the CFGEXTEND operation.
        assertEquals(List.of("{\"Operation\":\"CFGEXTEND\"}", "{\"Operation\":\"CFGEXTEND\"}"),
                LWCServices.getRecordedUserfacts().stream().map(LWCServices.Userfact::getDetails).collect(Collectors.toList()));

        // baseline: the change must select one single model version
        assertEquals("The XML to use for Extend Baseline does not have a Model Version with a single selection.", assertThrows(ConfigInvalidOperationException.class,
                () -> CfgOperationMicroManager.extendOperation(s.context, operand, CfgExtendType.Cfg_Baseline, s.list(c), new HashMap<>())).getMessage());
        // A new change that selects V3 alone becomes the work-under.
        s.context.setCustomData("Change Id", s.changeAction(s.version(3)));
        IConfigNavListOfFilterables baseline = s.list(c);
        ExtendImplementer extendBaseline = new ExtendImplementer(s.context, baseline, CfgExtendType.Cfg_Baseline);
        Map<String, ExpressionCfgData> extended = new HashMap<>();
        CfgOperationMicroManager.extendOperation(s.context, workUnder(s, extendBaseline), CfgExtendType.Cfg_Baseline, baseline, extended);
        call(extendBaseline, "save", s.context, baseline, extended);
        // Baseline adds V3 to c's V1, and V2 stays out: 1R 1B 3R 3B.
        assertEquals("1R 1B 3R 3B", on(s, c));
    }

    @Test
    void cutRulesWithoutAndWithAChange() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String early = s.instances.get(0), blue = s.instances.get(1);
        s.setEffectivities(early, eff(s, 1, 1, "Red"), blue, eff(s, 1, 0, "Blue"));
        // under an authoring context (no change operand) a cut outside its range is refused
        String authoring = s.object("Authoring Context", s.modelName + " AC", "Applicability Expression", eff(s, 2, 0, null));
        s.context.setCustomData("AuthoringContextID", authoring);
        assertTrue(refused(() -> operations().Delete(s.context, s.list(early))).contains("WORK_UNDER_EVOLUTION_CONFIGURED_DELETE"));
        DeleteImplementer delete = new DeleteImplementer(s.context, s.list(early));
        IConfigOperand operand = workUnder(s, delete);
        // early holds V1 only, so it has no intersection with the authoring context's range and
        // the cut is refused.
        assertTrue(assertThrows(ConfigInvalidOperationException.class, () -> CfgOperationMicroManager.cutOperation(s.context, operand, s.list(early), new HashMap<>()))
                .getMessage().startsWith("There is no intersection"));
        // inside it the cut applies
        Map<String, ExpressionCfgData> binaries = new HashMap<>();
        IConfigNavListOfFilterables blueList = s.list(blue);
        assertEquals(all(CONFIGURED, blue), statuses(CfgOperationMicroManager.cutOperation(s.context, operand, blueList, binaries)));
        call(delete, "save", s.context, blueList, binaries);
        // blue, from V1 on with Blue, keeps only 1B after the cut.
        assertEquals("1B", on(s, blue));
        // An empty list gives an empty result and no exception.
        assertEquals(Map.of(), statuses(CfgOperationMicroManager.cutOperation(s.context, operand, s.list(), new HashMap<>())));
        // both a change and an authoring context: refused before anything else
        s.context.setCustomData("Change Id", s.changeAction);
        // With both a change and an authoring context set, Add fails before the licence is asked.
        assertEquals("Both Change and Expression are set to work under with",
                assertThrows(ConfigInvalidOperationException.class, () -> operations().Add(s.context, s.list(early))).getMessage());
        s.context.removeCustomData("AuthoringContextID");
        // under a change, an effectivity outside its range is still cut (it stays as it was)
        Map<String, ExpressionCfgData> unchanged = new HashMap<>();
        IConfigNavListOfFilterables earlyList = s.list(early);
        DeleteImplementer underChange = new DeleteImplementer(s.context, earlyList);
        // Under a change, early lies outside the range, is still reported CONFIGURED, and its
        // coverage stays 1R.
        assertEquals(all(CONFIGURED, early), statuses(CfgOperationMicroManager.cutOperation(s.context, workUnder(s, underChange), earlyList, unchanged)));
        call(underChange, "save", s.context, earlyList, unchanged);
        assertEquals("1R", on(s, early));
        // Even though nothing was cut, the change is recorded in early's history.
        assertEquals(List.of(s.changeAction), history(s, early));
    }

    @Test
    void harmlessMistakesGiveEmptyResults() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String a = s.instances.get(0), b = s.instances.get(1);
        String unknown = "0123456789ABCDEF0123456789ABCDEF";
        s.setEffectivities(a, eff(s, 1, 3, "Red"));
        IConfiguredOperationsServices operations = operations();
        // Empty lists and a list holding only an unknown id give empty results, and the operation
        // name is still set.
        assertEquals("Add", operations.Add(s.context, s.list()).operationName);
        assertEquals(Map.of(), operations.Add(s.context, s.list()).results);
        assertEquals(Map.of(), operations.Delete(s.context, s.list()).results);
        assertEquals(Map.of(), operations.Delete(s.context, s.list(unknown)).results);
        assertEquals(Map.of(), operations.Replace(s.context, s.list(), new Hashtable<>()).results);
        assertEquals(Map.of(), operations.Reparent(s.context, s.list(), s.list(), Map.of(), false).results);
        // a substitution map with one entry fewer than the lists: an empty result, nothing written
        String na = newInstance(s, s.root, "NewA"), nb = newInstance(s, s.root, "NewB");
        // With a substitution map one entry short of the lists, the result is empty.
        assertEquals(Map.of(), operations.Reparent(s.context, s.list(a, b), s.list(na, nb), Map.of(a, na), false).results);
        // the same under a change: the empty list is answered before the licence is asked
        s.context.setCustomData("Change Id", s.changeAction);
        assertEquals(Map.of(), operations.Add(s.context, s.list(), true).results);
        assertEquals(Map.of(), operations.Delete(s.context, s.list(unknown)).results);
        // None of these calls touched a's effectivity.
        assertEquals("1R 2R 3R", on(s, a));
        // an id that is not a change action
        s.context.setCustomData("Change Id", a);
        // The connection id found under Change Id is rejected as no action to work under.
        assertEquals("Unable to retrieve Action to work under with",
                assertThrows(ConfigInvalidOperationException.class, () -> operations.Delete(s.context, s.list(a))).getMessage());
    }

    @Test
    void deprecatedConnectionEvolveAlwaysThrows() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 1);
        // Even with a real connection of the structure, the call throws before any operation runs.
        Exception refused = assertThrows(Exception.class, () -> ConfigOperationsServicesFactory.getConnectionConfiguredOperationsServices()
                .EvolveInstance(s.context, s.list(s.instances.get(0)).getNavBusConnections(s.context).get(0), new Hashtable<>()));
        assertEquals("API deprecated. Do not use this API but use the one in: IConfiguredOperationsServices", refused.getMessage());
    }
}
