/*
 * Runs the configuration expression engine in memory against two hand-built dictionaries: Bike
 * with four versions and a Color feature, and Car with two versions and an Engine feature. Small
 * static builders write effectivity XML (a context per model, version ranges by name, option
 * literals). The set and cf methods compile that XML on chosen domains through the expression
 * services. Most assertions compare compiled forms through the analysis services (intersection,
 * equality, inclusion), and one test compares exact strings to prove the forms are canonical.
 * Change actions are registered in the shared context by apply before an operation runs. JUnit
 * builds a fresh instance for each test, so the dictionaries and registered changes never carry
 * over from one test to the next.
 */
package com.lanvebex.vplm.config.appservices.interfaces;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.*;
import com.lanvebex.vplm.config.services.modelData;
import com.lanvebex.vplm.config.services.modelItemData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The engine's rules on two models: Bike (versions 1..4, Color = Red|Blue|Green) and Car (versions 1..2, Engine = Petrol|Electric). */
class ConfigExpressionEngineTest {
    /**
     * Ids are zero-padded hex of small integers, so distinct integers give distinct ids. For
     * example, pid(0xB) is 31 zeros followed by B.
     */
    static final String BIKE = pid(0xB), CAR = pid(0xC), COLOR = pid(0xF1), ENGINE = pid(0xF2);
    static final String RED = pid(0x11), BLUE = pid(0x12), GREEN = pid(0x13), PETROL = pid(0x21), ELECTRIC = pid(0x22);
    /**
     * Every analysis call compares both of its operands in the current view.
     */
    static final CfgExpressionView V = CfgExpressionView.CFG_EXPRVIEW_CURRENT;
    /**
     * Short names for the evolution, variant and plain config change domains.
     */
    static final CfgDomain EVOL = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, VAR = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT,
            CHANGE = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;

    /**
     * Holds the two dictionaries added in the constructor and every change action that apply or a
     * test registers.
     */
    final ExpressionContext ctx = new ExpressionContext();
    final IConfigExpressionServices services = ConfigServicesToolbox.getExpressionServices(null, "");
    /**
     * The false flag gives the non-decoupled operations. The decoupled test builds a second
     * instance with true.
     */
    final IConfigExpressionOperationServices operations = ConfigServicesToolbox.getExpressionOperationServices(null, "", false);
    final IConfigExpressionAnalysisServices analysis = ConfigServicesToolbox.getExpressionAnalysisServices("");

    /**
     * Formats n as 32 uppercase hex digits. For example, 0x11 gives 30 zeros followed by 11.
     */
    static String pid(int n) {
        return String.format("%032X", n);
    }

    /**
     * Version ids are offset per model so they never clash with each other or with feature and
     * option ids. Bike V3 is pid(0x103) and Car V2 is pid(0x202). Any model other than BIKE takes
     * the 0x200 base.
     */
    static String mv(String model, int index) {
        return pid((model.equals(BIKE) ? 0x100 : 0x200) + index);
    }

    /**
     * Sets only the id, type and name; every other field keeps its default.
     */
    static modelItemData item(String pid, String type, String name) {
        modelItemData item = new modelItemData();
        item.itemPID = pid;
        item.itemType = type;
        item.itemName = name;
        return item;
    }

    /**
     * Builds one model dictionary with versions numbered 1 to versions, a single feature, and
     * options whose parent is that feature.
     */
    static modelData model(String pid, String name, int versions, String feature, String featureName, Map<String, String> options) {
        modelData m = new modelData();
        m.modelPID = pid;
        m.modelName = name;
        for (int i = 1; i <= versions; i++) {
            // Names follow the pattern Model-Vi, and the range XML refers to versions by exactly
            // these names in FromName and ToName.
            modelItemData v = item(mv(pid, i), "Hardware Product", name + "-V" + i);
            // The node index is stored as text, for example "2", which is the form
            // isModelVersionABound is later queried with.
            v.itemIndex = Integer.toString(i);
            m.listOfProductStates.put(v.itemPID, v);
        }
        m.listOfConfigFeatures.put(feature, item(feature, "Configuration Feature", featureName));
        // Map.of has no set iteration order, so the options are added in no fixed order.
        options.forEach((optionPid, optionName) -> {
            modelItemData o = item(optionPid, "Configuration Option", optionName);
            o.parentPID = feature;
            m.listOfConfigOptions.put(optionPid, o);
        });
        return m;
    }

    /**
     * Both dictionaries must be in the context before anything is compiled, because the XML names
     * models and versions that the engine resolves there. An unknown model name fails to compile.
     */
    ConfigExpressionEngineTest() {
        ctx.listDictionaries.add(model(BIKE, "Bike", 4, COLOR, "Color", Map.of(RED, "Red", BLUE, "Blue", GREEN, "Green")));
        ctx.listDictionaries.add(model(CAR, "Car", 2, ENGINE, "Engine", Map.of(PETROL, "Petrol", ELECTRIC, "Electric")));
    }

    /**
     * Joins the given model contexts inside one Expression element under the namespaced Eff root.
     */
    static String xml(String... contexts) {
        return "<Eff xmlns=\"urn:com:lanvebex:config\"><Expression>" + String.join("", contexts) + "</Expression></Eff>";
    }

    /**
     * The model is named through HolderName, not by its id.
     */
    static String context(String model, String body) {
        return "<Context HolderName=\"" + model + "\">" + body + "</Context>";
    }

    /**
     * A null bound omits its attribute, so the range is open on that side; range(null, null) names
     * no bound at all.
     */
    static String range(String from, String to) {
        return "<Range Type=\"ProductState\"" + (from == null ? "" : " FromName=\"" + from + "\"") + (to == null ? "" : " ToName=\"" + to + "\"") + "/>";
    }

    /**
     * The option is referred to by name and resolved in the dictionary of the enclosing context.
     */
    static String option(String name) {
        return "<Single Type=\"Option\" Name=\"" + name + "\"/>";
    }

    /** Compiles XMLs set on the given domains, in order, onto old binaries (null = no effectivity). */
    ExpressionCfgData set(ExpressionCfgData old, Object... domainThenXml) throws Exception {
        List<CfgExpressionDomain> domains = new ArrayList<>();
        // Steps by two: even positions hold a domain, odd positions hold the XML for it.
        for (int i = 0; i < domainThenXml.length; i += 2)
            domains.add(CfgExpressionDomain.set((String) domainThenXml[i + 1], (CfgDomain) domainThenXml[i]));
        Map<String, CfgEffectivityToSet> in = new HashMap<>();
        in.put("i", CfgEffectivityToSet.set(old, domains.toArray(new CfgExpressionDomain[0])));
        // The batch result is keyed like its input, so key i retrieves the only entry. The cast
        // expects an ExpressionCfgData back.
        return (ExpressionCfgData) services.setByListEffectivityExpressionData(ctx, in, false).get("i");
    }

    /**
     * Returns only the compiled binary of a fresh effectivity, which is the form the analysis
     * calls compare.
     */
    String cf(Object... domainThenXml) throws Exception {
        return set(null, domainThenXml).exprCompiledForm;
    }

    /**
     * The id is pid(0xCA00 + n) and the name is CA followed by n; change(3, ...) gives pid(0xCA03)
     * and CA3. The applicability XML is the operand that the operations use.
     */
    ChangeRefData change(int n, String applicabilityXml) {
        ChangeRefData c = new ChangeRefData();
        c.UUID = pid(0xCA00 + n);
        c.name = "CA" + n;
        c.XMLExpression = applicabilityXml;
        return c;
    }

    /**
     * Registers the change the first time it is seen, then runs a single-operand operation and
     * returns its one result.
     */
    ExpressionCfgData apply(CfgOperationType op, ExpressionCfgData previous, ChangeRefData change) throws Exception {
        // Prevents a second registration when the same change object is applied again, as fromV2
        // and source are.
        if (ctx.listChangeRefs == null || !ctx.listChangeRefs.contains(change))
            ctx.addChangeRefData(List.of(change.UUID), List.of(change));
        // The trailing null means no restriction to particular models; the decoupled call passes
        // Bike's id there instead.
        return operations.performOperation(op, ctx, new ExpressionCfgData[] { previous }, change, null)[0];
    }

    @Test
    void evolutionAndVariantOfTwoModelsCompileToExactSets() throws Exception {
        // Bike V2 to V3 together with Car from V2 on, as two contexts in one expression.
        String bike2to3 = cf(EVOL, xml(context("Bike", range("Bike-V2", "Bike-V3")), context("Car", range("Car-V2", null))));
        String bike3on = cf(EVOL, xml(context("Bike", range("Bike-V3", null))));
        String bike4 = cf(EVOL, xml(context("Bike", "<Single Type=\"ProductState\" Name=\"Bike-V4\"/>")));
        String red = cf(VAR, xml(context("Bike", option("Red"))));
        // The two ranges share version 3.
        assertTrue(analysis.isIntersect(bike2to3, bike3on, V, V));
        assertFalse(analysis.isIntersect(bike2to3, bike4, V, V), "V2..V3 and V4 are disjoint");
        assertFalse(analysis.isIntersect(bike4, cf(EVOL, xml(context("Car", range(null, null)))), V, V), "models are exclusive");
        assertTrue(analysis.isIntersect("", bike4, V, V), "no effectivity meets everything");
        // A variant form and an evolution form on the same model combine freely, so Red on V4
        // exists.
        assertTrue(analysis.isIntersect(red, bike4, V, V));

        Map<String, IConfigExpressionAnalysisServices.CfgInclusion> inclusion = new HashMap<>();
        // Fills the map per key, telling whether the V4-only filter lies inside each effectivity.
        // V3 onward contains V4, V2 to V3 does not, and the empty effectivity contains everything.
        analysis.isFilterIncludedIn(bike4, Map.of("later", bike3on, "range", bike2to3, "none", ""), inclusion);
        assertEquals(IConfigExpressionAnalysisServices.CfgInclusion.Cfg_Included, inclusion.get("later"));
        assertEquals(IConfigExpressionAnalysisServices.CfgInclusion.Cfg_NotIncluded, inclusion.get("range"));
        assertEquals(IConfigExpressionAnalysisServices.CfgInclusion.Cfg_Included, inclusion.get("none"));

        // NOT Blue is closed on the dictionary: Red OR Green; excluded ranges are exact on node indexes
        assertTrue(analysis.isEqual(cf(VAR, xml(context("Bike", "<NOT>" + option("Blue") + "</NOT>"))),
                cf(VAR, xml(context("Bike", "<OR>" + option("Red") + option("Green") + "</OR>"))), V, V));
        // Over versions 1 to 4, NOT up-to-V2 leaves node indexes 3 and 4, which is exactly V3
        // onward.
        assertTrue(analysis.isEqual(bike3on, cf(EVOL, xml(context("Bike", "<NOT>" + range(null, "Bike-V2") + "</NOT>"))), V, V));
        assertFalse(analysis.isEqual(bike3on, bike2to3, V, V));
        // Red AND Blue on one feature is empty, so nothing intersects it.
        assertFalse(analysis.isIntersect(red, cf(VAR, xml(context("Bike", "<AND>" + option("Red") + option("Blue") + "</AND>"))), V, V),
                "a feature takes one option");
        // Both models named in the XML are reported, with Bike first.
        assertArrayEquals(new String[] { BIKE, CAR }, analysis.getModelPIDsValuatedInExpression(bike2to3, V));
    }

    @Test
    void settingOneDomainKeepsTheOtherAndXmlRoundTrips() throws Exception {
        // Evolution only: Bike from V2 on, and Car up to V1.
        ExpressionCfgData evolution = set(null, EVOL, xml(context("Bike", range("Bike-V2", null)), context("Car", range(null, "Car-V1"))));
        // The old data is passed as the base, and only the variant domain is replaced.
        ExpressionCfgData both = set(evolution, VAR, xml(context("Bike", option("Red"))));
        // Reads only the evolution domain as XML; the first array element holds it.
        String evolutionXml = services.getXMLExpressionForEffectivity(ctx, both, V, new CfgDomain[] { EVOL }, false, false)[0];
        String variantXml = services.getXMLExpressionForEffectivity(ctx, both, V, new CfgDomain[] { VAR }, false, false)[0];
        // Each XML is tagged with its domain. The evolution text names versions but no option, and
        // the variant text does the reverse.
        assertTrue(evolutionXml.contains("ConfigChange_Evolution") && evolutionXml.contains("Bike-V2") && !evolutionXml.contains("Red"));
        assertTrue(variantXml.contains("ConfigChange_Variant") && variantXml.contains("Red") && !variantXml.contains("Bike-V2"));
        // Car has no variant: it stays in every variant; Bike needs Red from V2
        assertTrue(analysis.isIntersect(both.exprCompiledForm, cf(EVOL, xml(context("Car", range("Car-V1", "Car-V1")))), V, V));
        // Bike requires Red, so a Blue-only form never meets it.
        assertFalse(analysis.isIntersect(both.exprCompiledForm, cf(VAR, xml(context("Bike", option("Blue")))), V, V));
        assertEquals(List.of(BIKE, CAR), both.listOfOrderedCriteriaDictionaries);
        // Bike's criteria come first, Red and then Bike V2, followed by Car V1. Each open range
        // contributes the one bound it names.
        assertEquals(List.of(RED, mv(BIKE, 2), mv(CAR, 1)), both.listOfOrderedCriteriaUUID, "grouped by model");

        // Recompiling both read-back XMLs from scratch must give an equal form.
        ExpressionCfgData rebuilt = set(null, EVOL, evolutionXml, VAR, variantXml);
        assertTrue(analysis.isEqual(both.exprCompiledForm, rebuilt.exprCompiledForm, V, V));
        assertTrue(analysis.isEqual(both.exprCompiledForm, cf(CHANGE, both.exprDefinition), V, V), "the definition is the whole XML");
        // The two forms are equal on the evolution domain even though their variants differ, which
        // the next assertion shows.
        assertTrue(analysis.isEqualOnDomain(EVOL, both.exprCompiledForm, evolution.exprCompiledForm, V, V));
        assertFalse(analysis.isEqual(both.exprCompiledForm, evolution.exprCompiledForm, V, V));
        // Both domains are reported as valuated, evolution first.
        assertArrayEquals(new CfgDomain[] { EVOL, VAR }, services.getValuatedDomainsFromBinary(both.exprCompiledForm));
        // Asking for a domain the data does not have returns an empty string, not null.
        assertEquals("", services.getXMLExpressionForEffectivity(ctx, evolution, V, new CfgDomain[] { VAR }, false, false)[0]);

        // A batch read with a model restriction per item: the first item is limited to Bike, and
        // the second is unrestricted (null). The single context serves both items.
        ConfigXMLExpressionWithIdentityCard[] cards = services.getByListXMLExpressionForEffectivities(new ExpressionContext[] { ctx },
                new ExpressionCfgData[] { both, set(null, CHANGE, xml(context("Bike", "<OR>" + range("Bike-V3", null) + option("Red") + "</OR>"))) },
                V, new CfgDomain[] { CHANGE }, false, false, new String[][] { { BIKE }, null });
        assertTrue(cards[0].getEffectivityDecouplingIdentityCard().isDecoupled());
        assertFalse(cards[0].getXMLExpression()[0].contains("Car"), "restricted to the models of the reference");
        // An OR that mixes a version range and an option, set directly on the change domain, is
        // neither decoupled nor decouplable.
        assertFalse(cards[1].getEffectivityDecouplingIdentityCard().isDecoupled() || cards[1].getEffectivityDecouplingIdentityCard().isDecouplable());
    }

    @Test
    void specificModelsAndModelRemovalOnlyTouchTheirModels() throws Exception {
        ExpressionCfgData old = set(null, EVOL, xml(context("Bike", range("Bike-V2", null)), context("Car", range("Car-V2", null))));
        Map<String, CfgEffectivityToSet> in = new HashMap<>();
        // A new Bike-only evolution, up to V1, set over old data that also holds Car from V2 on.
        in.put("i", CfgEffectivityToSet.set(old, new CfgExpressionDomain[] { CfgExpressionDomain.set(xml(context("Bike", range(null, "Bike-V1"))), EVOL) }));
        ExpressionCfgData specific = (ExpressionCfgData) services.setByListEffOnSpecificModelsExprDataOrderedByModel(ctx, in).get("i");
        // Bike is replaced and Car's V2-onward context survives.
        assertTrue(analysis.isEqual(specific.exprCompiledForm, cf(EVOL, xml(context("Bike", range(null, "Bike-V1")), context("Car", range("Car-V2", null)))), V, V));
        // The same input through the plain setter drops the old Car context, so only Bike remains.
        ExpressionCfgData plain = (ExpressionCfgData) services.setByListEffectivityExpressionData(ctx, in, false).get("i");
        assertArrayEquals(new String[] { BIKE }, analysis.getModelPIDsValuatedInExpression(plain.exprCompiledForm, V));

        // The removal context holds only the Car dictionary, reused from ctx, and that dictionary
        // names the model to remove.
        ExpressionContext carOnly = new ExpressionContext();
        carOnly.listDictionaries.add(ctx.listDictionaries.get(1));
        ExpressionCfgData removed = (ExpressionCfgData) services.setByListRemoveModelFromExprData(carOnly, Map.of("i", old)).get("i");
        // Only Bike's V2-onward context remains, and the criteria dictionaries shrink to Bike.
        assertTrue(analysis.isEqual(removed.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V2", null)))), V, V));
        assertEquals(List.of(BIKE), removed.listOfOrderedCriteriaDictionaries);
    }

    @Test
    void changeOperationsConstrainCutExtendAndKeepTheirHistory() throws Exception {
        ChangeRefData fromV2 = change(1, xml(context("Bike", range("Bike-V2", null))));
        ChangeRefData fromV3 = change(2, xml(context("Bike", range("Bike-V3", null))));
        ChangeRefData onlyV1 = change(3, xml(context("Bike", range("Bike-V1", "Bike-V1"))));
        // Constraining no effectivity gives the operand, V2 onward.
        ExpressionCfgData added = apply(CfgOperationType.CFG_OPERATION_CONSTRAIN, new ExpressionCfgData(), fromV2);
        // Each operation appends its change id to the ordered impacting criteria.
        assertEquals(fromV2.UUID, added.listOfOrderedImpactingCriteria.get(0));
        assertTrue(analysis.isEqual(added.exprCompiledForm, cf(CHANGE, fromV2.XMLExpression), V, V), "constraining nothing gives the operand");
        // Cutting V3 onward from V2 onward leaves V2 only.
        ExpressionCfgData cut = apply(CfgOperationType.CFG_OPERATION_CUT, added, fromV3);
        assertTrue(analysis.isEqual(cut.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V2", "Bike-V2")))), V, V));
        // Extending V2 by V1 gives V1 to V2.
        ExpressionCfgData extended = apply(CfgOperationType.CFG_OPERATION_EXTEND, cut, onlyV1);
        assertTrue(analysis.isEqual(extended.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V1", "Bike-V2")))), V, V));
        assertEquals(List.of(fromV2.UUID, fromV3.UUID, onlyV1.UUID), extended.listOfOrderedImpactingCriteria);
        // The operations also mark the change domain as valuated, alongside evolution.
        assertArrayEquals(new CfgDomain[] { EVOL, CHANGE }, services.getValuatedDomainsFromBinary(extended.exprCompiledForm));

        // Returns one list of stacks per input effectivity; the empty effectivity gets a single
        // empty stack.
        List<List<IConfigExpressionOperationServices.ChangeOperationStack>> stacks = operations.getOrderedStackOfChanges2D(ctx,
                new ExpressionCfgData[] { extended, new ExpressionCfgData() }, V);
        // Constrain and cut share the first stack, and the extend opens a second one.
        assertEquals(2, stacks.get(0).size(), "a new stack at the extend");
        assertEquals(List.of(fromV2.UUID, fromV3.UUID), stacks.get(0).get(0).getOperationStack().stream().map(o -> o.changePhysicalId).toList());
        assertEquals(CfgOperationType.CFG_OPERATION_EXTEND, stacks.get(0).get(1).getOperationStack().get(0).operationType);
        assertTrue(stacks.get(1).get(0).getOperationStack().isEmpty());

        // Rejecting the cut replays constrain V2 onward and then extend by V1 without it, so V2
        // onward plus V1 gives V1 onward.
        ExpressionCfgData rejected = operations.rejectCAForGivenInstances(ctx, fromV3.UUID, Map.of("i", extended)).get("i");
        assertTrue(analysis.isEqual(rejected.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V1", null)))), V, V));
        assertFalse(rejected.listOfOrderedImpactingCriteria.contains(fromV3.UUID));

        // Projected view with only fromV2 listed as realised. The cut and the extend are not
        // replayed, so the result equals the constrained form.
        Map<String, CfgPartialEffectivityFromCAs> photos = services.computePartialEffectivitiesFromCAList(ctx, new HashMap<>(Map.of("i", extended)),
                new String[] { fromV2.UUID }, CfgExpressionView.CFG_EXPRVIEW_PROJECTED, new HashMap<>());
        assertTrue(analysis.isEqual(photos.get("i").effCompiledForm, added.exprCompiledForm, V, V), "only the realised change is replayed");
        // The evolution XML is filled and the variant XML is empty, because the change named
        // versions only.
        assertTrue(photos.get("i").evolutionXML.contains("Bike-V2") && photos.get("i").variantXML.isEmpty());

        // The V2-only cut result does not meet V3 onward, so its status is False. An empty
        // effectivity gets NoExpression.
        Map<String, IConfigExpressionOperationServices.FalseStatus> falseFor = operations.isEffectivityFalseForCA(ctx,
                new HashMap<>(Map.of("cut", cut, "none", new ExpressionCfgData())), fromV3.UUID);
        assertEquals(IConfigExpressionOperationServices.FalseStatus.False, falseFor.get("cut"));
        assertEquals(IConfigExpressionOperationServices.FalseStatus.NoExpression, falseFor.get("none"));
        // Cutting V2 onward from V2 leaves no version, so the evolution domain is no longer valid.
        assertFalse(analysis.isEffectivityValidOnDomain(EVOL, apply(CfgOperationType.CFG_OPERATION_CUT, cut, fromV2).exprCompiledForm, V));
    }

    @Test
    void cutOfNoEffectivityKeepsOtherModelsAndOperandsRespectDomainAndModels() throws Exception {
        // The operand is Red on Bike from V3, plus all of Car.
        ChangeRefData carAndBike = change(4, xml(context("Bike", "<AND>" + range("Bike-V3", null) + option("Red") + "</AND>"), context("Car", range(null, null))));
        // A cut from no effectivity leaves everything except the operand.
        ExpressionCfgData cut = apply(CfgOperationType.CFG_OPERATION_CUT, new ExpressionCfgData(), carAndBike);
        // A template whose %s is filled with an option literal below.
        String fromV3 = xml(context("Bike", "<AND>" + range("Bike-V3", null) + "%s</AND>"));
        // Red from V3 lies inside the cut part, so it no longer meets the result; Blue from V3
        // still does.
        assertFalse(analysis.isIntersect(cut.exprCompiledForm, cf(CHANGE, String.format(fromV3, option("Red"))), V, V));
        assertTrue(analysis.isIntersect(cut.exprCompiledForm, cf(CHANGE, String.format(fromV3, option("Blue"))), V, V), "only Red from V3 is cut");
        // Intersecting with all of Car on the change domain gives null, because every Car version
        // was cut.
        assertNull(operations.calculateIntersectionOfEffectivities(ctx, new ExpressionCfgData[] { cut, set(null, EVOL, xml(context("Car", range(null, null)))) },
                new CfgDomain[] { CHANGE }), "the whole Car is cut");
        // The result is still not empty: Bike outside Red-from-V3 remains.
        assertTrue(analysis.isIntersect(cut.exprCompiledForm, "", V, V));

        // The true flag gives the decoupled operations.
        IConfigExpressionOperationServices decoupled = ConfigServicesToolbox.getExpressionOperationServices(null, "", true);
        // Restricted to Bike, the operand's Red literal and its Car context are dropped, which
        // leaves V3 onward.
        ExpressionCfgData evolutionOnly = decoupled.performOperation(CfgOperationType.CFG_OPERATION_CONSTRAIN, ctx, new ExpressionCfgData[] { new ExpressionCfgData() },
                carAndBike, new String[] { BIKE })[0];
        assertTrue(analysis.isEqual(evolutionOnly.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V3", null)))), V, V),
                "decoupled: evolution only, restricted to the attached models");
        // A variant-only form has no evolution part, while the decoupled result does.
        assertFalse(operations.isEvolutionExprInBinary(cf(VAR, xml(context("Bike", option("Red")))), V));
        assertTrue(operations.isEvolutionExprInBinary(evolutionOnly.exprCompiledForm, V));
    }

    @Test
    void updateBinariesRenamesAChangeAndTakesItsApplicability() throws Exception {
        ChangeRefData source = change(5, xml(context("Bike", range("Bike-V2", null))));
        ChangeRefData target = change(6, xml(context("Bike", range("Bike-V4", null))));
        // The target is registered by hand because it is never applied.
        ctx.addChangeRefData(List.of(target.UUID), List.of(target));
        ExpressionCfgData data = apply(CfgOperationType.CFG_OPERATION_CONSTRAIN, new ExpressionCfgData(), source);
        // Only the recorded id changes; the binary still holds the source's V2-onward form.
        data.listOfOrderedImpactingCriteria.set(0, target.UUID);
        // Rebuilt from the recorded operations with the target's applicability, which gives V4
        // onward.
        ExpressionCfgData updated = services.updateBinaries(ctx, new ExpressionCfgData[] { data })[0];
        assertEquals(List.of(target.UUID), updated.listOfOrderedImpactingCriteria);
        assertTrue(analysis.isEqual(updated.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V4", null)))), V, V));

        // swapping two changes swaps their operations' operands, each change keeping its own
        ChangeRefData onlyV1 = change(8, xml(context("Bike", range("Bike-V1", "Bike-V1"))));
        // Constrain by V2 onward, then cut by V1 only; the criteria are recorded as source, then
        // onlyV1.
        ExpressionCfgData two = apply(CfgOperationType.CFG_OPERATION_CUT, apply(CfgOperationType.CFG_OPERATION_CONSTRAIN, new ExpressionCfgData(), source), onlyV1);
        // After the swap, the constrain takes V1 only and the cut takes V2 onward, so V1 minus
        // V2-onward leaves V1.
        two.listOfOrderedImpactingCriteria = new ArrayList<>(List.of(onlyV1.UUID, source.UUID));
        ExpressionCfgData swapped = services.updateBinaries(ctx, new ExpressionCfgData[] { two })[0];
        assertEquals(List.of(onlyV1.UUID, source.UUID), swapped.listOfOrderedImpactingCriteria);
        assertTrue(analysis.isEqual(swapped.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V1", "Bike-V1")))), V, V), "V1 constrained, then V2.. cut");
    }

    @Test
    void boundsFrozenFiltersAndCompatibleVersions() throws Exception {
        // Every Bike version except V2, that is {1, 3, 4}.
        String notV2 = cf(EVOL, xml(context("Bike", "<NOT>" + range("Bike-V2", "Bike-V2") + "</NOT>")));
        // Asks, per effectivity, whether the Bike version with index "2" is a bound. NOT V2 is
        // bounded there, while V3 onward and V1 onward do not name index 2.
        Map<String, IConfigExpressionAnalysisServices.CfgResult> bound = analysis.isModelVersionABound(BIKE, "2", Map.of("notV2", notV2,
                "from3", cf(EVOL, xml(context("Bike", range("Bike-V3", null)))), "from1", cf(EVOL, xml(context("Bike", range("Bike-V1", null))))));
        assertEquals(IConfigExpressionAnalysisServices.CfgResult.CFG_TRUE, bound.get("notV2"));
        assertEquals(IConfigExpressionAnalysisServices.CfgResult.CFG_FALSE, bound.get("from3"), "V3.. names V3, not V2");
        assertEquals(IConfigExpressionAnalysisServices.CfgResult.CFG_FALSE, bound.get("from1"));

        // Bike maps to a list of four filters: V1 only, followed by three empty strings.
        String frozenV1 = cf(EVOL, xml(context("Bike", range("Bike-V1", "Bike-V1"))));
        Map<String, List<String>> frozen = Map.of(BIKE, List.of(frozenV1, "", "", ""));
        // NOT V2 meets frozen V1 and V2 onward does not; the empty effectivity meets everything.
        // The result is true, false, true.
        assertEquals(List.of(true, false, true), operations.isEffIntersectingAFrozenCriteria(List.of(notV2, cf(EVOL, xml(context("Bike", range("Bike-V2", null)))), ""), frozen));
        // The lists are paired by index. NOT V2 is {1, 3, 4}: against {1, 3, 4} the versions in
        // one but not the other are none, giving false; against {3, 4} that leaves {1}, which
        // meets frozen V1, giving true.
        assertEquals(List.of(false, true), operations.isXORIntersectingWithFrozenCriteriaFilters(List.of(notV2, notV2),
                List.of(cf(EVOL, xml(context("Bike", "<OR>" + range("Bike-V1", "Bike-V1") + range("Bike-V3", null) + "</OR>"))),
                        cf(EVOL, xml(context("Bike", range("Bike-V3", null))))), frozen));

        // Tests per candidate whether the Bike evolution V2 onward includes it. V3 onward AND Red
        // lies inside it, but NOT V2 keeps V1, which lies outside. The cast expects a list of
        // booleans.
        List<Boolean> within = (List<Boolean>) analysis.isEvolutionExpressionsIncludingByModel(cf(EVOL, xml(context("Bike", range("Bike-V2", null)))),
                new String[] { cf(CHANGE, xml(context("Bike", "<AND>" + range("Bike-V3", null) + option("Red") + "</AND>"))), notV2 }, BIKE, V);
        assertEquals(List.of(true, false), within);

        String instance = cf(EVOL, xml(context("Bike", range("Bike-V3", null))));
        // Version filters keyed by version id, for V2 and V4 only.
        Map<String, String> filters = Map.of(mv(BIKE, 2), cf(EVOL, xml(context("Bike", range("Bike-V2", "Bike-V2")))), mv(BIKE, 4), cf(EVOL,
                xml(context("Bike", range("Bike-V4", "Bike-V4")))));
        // V4 is expected because its filter meets V3 onward. V3 is expected even though the filter
        // map has no entry for it. V2's filter does not meet the instance.
        assertEquals(java.util.Set.of(mv(BIKE, 4), mv(BIKE, 3)), analysis.computeCompatiblesMV(List.of(instance), filters,
                List.of(cf(EVOL, xml(context("Bike", range("Bike-V3", "Bike-V3")))), cf(EVOL, xml(context("Bike", range("Bike-V1", "Bike-V1")))))));

        IConfigFilteringServices filtering = ConfigServicesToolbox.getFilteringServices();
        String strict = cf(CHANGE, xml(context("Bike", "<AND>" + range("Bike-V3", "Bike-V3") + option("Red") + "</AND>")));
        // Widening the strict V3 AND Red binary lets Blue meet it, while V1 stays excluded.
        String wide = filtering.get150FilterFromStrictCompiledBinary(strict);
        assertFalse(analysis.isIntersect(strict, cf(VAR, xml(context("Bike", option("Blue")))), V, V));
        assertTrue(analysis.isIntersect(wide, cf(VAR, xml(context("Bike", option("Blue")))), V, V));
        assertFalse(analysis.isIntersect(wide, frozenV1, V, V));
    }

    @Test
    void compiledFormsAreCanonicalAndForeignOnesRejected() throws Exception {
        // The same version sets written differently: Car first and Bike as V1 to V2 OR V3 onward,
        // against Bike V1 onward and then Car. The compiled strings must be identical.
        String a = cf(EVOL, xml(context("Car", range("Car-V1", null)), context("Bike", "<OR>" + range("Bike-V3", null) + range("Bike-V1", "Bike-V2") + "</OR>")));
        String b = cf(EVOL, xml(context("Bike", range("Bike-V1", null)), context("Car", range("Car-V1", null))));
        assertEquals(a, b);
        // Compiled forms begin with this prefix.
        assertTrue(a.startsWith("CFG1|"));
        // Empty XML compiles to the empty string, which is the no-effectivity form.
        assertEquals("", cf(CHANGE, ""));
        // A string the engine did not produce raises an engine exception.
        assertThrows(CfgEngineException.class, () -> analysis.isIntersect("666C74AB", a, V, V));
        // Compiled on the evolution domain, the Red literal is dropped from the expression.
        assertEquals(cf(EVOL, xml(context("Bike", range("Bike-V3", null)))), cf(EVOL, xml(context("Bike", "<AND>" + range("Bike-V3", null) + option("Red") + "</AND>"))),
                "an evolution XML is projected onto the evolution");
        assertThrows(CfgEngineException.class, () -> cf(EVOL, xml(context("Plane", range(null, null)))), "unknown model");
        // A unit literal with a non-numeric value fails to compile.
        assertThrows(CfgEngineException.class, () -> cf(EVOL, xml(context("Bike", "<Single Type=\"Unit\" Value=\"abc\"/>"))), "a unit is an integer");
    }

    /**
     * Returns the first per-model expression data for the model, searching across all couples; it
     * throws when the model has none.
     */
    static IConfigEngineEffectivityServices.ExpressionData part(IConfigEngineEffectivityServices.EffectivityCfgData data, String model) {
        return data.coupleToModelToExpressionData.stream().flatMap(List::stream).filter(d -> d.modelPID.equals(model)).findFirst().orElseThrow();
    }

    /**
     * Wraps one model's evolution and variant XML; a null leaves that domain unset.
     */
    static IConfigEngineEffectivityServices.EffectivityXMLs xmlsOf(String model, String evolution, String variant) {
        IConfigEngineEffectivityServices.EffectivityXMLs xmls = new IConfigEngineEffectivityServices.EffectivityXMLs();
        IConfigEngineEffectivityServices.EffectivityXMLs.XMLsPerModel perModel = new IConfigEngineEffectivityServices.EffectivityXMLs.XMLsPerModel();
        perModel.modelPID = model;
        perModel.xmlEvolution = evolution;
        perModel.xmlVariant = variant;
        xmls.xmlsOfModels.add(perModel);
        return xmls;
    }

    @Test
    void unifiedEffectivitiesAreCouplesPerModelWithStatuses() throws Exception {
        IConfigEngineEffectivityServices ue = ConfigServicesToolbox.getEffectivityServices("");
        // Bike gets an evolution only and Car a variant only. The empty map means there is no
        // prior data.
        var created = ue.setEffectivitiesFromXMLs(ctx, Map.of("i", List.of(xmlsOf(BIKE, xml(context("Bike", range("Bike-V2", null))), null),
                xmlsOf(CAR, null, xml(context("Car", option("Petrol")))))), Map.of()).get("i");
        // New couples are marked to create. Bike's missing variant is stored as an empty binary.
        assertEquals(IConfigEngineEffectivityServices.coupleStatus.CoupleToCreate, part(created, BIKE).exprDataStatus);
        assertEquals("", part(created, BIKE).variantExpressionBinary);
        assertEquals(List.of(PETROL), new ArrayList<>(part(created, CAR).variant_listOfOrderedCriteriaUUID));
        // Adds Red on Bike over the created data. Bike's couple becomes to-modify, while Car's
        // untouched couple keeps a null status.
        var withRed = ue.setEffectivitiesFromXMLs(ctx, Map.of("i", List.of(xmlsOf(BIKE, null, xml(context("Bike", option("Red")))))), Map.of("i", created)).get("i");
        assertEquals(IConfigEngineEffectivityServices.coupleStatus.CoupleToModify, part(withRed, BIKE).exprDataStatus);
        assertNull(part(withRed, CAR).exprDataStatus, "the Car couple is unchanged");
        assertTrue(withRed.hasVariant());
        // The combined form is Bike V2 onward AND Red, together with Car Petrol.
        assertTrue(analysis.isEqual(withRed.exprCompiledForm, cf(CHANGE, xml(context("Bike", "<AND>" + range("Bike-V2", null) + option("Red") + "</AND>"),
                context("Car", option("Petrol")))), V, V));

        // Reads only the variant domain for key i, so the evolution XML stays null on every model.
        var xmls = ue.getEffectivitiesXMLs(ctx, Map.of("i", withRed), V, Map.of("i", VAR), null).get("i");
        String bikeVariant = xmls.stream().flatMap(x -> x.xmlsOfModels.stream()).filter(x -> x.modelPID.equals(BIKE)).findFirst().orElseThrow().xmlVariant;
        assertTrue(bikeVariant.contains("Red") && bikeVariant.contains("ConfigChange_Variant"));
        assertTrue(xmls.stream().flatMap(x -> x.xmlsOfModels.stream()).allMatch(x -> x.xmlEvolution == null));

        // A copy whose compiled form is cleared, so unsetting it must work from the per-model
        // couples alone.
        IConfigEngineEffectivityServices.EffectivityCfgData couplesOnly = IConfigEngineEffectivityServices.EffectivityCfgData.copyFrom(withRed, null);
        couplesOnly.exprCompiledForm = "";
        // Unsetting the variant leaves Bike V2 onward, and Car's couple is modified to an empty
        // variant.
        var unset = ue.unsetEffectivityOnDomain(ctx, Map.of("i", withRed), VAR).get("i");
        assertTrue(analysis.isEqual(ue.unsetEffectivityOnDomain(ctx, Map.of("i", couplesOnly), VAR).get("i").exprCompiledForm, unset.exprCompiledForm, V, V),
                "read back from the couples alone");
        assertTrue(analysis.isEqual(unset.exprCompiledForm, cf(EVOL, xml(context("Bike", range("Bike-V2", null)))), V, V), "Car had only a variant");
        assertEquals(IConfigEngineEffectivityServices.coupleStatus.CoupleToModify, part(unset, CAR).exprDataStatus);
        assertEquals("", part(unset, CAR).variantExpressionBinary);

        // The change is Bike V3 onward AND Blue, and it is applied as a cut restricted to Bike.
        ChangeRefData fromV3 = change(7, xml(context("Bike", "<AND>" + range("Bike-V3", null) + option("Blue") + "</AND>")));
        // Only the evolution is cut: V2 onward minus V3 onward is V2, and Red and Car Petrol stay
        // untouched.
        var cut = ue.performOperation(ctx, Map.of("i", withRed), fromV3, CfgOperationType.CFG_OPERATION_CUT, BIKE).get("i");
        assertTrue(analysis.isEqual(cut.exprCompiledForm, cf(CHANGE, xml(context("Bike", "<AND>" + range("Bike-V2", "Bike-V2") + option("Red") + "</AND>"),
                context("Car", option("Petrol")))), V, V), "the change acts on the evolution only");
        assertEquals(List.of(fromV3.UUID), cut.listOfOrderedImpactingCriteria);
        // The first stack starts with the cut's change.
        assertEquals(fromV3.UUID, ue.getOrderedStackOfChanges2D(ctx, Map.of("i", cut), V).get("i").get(0).getOperationStack().get(0).changePhysicalId);
        // Rejecting the only change restores the form from before the cut.
        assertTrue(analysis.isEqual(ue.rejectCAForGivenInstances(ctx, fromV3.UUID, Map.of("i", cut)).get("i").exprCompiledForm, withRed.exprCompiledForm, V, V));
        // copyFrom with a status assigns that status to the copied couples, Car's included.
        assertEquals(IConfigEngineEffectivityServices.coupleStatus.CoupleToCreate,
                part(IConfigEngineEffectivityServices.EffectivityCfgData.copyFrom(cut, IConfigEngineEffectivityServices.coupleStatus.CoupleToCreate), CAR).exprDataStatus);
    }

    @Test
    void evolutionBoundsCriteriaKindsAndOptionLiterals() throws Exception {
        // Bike V2 to V3 AND NOT Blue; Car units 10 to 20 with the upper bound excluded.
        String form = cf(CHANGE, xml(context("Bike", "<AND>" + range("Bike-V2", "Bike-V3") + "<NOT>" + option("Blue") + "</NOT></AND>"),
                context("Car", "<Range Type=\"Unit\" From=\"10\" To=\"20\" ToIncluded=\"false\"/>")));
        // With false, every evolution criterion is reported; with true, only model versions are
        // reported.
        CfgEvolutionBounds bounds = analysis.getEvolutionBounds(ctx, form, false);
        // Each model maps to an array of intervals, and the first one is read.
        CfgEvolutionIntervals bike = bounds.modelPIDToIntervals.get(BIKE)[0], car = bounds.modelPIDToIntervals.get(CAR)[0];
        assertEquals("STATES", bike.type);
        // Version bounds carry the version id as identifier and the version name as value.
        assertEquals(List.of(mv(BIKE, 2), "Bike-V2", mv(BIKE, 3), "Bike-V3"), List.of(bike.from.identifier, bike.from.value, bike.to.identifier, bike.to.value));
        // Unit bounds are integers, so an excluded upper bound of 20 becomes 19.
        assertEquals(List.of("UNITS", "10", "19"), List.of(car.type, car.from.value, car.to.value));
        assertFalse(analysis.getEvolutionBounds(ctx, form, true).modelPIDToIntervals.containsKey(CAR), "model versions only");
        // A variant-only form has no evolution bounds, which gives null.
        assertNull(analysis.getEvolutionBounds(ctx, cf(VAR, xml(context("Bike", option("Red")))), false));

        var engine = new com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory().getIConfigExpressionsEngineServices();
        // The form uses versions, units and options, reported in that order.
        assertEquals(List.of(com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria.STATES,
                com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria.UNITS,
                com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria.FEATURES),
                engine.getEnabledCriteriaFromCompiledForm(null, Map.of("i", form)).get("i"));
        // Option literals found for Bike under key i; the first element of each entry carries the
        // option id.
        var literals = engine.getCriteriasAndExpressionInfoFromInstances(null, false,
                new com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData(BIKE, Map.of("i", form)))
                .getExpressionsForModel().get("i");
        // Over Color's three options, NOT Blue leaves Red and Green.
        assertEquals(java.util.Set.of(RED, GREEN), java.util.Arrays.stream(literals).map(c -> c[0]._optionPID).collect(java.util.stream.Collectors.toSet()),
                "NOT Blue = Red OR Green");
        // Compact formatting of Red on Bike gives the model name, a colon, then the option.
        String text = com.lanvebex.vplm.config.services.ConfigExpressionXMLServices.formatExpression(null,
                services.getXMLExpressionForEffectivity(ctx, set(null, CHANGE, xml(context("Bike", option("Red")))), V, new CfgDomain[] { CHANGE }, false, false)[0],
                Map.of("CompactView", "true"));
        assertEquals("Bike: Red", text);
    }
}
