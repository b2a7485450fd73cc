/*
 * Checks that setting evolution effectivities on a list of instances is refused by the licence,
 * with or without a change set as work-under, and that the refused calls leave the instance
 * without the effectivity interface. The second test skips the licence: it calls the list's
 * private input checker through the check helper, one XML at a time. An XML is accepted only when
 * every model it names is attached to the instance's parent reference. Any other XML fails with a
 * CfgException whose code tells an unattached model, an unknown object and malformed XML apart.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterableServicesOnEvolution;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.filterable.impl.ConfigNavListOfFilterablesGetSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/**
 * Set of evolution effectivities. The licence always refuses here; past it the list's set checks each XML
 * against the models of the instance's parent reference before the engine runs.
 */
class ConfigFilterableServicesOnEvolutionImplTest {

    /**
     * Obtained from the factory once per test instance; both tests reach setEvolutionEffectivities
     * through this interface.
     */
    private final IConfigFilterableServicesOnEvolution services = ConfigOperationsServicesFactory.getConfigFilterableServicesOnEvolution();

    @Test
    void theSetIsRefusedByTheLicenceEvenUnderAWorkUnder() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 2);
        String i1 = s.instances.get(0), i2 = s.instances.get(1);
        // Each of the two instances gets the effectivity of a different version, both wrapped in
        // the change-evolution domain by the evolution helper.
        Map<String, CfgExpressionDomain> versions = Map.of(i1, evolution(s.effectivity(s.version(1))), i2, evolution(s.effectivity(s.version(2))));
        assertThrows(CfgLicenseNotGrantedException.class, () -> services.setEvolutionEffectivities(s.context, s.list(i1, i2), versions));
        // Putting the change id in the context's custom data makes that change the work-under; the
        // second refusal shows it does not get past the licence.
        s.context.setCustomData("Change Id", s.changeAction);
        assertThrows(CfgLicenseNotGrantedException.class, () -> services.setEvolutionEffectivities(s.context, s.list(i1, i2), versions),
                "the licence is checked before the work-under");
        s.context.removeCustomData("Change Id");
        // The connection still answers FALSE for the EffectivityFramework interface, so neither
        // refused call wrote anything to it.
        assertEquals("FALSE", s.mql("print connection $1 select $2 dump", i1, "interface[EffectivityFramework]"));
    }

    @Test
    void anEvolutionXMLMayNameOnlyModelsAttachedToTheParentReference() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 1);
        ConfigTestStructure other = new ConfigTestStructure("VPMInstance", false, 1);
        String instance = s.instances.get(0);
        IConfigNavListOfFilterables list = s.list(instance);

        CfgExpressionDomain good = evolution(s.effectivity(s.version(1)));
        // A version of the structure's own model passes, and the checker stores the very same
        // object in the accepted slot, as assertSame proves.
        assertSame(good, check(s, list, instance, good));
        CfgException notAttached = assertThrows(CfgException.class,
                () -> check(s, list, instance, evolution(other.effectivity("<Single Type=\"ProductState\" Name=\"" + other.modelName + " V1\"/>"))));
        assertEquals(EnumCfgException.ErrorModelNotAttached, notAttached.getCode());
        assertTrue(notAttached.getMessage().endsWith(other.modelName), notAttached.getMessage());
        // Replacing the quoted model name inside a valid effectivity with Nowhere names no object
        // at all, which gives ErrorObjectNotFound rather than the not-attached code.
        assertEquals(EnumCfgException.ErrorObjectNotFound,
                assertThrows(CfgException.class, () -> check(s, list, instance, evolution(s.effectivity(s.version(1)).replace(s.modelName + "\"", "Nowhere\"")))).getCode());
        // An effectivity expression whose Expression element is empty is reported as not well
        // formed.
        assertEquals(EnumCfgException.XMLNotWellFormated, assertThrows(CfgException.class, () -> check(s, list, instance,
                evolution("<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression/></CfgEffectivityExpression>"))).getCode());
    }

    private static CfgExpressionDomain evolution(String xml) {
        return CfgExpressionDomain.set(xml, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
    }

    /** The list's check of one XML (setExpressionsInternal, after its licence check); the XML accepted for the set. */
    private static CfgExpressionDomain check(ConfigTestStructure s, IConfigNavListOfFilterables list, String instance, CfgExpressionDomain xml) throws Exception {
        // The private checker is found by its exact parameter list, so any change to that
        // signature makes getDeclaredMethod throw NoSuchMethodException before the checker runs.
        Method check = ConfigNavListOfFilterablesGetSet.class.getDeclaredMethod("checkInputXMLs", Context.class, int.class, List.class, List.class,
                CfgExpressionDomain[].class, String.class, boolean.class, HashMap.class, HashMap.class);
        check.setAccessible(true);
        // One slot, because exactly one XML is passed; the checker writes the XML it accepts into
        // it.
        CfgExpressionDomain[] accepted = new CfgExpressionDomain[1];
        try {
            // The structure's model is passed as the only model the XML may use, so every model
            // named outside it must be rejected.
            check.invoke(list, s.context, 0, List.of(xml), List.of(s.model), accepted, instance, true, new HashMap<>(), new HashMap<>());
        } catch (InvocationTargetException e) {
            // Rethrows the checker's own exception, so assertThrows sees the CfgException and not
            // the reflection wrapper.
            throw (Exception) e.getCause();
        }
        return accepted[0];
    }
}
