/*
 * Tests on per-instance effectivity expressions over one model with three versions, which the
 * constructor creates before each test. Helpers build Range XML between version ids, store change
 * actions whose applicability holds that XML and wrap them as operands, and compile XML into
 * binaries that act as expected values. Compiled forms are compared through the analysis service,
 * and a frozen V1 stored on the model drives the immutability checks.
 */
package com.lanvebex.plm.config.expression.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgExpressionIsInvalidatedException;
import com.lanvebex.plm.config.expression.exception.CfgInvalidOperationEffectivitiesDoNotIntersectException;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression.CfgOperation;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgEffectivityToSet;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/** The rules of the per-instance effectivity (operations, history) and of the evolution immutability, on a model Bike with versions V1..V3. */
class ConfigEffectivityExpressionRulesTest {

    /**
     * Single context shared by the constructor, the helpers and every service call in these tests.
     */
    private final Context ctx = new Context("Designer", "VPLMProjectLeader");
    /**
     * UUID suffix so every test instance builds a model with its own name.
     */
    private final String modelName = "Bike" + UUID.randomUUID();
    private final String model;
    /**
     * Index 0 is left unused so that mv[i] holds version Vi, and range() can take 0 to mean an
     * open end.
     */
    private final String[] mv = new String[4];

    ConfigEffectivityExpressionRulesTest() throws Exception {
        // The model is created with an empty revision, unlike the version products, which get
        // revision A.
        model = mql("add bus $1 $2 $3 select $4 dump $5", "Model", modelName, "", "physicalid", "|");
        for (int i = 1; i <= 3; i++) {
            // Each version gets Node Index i, which orders V1 before V2 before V3.
            mv[i] = mql("add bus $1 $2 $3 $4 $5 select $6 dump $7", "Hardware Product", modelName + "-V" + i, "A", "Node Index", "" + i, "physicalid", "|");
            // V1 is linked as the main product and V2 and V3 as plain products.
            mql("add connection $1 from $2 to $3", i == 1 ? "Main Product" : "Products", model, mv[i]);
        }
    }

    private String mql(String command, String... args) throws Exception {
        return MqlUtil.mqlCommand(ctx, command, args);
    }

    /** The model versions from..to (0 = open end) of the model. */
    private String range(int from, int to) {
        // Example: range(1, 2) gives a Range with FromId mv[1] and ToId mv[2]; range(3, 0) leaves
        // out ToId, and range(0, 0) leaves out both bounds.
        return "<Context HolderName=\"" + modelName + "\" HolderId=\"" + model + "\"><Range Type=\"ProductState\"" + (from == 0 ? "" : " FromId=\"" + mv[from] + "\"")
                + (to == 0 ? "" : " ToId=\"" + mv[to] + "\"") + "/></Context>";
    }

    private String effectivityXML(int from, int to) {
        // Wraps one range in an effectivity expression root with the config namespace.
        return "<CfgEffectivityExpression xmlns=\"urn:com:lanvebex:config\"><Expression>" + range(from, to) + "</Expression></CfgEffectivityExpression>";
    }

    /** A change action whose applicability is the model versions from..to, as an operand. */
    private IConfigOperand change(int from, int to) throws Exception {
        // The same range sits inside an XGraph element, which is the form of an applicability
        // expression.
        String xml = "<CfgApplicabilityExpression xmlns=\"urn:com:lanvebex:config\"><Expression><XGraph>" + range(from, to)
                + "</XGraph></Expression></CfgApplicabilityExpression>";
        String pid = mql("add bus $1 $2 $3 $4 $5 select $6 dump $7", "Change Action", "CA" + UUID.randomUUID(), "", "Applicability Expression", xml,
                "physicalid", "|");
        // Every validity check in this operand does nothing and reports no frozen criteria, so
        // only the stored applicability affects an operation.
        return new IConfigOperand() {
            public void checkIfOperationIsValid(Context c, List<String> m, List<String> e) { }
            public void checkIfOperationIsValid2D(Context c, List<List<IConfigOperand>> o, List<List<Boolean>> s) { }
            public boolean doesExpressionUseFrozenCriteria(Context c) { return false; }
            // Each call builds a new applicability expression from the stored change action
            // instead of keeping one.
            public IMasterExpression getExpression(Context c) throws Exception { return new ApplicabilityExpression(c, new HolderBusExpression(c, pid)); }
            // The name and the physicalid are the same pid, which the operation stack assertions
            // compare against.
            public Object getName(Context c) { return pid; }
            public String getPhysicalid(Context c) { return pid; }
        };
    }

    private ExpressionCfgData compile(int from, int to) throws Exception {
        Map<String, CfgEffectivityToSet> in = new HashMap<>();
        // One entry under key "i", holding only the evolution domain, with no existing
        // effectivity.
        in.put("i", CfgEffectivityToSet.set(null, new CfgExpressionDomain[] { CfgExpressionDomain.set(effectivityXML(from, to), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }));
        // The expression context comes from parsing the same XML, and the compiled data for "i" is
        // returned as the expected value.
        return (ExpressionCfgData) ConfigServicesToolbox.getExpressionServices(ctx, "")
                .setByListEffectivityExpressionData(new ConfigXMLMasterExpression(effectivityXML(from, to)).getExpressionContext(ctx), in, false).get("i");
    }

    private boolean isEqual(String a, String b) throws Exception {
        // Compares the two compiled forms in the current view through the analysis service instead
        // of as plain strings.
        return ConfigServicesToolbox.getExpressionAnalysisServices("").isEqual(a, b, CfgExpressionView.CFG_EXPRVIEW_CURRENT, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
    }

    /** A reference attached to the model with the model versions enabled, whose MV1 is frozen. */
    private IConfiguredEntity referenceWithFrozenV1() throws Exception {
        String ref = mql("add bus $1 $2 $3 select $4 dump $5", "VPMReference", "Ref" + UUID.randomUUID(), "A", "physicalid", "|");
        IConfiguredEntity reference = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx).CreateConfiguredEntity(ctx, ref);
        reference.attachModels(ctx, List.of(model));
        reference.enableCriterias(ctx, List.of(Criteria.STATES));
        // Builds the filter binary for V1 alone, with the flag set to true, and keeps only V1's
        // entry.
        String frozenV1 = new ConfigFilterBinaryServices().getMapOfFilterBinariesForModelVersions(ctx, modelName, model, new HashSet<>(Set.of(mv[1])), true).get(mv[1]);
        // The interface is added before its frozen-version attribute is written; the reference
        // sees the frozen V1 through the attached model.
        mql("mod bus $1 add interface $2", model, "CfgPreComputedInformation");
        mql("mod bus $1 $2 $3", model, "CfgPreComputedInformation.Frozen Model Version FCB", frozenV1);
        return reference;
    }

    @Test
    void applyOperationKeepsTheResultAndReportsNoIntersectionThenAnEmptyEffectivity() throws Exception {
        IConfigOperand v1v2 = change(1, 2), v3 = change(3, 3);
        Map<String, IConfigOperand> operands = new HashMap<>();
        // Starts from no effectivity, with an empty operand map, on the one model.
        ConfigEffectivityMasterExpressionImpl expression = new ConfigEffectivityMasterExpressionImpl(ctx, null, "", List.of(model), operands);
        expression.setInstWithoutEff(true);

        expression.applyOperation(ctx, CfgOperationType.Cfg_ADD, v1v2);
        String added = expression.getBinaries(ctx).exprCompiledForm;
        assertTrue(isEqual(compile(1, 2).exprCompiledForm, added), "adding a change to no effectivity gives its applicability");
        List<List<CfgOperation>> stack = expression.getOperationsStack(ctx);
        assertEquals(1, stack.size());
        assertEquals(v1v2.getPhysicalid(ctx), stack.get(0).get(0).operand.getPhysicalid(ctx));
        assertEquals(CfgOperationType.Cfg_ADD, stack.get(0).get(0).operationType);

        // V3 does not overlap V1..V2, so the cut throws, leaves the result unchanged and is still
        // pushed onto the first group of the stack.
        assertThrows(CfgInvalidOperationEffectivitiesDoNotIntersectException.class, () -> expression.applyOperation(ctx, CfgOperationType.Cfg_CUT, v3));
        assertTrue(isEqual(added, expression.getBinaries(ctx).exprCompiledForm), "cutting V3 from V1..V2 leaves it as it was");
        assertEquals(2, expression.getOperationsStack(ctx).get(0).size(), "the cut is recorded");

        String afterCut = expression.getBinaries(ctx).exprCompiledForm;
        // Snapshot taken with the copy constructor before an operation that empties the
        // expression.
        ConfigEffectivityMasterExpressionImpl before = new ConfigEffectivityMasterExpressionImpl(ctx, "", expression);
        // Cutting V1..V2 from V1..V2 leaves nothing; the exception is thrown, but the empty result
        // stays in the expression.
        assertThrows(CfgExpressionIsInvalidatedException.class, () -> expression.applyOperation(ctx, CfgOperationType.Cfg_CUT, v1v2));
        assertFalse(ConfigServicesToolbox.getExpressionAnalysisServices("").isEffectivityValidOnDomain(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE,
                expression.getBinaries(ctx).exprCompiledForm, CfgExpressionView.CFG_EXPRVIEW_CURRENT), "the empty result is kept for the caller to restore");
        assertEquals(afterCut, before.getBinaries(ctx).exprCompiledForm, "a copy does not follow the operations of its source");
        // Once the expression is empty, any further cut is refused as an invalid operation.
        assertThrows(ConfigInvalidOperationException.class, () -> expression.applyOperation(ctx, CfgOperationType.Cfg_CUT, v3), "an empty effectivity cannot be cut");
    }

    @Test
    void immutabilityRefusesNewEffectivitiesThatAddOrRemoveAFrozenModelVersion() throws Exception {
        IConfiguredEntity reference = referenceWithFrozenV1();
        String ref = reference.getPhysicalID();
        // i1 goes from V1..V2 to V2 and i2 from V2..V3 to V3; i3 has no effectivity in either map.
        Map<String, ExpressionCfgData> current = Map.of("i1", compile(1, 2), "i2", compile(2, 3));
        Map<String, ExpressionCfgData> next = Map.of("i1", compile(2, 2), "i2", compile(3, 3));
        Map<String, Boolean> toProcess = Map.of("i1", true, "i2", true, "i3", true);
        DataBundleForEvolAnalysis data = DataBundleForEvolAnalysis.build(ctx, Map.of(ref, reference), Map.of(ref, List.of(model)),
                Map.of(ref, List.of("i1", "i2", "i3")), toProcess, current, next);

        EvolutionEffectivityImmutabilityAnalyzer analyzer = new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.JavaStack);
        assertTrue(analyzer.mustRunImmutabilityChecksToDefineEffs(ctx));
        // An instance without effectivity counts as containing every version, the frozen V1
        // included, so i3 is true like i1.
        assertEquals(Map.of("i1", true, "i2", false, "i3", true), analyzer.doInstancesContainFrozenCriteria(ctx, data, true),
                "V1..V2 and no effectivity contain the frozen V1, V2..V3 does not");

        // A new analyzer is used here so that the list of breaking instances below reflects only
        // this check.
        analyzer = new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.JavaStack);
        assertFalse(analyzer.canReplaceCurrentEffsByNewOnes(ctx, data), "V1..V2 -> V2 removes the frozen V1");
        assertEquals(List.of("i1"), analyzer.getInstancesBreakingImmutability());
        // The same data with i1 marked not to process and i3 left out, so only i2's change is
        // checked.
        DataBundleForEvolAnalysis onlyI2 = DataBundleForEvolAnalysis.build(ctx, Map.of(ref, reference), Map.of(ref, List.of(model)),
                Map.of(ref, List.of("i1", "i2")), Map.of("i1", false, "i2", true), current, next);
        assertTrue(analyzer.canReplaceCurrentEffsByNewOnes(ctx, onlyI2), "V2..V3 -> V3 leaves the frozen V1 out");

        ConfigEffectivityMasterExpressionImpl expression = new ConfigEffectivityMasterExpressionImpl(ctx, compile(1, 2), "", List.of(model), null);
        expression.setParentReferenceOfInstance(reference);
        String before = expression.getBinaries(ctx).exprCompiledForm;
        // Moving from V1..V2 to V2..V3 drops the frozen V1, so the set is refused and the binaries
        // stay as they were.
        CfgException refused = assertThrows(CfgException.class, () -> expression.setExpressions(ctx,
                new CfgExpressionDomain[] { CfgExpressionDomain.set(effectivityXML(2, 3), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }));
        assertEquals(EnumCfgException.ErrorFrozenEvolutionImpacted, refused.getCode());
        assertEquals(before, expression.getBinaries(ctx).exprCompiledForm);
        // V1..V3 still contains V1 and is accepted.
        assertTrue(expression.setExpressions(ctx, new CfgExpressionDomain[] { CfgExpressionDomain.set(effectivityXML(1, 3), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) }));
        assertTrue(isEqual(compile(1, 3).exprCompiledForm, expression.getBinaries(ctx).exprCompiledForm), "V1..V3 keeps the frozen V1");
        assertTrue(expression.unsetDomains(ctx, new CfgDomain[] { CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION }));
        assertEquals(0, expression.getValuatedDomainsFromBinary(ctx).length, "without its evolution part the effectivity constrains nothing");

        // Inserts an Option leaf in front of the Range through a string replace, producing a
        // criterion this reference has not enabled.
        CfgExpressionDomain[] withOption = { CfgExpressionDomain.set(effectivityXML(1, 2).replace("<Range", "<Single Type=\"Option\" Id=\"X\"/><Range"), CfgDomain.CFG_DOMAIN_CONFIG_CHANGE) };
        assertEquals(EnumCfgException.ErrorCriteriaNotEnabled, assertThrows(CfgException.class,
                () -> new ConfigNavFilterableServices().checkForEnabledCriteria(ctx, ref, reference, withOption, new HashMap<>())).getCode(), "features are not enabled");
    }

    @Test
    void theInstancesImpactedByAChangeAreThoseWhoseEffectivityDependsOnIt() throws Exception {
        IConfigOperand ca = change(1, 2);
        String caPid = ca.getPhysicalid(ctx);
        String parent = mql("add bus $1 $2 $3 select $4 dump $5", "VPMReference", "P" + UUID.randomUUID(), "A", "physicalid", "|");
        String[] inst = new String[3];
        for (int i = 0; i < 3; i++) {
            // Three EBOM connections from the parent to itself; inst[2] gets no link to the change
            // and must never come back.
            inst[i] = mql("add connection $1 from $2 to $3 select $4 dump $5", "EBOM", parent, parent, "physicalid", "|");
        }
        // inst[0] depends on the change through a NamedEffectivityUsage connection starting from
        // the instance connection.
        mql("add connection $1 fromrel $2 to $3", "NamedEffectivityUsage", inst[0], caPid);
        mql("mod connection $1 add interface $2", inst[1], "UnifiedEffectivity");
        // inst[1] depends on it only through its unified effectivity, whose impacting-criteria
        // list holds the change's pid after another entry.
        mql("mod connection $1 $2 $3", inst[1], "UnifiedEffectivity.EffImpactingCriteria", "X," + caPid);
        IApplicabilityExpression applicability = (IApplicabilityExpression) ca.getExpression(ctx);
        // The results are expected in instance creation order: inst[0], then inst[1].
        assertEquals(List.of(inst[0], inst[1]), applicability.getImpactedFilterables(ctx, true));
        assertEquals(List.of(inst[0]), applicability.getImpactedFilterables(ctx, false), "unified effectivities only when asked");
    }
}
