/*
 * Checks that runTransitionControl answers 1 for a reference with an evolution criterion enabled
 * and 0 otherwise, on structures with VPMInstance and with EBOM children. Each check passes a
 * one-element array holding the pid, and an empty array fails with an index error.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.apps.ConfigTestStructure;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The team-engineering host asks whether a reference may evolve (1) or not (0). */
class ConfigEntityTransitionControlsTest {

    private final ConfigEntityTransitionControls controls = new ConfigEntityTransitionControls();

    private int control(ConfigTestStructure s, String reference) throws Exception {
        return controls.runTransitionControl(s.context, new String[] { reference });
    }

    /**
     * Creates an object of the given type and, only when criteria are given, makes it a configured
     * entity with them; with no criteria it stays unconfigured.
     */
    private String reference(ConfigTestStructure s, String type, String name, Criteria... criteria) throws Exception {
        String reference = s.object(type, s.modelName + " " + name);
        if (criteria.length > 0) {
            ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(s.context).CreateConfiguredEntity(s.context, reference).enableCriterias(s.context, List.of(criteria));
        }
        return reference;
    }

    @Test
    void aReferenceEvolvesWhenAnEvolutionCriterionIsEnabled() throws Exception {
        ConfigTestStructure s = new ConfigTestStructure("VPMInstance", false, 2);
        // the structure's root: model versions and options
        assertEquals(1, control(s, s.root));
        // UNITS alone is enough to evolve, while FEATURES alone, on the next line, is not.
        assertEquals(1, control(s, reference(s, "VPMReference", "Units", Criteria.UNITS)));
        assertEquals(0, control(s, reference(s, "VPMReference", "Options", Criteria.FEATURES)));
        assertEquals(0, control(s, reference(s, "VPMReference", "Unconfigured")));
        // no such reference: no configured entity
        assertEquals(0, control(s, "0123456789ABCDEF0123456789ABCDEF"));
        // An empty array throws instead of answering 0.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> controls.runTransitionControl(s.context, new String[0]));
    }

    @Test
    void aPartEvolvesWhenAnEvolutionCriterionIsEnabled() throws Exception {
        // the parent of ER instances (a Part): STATES and FEATURES enabled
        ConfigTestStructure s = new ConfigTestStructure("EBOM", false, 2);
        assertEquals(1, control(s, s.root));
        // On a Part as well, FEATURES alone does not allow evolution.
        assertEquals(0, control(s, reference(s, "Part", "Options", Criteria.FEATURES)));
    }
}
