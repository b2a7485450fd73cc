/*
 * Checks single filterables of both schemas against the database. Each test loops over SCHEMAS,
 * builds a fresh ConfigTestStructure, writes through filterables from filterable(), and reads the
 * result back with read1. read1 goes through a new one-instance list, not the filterable that
 * wrote. Licence-guarded entries are first checked for their refusal; then the logic behind the
 * check is driven through internal methods such as unsetDomains, deleteExpression and
 * createStaticMapping. Expected XML comes from the xml, v and o builders shared with
 * ConfigNavListOfFilterablesJobsTest, so both classes compare against one textual form.
 */
package com.lanvebex.plm.config.filterable.impl;

import static com.lanvebex.plm.config.filterable.impl.ConfigNavListOfFilterablesJobsTest.o;
import static com.lanvebex.plm.config.filterable.impl.ConfigNavListOfFilterablesJobsTest.read;
import static com.lanvebex.plm.config.filterable.impl.ConfigNavListOfFilterablesJobsTest.v;
import static com.lanvebex.plm.config.filterable.impl.ConfigNavListOfFilterablesJobsTest.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Single filterables of both schemas, built by the product's factory. */
class ConfigNavFilterableJobsTest {

    /**
     * Shorthands for the three domains: CHANGE reads the whole effectivity, while EVOL and VAR
     * read only its version part and its option part, as the assertions below show.
     */
    private static final CfgDomain CHANGE = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EVOL = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
            VAR = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;
    /**
     * The factory builds a ConfigNavFilterableImpl for the first kind and a
     * ConfigFilterableCBPImpl for the second, as checked in ConfigNavListOfFilterablesJobsTest.
     */
    private static final String[] SCHEMAS = { "VPMInstance", "EBOM" };

    /**
     * The factory is asked anew on each call, so a filterable used after a write holds the stored
     * state rather than what the writing object kept in memory.
     */
    static IConfigNavFilterable filterable(ConfigTestStructure s, String instance) throws Exception {
        return ConfigFilterablesFactory.getConfigFilterablesFactory(s.context).createFilterable(s.context, instance);
    }

    /**
     * Arguments come in (xml, domain) pairs, so their count must be even. For example, set(xV2,
     * EVOL, xBlue, VAR) gives two entries, the evolution part and the variant part.
     */
    static CfgExpressionDomain[] set(Object... xmlDomain) {
        CfgExpressionDomain[] domains = new CfgExpressionDomain[xmlDomain.length / 2];
        for (int i = 0; i < xmlDomain.length; i += 2) {
            domains[i / 2] = CfgExpressionDomain.set((String) xmlDomain[i], (CfgDomain) xmlDomain[i + 1]);
        }
        return domains;
    }

    /**
     * Returns null when read's map has no entry for the instance, which happens when the
     * one-instance list has no unified binaries.
     */
    static String read1(ConfigTestStructure s, String instance, CfgDomain domain) throws Exception {
        return read(s.list(instance), s.context, domain).get(instance);
    }

    @Test
    void aSingleInstanceSetsItsEvolutionAndVariantPartsWithoutLicence() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 2);
            String i0 = s.instances.get(0);
            IConfigNavFilterable single = filterable(s, i0);
            // A fresh instance starts with no effectivity, so getEffectivity has nothing to
            // return.
            assertFalse(single.hasEffectivity(s.context));
            assertNull(single.getEffectivity(s.context));
            // One call writes the evolution part (V2) and the variant part (Blue) together and
            // succeeds without a licence.
            assertTrue(single.setExpressions(s.context, set(s.effectivity(s.version(2)), EVOL, s.effectivity(s.option("Blue")), VAR)), schema);
            assertTrue(filterable(s, i0).hasEffectivity(s.context));
            // Writing only the two parts adds no change operation, so hasChange stays false
            // although an effectivity now exists.
            assertFalse(filterable(s, i0).hasChange(s.context));
            assertEquals(xml(s, EVOL, v(s, 2)), read1(s, i0, EVOL), schema);
            assertEquals(xml(s, VAR, o(s, "Blue")), read1(s, i0, VAR));

            // Writing EVOL alone replaces V2 by V3; the next assertion shows that the variant part
            // written earlier survives.
            assertTrue(filterable(s, i0).setExpressions(s.context, set(s.effectivity(s.version(3)), EVOL)));
            assertEquals(xml(s, EVOL, v(s, 3)), read1(s, i0, EVOL));
            assertEquals(xml(s, VAR, o(s, "Blue")), read1(s, i0, VAR), "the other domain is kept");
            // The stored dependencies differ per schema. For EBOM they are the names reached
            // through the instance's EffectivityUsage connections. For VPMInstance they are the
            // first path elements of the SemanticRelation paths of the object the root owns
            // through V_Owner.
            String dependencies = "EBOM".equals(schema) ? s.mql("print connection $1 select $2 dump $3", i0, "frommid[EffectivityUsage].to.name", "|")
                    : s.mql("print bus $1 select $2 dump $3", s.mql("print bus $1 select $2 dump", s.root, "from[VPLMrel/PLMConnection/V_Owner].to.physicalid"),
                            "paths[SemanticRelation].path.element[0].name", "|");
            assertTrue(dependencies.contains(s.modelName + " V3") && !dependencies.contains(s.modelName + " V2"), schema + ": " + dependencies);

            // A second structure brings a model that is not attached to s's root, so its version
            // cannot enter s's effectivity.
            ConfigTestStructure other = new ConfigTestStructure(schema, false, 1);
            assertThrows(Exception.class, () -> filterable(s, i0).setExpressions(s.context, set(other.effectivity(other.version(1)), EVOL)), "a model not attached");
            // A Unit criterion is refused because that criterion type is not enabled; only the
            // message text is checked.
            assertTrue(assertThrows(Exception.class, () -> filterable(s, i0).setExpressions(s.context, set(s.effectivity("<Single Type=\"Unit\" Value=\"3\"/>"), EVOL)))
                    .getMessage().contains("not enabled"));
            // Neither refused write changed the stored evolution part.
            assertEquals(xml(s, EVOL, v(s, 3)), read1(s, i0, EVOL));
        }
    }

    @Test
    void aChangeIsAddedToOrCutFromASingleInstance() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 3);
            String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2);
            // Only i2 gets an effectivity (V3); i0 and i1 start without one.
            s.setEffectivities(i2, s.effectivity(s.version(3)));
            // The structure's change action is loaded as an operand; its applicability starts at
            // V2 (versions.get(1)), as the Range read back after the add shows.
            IConfigOperand fromV2 = (IConfigOperand) ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(s.context, s.changeAction);

            ((IConfigPrivateNavFilterable) filterable(s, i0)).addOperation(s.context, fromV2);
            // Adding the operation to i0, which had no effectivity, leaves exactly the change's
            // range: from V2 with no upper bound.
            assertEquals(xml(s, CHANGE, "<Range Type=\"ProductState\" FromId=\"" + s.versions.get(1) + "\" FromName=\"" + s.modelName + " V2\" />"),
                    read1(s, i0, CHANGE), schema);
            IConfigNavFilterable added = filterable(s, i0);
            // The operation stack has one level holding one operand, whose physical id is the
            // change action's; an add reads status true, a cut false.
            assertEquals(List.of(List.of(s.changeAction)), List.of(List.of(added.getOperationStack(s.context).get(0).get(0).getPhysicalid(s.context))));
            assertEquals(List.of(List.of(true)), added.getOperationStatus(s.context));
            assertTrue(added.hasChange(s.context));
            // Once operations are stored, unsetting the whole CHANGE domain is refused with
            // ErrorNotUsingCorrectDomain instead of clearing the effectivity.
            assertEquals(EnumCfgException.ErrorNotUsingCorrectDomain, assertThrows(CfgException.class,
                    () -> added.unsetExpressions(s.context, new CfgDomain[] { CHANGE })).getCode(), schema + ": the whole domain of a decoupled effectivity");

            ((IConfigPrivateNavFilterable) filterable(s, i1)).cutOperation(s.context, fromV2);
            // The cut just applied to i1, which had no effectivity, keeps what lies before V2: a
            // Range ending at V1 (versions.get(0)).
            assertEquals(xml(s, CHANGE, "<Range Type=\"ProductState\" ToId=\"" + s.versions.get(0) + "\" ToName=\"" + s.modelName + " V1\" />"), read1(s, i1, CHANGE));
            assertEquals(List.of(List.of(false)), filterable(s, i1).getOperationStatus(s.context));

            // i2 holds only V3, which lies inside the change's range, so cutting would leave
            // nothing; the refusal comes as ConfigObjectNeedsPhysicalOperation and i2 keeps V3.
            assertThrows(ConfigObjectNeedsPhysicalOperation.class, () -> ((IConfigPrivateNavFilterable) filterable(s, i2)).cutOperation(s.context, fromV2),
                    "cutting from V2 on leaves nothing of V3");
            assertEquals(xml(s, CHANGE, v(s, 3)), read1(s, i2, CHANGE));

            // Promoting the change action to Complete through MQL changes what hasChange reports
            // without touching the effectivity; with false as second argument the change still
            // counts.
            s.mql("mod bus $1 current $2", s.changeAction, "Complete");
            assertFalse(filterable(s, i0).hasChange(s.context), schema + ": a complete change no longer counts");
            assertTrue(filterable(s, i0).hasChange(s.context, false));
        }
    }

    @Test
    void anUnsetPassesItsLicenceBeforeDroppingADomain() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 2);
            String i0 = s.instances.get(0), i1 = s.instances.get(1);
            assertTrue(filterable(s, i0).setExpressions(s.context, set(s.effectivity(s.version(2)), EVOL, s.effectivity(s.option("Blue")), VAR)));
            IConfigNavFilterable single = filterable(s, i0);
            // Unsetting EVOL or VAR is refused for the licence in both the array and the list
            // overloads.
            assertThrows(CfgLicenseNotGrantedException.class, () -> single.unsetExpressions(s.context, new CfgDomain[] { EVOL }));
            assertThrows(CfgLicenseNotGrantedException.class, () -> single.unsetExpressions(s.context, List.of(VAR)));
            Exception empty = assertThrows(Exception.class, () -> single.unsetExpressions(s.context, List.of()));
            assertTrue(empty.getMessage().contains("Input list is null or empty"));
            // Unsetting CHANGE does not throw: it returns a status per domain, keyed by the
            // domain's toString. The status is Error for i0, whose effectivity was written by
            // parts, and Warning for i1, which has none.
            assertEquals("Error", single.unsetExpressions(s.context, List.of(CHANGE)).get(CHANGE.toString()).get("status"), "a decoupled effectivity has no coupled part to unset");
            assertEquals("Warning", filterable(s, i1).unsetExpressions(s.context, List.of(CHANGE)).get(CHANGE.toString()).get("status"), "no effectivity");

            // what the unset does after its check
            ConfigNavFilterableBase base = (ConfigNavFilterableBase) single;
            // unsetDomains on the base class, given the current effectivity, runs without the
            // licence check; removing EVOL leaves an empty string for that part and keeps Blue.
            assertTrue(base.unsetDomains(s.context, new CfgDomain[] { EVOL }, (IConfigPrivateExpression) single.getEffectivity(s.context)));
            assertEquals("", read1(s, i0, EVOL), schema);
            assertEquals(xml(s, VAR, o(s, "Blue")), read1(s, i0, VAR));
            ((IConfigPrivateNavFilterable) filterable(s, i0)).deleteExpression(s.context);
            assertFalse(filterable(s, i0).hasEffectivity(s.context), schema + ": every domain unset deletes the effectivity");
        }
    }

    @Test
    void anERInstanceDependsOnItsOtherCriteriaWhenAnOptionHasNoFeature() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 1);
        String i0 = s.instances.get(0);
        // The engine data is built by hand: only its ordered criteria list is filled, with a lone
        // Configuration Option of this model and version 1.
        ExpressionCfgData raw = new ExpressionCfgData();
        raw.listOfOrderedCriteriaUUID.addAll(List.of(s.object("Configuration Option", "Lone" + s.modelName), s.versions.get(0)));
        // an option without an incoming Configuration Options connection is skipped, the version is still a dependency
        new ConfigERDependencyManager(i0).createDependencies(s.context, raw);
        // The whole dump equals the single version name, so the option added no EffectivityUsage
        // connection.
        assertEquals(s.modelName + " V1", s.mql("print connection $1 select $2 dump", i0, "frommid[EffectivityUsage].to.name"));
    }

    @Test
    void aStaticMappingIsLicensedAndMapsTheInstanceToAConfigurationOfItsReference() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2), er = new ConfigTestStructure("EBOM", false, 1);
        String i0 = s.instances.get(0);
        String configuration = s.object("Product Configuration", s.modelName + " PC");
        // The new Product Configuration is connected to version 2, where
        // getListOfAllConfigurations finds it below.
        s.connect("Product Configuration", s.versions.get(1), configuration);
        // child is the reference the instance points to; attaching the model to it makes it a
        // configured entity whose configurations can be listed.
        String child = s.mql("print connection $1 select $2 dump", i0, "to.physicalid");
        ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, child).attachModels(s.context, List.of(s.model));

        IConfigNavFilterable single = filterable(s, i0);
        IConfigNavFilterable erSingle = filterable(er, er.instances.get(0));
        for (IConfigNavFilterable f : List.of(single, erSingle)) {
            // On both schemas the refusal comes even with a null configuration argument.
            assertThrows(CfgLicenseNotGrantedException.class, () -> f.setConfiguration(s.context, null));
            assertThrows(CfgLicenseNotGrantedException.class, () -> f.hasConfiguration(s.context));
            assertThrows(CfgLicenseNotGrantedException.class, () -> f.deleteConfiguration(s.context));
        }

        // what set / delete do after the check: the configuration is one of the instantiated reference's, mapped through the parent
        @SuppressWarnings("unchecked")
        List<IProductConfiguration> offered = (List<IProductConfiguration>) ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context)
                .CreateConfiguredEntity(s.context, child).getListOfAllConfigurations(s.context);
        // getPhysicalId throws a checked exception, which a stream lambda cannot pass on, so it is
        // wrapped; the list must hold exactly the configuration created above.
        assertEquals(List.of(configuration), offered.stream().map(c -> { try { return c.getPhysicalId(s.context); } catch (Exception e) { throw new IllegalStateException(e); } }).toList());
        // The mapping is made on the parent reference, cast to ConfiguredEntityVPLM to reach
        // createStaticMapping, for the instance i0 under it.
        ConfiguredEntityVPLM parent = (ConfiguredEntityVPLM) single.getParentReference(s.context);
        assertTrue(parent.createStaticMapping(s.context, i0, offered.get(0)));
        assertTrue(StaticMappingServicesFactory.getStaticMappingServices().hasStaticMapping(s.context, i0));
        assertFalse(StaticMappingServicesFactory.getStaticMappingServices().hasStaticMapping(s.context, s.instances.get(1)));
        // The mapping is stored on i0's connection as its ConfigStaticMapping.ProductConfiguration
        // attribute, holding the configuration's id; the sibling instance stays unmapped.
        assertEquals(configuration, s.mql("print connection $1 select $2 dump", i0, "attribute[ConfigStaticMapping.ProductConfiguration]"));
        // Mapping the same instance twice is refused with ErrorOperationNotAllowed, and delete
        // returns true only while a mapping exists.
        assertEquals(EnumCfgException.ErrorOperationNotAllowed, assertThrows(CfgException.class, () -> parent.createStaticMapping(s.context, i0, offered.get(0))).getCode());
        assertTrue(parent.deleteStaticMapping(s.context, i0));
        assertFalse(parent.deleteStaticMapping(s.context, i0), "nothing left to delete");
    }
}
