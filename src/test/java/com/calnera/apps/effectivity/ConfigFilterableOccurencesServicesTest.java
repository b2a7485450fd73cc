/*
 * Checks the occurrence-path services on a two-level path built in setup. A path's checksum is the
 * MD5 hex of its instances' stored compiled forms, concatenated in path order. A path's
 * effectivity is converted to XML for each requested domain: the change domain combines all
 * instances, evolution keeps the versions and variant keeps the options. Paths are lists of
 * navigation connections read from the instances. The tests also cover unrequested domains,
 * missing compiled forms, empty lists and paths, and a connection listed twice.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigFilterableOccurencesServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Effectivities along occurrence paths (root -> child -> sub) and their checksums. */
class ConfigFilterableOccurencesServicesTest {

    /**
     * All three domains are requested, so every XML entry gets filled in the tests that pass this
     * array.
     */
    private static final CfgDomain[] ALL_DOMAINS = { CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION,
            CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT };

    private final IConfigFilterableOccurencesServices services = ConfigOperationsServicesFactory.getConfigFilterableOccurencesServices();
    private ConfigTestStructure s;
    private String top;
    private String sub;
    /** root -[top: from V2 on]-> child -[sub: Red up to V2]-> sub reference */
    private List<INavBusConnection> path;

    @BeforeEach
    void twoLevelPath() throws Exception {
        // Two instances are created, but only the first is used, as the top of the path.
        s = new ConfigTestStructure("VPMInstance", false, 2);
        top = s.instances.get(0);
        // The reference the top instance points to; it becomes the parent of the sub instance.
        String child = s.mql("print connection $1 select $2 dump", top, "to.physicalid");
        IConfiguredEntity childEntity = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, child);
        // Attached to the model with states and features enabled, like the root, so the sub
        // instance's effectivity has a model and criteria to refer to.
        childEntity.attachModels(s.context, List.of(s.model));
        childEntity.enableCriterias(s.context, List.of(Criteria.STATES, Criteria.FEATURES));
        sub = s.connect("VPMInstance", child, s.object("VPMReference", s.modelName + " Sub"));
        s.setEffectivities(top, s.effectivity("<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V2\"/>"),
                sub, s.effectivity("<AND>" + s.option("Red") + "<Range Type=\"ProductState\" ToName=\"" + s.modelName + " V2\"/></AND>"));
        // Top's connections come first and sub's follow, so the path runs from root to sub; this
        // order fixes both the checksum's concatenation and pointedObjectPIDs.
        path = new ArrayList<>(s.list(top).getNavBusConnections(s.context));
        path.addAll(s.list(sub).getNavBusConnections(s.context));
    }

    /**
     * Reads an instance's stored compiled form straight from the kernel, so checksums can be
     * recomputed apart from the service.
     */
    private String compiledForm(String instance) throws Exception {
        return s.mql("print connection $1 select $2 dump", instance, "attribute[PLMInstance.V_EffectivityCompiledForm]");
    }

    private static String md5(String text) throws Exception {
        // Lowercase hex of the MD5 digest of the text's UTF-8 bytes, the format the service's
        // checksums are compared against.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void pathEffectivityIsTheIntersectionOfItsInstancesPerDomainWithTheChecksumOfTheirCompiledForms() throws Exception {
        // Example: the full path hashes top's form followed by sub's form, while its
        // one-connection prefix hashes top's form alone; results come back in the order the paths
        // were given.
        String checksum = md5(compiledForm(top) + compiledForm(sub));
        assertEquals(List.of(checksum, md5(compiledForm(top))), services.getOccurencesEffectivitiesChecksum(s.context, List.of(path, path.subList(0, 1))));

        // true asks for the compiled forms, which are what the checksum is computed from.
        List<EffectivityPathInformation> result = services.getOccurencesEffectivities(s.context, List.of(path), true, ALL_DOMAINS);
        assertEquals(1, result.size());
        EffectivityPathInformation information = result.get(0);
        assertEquals(List.of(top, sub), information.pointedObjectPIDs);
        assertEquals(checksum, information.effectivitiesChecksum);
        Map<CfgDomain, String> xml = information.EffectivityXMLExpressionsDomains;
        // [V2..] AND (Red AND [..V2]) = V2 AND Red
        String v2 = "<Single Type=\"ProductState\" Id=\"" + s.versions.get(1) + "\"";
        String red = "<Single Type=\"Option\" Id=\"" + s.red + "\"";
        assertTrue(xml.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE).contains(v2) && xml.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE).contains(red), xml.toString());
        String evolution = xml.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
        // The evolution domain keeps the version (V2) and drops the option.
        assertTrue(evolution.contains("ConfigChange_Evolution") && evolution.contains(v2) && !evolution.contains(red), evolution);
        String variant = xml.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT);
        // The variant domain keeps Red and drops every product state.
        assertTrue(variant.contains("ConfigChange_Variant") && variant.contains(red) && !variant.contains("ProductState"), variant);
    }

    @Test
    void onlyTheRequestedDomainIsConvertedAndWithoutCompiledFormsOnlyTheChecksumIsMissing() throws Exception {
        // Only the evolution domain is requested.
        Map<CfgDomain, String> evolutionOnly = services.getOccurencesEffectivities(s.context, List.of(path), true,
                new CfgDomain[] { CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION }).get(0).EffectivityXMLExpressionsDomains;
        assertTrue(evolutionOnly.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION).contains(s.versions.get(1)));
        // Unrequested domains still have an entry, but it is an empty string, not null.
        assertEquals("", evolutionOnly.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE));
        assertEquals("", evolutionOnly.get(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));

        // without the compiled forms the effectivities are read all the same, only the checksum is missing
        EffectivityPathInformation information = services.getOccurencesEffectivities(s.context, List.of(path), false, ALL_DOMAINS).get(0);
        // A missing checksum is null, not an empty string.
        assertNull(information.effectivitiesChecksum);
        assertEquals(services.getOccurencesEffectivities(s.context, List.of(path), true, ALL_DOMAINS).get(0).EffectivityXMLExpressionsDomains,
                information.EffectivityXMLExpressionsDomains);
    }

    @Test
    void emptyListsEmptyPathsAndRepeatedConnections() throws Exception {
        // the harmless mistake: no path at all gives no result
        assertEquals(List.of(), services.getOccurencesEffectivitiesChecksum(s.context, List.of()));
        assertEquals(List.of(), services.getOccurencesEffectivities(s.context, List.of(), true, ALL_DOMAINS));
        // an empty path hashes "" for the checksum but adds no entry to the effectivities
        assertEquals(List.of(md5(""), md5(compiledForm(top))), services.getOccurencesEffectivitiesChecksum(s.context, List.of(List.of(), path.subList(0, 1))));
        // Here the indices shift: result 0 describes the second input path, the sub connection
        // alone.
        List<EffectivityPathInformation> shifted = services.getOccurencesEffectivities(s.context, List.of(List.of(), path.subList(1, 2)), true, ALL_DOMAINS);
        assertEquals(1, shifted.size());
        assertEquals(List.of(sub), shifted.get(0).pointedObjectPIDs);
        // a path listing the same connection twice fails inside, and both pass the failure on
        List<INavBusConnection> twice = List.of(path.get(0), path.get(0));
        // Both calls are expected to throw IllegalStateException for the whole request, even
        // though the first path is valid.
        assertThrows(IllegalStateException.class, () -> services.getOccurencesEffectivitiesChecksum(s.context, List.of(path, twice)));
        assertThrows(IllegalStateException.class, () -> services.getOccurencesEffectivities(s.context, List.of(path, twice), true, ALL_DOMAINS));
    }
}
