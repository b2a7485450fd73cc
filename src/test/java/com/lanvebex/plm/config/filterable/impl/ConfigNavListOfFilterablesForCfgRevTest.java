/*
 * Exercises the list methods that configuration revisions use, on a list built by
 * createInternalListOfFilterablesForCfgRev. Effectivities are prepared with the imported operate
 * helper (true adds a change operation, false cuts it). The data is then read as photos, operation
 * stacks, false statuses and in-memory binaries. The last test shows that a list refuses further
 * reads after it has written.
 */
package com.lanvebex.plm.config.filterable.impl;

import static com.calnera.apps.effectivity.UpdateChangeOperandExpressionServicesImplTest.changeFrom;
import static com.calnera.apps.effectivity.UpdateChangeOperandExpressionServicesImplTest.history;
import static com.calnera.apps.effectivity.UpdateChangeOperandExpressionServicesImplTest.operate;
import static org.junit.jupiter.api.Assertions.*;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.ConfigNavEffExtractForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression.CfgOperation;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.FalseStatus;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** What the configuration revisions read from a list of instances. */
class ConfigNavListOfFilterablesForCfgRevTest {

    /**
     * Built through the factory like other lists, but typed as the internal revision interface to
     * reach its photo and stack methods.
     */
    private static IConfigNavInternalFilterableForConfigurationRevision listForCfgRev(ConfigTestStructure s, List<String> instances) throws Exception {
        return ConfigFilterablesFactory.getConfigFilterablesFactory(s.context).createInternalListOfFilterablesForCfgRev(s.context, instances);
    }

    @Test
    void configurationRevisionDataOfAList() throws Exception {
        // added = [ADD other, ADD change], cut = Red then [CUT change], bare = no effectivity
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 3);
        // other is a second change action, added before the structure's own change so that the
        // order of the stack can be checked.
        String added = s.instances.get(0), cut = s.instances.get(1), bare = s.instances.get(2), other = changeFrom(s, 1);
        operate(s, true, other, added);
        operate(s, true, s.changeAction, added);
        s.setEffectivities(cut, s.effectivity(s.option("Red")));
        operate(s, false, s.changeAction, cut);
        IConfigNavInternalFilterableForConfigurationRevision list = listForCfgRev(s, s.instances);

        // the photo keeps only the listed change's operations, over the base part
        Map<String, ConfigNavEffExtractForConfigurationRevision> photos = list.getCfgRevEffectivityData(s.context, List.of(s.changeAction));
        // The photo of added keeps the listed change's V2 range but leaves out the other change,
        // whose id never appears in its compiled form.
        assertTrue(photos.get(added).evolutionExpression.contains(s.modelName + " V2\""));
        assertFalse(photos.get(added).compiledForm.contains(other));
        // For cut, the variant part keeps Red from its base effectivity, while the evolution part
        // shows the cut as a range ending at V1.
        assertTrue(photos.get(cut).variantExpression.contains("Red"));
        assertTrue(photos.get(cut).evolutionExpression.contains("ToName=\"" + s.modelName + " V1\""), photos.get(cut).evolutionExpression);
        // An instance without effectivity gets an empty compiled form, and so does added when the
        // list of changes is empty.
        assertEquals("", photos.get(bare).compiledForm);
        assertEquals("", list.getCfgRevEffectivityData(s.context, List.of()).get(added).compiledForm);

        Map<String, List<List<CfgOperation>>> stacks = list.getOperationsStack(s.context);
        List<String> addedStack = new ArrayList<>();
        // Operations are flattened as "type operand" strings so that the first level's order can
        // be compared: other first, then the change.
        for (CfgOperation operation : stacks.get(added).get(0)) addedStack.add(operation.operationType + " " + operation.operand.getPhysicalid(s.context));
        assertEquals(List.of(CfgOperationType.Cfg_ADD + " " + other, CfgOperationType.Cfg_ADD + " " + s.changeAction), addedStack);
        assertEquals(CfgOperationType.Cfg_CUT, stacks.get(cut).get(0).get(0).operationType);
        // An instance without operations has no entry in the stack map.
        assertFalse(stacks.containsKey(bare));
        // The revision summary names each instance with operations by the sign of its operation:
        // an add gives Positive, a cut Negative.
        assertEquals(Map.of(added, "Positive", cut, "Negative"), list.getOperationsStackForCfgRev(s.context));

        // within the change's applicability the cut instance is empty; an instance with no effectivity has NoExpression
        assertEquals(Map.of(added, FalseStatus.NotFalse, cut, FalseStatus.False, bare, FalseStatus.NoExpression),
                list.getFalseStatusForTargetCA(s.context, s.changeAction));
    }

    @Test
    void secondSchemaInstancesGiveTheSameData() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 2);
        operate(s, false, s.changeAction, s.instances.get(0));
        IConfigNavInternalFilterableForConfigurationRevision list = listForCfgRev(s, s.instances);
        // On the second schema a cut also reads Negative; within the change's applicability the
        // cut instance is False and the bare one has NoExpression.
        assertEquals(Map.of(s.instances.get(0), "Negative"), list.getOperationsStackForCfgRev(s.context));
        assertEquals(Map.of(s.instances.get(0), FalseStatus.False, s.instances.get(1), FalseStatus.NoExpression),
                list.getFalseStatusForTargetCA(s.context, s.changeAction));
    }

    @Test
    void replacingTheChangeOfAnInstanceStaysInMemory() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 1);
        String instance = s.instances.get(0), target = changeFrom(s, 3);
        operate(s, true, s.changeAction, instance);
        IConfigNavInternalFilterableForConfigurationRevision list = listForCfgRev(s, s.instances);
        // The unified context is loaded first so that the map of binaries exists for the
        // replacement to act on.
        list.getUnifiedPartialContext(s.context);

        list.replaceSourceCAByTargetCAForInstance(s.context, instance, s.changeAction, target);

        // In memory, the impacting criteria now list only the target change, while the stored
        // history still shows the source change, so nothing was written.
        assertEquals(List.of(target), list.getMapOfBinaries().get(instance).listOfOrderedImpactingCriteria);
        assertEquals(List.of(s.changeAction), history(s, instance));
    }

    @Test
    void refusalsOfTheListMethods() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        IConfigNavInternalFilterableForConfigurationRevision bare = listForCfgRev(s, List.of(s.instances.get(1)));
        // no effectivity: the first call answers nothing, the engine is asked from then on and its empty answer is an error
        assertTrue(bare.getOperationsStack(s.context).isEmpty());
        assertThrows(CfgException.class, () -> bare.getOperationsStack(s.context));

        IConfigNavInternalFilterableForConfigurationRevision list = listForCfgRev(s, s.instances);
        ((IConfigNavListOfFilterables) list).setExpressions(s.context,
                Map.of(s.instances.get(0), List.of(CfgExpressionDomain.set(s.effectivity(s.version(2)), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE)),
                        s.instances.get(1), List.of(CfgExpressionDomain.set(s.effectivity(s.version(3)), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE))));
        // After a write through the same list, reading the false status is refused with a message
        // asking to reload the list.
        Exception outOfDate = assertThrows(Exception.class, () -> list.getFalseStatusForTargetCA(s.context, s.changeAction));
        assertTrue(outOfDate.getMessage().contains("reload the list"));
    }
}
