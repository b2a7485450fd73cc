/*
 * Tests the expression analysis services on a fresh structure of three instances for each test.
 * For change actions it checks the evolution bounds, computed from each change's applicability.
 * These come in an array form and a set form that agree on the bounds but differ in their warnings
 * and in how they treat unknown ids. It also checks which changes a model-version filter
 * intersects, using the compiled applicability the changes store. Finally it checks which model
 * versions each instance effectivity includes or mentions. Helpers build range XML, flatten bounds
 * into comparable text and turn usage results into strings.
 */
package com.calnera.apps.effectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.factory.ConfigOperationsServicesFactory;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.CfgBounds;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.CfgEvolutionExpressionBoundsInfos;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.EvolutionCriterionUsage;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices.ModelVersionUsageResult;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Evolution bounds of changes, changes intersecting a filter, model version usage in effectivities. */
class ConfigurationExpressionAnalysisServicesTest {

    /**
     * Passed in place of a change id in the unknown-change test.
     */
    private static final String UNKNOWN = "0123456789ABCDEF0123456789ABCDEF";

    private final IConfigurationExpressionAnalysisServices services = ConfigOperationsServicesFactory.getConfigurationExpressionAnalysisServices();
    /**
     * Rebuilt before each test, so effectivities and change actions made by one test are not seen
     * by the next.
     */
    private ConfigTestStructure s;

    @BeforeEach
    void structure() throws Exception {
        s = new ConfigTestStructure("VPMInstance", false, 3);
    }

    /**
     * A null end leaves that side open; for example range(null, "V1") gives a ProductState Range
     * with a ToName of the model's V1 and no FromName.
     */
    private String range(String from, String to) {
        return "<Range Type=\"ProductState\"" + (from == null ? "" : " FromName=\"" + s.modelName + " " + from + "\"")
                + (to == null ? "" : " ToName=\"" + s.modelName + " " + to + "\"") + "/>";
    }

    /** "criterion from..to" of the change's bounds on the structure's model. */
    private String bounds(CfgEvolutionExpressionBoundsInfos infos, String change) {
        // Throws NullPointerException when the change has no bounds entry or none for the
        // structure's model, so it is only called for changes that have an evolution expression.
        CfgBounds[] bounds = infos.changePIDToBounds.get(change).modelPIDToBounds.get(s.model);
        StringBuilder text = new StringBuilder();
        for (CfgBounds bound : bounds) {
            // An open end prints as empty and an excluded end gets "(excl)"; for example a single
            // STATES bound from V1 to V2, both included, reads "STATES <model> V1..<model> V2;".
            text.append(bound.criterion).append(' ').append(bound.from == null ? "" : bound.from.value + (bound.from.isIncluded ? "" : "(excl)"))
                    .append("..").append(bound.to == null ? "" : bound.to.value + (bound.to.isIncluded ? "" : "(excl)")).append(';');
        }
        return text.toString();
    }

    @Test
    void evolutionBoundsOfChangesWithOrWithoutTheOtherCriteria() throws Exception {
        // One change ANDs a V1..V2 range with a unit range 3..7; the other carries only the Red
        // option and no evolution.
        String unitsToo = s.changeAction("<AND>" + range("V1", "V2") + "<Range Type=\"Unit\" From=\"3\" To=\"7\"/></AND>");
        String variantOnly = s.changeAction(s.option("Red"));
        String v1 = s.modelName + " V1", v2 = s.modelName + " V2";
        // With the flag true, the bounds keep only the evolution criterion: UNITS 3..7 shows up
        // only when it is false.
        for (boolean withRange : new boolean[] { false, true }) {
            CfgEvolutionExpressionBoundsInfos byArray = services.getevolutionExpressionBoundAnalysis(s.context, new String[] { s.changeAction, unitsToo, variantOnly },
                    withRange);
            CfgEvolutionExpressionBoundsInfos bySet = services.getEvolutionExpressionBoundAnalysis(s.context, Set.of(s.changeAction, unitsToo, variantOnly), withRange);
            for (CfgEvolutionExpressionBoundsInfos infos : List.of(byArray, bySet)) {
                // The structure's default change action is bounded from V2 on with no upper end.
                assertEquals("STATES " + v2 + "..;", bounds(infos, s.changeAction));
                assertEquals("STATES " + v1 + ".." + v2 + ";" + (withRange ? "" : "UNITS 3..7;"), bounds(infos, unitsToo));
                // The variant-only change gets no bounds entry in either form.
                assertEquals(Set.of(s.changeAction, unitsToo), infos.changePIDToBounds.keySet());
            }
            // The variant-only change is reported with a warning whose text differs between the
            // array form and the set form.
            assertEquals(Map.of(variantOnly, "There is no Evolution expression."), byArray.changePIDToWarningMessage);
            assertEquals(Map.of(variantOnly, "There is no applicability for this Change Object"), bySet.changePIDToWarningMessage);
        }
        // Queried alone with the flag true, the first bound of the unit-and-range change is on
        // STATES.
        assertEquals(Criteria.STATES, services.getEvolutionExpressionBoundAnalysis(s.context, Set.of(unitsToo), true).changePIDToBounds.get(unitsToo)
                .modelPIDToBounds.get(s.model)[0].criterion);
    }

    @Test
    void unknownChangesOtherObjectsAndNoChangeAtAll() throws Exception {
        // the harmless mistake: an unknown id is no change object for the array form, a change without applicability for the set form
        assertEquals("getevolutionExpressionBoundAnalysis is only available for Change Action and Change Order.Not implemented yet for other expression holder types.",
                assertThrows(Exception.class, () -> services.getevolutionExpressionBoundAnalysis(s.context, new String[] { s.changeAction, UNKNOWN }, false))
                        .getMessage());
        // The set form does not throw for the unknown id: it answers with the applicability
        // warning and no bounds at all.
        CfgEvolutionExpressionBoundsInfos unknown = services.getEvolutionExpressionBoundAnalysis(s.context, Set.of(UNKNOWN), false);
        assertEquals(Map.of(UNKNOWN, "There is no applicability for this Change Object"), unknown.changePIDToWarningMessage);
        assertEquals(Map.of(), unknown.changePIDToBounds);
        // Passing the model object instead of a change is refused by the array form as well.
        assertThrows(Exception.class, () -> services.getevolutionExpressionBoundAnalysis(s.context, new String[] { s.model }, false));
        // Empty input throws in both forms, with the same message.
        assertEquals("No expression holder found get bounds for.",
                assertThrows(Exception.class, () -> services.getevolutionExpressionBoundAnalysis(s.context, new String[0], false)).getMessage());
        assertEquals("No expression holder found get bounds for.",
                assertThrows(Exception.class, () -> services.getEvolutionExpressionBoundAnalysis(s.context, Set.of(), false)).getMessage());
    }

    /**
     * n is 1-based, so n = 3 compiles a filter for versions.get(2); the map returned is keyed by
     * version and read back for that single version.
     */
    private String versionFilter(int n) throws Exception {
        return new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(s.context, s.modelName, s.model,
                new HashSet<>(Set.of(s.versions.get(n - 1))), false).get(s.versions.get(n - 1));
    }

    @Test
    void changesWhoseApplicabilityIntersectsTheFilter() throws Exception {
        // the applicability compiled forms the changes hold once read (computed from their XML)
        String untilV1 = s.changeAction(range(null, "V1"));
        // Its result is not used; the call is made so that the Compiled Expression attribute read
        // in the loop below is filled.
        services.getEvolutionExpressionBoundAnalysis(s.context, Set.of(s.changeAction, untilV1), false);
        Map<String, String> changes = new HashMap<>();
        for (String change : List.of(s.changeAction, untilV1)) {
            changes.put(change, s.mql("print bus $1 select $2 dump", change, "attribute[Compiled Expression]"));
        }
        // The default change, from V2 on, meets the V3 filter; the change valid up to V1 meets
        // only the V1 filter.
        assertEquals(Set.of(s.changeAction), services.getChangesIntersectingWithFilter(s.context, changes, versionFilter(3)));
        assertEquals(Set.of(untilV1), services.getChangesIntersectingWithFilter(s.context, changes, versionFilter(1)));
        // An empty map of changes gives an empty set, not an exception.
        assertEquals(Set.of(), services.getChangesIntersectingWithFilter(s.context, new HashMap<>(), versionFilter(1)));
    }

    private Set<String> usages(Map<String, List<ModelVersionUsageResult>> result, int version) {
        // Each usage becomes "instance usage from>to" and is collected into a set, so the order of
        // the results does not matter.
        return result.get(s.versions.get(version - 1)).stream().map(usage -> usage.instancePID + " " + usage.usage + " " + usage.fromPID + ">" + usage.toPID)
                .collect(Collectors.toSet());
    }

    private String link(int instance, EvolutionCriterionUsage usage) throws Exception {
        String pid = s.instances.get(instance);
        // The expected usage string for one instance: its id, the usage, then the root and the
        // connection's child physical id.
        return pid + " " + usage + " " + s.root + ">" + s.mql("print connection $1 select $2 dump", pid, "to.physicalid");
    }

    @Test
    void modelVersionsIncludedInOrMentionedByTheEffectivities() throws Exception {
        // Instance 0 holds exactly V2 and instance 1 holds V3 onward, so neither version is shared
        // by both.
        s.setEffectivities(s.instances.get(0), s.effectivity(s.version(2)), s.instances.get(1), s.effectivity(range("V3", null)));
        // instance 2 has no effectivity: included everywhere, mentioned nowhere
        Set<String> v2v3 = Set.of(s.versions.get(1), s.versions.get(2));
        Map<String, List<ModelVersionUsageResult>> both = services.getModelVersionUsageInEffectivities(s.context, v2v3, EvolutionCriterionUsage.BOTH);
        assertEquals(v2v3, both.keySet());
        // For V2, instance 0 both includes and mentions it, instance 2 only includes it, and
        // instance 1, starting at V3, is absent.
        assertEquals(Set.of(link(0, EvolutionCriterionUsage.INCLUDED), link(0, EvolutionCriterionUsage.MENTIONED), link(2, EvolutionCriterionUsage.INCLUDED)),
                usages(both, 2));
        assertEquals(Set.of(link(1, EvolutionCriterionUsage.INCLUDED), link(1, EvolutionCriterionUsage.MENTIONED), link(2, EvolutionCriterionUsage.INCLUDED)),
                usages(both, 3));

        // A range mentions only its own bounds: instance 2, now from V2 on, mentions V2 but only
        // includes V3.
        s.setEffectivities(s.instances.get(2), s.effectivity(range("V2", null)));
        Map<String, List<ModelVersionUsageResult>> mentioned = services.getModelVersionUsageInEffectivities(s.context, v2v3, EvolutionCriterionUsage.MENTIONED);
        assertEquals(Set.of(link(0, EvolutionCriterionUsage.MENTIONED), link(2, EvolutionCriterionUsage.MENTIONED)), usages(mentioned, 2));
        assertEquals(Set.of(link(1, EvolutionCriterionUsage.MENTIONED)), usages(mentioned, 3));
        Map<String, List<ModelVersionUsageResult>> included = services.getModelVersionUsageInEffectivities(s.context, v2v3, EvolutionCriterionUsage.INCLUDED);
        // V2 is left unchecked here; for V3, instance 1 and the new range of instance 2 both
        // include it.
        assertEquals(Set.of(link(1, EvolutionCriterionUsage.INCLUDED), link(2, EvolutionCriterionUsage.INCLUDED)), usages(included, 3));
    }
}
