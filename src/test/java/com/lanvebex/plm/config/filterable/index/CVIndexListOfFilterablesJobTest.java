/*
 * Checks the per-instance expressions and decoupling status returned by the cloud-view index list,
 * which each test builds through cvList from a set of instances and then queries through
 * getExpressions. Each result maps an instance id to a list holding the expression at index 0 and
 * the status at index 1. The tests cover the whole config-change domain against its evolution and
 * variant parts, role-based refusal of those parts, an effectivity written by a change-action
 * operation, and how an engine failure and a non-instance are reported.
 */
package com.lanvebex.plm.config.filterable.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.effectivity.operations.CfgOperationMicroManager;
import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/**
 * The expression (XML) and decoupling status of each instance for the cloud-view index, through the list the
 * product's factory builds from navigable instances. No licence; only a P&O access test for the two config-change domains.
 */
class CVIndexListOfFilterablesJobTest {

    /** The cloud-view list of the instances, as the indexer builds it from the navigable instances. */
    private static ICVIndexListOfFilterables cvList(Context context, List<String> instances) throws Exception {
        // Instance ids are first resolved into navigable bus connections, and the factory obtained
        // for the same context builds the list from those connections.
        return ConfigFilterablesFactory.getConfigFilterablesFactory(context).createCVListOfFilterables(context,
                new ConfigConfigurationsServices().getListOfNavBusConnections(context, instances));
    }

    /**
     * Fixes every argument but the domain: XML type, current view, both flags false and a null
     * last argument, so the tests vary only domain and context.
     */
    private static Map<String, List<String>> expressions(ICVIndexListOfFilterables list, Context context, CfgDomain domain) throws Exception {
        return list.getExpressions(context, domain, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, null);
    }

    @Test
    void expressionsOfBothSchemasPerDomainAndNoEntryForAnInstanceWithoutEffectivity() throws Exception {
        // Three instances: one with V2 only, one with Red AND V1, and one left without
        // effectivity; the EBOM structure adds a fourth from the other schema.
        ConfigTestStructure irpc = new ConfigTestStructure("VPMInstance", false, 3);
        String v2 = irpc.instances.get(0), redV1 = irpc.instances.get(1), none = irpc.instances.get(2);
        irpc.setEffectivities(v2, irpc.effectivity(irpc.version(2)), redV1, irpc.effectivity("<AND>" + irpc.option("Red") + irpc.version(1) + "</AND>"));
        ConfigTestStructure er = new ConfigTestStructure("EBOM", false, 1);
        String erV3 = er.instances.get(0);
        er.setEffectivities(erV3, er.effectivity(er.version(3)));
        // Mixing both schemas in one list checks that a single call returns entries for instances
        // of each.
        List<String> instances = new ArrayList<>(irpc.instances);
        instances.add(erV3);
        ICVIndexListOfFilterables list = cvList(irpc.context, instances);

        Map<String, List<String>> whole = expressions(list, irpc.context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
        // harmless mistake: an instance known to have no effectivity gets no entry at all
        assertEquals(Set.of(v2, redV1, erV3), whole.keySet());
        // The id expected for version(2) is versions.get(1) and for version(1) versions.get(0), so
        // the list index is the version number minus one.
        assertTrue(whole.get(v2).get(0).contains("Id=\"" + irpc.versions.get(1) + "\""), whole.get(v2).get(0));
        assertTrue(whole.get(redV1).get(0).contains("Id=\"" + irpc.red + "\"") && whole.get(redV1).get(0).contains("Id=\"" + irpc.versions.get(0) + "\""));
        // For the EBOM instance the model is checked through HolderName as well as the version id.
        assertTrue(whole.get(erV3).get(0).contains("HolderName=\"" + er.modelName + "\"") && whole.get(erV3).get(0).contains("Id=\"" + er.versions.get(2) + "\""));
        // An AND of an option and a version reports Decouplable as its status.
        assertEquals("Decouplable", whole.get(redV1).get(1));

        // The same effectivity is split per domain: for Red AND V1 the evolution part keeps only
        // the version and the variant part only the option.
        Map<String, List<String>> evolution = expressions(list, irpc.context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
        assertTrue(evolution.get(redV1).get(0).contains("Id=\"" + irpc.versions.get(0) + "\"") && !evolution.get(redV1).get(0).contains(irpc.red),
                "the evolution part only: " + evolution.get(redV1));
        Map<String, List<String>> variant = expressions(list, irpc.context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
        assertTrue(variant.get(redV1).get(0).contains("Id=\"" + irpc.red + "\"") && !variant.get(redV1).get(0).contains(irpc.versions.get(0)),
                "the variant part only: " + variant.get(redV1));
        // The variant map still has an entry for v2, or this line would throw, but a version-only
        // effectivity gives it no Single element.
        assertTrue(!variant.get(v2).get(0).contains("Single"), "no variant part: " + variant.get(v2));
    }

    @Test
    void readersMayGetTheDomainsAUserWithoutKnownRoleOnlyTheWholeEffectivity() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        s.setEffectivities(s.instances.get(0), s.effectivity(s.version(2)));

        // A fresh user name per run with the VPLMViewer role passes the access test for both
        // partial domains.
        Context viewer = new Context("Viewer" + UUID.randomUUID(), "VPLMViewer");
        ICVIndexListOfFilterables list = cvList(viewer, s.instances);
        assertEquals(Set.of(s.instances.get(0)), expressions(list, viewer, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION).keySet());
        assertEquals(Set.of(s.instances.get(0)), expressions(list, viewer, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT).keySet());

        // A null role is the case the P&O access test refuses.
        Context nobody = new Context("Nobody" + UUID.randomUUID(), null);
        ICVIndexListOfFilterables refused = cvList(nobody, s.instances);
        assertThrows(CfgUnauthorizedAccessException.class, () -> expressions(refused, nobody, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION));
        assertThrows(CfgUnauthorizedAccessException.class, () -> expressions(refused, nobody, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));
        // the whole effectivity (CONFIG_CHANGE) has no access test
        assertEquals(Set.of(s.instances.get(0)), expressions(refused, nobody, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE).keySet());
        // read from a configuration revision, the two domains are refused alike
        String revision = s.object("Configuration Revision", s.modelName + " R1");
        // Connecting the revision to the instance lets the overload that takes a revision id read
        // through it; the refusal must hold on that path too.
        s.mql("add connection $1 from $2 torel $3", "Configuration Revision Instance", revision, s.instances.get(0));
        for (CfgDomain domain : List.of(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)) {
            // The enhanced-for variable is effectively final, so each lambda captures its own
            // domain, and its name labels a failing assertion.
            assertThrows(CfgUnauthorizedAccessException.class, () -> refused.getExpressions(nobody, revision, domain, EnumTypeExpr.TypeXML,
                    CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, null), domain.name());
        }
    }

    @Test
    void anEffectivityMadeUnderAChangeIsDecoupledAndTheTransformedTypeIsFormatted() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String instance = s.instances.get(0);
        // a configured add of the change action (from V2 on), saved as the operations save it
        IConfigNavListOfFilterables filterables = s.list(instance);
        Map<String, ExpressionCfgData> binaries = new LinkedHashMap<>();
        // addOperation records the change action as a configured add on the navigable list and
        // fills binaries with the expression data; nothing is stored until saveExpressions runs.
        CfgOperationMicroManager.addOperation(s.context,
                (IConfigOperand) ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(s.context, s.changeAction), filterables, binaries);
        // The save needs the instance lists kept behind the private interface, so the navigable
        // list is cast to it.
        IConfigPrivateNavListOfFilterables data = (IConfigPrivateNavListOfFilterables) filterables;
        new ConfigNavSaveListOfFilterables(s.context, data.getListOfIRPCInstances(), data.getListOfIRPCInstWithEffectivity(), data.getListOfERInstances(),
                data.getParentsReferences(s.context), false).saveExpressions(binaries);

        ICVIndexListOfFilterables list = cvList(s.context, s.instances);
        Map<String, List<String>> xml = expressions(list, s.context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
        // The change-action effectivity starts at V2, so the XML carries a FromId of
        // versions.get(1); its status is Decoupled rather than Decouplable.
        assertTrue(xml.get(instance).get(0).contains("FromId=\"" + s.versions.get(1) + "\""), xml.get(instance).get(0));
        assertEquals("Decoupled", xml.get(instance).get(1));
        Map<String, List<String>> text = list.getExpressions(s.context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EnumTypeExpr.TypeXSLTransformed,
                CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, null);
        // TypeXSLTransformed renders the same expression as text, the model name and an open range
        // from V2, followed by the unchanged status.
        assertEquals(List.of(s.modelName + ": [" + s.modelName + " V2 .. ]", "Decoupled"), text.get(instance));
    }

    @Test
    void anEngineFailureMarksEveryInstanceWithEffectivityAsAnErrorAndAnUnreadableInstanceAsERROR() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 3);
        s.setEffectivities(s.instances.get(0), s.effectivity(s.version(2)), s.instances.get(1), s.effectivity(s.version(3)));
        // Overwriting the stored compiled form of the first instance with an unparsable value
        // makes the engine fail.
        s.mql("mod connection $1 $2 $3", s.instances.get(0), "PLMInstance.V_EffectivityCompiledForm", "not a compiled form");
        // a navigable connection that is no instance of either schema
        String notAnInstance = s.mql("print bus $1 select $2 dump", s.changeAction, "from[Change Affected Item].physicalid");
        List<String> navigated = new ArrayList<>(s.instances);
        navigated.add(notAnInstance);
        Map<String, List<String>> result = expressions(cvList(s.context, navigated), s.context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE);
        // Exact map equality shows that the valid second instance fails too, so one failure marks
        // every instance with effectivity, that the third instance still gets no entry, and that
        // the non-instance gets ERROR in both positions.
        assertEquals(Map.of(s.instances.get(0), List.of("Error while retrieving the expression of the effectivity", "ERROR"),
                s.instances.get(1), List.of("Error while retrieving the expression of the effectivity", "ERROR"),
                notAnInstance, List.of("ERROR", "ERROR")), result);
    }
}
