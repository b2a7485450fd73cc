/*
 * Tests the change-operand update service in three areas: moving a change action's realized
 * contributions onto another change, listing the instances where two changes share a stack, and
 * rejecting a change from instance histories. The static helpers build the state. operate and
 * addUnified apply a configured operation on classic or unified storage and save it, while
 * history, effectivity, photoAttribute and impacted read back the stored operation stacks, the XML
 * effectivity, revision photo attributes and a change's impacted filterables. The transfer service
 * keeps state between calls: checkApplicabilitiesCompatibility, then
 * buildInstancesFamiliesInformation, then updateChangeOperands must run in that order, and one
 * test asserts that a new pair restarts the chain. Each test builds its own ConfigTestStructure.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.*;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEOperationMicroManager;
import com.calnera.apps.effectivity.operations.CfgOperationMicroManager;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices.CfgExtendType;
import com.calnera.apps.interfaces.IDuplicationServiceForConfiguredOperations;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices.InstanceInfo;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * Transfer of realized changes, instances eligible for stacking, rejection of a change action.
 * The change histories are built through the part of the configured operations after the licence check.
 */
public class UpdateChangeOperandExpressionServicesImplTest {

    /** A change action of the structure applicable from model version n on. */
    public static String changeFrom(ConfigTestStructure s, int n) throws Exception {
        // The range is built from the structure's model name plus " V" and n. For n = 3 the
        // FromName is modelName + " V3", the text that later assertions search for in
        // effectivities and photos.
        return s.changeAction("<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V" + n + "\"/>");
    }

    public static IConfigOperand operand(ConfigTestStructure s, String changeAction) throws Exception {
        // Loads the change action by its identifier and casts it to IConfigOperand, so the same
        // object can go both to the operation managers and to the service under test.
        return (IConfigOperand) ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(s.context, changeAction);
    }

    /** A configured add (true) or cut (false) of the change action on classic storage, saved as the implementers save it. */
    public static void operate(ConfigTestStructure s, boolean add, String changeAction, String... instances) throws Exception {
        IConfigNavListOfFilterables list = s.list(instances);
        // The add or cut fills this map, and saveExpressions below writes its contents. The
        // read-back helpers only see the operation's result because of that save.
        Map<String, ExpressionCfgData> binaries = new LinkedHashMap<>();
        if (add) {
            CfgOperationMicroManager.addOperation(s.context, operand(s, changeAction), list, binaries);
        } else {
            CfgOperationMicroManager.cutOperation(s.context, operand(s, changeAction), list, binaries);
        }
        // The private list interface exposes the instance groups and parent references that the
        // save constructor takes as separate arguments.
        IConfigPrivateNavListOfFilterables data = (IConfigPrivateNavListOfFilterables) list;
        new ConfigNavSaveListOfFilterables(s.context, data.getListOfIRPCInstances(), data.getListOfIRPCInstWithEffectivity(), data.getListOfERInstances(),
                data.getParentsReferences(s.context), false).saveExpressions(binaries);
    }

    /** A configured add of the change action on unified storage, saved as the unified implementers save it. */
    static void addUnified(ConfigTestStructure s, String changeAction, String... instances) throws Exception {
        // The unified list is derived from the classic list over the same instances, then cast to
        // reach readData, getInstanceData and saveEffectivities.
        IConfigPrivateNavUEListOfFilterables list = (IConfigPrivateNavUEListOfFilterables) s.list(instances).getUEListOfFilterables(s.context);
        // Data for both domains is read before the add runs, since the operation works on the
        // list's loaded instance data.
        list.readData(s.context, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);
        // Every loaded instance is flagged as to be processed before the add is called.
        list.getInstanceData().values().forEach(data -> data.setToBeProcessed(true));
        Map<String, EffectivityCfgData> effectivities = new HashMap<>();
        // The add fills both the effectivities map and these criteria, and both are handed
        // together to saveEffectivities.
        ConfigPartialLoaderUnifiedEffCriteriaMap criteria = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        new ConfigUEOperationMicroManager().addOperation(s.context, operand(s, changeAction), list, effectivities, criteria);
        list.saveEffectivities(s.context, effectivities, criteria);
    }

    /** The change actions of the stored history of an instance, in order. */
    public static List<String> history(ConfigTestStructure s, String instance) throws Exception {
        List<String> changes = new ArrayList<>();
        // getOperationStack returns a list of stacks, and both loops flatten them in order. Two
        // stacks [A] and [B] give [A, B], so callers comparing histories cannot see where one
        // stack ends.
        for (List<IConfigOperand> stack : s.list(instance).getFilterable(instance).getOperationStack(s.context)) {
            for (IConfigOperand operand : stack) changes.add(operand.getPhysicalid(s.context));
        }
        return changes;
    }

    /** The stored effectivity of an instance (XML, "" when none). */
    public static String effectivity(ConfigTestStructure s, String instance) throws Exception {
        // Reads the current config-change expressions as XML through a list built from the
        // instance's navigation connections. getOrDefault with List.of("") makes an instance with
        // no entry read as "", and get(0) keeps only the first expression.
        return ConfigFilterablesFactory.getConfigFilterablesFactory(s.context).createCVListOfFilterables(s.context, s.list(instance).getNavBusConnections(s.context))
                .getExpressions(s.context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false,
                        new HashMap<>()).getOrDefault(instance, List.of("")).get(0);
    }

    /** A configuration revision realizing the change action, with a photo of the instance; returns the photo connection. */
    public static String photo(ConfigTestStructure s, String changeAction, String instance, boolean frozen) throws Exception {
        // System.nanoTime makes each revision name distinct, which matters because one test calls
        // photo twice for the same change and instance.
        String revision = s.object("Configuration Revision", s.modelName + " CR" + System.nanoTime());
        // A frozen revision is made by setting its current state directly. The transfer test
        // relies on this to check that frozen photos are left alone.
        if (frozen) s.mql("modify bus $1 current $2", revision, "Frozen");
        // This link is what makes the revision realize the change action.
        s.connect("Configuration Revision Change", revision, changeAction);
        // The photo is a connection from the revision to the instance relationship (torel), and
        // its physicalid is returned through select and dump.
        return s.mql("add connection $1 from $2 torel $3 select physicalid dump", "Configuration Revision Instance", revision, instance);
    }

    public static String photoAttribute(ConfigTestStructure s, String photo, String attribute) throws Exception {
        // The attribute name gets the "ConfigurationRevision." prefix, so "CompiledForm" reads
        // attribute[ConfigurationRevision.CompiledForm].
        return s.mql("print connection $1 select $2 dump", photo, "attribute[ConfigurationRevision." + attribute + "]");
    }

    static List<String> impacted(ConfigTestStructure s, String changeAction) throws Exception {
        return ((IApplicabilityExpression) operand(s, changeAction).getExpression(s.context)).getImpactedFilterables(s.context, true);
    }

    static IUpdateChangeOperandExpressionServices services() {
        // Each test keeps the returned object across its steps, because the transfer steps check
        // what earlier calls on it recorded.
        return ConfigOperationsServicesFactory.getUpdateChangeOperandExpressionServices();
    }

    @Test
    void transferRealizedChangesRenamesTheChangeInTheFamiliesAndTheirRevisionPhotos() throws Exception {
        // Three instances of type VPMInstance. The boolean is false here and true in the tests
        // that apply changes through addUnified.
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 3);
        // source is the structure's own change action, target applies from V3 and other from V1.
        // The V3 text of target shows up later in recomputed effectivities.
        String source = s.changeAction, target = changeFrom(s, 3), other = changeFrom(s, 1);
        String first = s.instances.get(0), second = s.instances.get(1), untouched = s.instances.get(2);
        INavBusConnection firstConnection = s.list(first).getNavBusConnections(s.context).get(0);
        // The duplication service is resolved through the modeler implementation for the first
        // instance's connection.
        IDuplicationServiceForConfiguredOperations duplication = (IDuplicationServiceForConfiguredOperations) ModelerImplProviderForCfgOperations
                .getIModelerImplAccessForConfig(s.context, Set.of(firstConnection))
                .getModelerImplementation(s.context, firstConnection, IDuplicationServiceForConfiguredOperations.class);
        // The copy of the first instance is keyed by its connection in the result map. Its
        // physicalid becomes the sibling expected in the first instance's family.
        String sibling = duplication.duplicateInstanceList(s.context, Set.of(firstConnection), new Hashtable<>()).get(firstConnection).getOxid().getPhysicalid();
        // source is added to both the first instance and its sibling, so both histories hold it
        // before the transfer.
        operate(s, true, source, first, sibling);
        operate(s, true, other, second, untouched);
        // After this call the second instance's history is [other, source] while untouched holds
        // only other. This lets the transfer be checked in a non-first position.
        operate(s, true, source, second);
        // Both photos picture the first instance, but only the in-work one may be updated by the
        // transfer.
        String inWork = photo(s, source, first, false), frozen = photo(s, source, first, true);
        // The second photo hangs from the same revision as inWork, found through inWork's
        // from.physicalid. So it belongs to a revision that realizes source.
        String secondPhoto = s.mql("add connection $1 from $2 torel $3 select physicalid dump", "Configuration Revision Instance",
                s.mql("print connection $1 select $2 dump", inWork, "from.physicalid"), second);

        IUpdateChangeOperandExpressionServices services = services();
        services.checkApplicabilitiesCompatibility(s.context, operand(s, source), operand(s, target));
        Map<String, List<InstanceInfo>> families = services.buildInstancesFamiliesInformation(s.context, List.of(first, second, untouched));
        services.updateChangeOperands(s.context);

        // The sibling created by duplication is reported in the first instance's family even
        // though only the first instance was passed in.
        assertEquals(Set.of(first, sibling), families.get(first).stream().map(InstanceInfo::getInstancePID).collect(java.util.stream.Collectors.toSet()));
        assertTrue(families.get(first).stream().allMatch(InstanceInfo::isToUpdate));
        // untouched never carried source, so its single family entry is not marked for update.
        assertFalse(families.get(untouched).get(0).isToUpdate());
        assertEquals(List.of(target), history(s, first));
        assertEquals(List.of(target), history(s, sibling));
        // source is replaced by target in its position: [other, source] becomes [other, target].
        assertEquals(List.of(other, target), history(s, second));
        assertEquals(List.of(other), history(s, untouched));
        // the binaries are recomputed with the target's applicability, the dependencies name the target
        assertTrue(effectivity(s, first).contains(s.modelName + " V3"), effectivity(s, first));
        // The dependencies moved: target now lists all three instances that carried source, and
        // source lists none.
        assertTrue(impacted(s, target).containsAll(List.of(first, sibling, second)));
        assertTrue(impacted(s, source).isEmpty());
        // early completion: the in-work revision realizing the source now shows the target's contribution; the frozen one is kept
        assertTrue(photoAttribute(s, inWork, "EvolutionExpression").contains(s.modelName + " V3"));
        assertTrue(photoAttribute(s, inWork, "CompiledForm").contains(target));
        // The frozen photo's CompiledForm stays empty, while the in-work one was filled with the
        // target.
        assertEquals("", photoAttribute(s, frozen, "CompiledForm"));
        // and keeps it when its photos are recomputed later
        services.rejectCAForInstances(s.context, other, Set.of(second));
        assertTrue(photoAttribute(s, secondPhoto, "CompiledForm").contains(target));
    }

    @Test
    void transferRealizedChangesOnSecondSchemaInstances() throws Exception {
        // Two instances of type EBOM. The first gets source and the second gets target directly,
        // so after the transfer target must impact both.
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 2);
        String target = changeFrom(s, 3);
        operate(s, true, s.changeAction, s.instances.get(0));
        operate(s, true, target, s.instances.get(1));
        IUpdateChangeOperandExpressionServices services = services();
        services.checkApplicabilitiesCompatibility(s.context, operand(s, s.changeAction), operand(s, target));
        services.buildInstancesFamiliesInformation(s.context, List.of(s.instances.get(0)));
        services.updateChangeOperands(s.context);

        assertEquals(List.of(target), history(s, s.instances.get(0)));
        assertTrue(effectivity(s, s.instances.get(0)).contains(s.modelName + " V3"));
        assertEquals(Set.copyOf(s.instances), Set.copyOf(impacted(s, target)));
        assertTrue(impacted(s, s.changeAction).isEmpty());
    }

    @Test
    void transferStepsMustRunInOrderOnDistinctChanges() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 1);
        IConfigOperand source = operand(s, s.changeAction), target = operand(s, changeFrom(s, 3));
        IUpdateChangeOperandExpressionServices services = services();
        // Calling build before check fails with the exact message asserted here, as does calling
        // update before build.
        assertEquals("apply checkApplicabilitiesCompatibility before",
                assertThrows(Exception.class, () -> services.buildInstancesFamiliesInformation(s.context, s.instances)).getMessage());
        assertEquals("apply buildInstancesFamiliesInformation before", assertThrows(Exception.class, () -> services.updateChangeOperands(s.context)).getMessage());
        // A pair whose source and target are the same change, or whose target is null, is refused
        // with "Wrong Entries".
        assertEquals("Wrong Entries", assertThrows(Exception.class, () -> services.checkApplicabilitiesCompatibility(s.context, source, operand(s, s.changeAction)))
                .getMessage());
        assertEquals("Wrong Entries", assertThrows(Exception.class, () -> services.checkApplicabilitiesCompatibility(s.context, source, null)).getMessage());
        services.checkApplicabilitiesCompatibility(s.context, source, target);
        services.buildInstancesFamiliesInformation(s.context, s.instances);
        // a new pair asks for a new build
        services.checkApplicabilitiesCompatibility(s.context, target, source);
        assertThrows(Exception.class, () -> services.updateChangeOperands(s.context));
    }

    @Test
    void aChangeActionThatTouchesNoneOfTheInstancesChangesNothing() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        // stranger is never applied to any instance, so the transfer and reject calls below have
        // nothing to act on.
        String stranger = changeFrom(s, 1), target = changeFrom(s, 3);
        operate(s, true, s.changeAction, s.instances.get(0));
        // The first instance's effectivity is captured so the test can prove it is left
        // byte-for-byte unchanged.
        String before = effectivity(s, s.instances.get(0));

        IUpdateChangeOperandExpressionServices services = services();
        services.checkApplicabilitiesCompatibility(s.context, operand(s, stranger), operand(s, target));
        Map<String, List<InstanceInfo>> families = services.buildInstancesFamiliesInformation(s.context, s.instances);
        services.updateChangeOperands(s.context);
        // Rejecting a change that no instance carries completes without error on both instances.
        services.rejectCAForInstances(s.context, stranger, new HashSet<>(s.instances));

        assertTrue(families.values().stream().flatMap(List::stream).noneMatch(InstanceInfo::isToUpdate));
        assertTrue(services.getImpactedInstancesForStacking(s.context, operand(s, stranger), operand(s, s.changeAction)).isEmpty());
        assertEquals(List.of(s.changeAction), history(s, s.instances.get(0)));
        assertEquals(before, effectivity(s, s.instances.get(0)));
        // The second instance never had an operation, so its effectivity reads as the "" default
        // of the effectivity helper.
        assertEquals("", effectivity(s, s.instances.get(1)));
    }

    @Test
    void stackingKeepsTheInstancesWhoseSingleStackHoldsBothChanges() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 4);
        String other = changeFrom(s, 1), added = s.instances.get(1), cut = s.instances.get(2), extended = s.instances.get(3);
        // Instance 0 gets only source, so it lacks other and must not be listed for stacking.
        operate(s, true, s.changeAction, s.instances.get(0));
        // added, cut and extended all start with other. The next steps add source to added, cut it
        // from cut and extend it on extended.
        operate(s, true, other, added, cut, extended);
        operate(s, true, s.changeAction, added);
        operate(s, false, s.changeAction, cut);
        // an extend opens a second stack: the instance is not handled (the error is swallowed)
        IConfigNavListOfFilterables list = s.list(extended);
        Map<String, ExpressionCfgData> binaries = new LinkedHashMap<>();
        // The extend is saved the same way the operate helper saves its binaries.
        CfgOperationMicroManager.extendOperation(s.context, operand(s, s.changeAction), CfgExtendType.Cfg_Extend, list, binaries);
        IConfigPrivateNavListOfFilterables data = (IConfigPrivateNavListOfFilterables) list;
        new ConfigNavSaveListOfFilterables(s.context, data.getListOfIRPCInstances(), data.getListOfIRPCInstWithEffectivity(), data.getListOfERInstances(),
                data.getParentsReferences(s.context), false).saveExpressions(binaries);

        Map<String, InstanceInfo> stacking = new HashMap<>();
        // Results are keyed by instance physicalid so the assertions below can pick each
        // instance's info by name.
        services().getImpactedInstancesForStacking(s.context, operand(s, s.changeAction), operand(s, other)).forEach(info -> stacking.put(info.getInstancePID(), info));

        // Only the two instances whose single stack holds both changes are returned. Instance 0
        // lacks other, and extended has two stacks.
        assertEquals(Set.of(added, cut), stacking.keySet());
        List<String> operands = new ArrayList<>();
        // The first stack of added lists its operands in the order they were applied: other, then
        // source.
        for (IConfigOperand operand : stacking.get(added).getOperands().get(0)) operands.add(operand.getPhysicalid(s.context));
        assertEquals(List.of(other, s.changeAction), operands);
        // the status tells the constraining operations from the cutting ones
        assertEquals(List.of(List.of(true, true)), stacking.get(added).getOperandsStatus());
        // One boolean per operand in each stack. cut's second entry is false because source was
        // cut there, while added shows true for both adds.
        assertEquals(List.of(List.of(true, false)), stacking.get(cut).getOperandsStatus());
    }

    @Test
    void stackingOnUnifiedEffectivities() throws Exception {
        // Unified storage with two instances. Instance 1 gets other then source, and instance 0
        // gets only source.
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", true, 2);
        String other = changeFrom(s, 1);
        addUnified(s, s.changeAction, s.instances.get(0));
        addUnified(s, other, s.instances.get(1));
        addUnified(s, s.changeAction, s.instances.get(1));

        // The pair is passed here as (other, changeAction), the reverse of the order used in the
        // classic stacking test.
        List<InstanceInfo> stacking = services().getImpactedInstancesForStacking(s.context, operand(s, other), operand(s, s.changeAction));

        assertEquals(List.of(s.instances.get(1)), stacking.stream().map(InstanceInfo::getInstancePID).toList());
        // The one stack of instance 1 holds both applied changes, so its size is 2.
        assertEquals(2, stacking.get(0).getOperands().get(0).size());
    }

    @Test
    void rejectRemovesTheChangeFromTheHistoriesAndTheRevisionPhotos() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String other = changeFrom(s, 1);
        operate(s, true, other, s.instances.get(0), s.instances.get(1));
        // After this call instance 0's history is [other, source] and instance 1's is [other].
        operate(s, true, s.changeAction, s.instances.get(0));
        String inWork = photo(s, s.changeAction, s.instances.get(0), false);
        // The revision behind inWork is also linked to other, so it realizes both changes and its
        // photo must be recomputed rather than emptied.
        s.connect("Configuration Revision Change", s.mql("print connection $1 select $2 dump", inWork, "from.physicalid"), other);
        // Instance 1 never carried source, so its effectivity must come through the reject
        // unchanged.
        String untouched = effectivity(s, s.instances.get(1));

        services().rejectCAForInstances(s.context, s.changeAction, new HashSet<>(s.instances));

        assertEquals(List.of(other), history(s, s.instances.get(0)));
        // The trailing quote pins the match to a FromName ending in " V1". The remaining history
        // must give exactly other's range, and a name such as " V10" would not match.
        assertTrue(effectivity(s, s.instances.get(0)).contains(s.modelName + " V1\""), effectivity(s, s.instances.get(0)));
        assertEquals(untouched, effectivity(s, s.instances.get(1)));
        assertTrue(impacted(s, s.changeAction).isEmpty());
        // the photo of the revision realizing both changes is recomputed from the history left
        assertTrue(photoAttribute(s, inWork, "EvolutionExpression").contains(s.modelName + " V1\""));
        assertFalse(photoAttribute(s, inWork, "CompiledForm").contains(s.changeAction));
        // An empty instance set is refused with the ErrorInputParameter code rather than treated
        // as nothing to do.
        CfgException empty = assertThrows(CfgException.class, () -> services().rejectCAForInstances(s.context, s.changeAction, Set.of()));
        assertEquals(EnumCfgException.ErrorInputParameter, empty.getCode());
    }

    @Test
    void rejectOnUnifiedEffectivities() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", true, 1);
        String instance = s.instances.get(0), other = changeFrom(s, 1);
        addUnified(s, other, instance);
        addUnified(s, s.changeAction, instance);

        // a failed dictionary load is reported, not taken for a rejected change
        String before = s.mql("print connection $1 select $2 dump", instance, "attribute[UnifiedEffectivity.EffImpactingCriteria]");
        // other's applicability is saved here so it can be written back after the broken value has
        // been tested.
        String applicability = s.mql("print bus $1 select $2 dump", other, "attribute[Applicability Expression]");
        s.mql("mod bus $1 $2 $3", other, "Applicability Expression", "<broken");
        // Only other's expression is corrupted, yet rejecting source fails with
        // ErrorLoadDictionary, since the remaining history cannot be loaded.
        CfgException e = assertThrows(CfgException.class, () -> services().rejectCAForInstances(s.context, s.changeAction, Set.of(instance)));
        assertEquals(EnumCfgException.ErrorLoadDictionary, e.getCode());
        assertEquals(before, s.mql("print connection $1 select $2 dump", instance, "attribute[UnifiedEffectivity.EffImpactingCriteria]"));
        // This check shows source really was listed before the failed call, so the equality above
        // shows the failure removed nothing.
        assertTrue(before.contains(s.changeAction), before);
        s.mql("mod bus $1 $2 $3", other, "Applicability Expression", applicability);

        // With other's applicability restored, the same reject now succeeds.
        services().rejectCAForInstances(s.context, s.changeAction, Set.of(instance));

        String impacting = s.mql("print connection $1 select $2 dump", instance, "attribute[UnifiedEffectivity.EffImpactingCriteria]");
        // After the reject the attribute still names other but no longer names source.
        assertTrue(impacting.contains(other) && !impacting.contains(s.changeAction), impacting);
        // With source gone from the instance, no instance holds both changes, so the stacking list
        // is empty.
        assertTrue(services().getImpactedInstancesForStacking(s.context, operand(s, other), operand(s, s.changeAction)).isEmpty());
    }
}
