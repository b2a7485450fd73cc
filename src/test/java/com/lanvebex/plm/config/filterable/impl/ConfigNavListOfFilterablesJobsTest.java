/*
 * Drives lists of filterables of both schemas through the product's factory and checks, against
 * the database, what writes store and reads return. read reproduces the unguarded part of
 * getExpressions on ConfigNavListOfFilterablesImpl. xml, v and o build the exact XML the engine
 * gives back. domains builds per-instance input maps, and dependencies dumps the stored dependency
 * names. ConfigNavFilterableJobsTest imports read, xml, v and o, so changing their output changes
 * both classes' expectations. Tests rebuild the list with s.list after a write, since a list that
 * has written refuses further reads.
 */
package com.lanvebex.plm.config.filterable.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigXMLExpressionWithIdentityCard;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderInstanceCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import com.lanvebex.vplm.config.services.pno.CfgUnauthorizedAccessException;
import com.lanvebex.vplm.config.services.modelData;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;
import org.junit.jupiter.api.Test;

/**
 * Lists of filterables of both schemas, through the product's factory. Guarded entries are
 * checked once for their refusal; their rules are tested on the part that follows the licence check.
 */
class ConfigNavListOfFilterablesJobsTest {

    /**
     * Same shorthands as in ConfigNavFilterableJobsTest; xml picks its Domain marker from EVOL and
     * VAR.
     */
    private static final CfgDomain CHANGE = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EVOL = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
            VAR = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;
    private static final String[] SCHEMAS = { "VPMInstance", "EBOM" };

    /** What getExpressions computes after its licence check: the unified context, then the engine's XML per instance. */
    static Map<String, String> read(IConfigNavListOfFilterables list, Context context, CfgDomain domain, CfgExpressionView view) throws Exception {
        // The cast reaches package-level fields of the implementation; a list of another class
        // fails here with ClassCastException.
        ConfigNavListOfFilterablesImpl impl = (ConfigNavListOfFilterablesImpl) list;
        // The null arguments load only the stored state; the write test below passes its new map
        // here instead.
        impl.computeUnifiedPartialContext(context, null, null, false, null);
        Map<String, String> xmls = new LinkedHashMap<>();
        // An empty map is returned when unifiedBinaries is null, which
        // aWriteIsRefusedForItsLicenceOrItsInput reads as nothing written.
        if (impl.unifiedBinaries == null) {
            return xmls;
        }
        // One unified ExpressionContext and a single domain are passed for the whole list. The
        // cards are matched by position to unifiedListOfInstancePIDs, so only instances with an
        // effectivity get an entry.
        ConfigXMLExpressionWithIdentityCard[] cards = impl.engineExprServices.getByListXMLExpressionForEffectivities(
                new ExpressionContext[] { impl.unifiedExprCtxt }, impl.unifiedBinaries, view, new CfgDomain[] { domain }, false, false, impl.modelsPerInstance);
        for (int i = 0; i < cards.length; i++) {
            String[] xml = cards[i].getXMLExpression();
            // Only a card's first XML is kept, with the XML declaration and the whitespace after
            // it removed, so that it compares equal to what xml builds; a card with no XML maps to
            // null.
            xmls.put(impl.unifiedListOfInstancePIDs.get(i), xml.length == 0 ? null : xml[0].replaceAll("<\\?xml[^>]*>\\s*", "").trim());
        }
        return xmls;
    }

    static Map<String, String> read(IConfigNavListOfFilterables list, Context context, CfgDomain domain) throws Exception {
        // Uses the current view; theExpressionsOfAListAreReadPerDomainBehindTheLicence passes the
        // projected view itself.
        return read(list, context, domain, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
    }

    /** The engine's XML of one model's effectivity, as read back. */
    static String xml(ConfigTestStructure s, CfgDomain domain, String body) {
        // CHANGE gets no Domain attribute, EVOL and VAR get theirs, and the body sits in one
        // Context holding the model's name and id; xml(s, EVOL, v(s, 2)) is thus an evolution part
        // holding version 2 alone.
        String marker = domain == EVOL ? " Domain=\"ConfigChange_Evolution\"" : domain == VAR ? " Domain=\"ConfigChange_Variant\"" : "";
        return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression" + marker + "><Context HolderName=\"" + s.modelName
                + "\" HolderId=\"" + s.model + "\">" + body + "</Context></Expression></CfgEffectivityExpression>";
    }

    static String v(ConfigTestStructure s, int n) {
        // n counts from 1: v(s, 2) uses versions.get(1) and the name "<model> V2".
        return "<Single Type=\"ProductState\" Id=\"" + s.versions.get(n - 1) + "\" Name=\"" + s.modelName + " V" + n + "\" />";
    }

    static String o(ConfigTestStructure s, String name) {
        // Any name other than Red takes s.blue's id, so the helper fits only Red and Blue; both
        // carry the model's Color feature.
        return "<Single Type=\"Option\" Id=\"" + ("Red".equals(name) ? s.red : s.blue) + "\" Name=\"" + name + "\" FeatureId=\"" + s.color
                + "\" FeatureName=\"" + s.modelName + " Color\" />";
    }

    static Map<String, List<CfgExpressionDomain>> domains(Object... pidXmlDomain) {
        Map<String, List<CfgExpressionDomain>> map = new HashMap<>();
        // Input comes in (pid, xml, domain) triples. A repeated pid appends to its list, so
        // domains(i0, x, CHANGE, i0, x, CHANGE) gives i0 two entries. The HashMap keeps no key
        // order.
        for (int i = 0; i < pidXmlDomain.length; i += 3) {
            map.computeIfAbsent((String) pidXmlDomain[i], k -> new ArrayList<>())
                    .add(CfgExpressionDomain.set((String) pidXmlDomain[i + 1], (CfgDomain) pidXmlDomain[i + 2]));
        }
        return map;
    }

    /** Names of what the instance's effectivity depends on (ER: usage connections; first schema: semantic relations of its effectivity). */
    static String dependencies(ConfigTestStructure s, String instance) throws Exception {
        ConfigNavListOfFilterablesImpl list = (ConfigNavListOfFilterablesImpl) s.list(instance);
        // listOfIRPCInstWithEffectivity maps an instance to its effectivity object; without an
        // entry, the dependencies are read from the connection's usage connections instead.
        String effectivity = list.listOfIRPCInstWithEffectivity == null ? null : list.listOfIRPCInstWithEffectivity.get(instance);
        // Names are joined with |, so a caller can look for "<model>|" to find the model itself
        // among them.
        return effectivity == null ? s.mql("print connection $1 select $2 $3 $4 dump $5", instance, "frommid[EffectivityUsage].to.name",
                "frommid[EffectivityUsage].torel.to.name", "frommid[NamedEffectivityUsage].to.name", "|")
                : s.mql("print bus $1 select $2 $3 dump $4", effectivity, "paths[SemanticRelation].path.element[0].name", "paths[SemanticRelation].path.element[1].name", "|");
    }

    static EnumCfgException code(org.junit.jupiter.api.function.Executable call) {
        // Fails unless the call throws a CfgException, and gives back its code for comparison.
        return assertThrows(CfgException.class, call).getCode();
    }

    @Test
    void theFactoryBuildsFilterablesAndListsForInstancesOfBothSchemasOnly() throws Exception {
        // The factory comes from irpc's context and still serves the EBOM structure's instance.
        ConfigTestStructure irpc = new ConfigTestStructure("VPMInstance", false, 2), er = new ConfigTestStructure("EBOM", false, 2);
        IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(irpc.context);
        String i0 = irpc.instances.get(0), e0 = er.instances.get(0);

        // The factory picks the implementation by schema, and each filterable's parent reference
        // is its own structure's root.
        assertInstanceOf(ConfigNavFilterableImpl.class, factory.createFilterable(irpc.context, i0));
        assertEquals(irpc.root, factory.createFilterable(irpc.context, i0).getParentReference(irpc.context).getPhysicalID());
        assertInstanceOf(ConfigFilterableCBPImpl.class, factory.createFilterable(irpc.context, e0));
        assertEquals(er.root, factory.createFilterable(irpc.context, e0).getParentReference(irpc.context).getPhysicalID());
        assertInstanceOf(ConfigFilterableCBPImpl.class, factory.createInternalFilterableForSynchro(irpc.context, e0));
        // A connection fetched with its selectable data goes through the deprecated overload of
        // the implementation class, which must resolve to the same id.
        RelationshipWithSelect byName = (RelationshipWithSelect) Relationship.getSelectRelationshipData(irpc.context,
                new String[] { i0 }, new StringList("id")).getElement(0);
        assertEquals(i0, ((ConfigFilterablesFactoryImpl) factory).createFilterable(irpc.context, byName).getId(), "deprecated entry: reread by name");
        // The root is a business object, not a connection, so the factory answers null;
        // modelContext, the root's Configuration Context connection, is a connection but not an
        // instance.
        assertNull(factory.createFilterable(irpc.context, irpc.root), "an id that is not an instance gives no filterable");
        String modelContext = irpc.mql("print bus $1 select $2 dump", irpc.root, "from[Configuration Context].physicalid");
        assertNull(factory.createFilterable(irpc.context, modelContext), "a connection of another kind is not filterable");

        // The list keeps connection ids only: the root is dropped, while modelContext stays in the
        // id list and is recorded as non-filterable.
        IConfigNavListOfFilterables list = factory.createListOfFilterablesFromPIDs(irpc.context, List.of(i0, e0, irpc.root, modelContext));
        assertEquals(List.of(i0, e0, modelContext), list.getPhysicalidList(irpc.context), "ids that are not connections are left out");
        assertInstanceOf(ConfigNavFilterableImpl.class, list.getFilterable(i0));
        assertInstanceOf(ConfigFilterableCBPImpl.class, list.getFilterable(e0));
        assertTrue(((ConfigNavListOfFilterablesImpl) list).getListOfNonFilterableInstances().contains(modelContext));
        // Instances are grouped by parent reference, here irpc's root before er's, matching the
        // order of i0 and e0 in the input.
        assertEquals(List.of(irpc.root, er.root), new ArrayList<>(((ConfigNavListOfFilterablesImpl) list).getListOfInstancesPerReference().keySet()));
        assertNull(list.getUEListOfFilterables(irpc.context), "classic storage without xRevision context");

        // Rebuilding from the list's bus connections keeps only the filterables, since only they
        // give one.
        IConfigNavListOfFilterables again = factory.createListOfFilterables(irpc.context, list.getNavBusConnections(irpc.context));
        assertEquals(List.of(i0, e0), again.getPhysicalidList(irpc.context), "only filterables have a connection to give");
        // The custom data odt_structure_instance = skip_filterable makes the factory answer null
        // for a connection; it is removed right after because the context is shared with the rest
        // of the test.
        irpc.context.setCustomData("odt_structure_instance", "skip_filterable");
        assertNull(factory.createFilterable(irpc.context, list.getNavBusConnections(irpc.context).get(0)));
        irpc.context.removeCustomData("odt_structure_instance");
        assertInstanceOf(ConfigNavFilterableImpl.class, factory.createFilterable(irpc.context, list.getNavBusConnections(irpc.context).get(0)));

        // The second constructor argument true gives an xRevision context, the case where
        // getUEListOfFilterables is not null.
        ConfigTestStructure unified = new ConfigTestStructure("VPMInstance", true, 2);
        assertTrue(unified.list(unified.instances.get(0)).getUEListOfFilterables(unified.context) != null, "an xRevision context makes the list unified");
    }

    @Test
    void theExpressionsOfAListAreReadPerDomainBehindTheLicence() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 3);
            String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2);
            // i0 holds V1 AND Red, i1 only Blue, and i2 nothing; the domains below split these
            // parts.
            s.setEffectivities(i0, s.effectivity("<AND>" + s.version(1) + s.option("Red") + "</AND>"), i1, s.effectivity(s.option("Blue")));
            IConfigNavListOfFilterables list = s.list(i0, i1, i2);
            // Every value of CfgDomain is refused by the public getExpressions while no licence is
            // granted.
            for (CfgDomain domain : CfgDomain.values()) {
                assertThrows(CfgLicenseNotGrantedException.class,
                        () -> list.getExpressions(s.context, domain, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, false));
            }

            // read goes around the licence; CHANGE gives the whole expression, keyed by i0 and i1
            // only, in list order.
            Map<String, String> whole = read(list, s.context, CHANGE);
            assertEquals(List.of(i0, i1), new ArrayList<>(whole.keySet()), schema + ": only instances with an effectivity");
            assertEquals(xml(s, CHANGE, "<AND>" + v(s, 1) + o(s, "Red") + "</AND>"), whole.get(i0), schema);
            assertEquals(xml(s, CHANGE, o(s, "Blue")), whole.get(i1));
            // Under the projected view, EVOL gives i0 its version alone, and gives i1, which has
            // no version, an empty string rather than null.
            Map<String, String> evolution = read(list, s.context, EVOL, CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
            assertEquals(xml(s, EVOL, v(s, 1)), evolution.get(i0));
            assertEquals("", evolution.get(i1), "no evolution part");
            assertEquals(xml(s, VAR, o(s, "Red")), read(list, s.context, VAR).get(i0));
        }
    }

    @Test
    void theExpressionsOfAConfigurationRevisionAreReadWithoutLicenceLevelByLevel() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 3);
        String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2);
        // upper points to lower through the NextLevel attribute set on its Configuration Revision
        // Instance connection to i0.
        String upper = s.object("Configuration Revision", s.modelName + " R1"), lower = s.object("Configuration Revision", s.modelName + " R2");
        s.mql("add connection $1 from $2 torel $3 $4 $5", "Configuration Revision Instance", upper, i0, "ConfigurationRevision.NextLevel", lower);
        // lower has its own photos of i1 and of i0; i2 is in neither revision.
        s.mql("add connection $1 from $2 torel $3", "Configuration Revision Instance", lower, i1);
        String lowerPhotoOfI0 = s.mql("add connection $1 from $2 torel $3 select physicalid dump", "Configuration Revision Instance", lower, i0);
        s.setEffectivities(i0, s.effectivity("<AND>" + s.version(1) + s.option("Red") + "</AND>"), i1, s.effectivity(s.option("Blue")));
        // The lower photo of i0 gets the text "lower level" as evolution expression; the read
        // below still gives V1 for i0, so that photo is not used.
        s.mql("mod connection $1 $2 $3", lowerPhotoOfI0, "ConfigurationRevision.EvolutionExpression", "lower level");

        IConfigNavListOfFilterables list = s.list(i0, i1, i2);
        // Reading through a revision id needs no licence and gives, per instance, a list of XML
        // strings.
        Map<String, List<String>> evolution = list.getExpressions(s.context, upper, EVOL, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, new HashMap<>());
        assertEquals(Set.of(i0, i1), evolution.keySet(), "i2 is in no revision");
        assertEquals(xml(s, EVOL, v(s, 1)), evolution.get(i0).get(0).replaceAll("<\\?xml[^>]*>\\s*", "").trim(), "the upper level wins");
        // i1 has no evolution part, read as a list with one empty string; its variant is found by
        // following NextLevel from upper.
        assertEquals(List.of(""), evolution.get(i1));
        Map<String, List<String>> variant = list.getExpressions(s.context, upper, VAR, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, new HashMap<>());
        assertEquals(xml(s, VAR, o(s, "Blue")), variant.get(i1).get(0).replaceAll("<\\?xml[^>]*>\\s*", "").trim(), "found in the lower revision");
        // The CHANGE domain of a revision gives i0 an empty list.
        assertEquals(List.of(), list.getExpressions(s.context, upper, CHANGE, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, new HashMap<>()).get(i0));
        // a user without a role may not read the two domains of a revision
        Context nobody = new Context("Nobody" + s.modelName, null);
        // Both parts of a revision are refused for this context with
        // CfgUnauthorizedAccessException.
        for (CfgDomain domain : List.of(EVOL, VAR)) {
            assertThrows(CfgUnauthorizedAccessException.class, () -> list.getExpressions(nobody, upper, domain, EnumTypeExpr.TypeXML,
                    CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, new HashMap<>()), domain.name());
        }
    }

    @Test
    void aListIsNotReadAgainAfterASuccessfulWrite() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        IConfigNavListOfFilterables list = s.list(s.instances.get(0), s.instances.get(1));
        // A single domain is applied to every instance of the list, as i1 reads V2 after
        // reloading.
        assertTrue(list.setExpressions(s.context, CfgExpressionDomain.set(s.effectivity(s.version(2)), CHANGE)));
        Exception outOfDate = assertThrows(Exception.class,
                () -> list.getExpressions(s.context, CHANGE, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT, false, false, false));
        assertTrue(outOfDate.getMessage().contains("reload the list"), outOfDate.getMessage());
        // A second write through the same list fails with ErrorDataOutOfDate; only a list built
        // anew reads the written value.
        assertEquals(EnumCfgException.ErrorDataOutOfDate, code(() -> list.setExpressions(s.context, CfgExpressionDomain.set(s.effectivity(s.version(1)), CHANGE))));
        assertEquals(xml(s, CHANGE, v(s, 2)), read(s.list(s.instances.get(1)), s.context, CHANGE).get(s.instances.get(1)), "reloaded");
    }
    @Test
    void changeOnlyMapsAreWrittenOnBothSchemasAndReadBackEqual() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 3);
            String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2);
            // i0 gets V1 AND Red and i1 gets Blue, both on the whole CHANGE domain, while i2 gets
            // an empty list of domains.
            Map<String, List<CfgExpressionDomain>> map = domains(i0, s.effectivity("<AND>" + s.version(1) + s.option("Red") + "</AND>"), CHANGE,
                    i1, s.effectivity(s.option("Blue")), CHANGE);
            map.put(i2, List.of());
            assertTrue(s.list(i0, i1, i2).setExpressions(s.context, map));

            Map<String, String> readBack = read(s.list(i0, i1, i2), s.context, CHANGE);
            assertEquals(Map.of(i0, xml(s, CHANGE, "<AND>" + v(s, 1) + o(s, "Red") + "</AND>"), i1, xml(s, CHANGE, o(s, "Blue"))), readBack, schema);
            // Each schema marks an instance with an effectivity differently: an interface on ER
            // connections, an attribute on first-schema instances.
            String flag = "EBOM".equals(schema) ? "interface[EffectivityFramework]" : "attribute[PLMInstance.V_hasConfigEffectivity]";
            assertEquals("TRUE", s.mql("print connection $1 select $2 dump", i0, flag));
            assertEquals("FALSE", s.mql("print connection $1 select $2 dump", i2, flag), "an empty list of domains sets nothing");
            // Both criteria of i0's expression appear among its stored dependencies.
            assertTrue(dependencies(s, i0).contains(s.modelName + " V1") && dependencies(s, i0).contains("Red"), dependencies(s, i0));

            // Rewriting i0 to V2 replaces its dependencies: V2 and the model itself appear, while
            // V1 and Red are gone.
            s.setEffectivities(i0, s.effectivity(s.version(2)));
            String rewritten = dependencies(s, i0);
            assertTrue(rewritten.contains(s.modelName + " V2") && rewritten.contains(s.modelName + "|"), schema + ": " + rewritten);
            assertFalse(rewritten.contains(s.modelName + " V1") || rewritten.contains("Red"), schema + ": the old criteria are no longer used " + rewritten);
        }
    }

    @Test
    void aWriteIsRefusedForItsLicenceOrItsInput() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        String i0 = s.instances.get(0), i1 = s.instances.get(1);
        String v1 = s.effectivity(s.version(1));
        // A map mixing VAR and EVOL gives the evolution licence code; one mixing VAR and CHANGE
        // gives the variant licence code.
        assertEquals(EnumCfgException.ErrorLicenseSetEvolutionNotGranted, code(() -> s.list(i0, i1).setExpressions(s.context, domains(i0, v1, VAR, i1, v1, EVOL))));
        assertEquals(EnumCfgException.ErrorLicenseSetVariantNotGranted, code(() -> s.list(i0, i1).setExpressions(s.context, domains(i0, v1, VAR, i1, v1, CHANGE))));
        // A map that leaves out an instance of the list is an input error.
        assertEquals(EnumCfgException.ErrorInputParameter, code(() -> s.list(i0, i1).setExpressions(s.context, domains(i0, v1, CHANGE))));
        // Two CHANGE entries on one instance form a wrong combination, while three entries on one
        // instance are too many domains.
        assertEquals(EnumCfgException.ErrorWrongCombinationOfDomains, code(() -> s.list(i0, i1).setExpressions(s.context, domains(i0, v1, CHANGE, i0, v1, CHANGE, i1, v1, CHANGE))));
        assertEquals(EnumCfgException.ErrorTooManyDomains, code(() -> s.list(i0).setExpressions(s.context, domains(i0, v1, CHANGE, i0, v1, CHANGE, i0, v1, CHANGE))));
        // A Unit criterion is not enabled, and a version of another structure's model is not
        // attached.
        assertEquals(EnumCfgException.ErrorCriteriaNotEnabled, code(() -> s.list(i0).setExpressions(s.context,
                domains(i0, s.effectivity("<Single Type=\"Unit\" Value=\"3\"/>"), CHANGE))));
        ConfigTestStructure other = new ConfigTestStructure("VPMInstance", false, 1);
        assertEquals(EnumCfgException.ErrorModelNotAttached, code(() -> s.list(i0).setExpressions(s.context, domains(i0, other.effectivity(other.version(1)), CHANGE))));
        // After each refusal read returns an empty map, so nothing was stored.
        assertTrue(read(s.list(i0, i1), s.context, CHANGE).isEmpty(), "nothing written");
    }

    @Test
    void newBinariesOfTheEvolutionAndVariantDomainsAreSavedWithoutLicence() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 2);
            String i0 = s.instances.get(0), i1 = s.instances.get(1);
            s.setEffectivities(i0, s.effectivity("<AND>" + s.version(1) + s.option("Red") + "</AND>"));
            ConfigNavListOfFilterablesImpl list = (ConfigNavListOfFilterablesImpl) s.list(i0, i1);
            // what setExpressionsInternal computes after its licence check for an evolution and variant map
            Map<String, List<CfgExpressionDomain>> map = domains(i0, s.effectivity(s.version(2)), EVOL, i1, s.effectivity(s.version(3)), EVOL,
                    i1, s.effectivity(s.option("Blue")), VAR);
            // The new map and a fresh criteria map are passed so that the context is computed for
            // the new expressions as well.
            list.computeUnifiedPartialContext(s.context, map, new ConfigPartialLoaderInstanceCriteriaMap(), false, null);
            Map<String, CfgEffectivityToSet> toSet = new HashMap<>();
            // i0 passes its stored binary, into which the engine sets the new EVOL part; i1 has no
            // effectivity and passes null.
            toSet.put(i0, CfgEffectivityToSet.set(list.getMapOfBinaries().get(i0), map.get(i0).toArray(new CfgExpressionDomain[0])));
            toSet.put(i1, CfgEffectivityToSet.set(null, map.get(i1).toArray(new CfgExpressionDomain[0])));
            @SuppressWarnings("unchecked")
            Map<String, ExpressionCfgData> binaries = list.engineExprServices.setByListEffectivityExpressionData(list.unifiedExprCtxt, toSet, false);
            // setNewBinaries stores the engine's result without a licence check.
            list.setNewBinaries(s.context, binaries);

            IConfigNavListOfFilterables reloaded = s.list(i0, i1);
            assertEquals(Map.of(i0, xml(s, EVOL, v(s, 2)), i1, xml(s, EVOL, v(s, 3))), read(reloaded, s.context, EVOL), schema);
            // After reloading, i0 keeps its Red variant beside the new V2, and i1 holds both parts
            // written in one pass.
            assertEquals(Map.of(i0, xml(s, VAR, o(s, "Red")), i1, xml(s, VAR, o(s, "Blue"))), read(reloaded, s.context, VAR), "the variant part is kept");
        }
    }
    /** A second model M2 (one version) attached to the structure's root, and an XML of both models. */
    static String attachSecondModel(ConfigTestStructure s) throws Exception {
        // The second model gets one product state, M2 V1, under Products, and is then attached to
        // the root next to the first model.
        String model = s.object("Model", s.modelName + "M2");
        s.connect("Products", model, s.object("Hardware Product", s.modelName + "M2 V1", "Node Index", "1"));
        ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, s.root).attachModels(s.context, List.of(model));
        return model;
    }

    static String bothModels(ConfigTestStructure s, String body) {
        // The contexts are named by HolderName only: the first model holds body, and the second
        // holds M2 V1 in every call.
        return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><MultiContextView><Context HolderName=\"" + s.modelName + "\">"
                + body + "</Context><Context HolderName=\"" + s.modelName + "M2\"><Single Type=\"ProductState\" Name=\"" + s.modelName
                + "M2 V1\"/></Context></MultiContextView></Expression></CfgEffectivityExpression>";
    }

    @Test
    void onSpecificModelsAnERWriteIsOrderedByModelAndTheMergerKeepsTheOtherModels() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 2);
        attachSecondModel(s);
        String i0 = s.instances.get(0), i1 = s.instances.get(1);
        // i0 is written with both models and i1 with the first model only; the ER write leaves Mdl
        // in i0's EffectivityFramework.Expression attribute.
        assertTrue(s.list(i0, i1).setExpressionsOnSpecificModels(s.context, domains(i0, bothModels(s, s.version(1)), CHANGE, i1, s.effectivity(s.version(1)), CHANGE)));
        assertEquals("Mdl", s.mql("print connection $1 select $2 dump", i0, "attribute[EffectivityFramework.Expression]"));
        // The second write names only the first model; for i0, the stored expression keeps M2's
        // part and swaps V1 for V2.
        assertTrue(s.list(i0, i1).setExpressionsOnSpecificModels(s.context, domains(i0, s.effectivity(s.version(2)), CHANGE, i1, s.effectivity(s.version(2)), CHANGE)));
        Map<String, String> readBack = read(s.list(i0, i1), s.context, CHANGE);
        assertEquals(xml(s, CHANGE, v(s, 2)), readBack.get(i1));
        assertTrue(readBack.get(i0).contains(s.modelName + " V2") && readBack.get(i0).contains(s.modelName + "M2 V1"), "the other model's part is kept: " + readBack.get(i0));
        assertFalse(readBack.get(i0).contains(s.modelName + " V1"));

        // mergeXMLs is private, so it is reached through reflection; the merger is built with the
        // context and a null second argument.
        Method merge = ConfigNavXMLMerger.class.getDeclaredMethod("mergeXMLs", String.class, String.class);
        merge.setAccessible(true);
        String a = "<Context HolderName=\"A\"><Single Type=\"ProductState\" Name=\"A1\"/></Context>", b = "<Context HolderName=\"B\"/>";
        // The first XML has contexts A and B inside MultiContextView, and the second has B with B2
        // plus a new C. The result keeps the first's root, namespace, wrapper and A1, and takes B2
        // and C from the second.
        String merged = (String) merge.invoke(new ConfigNavXMLMerger(s.context, null), "<E xmlns=\"urn:x\"><Expression><MultiContextView>" + a + b
                + "</MultiContextView></Expression></E>", "<F><Expression><Context HolderName=\"B\"><Single Name=\"B2\"/></Context><Context HolderName=\"C\"/></Expression></F>");
        assertTrue(merged.contains("<E xmlns=\"urn:x\"><Expression><MultiContextView>"), merged);
        assertTrue(merged.contains("Name=\"A1\"") && merged.contains("Name=\"B2\"") && merged.contains("HolderName=\"C\""), merged);
    }

    @Test
    void modelsAreRemovedFromTheModelOrderedEffectivitiesOfERInstancesOnly() throws Exception {
        ConfigTestStructure er = new ConfigTestStructure("EBOM", false, 3), irpc = new ConfigTestStructure("VPMInstance", false, 1);
        attachSecondModel(er);
        attachSecondModel(irpc);
        String e0 = er.instances.get(0), e1 = er.instances.get(1), e2 = er.instances.get(2), i0 = irpc.instances.get(0);
        // e0 is written on specific models, while e2 and the first-schema i0 get the same
        // two-model form through setEffectivities.
        assertTrue(er.list(e0, e1).setExpressionsOnSpecificModels(er.context, domains(e0, bothModels(er, er.version(1)), CHANGE, e1, er.effectivity(er.version(2)), CHANGE)));
        er.setEffectivities(e2, bothModels(er, er.version(3)));
        irpc.setEffectivities(i0, bothModels(irpc, irpc.version(1)));
        Map<String, String> before = read(er.list(e2), er.context, CHANGE);

        // An empty list of models returns false.
        assertFalse(er.list(e0).removeModelsFromExpressions(er.context, List.of()), "an empty list of models");
        // Removing the first model drops its context from e0, keeps M2 V1, and leaves e2, which
        // was not written on specific models, as it was.
        assertTrue(er.list(e0, e1, e2).removeModelsFromExpressions(er.context, List.of(er.model)));
        Map<String, String> after = read(er.list(e0, e1, e2), er.context, CHANGE);
        assertFalse(after.get(e0).contains("HolderName=\"" + er.modelName + "\""), after.get(e0));
        assertTrue(after.get(e0).contains(er.modelName + "M2 V1"));
        assertEquals(before.get(e2), after.get(e2), "an effectivity not ordered by model is kept");
        // e0's EffectivityUsage dependencies are now exactly M2 V1 and the model M2.
        assertEquals(Set.of(er.modelName + "M2 V1", er.modelName + "M2"),
                Set.of(er.mql("print connection $1 select $2 dump $3", e0, "frommid[EffectivityUsage].to.name", "|").split("\\|")), "the dependencies follow");

        // On the first schema the call returns true, yet the effectivity still holds V1.
        assertTrue(irpc.list(i0).removeModelsFromExpressions(irpc.context, List.of(irpc.model)));
        assertTrue(read(irpc.list(i0), irpc.context, CHANGE).get(i0).contains(irpc.modelName + " V1"), "first schema: untouched");
    }

    @Test
    void theFactsOfAListComeFromItsCompiledFormsBehindTheLicence() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 3);
            String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2);
            s.setEffectivities(i0, s.effectivity("<AND>" + s.version(1) + s.option("Red") + "</AND>"), i1, s.effectivity(s.option("Blue")));
            ConfigNavListOfFilterablesImpl list = (ConfigNavListOfFilterablesImpl) s.list(i0, i1, i2);
            // Each of the three facts is refused while no licence is granted.
            assertThrows(CfgLicenseNotGrantedException.class, () -> list.getValuatedDomains(s.context));
            assertThrows(CfgLicenseNotGrantedException.class, () -> list.getUsedCriteria(s.context));
            assertThrows(CfgLicenseNotGrantedException.class, () -> list.getUsedCriteriaTypes(s.context));

            // what the three facts compute after the check, from the list's data
            list.computeUnifiedPartialContext(s.context, null, null, false, null);
            Map<String, ExpressionCfgData> binaries = list.getMapOfBinaries();
            // Only i0 and i1 are grouped under the root, since i2 has no effectivity.
            assertEquals(List.of(i0, i1), new ArrayList<>(list.listOfInstancesWithEffPerReference.get(s.root)));
            // The valuated domains of i0's compiled form are EVOL then VAR; i1, with an option
            // only, has VAR alone.
            assertEquals(List.of(EVOL, VAR), List.of(list.engineExprServices.getValuatedDomainsFromBinary(binaries.get(i0).exprCompiledForm)), schema);
            assertEquals(List.of(VAR), List.of(list.engineExprServices.getValuatedDomainsFromBinary(binaries.get(i1).exprCompiledForm)));
            // The dictionary loader reads the criteria the two binaries use, over the root's
            // references with context, keyed by model id: only V1 as product state, and Red and
            // Blue as options.
            Map<String, modelData> used = new ConfigPartialDictionaryLoader(false)
                    .getListOfCriteria(s.context, new ExpressionCfgData[] { binaries.get(i0), binaries.get(i1) }, new ArrayList<>(list.getListOfRefWithContext().get(s.root)));
            assertEquals(List.of(s.versions.get(0)), new ArrayList<>(used.get(s.model).listOfProductStates.keySet()));
            assertEquals(Set.of(s.red, s.blue), used.get(s.model).listOfConfigOptions.keySet());
            Map<String, String> forms = Map.of(i0, binaries.get(i0).exprCompiledForm, i1, binaries.get(i1).exprCompiledForm);
            // The enabled criteria types per compiled form are STATES and FEATURES for i0, and
            // FEATURES alone for i1.
            Map<String, List<Criteria>> types = new ConfigurationNavFactory()
                    .getIConfigExpressionsEngineServices().getEnabledCriteriaFromCompiledForm(s.context, forms);
            assertEquals(Set.of("STATES", "FEATURES"), types.get(i0).stream().map(Enum::name).collect(Collectors.toSet()));
            assertEquals(List.of("FEATURES"), types.get(i1).stream().map(Enum::name).toList());
        }
    }
    /** Freezes model version n: the model's frozen model-version filter becomes that version's filter. */
    static void freeze(ConfigTestStructure s, int n) throws Exception {
        String version = s.versions.get(n - 1);
        // The filter binary is computed for a set holding only version n and read back under that
        // version's id.
        String filter = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(s.context, s.modelName, s.model,
                new HashSet<>(List.of(version)), true).get(version);
        // The interface is added before the attribute is set, since the Frozen Model Version FCB
        // attribute comes with CfgPreComputedInformation.
        s.mql("mod bus $1 add interface $2", s.model, "CfgPreComputedInformation");
        s.mql("mod bus $1 $2 $3", s.model, "CfgPreComputedInformation.Frozen Model Version FCB", filter);
    }

    @Test
    void frozenCriteriaAreFoundInTheEffectivitiesThatIncludeThem() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 3);
            String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2);
            s.setEffectivities(i0, s.effectivity(s.version(1)), i1, s.effectivity(s.version(3)));
            IConfigNavListOfFilterables list = s.list(i0, i1, i2);
            assertEquals(Map.of(i0, false, i1, false, i2, false), list.getFrozenCriteriaPresenceInEffectivities(s.context), "nothing frozen yet");
            freeze(s, 1);

            // The list is rebuilt after the freeze so that it reads the model's new frozen filter.
            list = s.list(i0, i1, i2);
            // i0 holds V1 and i2, with no effectivity, covers every version, so both include the
            // frozen V1; i1 at V3 does not.
            assertEquals(Map.of(i0, true, i1, false, i2, true), list.getFrozenCriteriaPresenceInEffectivities(s.context), schema + ": no effectivity holds all");
            assertTrue(list.hasAnyFrozenCriteriaPresenceInEffectivities(s.context));
            assertFalse(s.list(i1).hasAnyFrozenCriteriaPresenceInEffectivities(s.context));
            // With null model and version, the frozen evolutions come per instance and model: V1
            // for i0, none for i1.
            Map<String, Map<String, IConfigNavListOfFilterables.FrozenEvolutionsInfo>> frozen = list.getFrozenEvolutionsFromListOfInstances(s.context, null, null);
            assertEquals(Set.of(s.versions.get(0)), frozen.get(i0).get(s.model).frozenModelVersionPIDs);
            assertEquals(Set.of(), frozen.get(i1).get(s.model).frozenModelVersionPIDs);
            assertEquals(Set.of("Units criteria is not enabled."), frozen.get(i2).get(s.model).frozenUnitPIDs);
            // Given the model and V1, i2 reports V1 as frozen.
            assertEquals(Set.of(s.versions.get(0)),
                    list.getFrozenEvolutionsFromListOfInstances(s.context, s.model, s.versions.get(0)).get(i2).get(s.model).frozenModelVersionPIDs);
            IConfigNavListOfFilterables finalList = list;
            assertThrows(Exception.class, () -> finalList.getFrozenEvolutionsFromListOfInstances(s.context, null, s.versions.get(0)), "a version without its model");
            // notAnInstance is the change action's Change Affected Item connection, an id that is
            // not a filterable instance.
            String notAnInstance = s.mql("print bus $1 select $2 dump", s.changeAction, "from[Change Affected Item].physicalid");
            assertEquals(Set.of(s.versions.get(0)), s.list(i0, notAnInstance).getFrozenEvolutionsFromListOfInstances(s.context, null, null)
                    .get(i0).get(s.model).frozenModelVersionPIDs, schema + ": a non-filterable id is skipped");

            // Moving i0 from V1 to V2 would leave the frozen version and is refused with
            // ErrorFrozenEvolutionImpacted, while i1 may move from V3 to V2.
            assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, code(() -> s.setEffectivities(i0, s.effectivity(s.version(2)))), "a frozen version cannot leave");
            s.setEffectivities(i1, s.effectivity(s.version(2)));
        }
    }

    @Test
    void theLegacyListOperationsApplyAChangeToEachInstance() throws Exception {
        for (String schema : SCHEMAS) {
            ConfigTestStructure s = new ConfigTestStructure(schema, false, 4);
            String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2), i3 = s.instances.get(3);
            s.setEffectivities(i0, s.effectivity(s.version(1)), i2, s.effectivity(s.version(3)));
            IConfigOperand fromV2 = (IConfigOperand) ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(s.context, s.changeAction);

            // addOperation returns one slot per instance in list order: an exception object for an
            // instance it could not configure, and null for a success.
            Object[] added = ((ConfigNavListOfFilterablesImpl) s.list(i0, i1, i2)).addOperation(s.context, fromV2);
            assertInstanceOf(ConfigObjectNeedsPhysicalOperation.class, added[0], schema + ": V1 and from V2 on never meet");
            assertNull(added[1]);
            assertNull(added[2]);
            Map<String, String> afterAdd = read(s.list(i0, i1, i2), s.context, CHANGE);
            // i0 is left at V1, i1 gets the change's range from V2, and i2, already inside that
            // range, reads back as V3.
            assertEquals(xml(s, CHANGE, v(s, 1)), afterAdd.get(i0), "left as it was");
            assertEquals(xml(s, CHANGE, "<Range Type=\"ProductState\" FromId=\"" + s.versions.get(1) + "\" FromName=\"" + s.modelName + " V2\" />"), afterAdd.get(i1));
            assertEquals(xml(s, CHANGE, v(s, 3)), afterAdd.get(i2));

            // Cutting from V2 on i3 gives a null slot and leaves the range up to V1.
            assertNull(((ConfigNavListOfFilterablesImpl) s.list(i3)).cutOperation(s.context, fromV2)[0]);
            assertEquals(xml(s, CHANGE, "<Range Type=\"ProductState\" ToId=\"" + s.versions.get(0) + "\" ToName=\"" + s.modelName + " V1\" />"),
                    read(s.list(i3), s.context, CHANGE).get(i3), "cut from V2 on");
        }
    }

    @Test
    void theLegacyOperationsReportPerInstanceOrStopTheWholeList() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 4);
        String i0 = s.instances.get(0), i1 = s.instances.get(1), i2 = s.instances.get(2), i3 = s.instances.get(3);
        s.setEffectivities(i0, s.effectivity(s.version(1)));
        IConfigOperand fromV2 = (IConfigOperand) ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(s.context, s.changeAction);
        // addOperationPCS reports a status per instance instead of stopping: i0 at V1 needs a
        // physical operation, while i1 is configured and written.
        Map<String, ICfgOperationImplementer.ConfiguredOperationResult> statuses = ((ConfigNavListOfFilterablesImpl) s.list(i0, i1))
                .addOperationPCS(s.context, fromV2);
        assertEquals("NEED_PHYSICAL_OP", statuses.get(i0).instanceStatus.name());
        assertEquals("CONFIGURED", statuses.get(i1).instanceStatus.name());
        assertTrue(read(s.list(i1), s.context, CHANGE).get(i1).contains("FromName=\"" + s.modelName + " V2\""));

        // An extend fails for the whole list when one instance has no effectivity, and i0 keeps
        // V1.
        assertThrows(ConfigInvalidOperationException.class, () -> ((ConfigNavListOfFilterablesImpl) s.list(i0, i2)).extendOperation(s.context,
                fromV2, IConfiguredOperationsServices.CfgExtendType.Cfg_Extend), "an instance without effectivity cannot be extended");
        assertTrue(read(s.list(i0), s.context, CHANGE).get(i0).contains(s.modelName + " V1"), "nothing written");

        // a non-filterable id in the list is skipped and the other instance is configured
        String notAnInstance = s.mql("print bus $1 select $2 dump", s.changeAction, "from[Change Affected Item].physicalid");
        // With a non-filterable id in the list, i2 is still configured by addOperationPCS, and i3
        // by addOperation.
        assertEquals("CONFIGURED", ((ConfigNavListOfFilterablesImpl) s.list(i2, notAnInstance)).addOperationPCS(s.context, fromV2).get(i2).instanceStatus.name());
        ((ConfigNavListOfFilterablesImpl) s.list(i3, notAnInstance)).addOperation(s.context, fromV2);
        assertTrue(read(s.list(i3), s.context, CHANGE).get(i3).contains("FromName=\"" + s.modelName + " V2\""));
        assertThrows(CfgException.class, () -> ((ConfigNavListOfFilterablesImpl) s.list()).addOperation(s.context, fromV2), "an empty list");
    }
}
