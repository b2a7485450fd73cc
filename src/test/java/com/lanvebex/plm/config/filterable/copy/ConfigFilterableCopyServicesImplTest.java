/*
 * Tests copyEffectivities, which pairs source connections with target connections by position and
 * returns one message per target instance, or per change-controlled target. The helpers build
 * connection lists that keep order and repeats, set up a change-controlled instance, and read
 * effectivities back as XML through a fresh list. The tests compare the read-back XML of source
 * and target, and check the models and criteria the target's reference gains. They also check
 * skipped pairs, repeated targets, incompatible models, change-action control and a size mismatch.
 */
package com.lanvebex.plm.config.filterable.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.effectivity.operations.CfgOperationMicroManager;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices.TypeOfCopy;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Copy of effectivities from source instances onto paired target instances (no licence). */
class ConfigFilterableCopyServicesImplTest {

    /**
     * The message reported for each target that received an effectivity.
     */
    private static final String PASTED = "Effectivity pasted successfully";

    private final IConfigFilterableCopyServices services = ConfigOperationsServicesFactory.getConfigFilterableCopyServices();
    /**
     * Reassigned per test, and inside the loops once per instance type, so the helpers always work
     * on the current structure.
     */
    private ConfigTestStructure s;

    @Test
    void targetsGetTheSourceEffectivitiesAndTheirReferenceTheModelsAndCriteria() throws Exception {
        s = new ConfigTestStructure("VPMInstance", false, 2);
        String red = s.instances.get(0), v3 = s.instances.get(1);
        s.setEffectivities(red, s.effectivity("<AND>" + s.version(2) + s.option("Red") + "</AND>"), v3, s.effectivity(s.version(3)));
        String otherRoot = s.object("VPMReference", s.modelName + " Other");
        String target1 = s.connect("VPMInstance", otherRoot, s.object("VPMReference", s.modelName + " T1"));
        String target2 = s.connect("VPMInstance", otherRoot, s.object("VPMReference", s.modelName + " T2"));

        // Pairs by position: red goes to target1 and v3 to target2.
        Map<String, String> results = services.copyEffectivities(s.context, TypeOfCopy.COPY, connections(red, v3), connections(target1, target2));

        assertEquals(Map.of(target1, PASTED, target2, PASTED), results);
        Map<String, List<String>> read = read(red, v3, target1, target2);
        assertEquals(read.get(red), read.get(target1));
        assertEquals(read.get(v3), read.get(target2));
        IConfiguredEntity target = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, otherRoot);
        assertEquals(List.of(s.model), target.getAttachedModels(s.context));
        assertTrue(target.isCriteriaEnabled(s.context, Criteria.STATES) && target.isCriteriaEnabled(s.context, Criteria.FEATURES));
    }

    @Test
    void aSourceWithoutEffectivityLeavesItsTargetAsItWas() throws Exception {
        // Runs the same case for VPMInstance and EBOM instances.
        for (String instanceType : List.of("VPMInstance", "EBOM")) {
            s = new ConfigTestStructure(instanceType, false, 3);
            String withEffectivity = s.instances.get(0), target = s.instances.get(1), none = s.instances.get(2);
            s.setEffectivities(withEffectivity, s.effectivity(s.option("Blue")), target, s.effectivity(s.version(1)));
            Map<String, List<String>> before = read(target);

            // The source none pairs with target, and withEffectivity pairs with none. The target
            // keeps its V1 effectivity and is reported as "No Effectivity".
            Map<String, String> results = services.copyEffectivities(s.context, TypeOfCopy.COPY, connections(none, withEffectivity), connections(target, none));

            assertEquals(Map.of(target, "No Effectivity", none, PASTED), results, instanceType);
            assertEquals(before.get(target), read(target).get(target), instanceType);
            assertEquals(read(withEffectivity).get(withEffectivity), read(none).get(none), instanceType);
        }
    }

    @Test
    void pairsThatCannotBeCopiedAreReportedAndTheOthersCopied() throws Exception {
        s = new ConfigTestStructure("VPMInstance", false, 3);
        String source = s.instances.get(0), twice = s.instances.get(1), other = s.instances.get(2);
        s.setEffectivities(source, s.effectivity(s.version(2)));
        ConfigTestStructure elsewhere = new ConfigTestStructure("VPMInstance", false, 1);
        String otherModelTarget = elsewhere.instances.get(0);

        // The same source is used four times. twice appears as a target twice and gets the
        // duplicate error, while other still receives the copy.
        Map<String, String> results = services.copyEffectivities(s.context, TypeOfCopy.COPY, connections(source, source, source, source),
                connections(twice, other, twice, otherModelTarget));

        assertEquals("Error, target instance found multiple times", results.get(twice));
        assertEquals(PASTED, results.get(other));
        assertEquals("Not possible to copy the effectivity because of incompatible attached Models", results.get(otherModelTarget));
        // Reads the two instances together, and neither holds an effectivity afterwards.
        assertFalse(read(twice, otherModelTarget).containsKey(twice));
        assertFalse(read(twice, otherModelTarget).containsKey(otherModelTarget));
        // One source against two targets throws.
        assertThrows(Exception.class, () -> services.copyEffectivities(s.context, TypeOfCopy.COPY, connections(source), connections(twice, other)));
    }

    @Test
    void anInstanceUnderAChangeActionIsNeitherCopiedNorPastedOver() throws Exception {
        for (String instanceType : List.of("VPMInstance", "EBOM")) {
            s = new ConfigTestStructure(instanceType, false, 3);
            String changed = s.instances.get(0), target = s.instances.get(1), free = s.instances.get(2);
            s.setEffectivities(free, s.effectivity(s.version(1)));
            addUnderTheChangeAction(changed);
            Map<String, List<String>> before = read(changed, target);

            assertEquals(Map.of(target, "The source instance is controlled by a Change Action, copy is not possible"),
                    services.copyEffectivities(s.context, TypeOfCopy.COPY, connections(changed), connections(target)), instanceType);
            assertEquals(Map.of(changed, "The target instance is controlled by a Change Action, paste is not possible"),
                    services.copyEffectivities(s.context, TypeOfCopy.COPY, connections(free), connections(changed)), instanceType);
            assertEquals(before, read(changed, target), instanceType);
        }
    }

    /** A configured add under the structure's change action, as the implementers do it after their licence check. */
    private void addUnderTheChangeAction(String instance) throws Exception {
        IConfigNavListOfFilterables list = s.list(instance);
        Map<String, ExpressionCfgData> binaries = new HashMap<>();
        CfgOperationMicroManager.addOperation(s.context,
                (IConfigOperand) ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(s.context, s.changeAction), list, binaries);
        IConfigPrivateNavListOfFilterables data = (IConfigPrivateNavListOfFilterables) list;
        new ConfigNavSaveListOfFilterables(s.context, data.getListOfIRPCInstances(), data.getListOfIRPCInstWithEffectivity(), data.getListOfERInstances(),
                data.getParentsReferences(s.context), false).saveExpressions(binaries);
    }

    /** The connections of the instances, in the given order and with repeats (a list of filterables holds each once). */
    private List<INavBusConnection> connections(String... instances) throws Exception {
        List<INavBusConnection> connections = new ArrayList<>();
        for (String instance : instances)
            connections.add(s.list(instance).getNavBusConnections(s.context).get(0));
        return connections;
    }

    /** The effectivities (XML, status) of the instances that have one. */
    private Map<String, List<String>> read(String... instances) throws Exception {
        // Reads through a new CV list over the instances' connections, in the change domain, as
        // XML, in the current view. Instances without an effectivity are absent from the map,
        // which the tests check with containsKey.
        IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(s.context);
        return factory.createCVListOfFilterables(s.context, s.list(instances).getNavBusConnections(s.context)).getExpressions(s.context,
                CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, new HashMap<>());
    }
}
