/*
 * Tests the unified effectivity list built over a ConfigTestStructure whose instances share one
 * model. The licence is refused, so the read and write helpers replay by hand the steps that
 * follow the licence check: readData, then computeExpressionContext, then the effectivity engine,
 * then, for writes, the immutability analysis and saveEffectivities. The tests read the result
 * three ways: through the engine, through MQL prints of the instance connections, and through the
 * unset and frozen-criteria entries. Each test first calls structure, which sets the shared fields
 * s and ctx that every helper uses. The frozen-version tests also call freezeVersion1, which
 * stores a compiled filter on the model.
 */
package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.ConfigTestStructure;
import com.calnera.apps.UnifiedEffectivities.ConfigUnifiedEffectivitiesFactory;
import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.odt.UnifiedEffectivities.ConfigUnifiedEffectivitiesBasicScenario04;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityXMLs;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices.CfgOperationType;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ChangeRefData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;
import com.lanvebex.vplm.config.services.cfg_license.CfgLicenseNotGrantedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;
import matrix.util.StringList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * On a unified (xRevision) structure: write, read, unset and the facts of the effectivities. The licence
 * always refuses, so reads and writes run the part of getEffectivities / setEffectivities that follows the licence.
 */
class ConfigUnifiedEffectivitiesJobsTest {

    /**
     * Short names for the two domains that the read helper and the unset entries take. The read
     * helper maps them to DomainToProcess: EVOLUTION goes to EvolutionDomain and anything else
     * goes to VariantDomain.
     */
    private static final CfgDomain EVOLUTION = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
    private static final CfgDomain VARIANT = CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT;

    /**
     * Replaced by each call to structure. Until structure has run, s and ctx are null and every
     * helper fails with a NullPointerException.
     */
    private ConfigTestStructure s;
    private Context ctx;

    /**
     * Builds a fresh structure with the given number of VPMInstance instances and keeps its
     * context, so each test starts from a new model and new instances.
     */
    private void structure(int instances) throws Exception {
        s = new ConfigTestStructure("VPMInstance", true, instances);
        ctx = s.context;
    }

    /**
     * The index is zero-based and follows the order of s.instances, so instance(0) is the first
     * instance created.
     */
    private String instance(int i) {
        return s.instances.get(i);
    }

    /**
     * List.of rejects null PIDs. The cast throws ClassCastException if the factory returns another
     * implementation.
     */
    private ConfigUnifiedEffectivitiesImpl list(String... instancePIDs) throws Exception {
        return (ConfigUnifiedEffectivitiesImpl) ConfigUnifiedEffectivitiesFactory.getConfigUnifiedEffectivitiesFactory(ctx)
                .createListOfFilterablesFromPIDs(ctx, List.of(instancePIDs));
    }

    /**
     * A list over every instance of the structure, in creation order.
     */
    private ConfigUnifiedEffectivitiesImpl all() throws Exception {
        return list(s.instances.toArray(new String[0]));
    }

    /** Model versions from V{from} on, or V{from}..V{to}. */
    private String range(int from, int... to) {
        // For a model named M, range(2) wraps <Range Type="ProductState" FromName="M V2"/>, and
        // range(1, 2) also adds ToName="M V2". Any values of to after the first are ignored.
        return s.effectivity("<Range Type=\"ProductState\" FromName=\"" + s.modelName + " V" + from + "\""
                + (to.length == 0 ? "" : " ToName=\"" + s.modelName + " V" + to[0] + "\"") + "/>");
    }

    /**
     * A variant-only effectivity made of the structure's option Red.
     */
    private String red() {
        return s.effectivity(s.option("Red"));
    }

    /**
     * Reaches private methods by walking from the runtime class up through each superclass. It
     * takes the first declared method whose name and parameter count both match, so overloads with
     * the same count are not told apart. Invoke failures are unwrapped, so a CfgException thrown
     * inside reaches assertThrows as itself.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        // Reached only when no class in the chain declares a method with that name and count.
        throw new NoSuchMethodException(method);
    }

    /** The criteria, dictionaries and models of an effectivity, as the list gathers them for the engine. */
    private static ExpressionCfgData criteriaOf(EffectivityCfgData effectivity, Set<String> models, List<String> orderedModels) {
        ExpressionCfgData data = new ExpressionCfgData();
        for (List<ExpressionData> couple : effectivity.coupleToModelToExpressionData) {
            for (ExpressionData part : couple) {
                data.listOfOrderedCriteriaUUID.addAll(part.variant_listOfOrderedCriteriaUUID);
                data.listOfOrderedCriteriaUUID.addAll(part.evolution_listOfOrderedCriteriaUUID);
                if (part.modelPID != null && !part.modelPID.isEmpty()) {
                    data.listOfOrderedCriteriaDictionaries.add(part.modelPID);
                    models.add(part.modelPID);
                    orderedModels.add(part.modelPID);
                }
                if (part.xRevisionFamilyPID != null && !part.xRevisionFamilyPID.isEmpty()) {
                    models.add(part.xRevisionFamilyPID);
                    orderedModels.add(part.xRevisionFamilyPID);
                }
            }
        }
        return data;
    }

    private static IConfigEngineEffectivityServices engine(Context context) throws Exception {
        // Fetches the engine again on each call, using the XSD path resolved from the context.
        return ConfigServicesToolbox.getEffectivityServices(ConfigExpressionXMLServices.getXSDPath(context));
    }

    /** getEffectivities after its licence check: the binaries of the domain through the engine, the XMLs per instance. */
    private Map<String, List<String>> read(ConfigUnifiedEffectivitiesImpl list, CfgDomain domain) throws Exception {
        // Reads only the requested domain and keeps the list's own read-only flag, so a list left
        // read-only is read as read-only.
        list.readData(ctx, list.isReadOnly, domain == EVOLUTION ? DomainToProcess.EvolutionDomain : DomainToProcess.VariantDomain);
        Map<String, EffectivityCfgData> binaries = new HashMap<>();
        Map<String, CfgDomain> domains = new HashMap<>();
        Map<String, String[]> modelsPerInstance = new HashMap<>();
        Set<String> models = new HashSet<>();
        List<ExpressionCfgData> criteria = new ArrayList<>();
        for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entry : list.getInstanceData().entrySet()) {
            EffectivityCfgData binary = entry.getValue().getBinaries(domain);
            // Only instances that hold binaries in this domain are sent to the engine, so the
            // other instances are absent from the result rather than mapped to an empty list.
            if (binary != null) {
                List<String> ordered = new ArrayList<>();
                criteria.add(criteriaOf(binary, models, ordered));
                binaries.put(entry.getKey(), binary);
                domains.put(entry.getKey(), domain);
                // Passes each instance's models in the order its parts listed them.
                modelsPerInstance.put(entry.getKey(), ordered.toArray(new String[0]));
            }
        }
        // The models and criteria gathered from every instance go into one shared context.
        ExpressionContext expressionContext = list.computeExpressionContext(ctx, true, list.isReadOnly, null, models, null, criteria, null);
        Map<String, List<String>> result = new HashMap<>();
        // Flattens each instance's couples into one list, variant XML before evolution XML for
        // each model. For example, an instance with only an evolution range yields a single XML at
        // index 0.
        engine(ctx).getEffectivitiesXMLs(expressionContext, binaries, CfgExpressionView.CFG_EXPRVIEW_CURRENT, domains, modelsPerInstance)
                .forEach((pid, couples) -> {
                    List<String> xmls = new ArrayList<>();
                    for (EffectivityXMLs couple : couples) {
                        couple.xmlsOfModels.forEach(perModel -> {
                            if (perModel.xmlVariant != null) xmls.add(perModel.xmlVariant);
                            if (perModel.xmlEvolution != null) xmls.add(perModel.xmlEvolution);
                        });
                    }
                    result.put(pid, xmls);
                });
        return result;
    }

    /**
     * setEffectivities after its licence checks: references configured, criteria and model of each XML checked, the
     * engine, the immutability analysis, then the save. False when the analysis refuses (nothing is saved then).
     */
    private boolean write(ConfigUnifiedEffectivitiesImpl list, Map<String, String> xmlPerInstance) throws Exception {
        // Reads both domains, not read-only, because the old binaries of either domain are needed
        // for the engine and the analysis.
        list.readData(ctx, false, DomainToProcess.BothDomains);
        // The reference configuration check is private, so it runs through reflection. Any
        // CfgException it throws propagates out of write.
        call(list, "checkIfReferencesAreConfigured", ctx);
        Map<String, List<EffectivityXMLs>> xmls = new HashMap<>();
        Map<String, Set<String>> xmlToInstances = new HashMap<>();
        Set<String> models = new HashSet<>();
        for (Map.Entry<String, String> entry : xmlPerInstance.entrySet()) {
            // The instance key must belong to the list. The reference looked up is the parent
            // reference of that instance.
            ConfigUnifiedEffectivitiesReferenceData reference = list.getReferenceData().get(list.getInstanceData().get(entry.getKey()).getParentReferencePID());
            // The context's models are the reference's xRevision master plus every model attached
            // to it.
            models.add(reference.getxRevisionMasterPID());
            models.addAll(reference.getListOfAttachedModels());
            // Instances given the same XML string share one entry, which the context receives as
            // xmlToInstances.
            xmlToInstances.computeIfAbsent(entry.getValue(), x -> new HashSet<>()).add(entry.getKey());
            Set<Criteria> used = new HashSet<>();
            // A fresh set per XML collects the criteria types that XML uses. An unenabled
            // criterion throws here, before anything is computed.
            new ConfigUnifiedEffectivitiesServices().checkInputXMLForCriteria(ctx, entry.getValue(), reference, used);
            EffectivityXMLs.XMLsPerModel perModel = new EffectivityXMLs.XMLsPerModel();
            perModel.modelPID = modelOf(list, entry.getValue(), reference);
            // Any XML that uses FEATURES is sent as variant, even if it also names versions; all
            // other XMLs are sent as evolution. For example, red() lands in xmlVariant and
            // range(2) in xmlEvolution.
            if (used.contains(Criteria.FEATURES)) {
                perModel.xmlVariant = entry.getValue();
            } else {
                perModel.xmlEvolution = entry.getValue();
            }
            EffectivityXMLs couple = new EffectivityXMLs();
            couple.xmlsOfModels.add(perModel);
            // One couple holding one model part per written instance.
            xmls.put(entry.getKey(), List.of(couple));
        }
        Map<String, String> names = new HashMap<>();
        Map<String, EffectivityCfgData> old = new HashMap<>();
        List<ExpressionCfgData> criteria = new ArrayList<>();
        // Every instance of the list gets a name entry. Only those with an effectivity and
        // binaries contribute old binaries, and their criteria and models are added to the
        // context.
        for (Map.Entry<String, ConfigUnifiedEffectivitiesInstanceData> entry : list.getInstanceData().entrySet()) {
            names.put(entry.getKey(), entry.getValue().getInstanceName());
            if (entry.getValue().hasEffectivity() && entry.getValue().getBinaries() != null) {
                old.put(entry.getKey(), entry.getValue().getBinaries());
                criteria.add(criteriaOf(entry.getValue().getBinaries(), models, new ArrayList<>()));
            }
        }
        ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        // The criteria map receives the old data before the engine runs and the new data after it.
        // saveEffectivities then receives both.
        criteriaMap.setOldInstanceData(names, old);
        // The distinct XML strings, because several instances may share one.
        ExpressionContext expressionContext = list.computeExpressionContext(ctx, false, false, new HashSet<>(xmlPerInstance.values()), models,
                criteriaMap, criteria, xmlToInstances);
        Map<String, EffectivityCfgData> effectivities = engine(ctx).setEffectivitiesFromXMLs(expressionContext, xmls, old);
        criteriaMap.setNewInstanceData(effectivities);
        // The analysis is skipped when mustRunImmutabilityChecksToDefineEffs is false, for example
        // while CFG_SynchronizingStructures is "true".
        if (ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.mustRunImmutabilityChecksToDefineEffs(ctx)) {
            ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis bundle = ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(ctx,
                    list.getReferenceData(), old, effectivities);
            // A refusal returns false before saveEffectivities, so nothing is written. A bundle
            // with no data to analyze never refuses.
            if (bundle.hasDataToAnalyze() && !ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.canReplaceCurrentEffsByNewOnes(ctx, bundle)) {
                return false;
            }
        }
        list.saveEffectivities(ctx, effectivities, criteriaMap);
        return true;
    }

    /**
     * Calls the private model check with two empty maps, the reference's attached models and its
     * scoped model. It returns the model PID the XML resolves to, or throws CfgException, for
     * example ErrorModelNotAttached or ErrorObjectNotFound.
     */
    private String modelOf(ConfigUnifiedEffectivitiesImpl list, String xml, ConfigUnifiedEffectivitiesReferenceData reference) throws Exception {
        return (String) call(list, "checkInputXMLForModels", ctx, xml, new HashMap<String, StringList>(), new HashMap<String, StringList>(),
                reference.getListOfAttachedModels(), null, reference.getScopedModel(ctx));
    }

    /**
     * Arguments alternate instance and XML. An odd count throws ArrayIndexOutOfBoundsException,
     * and a repeated instance keeps its last XML. The list covers only the instances named, and
     * the write must be accepted.
     */
    private void write(String... instanceAndXML) throws Exception {
        Map<String, String> xmls = new HashMap<>();
        for (int i = 0; i < instanceAndXML.length; i += 2) {
            xmls.put(instanceAndXML[i], instanceAndXML[i + 1]);
        }
        assertTrue(write(list(xmls.keySet().toArray(new String[0])), xmls));
    }

    /** What the instance connection holds: "TRUE|FALSE|TRUE" = UnifiedEffectivity interface, one couple with a variant part only; "FALSE" = none. */
    private String stored(String instance) throws Exception {
        // When the instance has no couple connection, split leaves one element, the
        // UnifiedEffectivity flag alone, for example "FALSE".
        String couples = s.mql("print connection $1 select $2 $3 dump $4", instance, "interface[UnifiedEffectivity]", "frommid[UnifiedEffectivityInfo].physicalid", "|");
        String[] parts = couples.split("\\|");
        if (parts.length < 2) {
            return parts[0];
        }
        // More than one couple id fails the test.
        assertEquals(2, parts.length, "one couple per instance");
        // Appends the couple connection's evolution flag and then its variant flag. For example,
        // "TRUE|TRUE|FALSE" means an evolution part only.
        return parts[0] + "|" + s.mql("print connection $1 select $2 $3 dump $4", parts[1], "interface[UnifiedEvolutionEffectivity]",
                "interface[UnifiedVariantEffectivity]", "|");
    }

    /** The model's Frozen Model Version FCB: version 1 is frozen. */
    private void freezeVersion1() throws Exception {
        // Compiles a filter that selects version 1 of the model.
        String filter = new ConfigFilterBinaryServices().getCompiledFilterBinary(ctx, "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\"><FilterSelection>"
                + "<Context HolderName=\"" + s.modelName + "\">" + s.version(1) + "</Context></FilterSelection></CfgFilterExpression>", null);
        // The attribute is named under the CfgPreComputedInformation interface, so the interface
        // is added before the filter is stored.
        s.mql("mod bus $1 add interface $2", s.model, "CfgPreComputedInformation");
        s.mql("mod bus $1 $2 $3", s.model, "CfgPreComputedInformation.Frozen Model Version FCB", filter);
    }

    @Test
    void writeEvolutionAndVariantOnInstancesAndReadThemBack() throws Exception {
        structure(3);
        assertInstanceOf(ConfigUnifiedEffectivitiesImpl.class, s.list(instance(0), instance(1)).getUEListOfFilterables(ctx), "xRevision context: unified list");
        write(instance(0), range(2), instance(1), red(), instance(2), range(2));
        write(instance(0), red());

        // Prints where the EffectivityUsage connections point: the object directly, or the end of
        // a connection. Red is reached through its option connection.
        String usage = s.mql("print connection $1 select $2 $3 dump $4", instance(0), "frommid[EffectivityUsage].to.physicalid",
                "frommid[EffectivityUsage].torel.to.physicalid", "|");
        // s.versions is zero-based, so get(1) is V2, the version range(2) starts from.
        assertEquals(Set.of(s.model, s.versions.get(1), s.red), Set.of(usage.split("\\|")), "dependencies: the model, V2 and (by its option connection) Red");
        assertEquals("TRUE|TRUE|TRUE", stored(instance(0)), "the variant joins the evolution in the instance's couple");
        assertEquals("TRUE|FALSE|TRUE", stored(instance(1)));
        assertEquals("TRUE|TRUE|FALSE", stored(instance(2)));
        Map<String, List<String>> evolutions = read(all(), EVOLUTION);
        Map<String, List<String>> variants = read(all(), VARIANT);
        // Each domain's read holds only the instances that carry that domain.
        assertEquals(Set.of(instance(0), instance(2)), evolutions.keySet());
        assertEquals(Set.of(instance(0), instance(1)), variants.keySet());
        assertTrue(evolutions.get(instance(0)).get(0).contains("FromName=\"" + s.modelName + " V2\""), evolutions.toString());
        assertTrue(evolutions.get(instance(2)).get(0).contains("Domain=\"ConfigChange_Evolution\""), evolutions.toString());
        assertTrue(variants.get(instance(0)).get(0).contains("Name=\"Red\""), variants.toString());
        // The variant XML of instance 1 carries no version criterion, since it holds only the
        // option.
        assertFalse(variants.get(instance(1)).get(0).contains("ProductState"), variants.toString());
    }

    @Test
    void licensedEntriesAreRefusedAndWriteNothing() throws Exception {
        structure(2);
        ConfigUnifiedEffectivitiesImpl list = all();
        Map<String, Set<String>> xmls = Map.of(instance(0), Set.of(range(2)), instance(1), Set.of(red()));
        assertThrows(CfgLicenseNotGrantedException.class, () -> list.getEffectivities(ctx, false, EVOLUTION, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT));
        assertThrows(CfgLicenseNotGrantedException.class, () -> list.getEffectivities(ctx, false, VARIANT, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT));
        assertCode(EnumCfgException.ErrorLicenseSetEvolutionNotGranted, () -> list.setEffectivities(ctx, xmls));
        assertThrows(CfgLicenseNotGrantedException.class, () -> list.getValuatedDomains(ctx));
        assertThrows(CfgLicenseNotGrantedException.class, () -> list.getUsedCriteriaTypes(ctx));
        assertEquals("FALSE", stored(instance(0)));

        // refused before the licence
        Exception domain = assertThrows(Exception.class, () -> list.getEffectivities(ctx, false, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE, EnumTypeExpr.TypeXML,
                CfgExpressionView.CFG_EXPRVIEW_CURRENT));
        assertTrue(domain.getMessage().contains("not supported"), domain.getMessage());
        // This map leaves out one of the list's two instances and is refused with
        // ErrorInputParameter. The full map above got past this and reached the licence check.
        assertCode(EnumCfgException.ErrorInputParameter, () -> list.setEffectivities(ctx, Map.of(instance(0), Set.of(range(2)))));
    }

    /**
     * Passes only when the executable throws a CfgException whose code equals the expected one.
     */
    private static void assertCode(EnumCfgException code, Executable executable) {
        assertEquals(code, assertThrows(CfgException.class, executable).getCode());
    }

    @Test
    void readOnlyEffectivitiesOnlyForTheNamedScenarioWhichLeavesTheListReadOnly() throws Exception {
        structure(2);
        write(instance(0), range(2));
        ConfigUnifiedEffectivitiesImpl list = all();
        Exception refused = assertThrows(Exception.class, () -> list.getReadOnlyEffectivities(ctx, EVOLUTION, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT));
        assertTrue(refused.getMessage().contains("not authorized"), refused.getMessage());
        assertCode(EnumCfgException.ErrorLicenseSetEvolutionNotGranted, () -> list.setEffectivities(ctx, Map.of(instance(0), Set.of(range(3)), instance(1), Set.of(range(3)))));

        // The scenario's read still fails on the licence, yet it leaves the list read-only. That
        // is why the same setEffectivities call now fails with "read only" instead of the licence
        // code.
        assertThrows(CfgLicenseNotGrantedException.class, () -> ConfigUnifiedEffectivitiesBasicScenario04.getEffectivities(ctx, list));
        CfgException readOnly = assertThrows(CfgException.class, () -> list.setEffectivities(ctx, Map.of(instance(0), Set.of(range(3)), instance(1), Set.of(range(3)))));
        assertTrue(readOnly.getMessage().contains("read only"), readOnly.getMessage());
        // The helper keeps the list's read-only flag, so this reads through the read-only path.
        Map<String, List<String>> evolutions = read(list, EVOLUTION);
        assertEquals(Set.of(instance(0)), evolutions.keySet());
        assertFalse(list.hasInstancesToProcess(), "read-only data is never saved");
    }

    @Test
    void writeChecksTheCriteriaAndTheModelOfEachXML() throws Exception {
        structure(1);
        ConfigUnifiedEffectivitiesImpl list = all();
        list.readData(ctx, false, DomainToProcess.BothDomains);
        ConfigUnifiedEffectivitiesReferenceData reference = list.getReferenceData().get(s.root);
        ConfigUnifiedEffectivitiesServices services = new ConfigUnifiedEffectivitiesServices();
        Set<Criteria> used = new HashSet<>();
        assertFalse(services.checkInputXMLForCriteria(ctx, red(), reference, used), "an option alone is variant only");
        assertEquals(Set.of(Criteria.FEATURES), used);
        assertTrue(services.checkInputXMLForCriteria(ctx, range(1, 2), reference, used));
        assertEquals(Set.of(Criteria.FEATURES, Criteria.STATES), used);
        // A Unit criterion is not enabled on the reference. The call fails with
        // ErrorCriteriaNotEnabled and a message that names Units.
        CfgException units = assertThrows(CfgException.class, () -> services.checkInputXMLForCriteria(ctx, s.effectivity("<Single Type=\"Unit\" Value=\"3\"/>"), reference, used));
        assertEquals(EnumCfgException.ErrorCriteriaNotEnabled, units.getCode());
        assertTrue(units.getMessage().contains("Units"), units.getMessage());

        assertEquals(s.model, modelOf(list, range(2), reference));
        // A second structure with its own model, which is not attached to this reference.
        ConfigTestStructure other = new ConfigTestStructure("VPMInstance", true, 0);
        assertCode(EnumCfgException.ErrorModelNotAttached, () -> modelOf(list, other.effectivity(other.version(1)), reference));
        // Rewrites the model name where it is followed by a closing quote and bracket, so the XML
        // names a model that does not exist.
        assertCode(EnumCfgException.ErrorObjectNotFound, () -> modelOf(list, range(2).replace(s.modelName + "\">", "NoSuchModel\">"), reference));
    }

    @Test
    void frozenRevisionRefusesAnEvolutionChangeThatTouchesIt() throws Exception {
        structure(2);
        write(instance(1), range(1));
        freezeVersion1();

        assertFalse(write(list(instance(0)), Map.of(instance(0), range(2))), "no effectivity -> from V2 drops the frozen V1");
        assertEquals("FALSE", stored(instance(0)), "refused: nothing saved");
        // From V1 to V1..V2 keeps V1, so this change passes the analysis.
        assertTrue(write(list(instance(1)), Map.of(instance(1), range(1, 2))), "from V1 -> V1..V2 only drops V3");
        Context administrator = new Context("Ada" + s.modelName, "VPLMProjectAdministrator");
        // The same change that was refused for instance 0 is accepted under the administrator
        // context.
        assertTrue(ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.canReplaceCurrentEffsByNewOnes(administrator, bundleOfNewEffectivity(instance(0), range(2))),
                "the administrator bypasses the immutability checks");
        // The value is set back to "false" so the later calls on ctx are checked again.
        ctx.setRPEValue("CFG_SynchronizingStructures", "true");
        assertFalse(ConfigUnifiedEffectivitiesEvolutionImmutabilityAnalyzer.mustRunImmutabilityChecksToDefineEffs(ctx), "no checks while synchronizing");
        ctx.setRPEValue("CFG_SynchronizingStructures", "false");
    }

    /** The analysis bundle of the list of all instances with one instance's effectivity replaced by the engine's form of the XML. */
    private ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis bundleOfNewEffectivity(String instance, String xml) throws Exception {
        ConfigUnifiedEffectivitiesImpl list = all();
        list.readData(ctx, false, DomainToProcess.BothDomains);
        EffectivityXMLs.XMLsPerModel perModel = new EffectivityXMLs.XMLsPerModel();
        perModel.modelPID = s.model;
        perModel.xmlEvolution = xml;
        EffectivityXMLs couple = new EffectivityXMLs();
        couple.xmlsOfModels.add(perModel);
        ExpressionContext expressionContext = list.computeExpressionContext(ctx, true, false, Set.of(xml), Set.of(s.model), null, new ArrayList<>(), null);
        Map<String, EffectivityCfgData> effectivities = engine(ctx).setEffectivitiesFromXMLs(expressionContext, Map.of(instance, List.of(couple)), new HashMap<>());
        return ConfigUnifiedEffectivitiesDataBundleForEvolAnalysis.build(ctx, list.getReferenceData(), new HashMap<>(), effectivities);
    }

    @Test
    void unsetsOneDomainPerInstance() throws Exception {
        structure(4);
        write(instance(0), range(2), instance(1), red(), instance(2), range(2));
        write(instance(2), red());

        Map<String, Map<String, String>> result = all().unsetEffectivitiesForDomain(ctx, EVOLUTION);
        assertEquals("Success", result.get(instance(0)).get("status"));
        assertEquals("Warning", result.get(instance(1)).get("status"), "variant only: nothing to unset");
        assertEquals("Success", result.get(instance(2)).get("status"));
        assertEquals("Warning", result.get(instance(3)).get("status"));
        assertEquals("This instance has no effectivity: there is nothing to unset.", result.get(instance(3)).get("message"));
        // With its only domain unset, instance 0 loses both the interface and the couple.
        assertEquals("FALSE", stored(instance(0)), "the only domain unset: effectivity and couple deleted");
        assertEquals("TRUE|FALSE|TRUE", stored(instance(2)), "the variant stays");
        Map<String, List<String>> variants = read(all(), VARIANT);
        assertTrue(variants.get(instance(2)).get(0).contains("Name=\"Red\""));
        assertFalse(read(all(), EVOLUTION).containsKey(instance(2)));

        ConfigUnifiedEffectivitiesImpl list = all();
        // The single unset reports Warning for an instance without an effectivity. For a PID that
        // is not in the list it reports Error.
        assertEquals("Warning", list.unsetEffectivity(ctx, instance(3)).get(instance(3)).get("status"), "no effectivity: harmless");
        assertEquals("Error", list.unsetEffectivity(ctx, "0123456789ABCDEF0123456789ABCDEF").get("0123456789ABCDEF0123456789ABCDEF").get("status"));
        Map<String, Map<String, String>> all = list.unsetEffectivities(ctx);
        // Statuses follow s.instances: instance 0 is already empty, instances 1 and 2 still hold
        // variants, and instance 3 never had one.
        assertEquals(List.of("Warning", "Success", "Success", "Warning"), s.instances.stream().map(i -> all.get(i).get("status")).toList());
        assertEquals("FALSE", stored(instance(2)));
    }

    @Test
    void changeControlledInstanceIsUnsetOnlyUnderItsChange() throws Exception {
        structure(1);
        ConfigUnifiedEffectivitiesImpl list = all();
        list.readData(ctx, false, DomainToProcess.BothDomains);
        ConfigPartialLoaderUnifiedEffCriteriaMap criteriaMap = new ConfigPartialLoaderUnifiedEffCriteriaMap();
        // The old data names the instance but holds no binaries.
        criteriaMap.setOldInstanceData(Map.of(instance(0), list.getInstanceData().get(instance(0)).getInstanceName()), new HashMap<>());
        ExpressionContext expressionContext = list.computeExpressionContext(ctx, false, false, null, Set.of(s.model), criteriaMap, new ArrayList<>(), null);
        ChangeRefData change = new ApplicabilityExpression(ctx, new HolderBusExpression(ctx, s.changeAction)).generateChangeRefData(ctx);
        expressionContext.addChangeRefData(List.of(s.changeAction), List.of(change));
        Map<String, EffectivityCfgData> effectivities = engine(ctx).performOperation(expressionContext, Map.of(instance(0), new EffectivityCfgData()), change,
                CfgOperationType.CFG_OPERATION_CONSTRAIN, s.model);
        criteriaMap.setNewInstanceData(effectivities);
        list.saveEffectivities(ctx, effectivities, criteriaMap);

        assertEquals("Warning", all().unsetEffectivitiesForDomain(ctx, EVOLUTION).get(instance(0)).get("status"), "no work-under change");
        ctx.setCustomData("Change Id", s.changeAction(s.version(3)));
        assertEquals("Warning", all().unsetEffectivitiesForDomain(ctx, EVOLUTION).get(instance(0)).get("status"), "another change");
        ctx.setCustomData("Change Id", s.changeAction);
        assertEquals("Success", all().unsetEffectivitiesForDomain(ctx, EVOLUTION).get(instance(0)).get("status"));
        // The custom data is removed so that later calls on ctx are not under a change.
        ctx.removeCustomData("Change Id");
        assertEquals("FALSE", stored(instance(0)));
    }

    @Test
    void frozenCriteriaStopBulkUnsetsButNotTheSingleUnset() throws Exception {
        structure(2);
        write(instance(0), range(2), instance(1), red());
        freezeVersion1();

        assertCode(EnumCfgException.ErrorFrozenEvolutionImpacted, () -> all().unsetEffectivitiesForDomain(ctx, EVOLUTION));
        assertCode(EnumCfgException.ErrorFrozenEvolutionImpacted, () -> all().unsetEffectivities(ctx));
        assertEquals("TRUE|TRUE|FALSE", stored(instance(0)), "nothing unset");
        assertEquals("TRUE|FALSE|TRUE", stored(instance(1)), "nothing unset");
        // Unsetting only the variant domain, and the single-instance unset, both skip the frozen
        // check.
        assertEquals("Success", all().unsetEffectivitiesForDomain(ctx, VARIANT).get(instance(1)).get("status"), "a variant-only unset is not checked");
        assertEquals("Success", all().unsetEffectivity(ctx, instance(0)).get(instance(0)).get("status"), "the single unset is not checked");
        assertEquals("FALSE", stored(instance(0)));
    }

    @Test
    void frozenCriteriaOnABothDomainInstanceKeepTheCompleteUnsetsOfTheOthers() throws Exception {
        structure(2);
        write(instance(0), range(1), instance(1), range(2));
        write(instance(1), red());
        freezeVersion1();

        // instance 0 alone could be unset; instance 1 (evolution and variant) would gain the frozen V1: nothing is unset
        assertCode(EnumCfgException.ErrorFrozenEvolutionImpacted, () -> all().unsetEffectivitiesForDomain(ctx, EVOLUTION));
        assertEquals("TRUE|TRUE|FALSE", stored(instance(0)));
        assertEquals("TRUE|TRUE|TRUE", stored(instance(1)));
    }

    @Test
    void frozenFactsAndUsedCriteria() throws Exception {
        structure(3);
        write(instance(0), range(1), instance(1), range(2));
        write(instance(1), red());
        freezeVersion1();

        assertEquals(Map.of(instance(0), true, instance(1), false, instance(2), true), all().getFrozenCriteriaPresenceInEffectivities(ctx, true),
                "V1 in the range; V2 on; no evolution = every version, V1 included");
        assertTrue(all().hasAnyFrozenCriteriaPresenceInEffectivities(ctx));
        // A list over instance 1 alone has no frozen presence, so the answer depends on the list's
        // instances.
        assertFalse(list(instance(1)).hasAnyFrozenCriteriaPresenceInEffectivities(ctx));
        Context administrator = new Context("Ada" + s.modelName, "VPLMProjectAdministrator");
        ConfigUnifiedEffectivitiesImpl byAdministrator = all();
        // With privileges applied, every instance reports false for the administrator. Without
        // them, instance 0 reports true again.
        assertEquals(Map.of(instance(0), false, instance(1), false, instance(2), false), byAdministrator.getFrozenCriteriaPresenceInEffectivities(administrator, true),
                "privileges applied: the administrator may change frozen criteria");
        assertEquals(true, byAdministrator.getFrozenCriteriaPresenceInEffectivities(administrator, false).get(instance(0)), "privileges not applied");
        ctx.setRPEValue("CFG_SynchronizingStructures", "true");
        // While CFG_SynchronizingStructures is "true", no frozen presence is reported at all.
        assertFalse(all().hasAnyFrozenCriteriaPresenceInEffectivities(ctx), "no immutability while synchronizing");
        ctx.setRPEValue("CFG_SynchronizingStructures", "false");

        // getUsedCriteriaTypes after its licence check: the criteria of the stored compiled forms
        ConfigUnifiedEffectivitiesImpl list = all();
        // Reads only the evolution domain of every instance.
        list.readData(ctx, false, DomainToProcess.EvolutionDomain);
        Map<String, String> compiledForms = new HashMap<>();
        list.getInstanceData().forEach((pid, data) -> {
            // Instances without binaries, or with an empty compiled form, are skipped, so instance
            // 2 is absent from the expected map.
            if (data.getBinaries() != null && !data.getBinaries().exprCompiledForm.isEmpty()) compiledForms.put(pid, data.getBinaries().exprCompiledForm);
        });
        Map<String, List<Criteria>> used = new ConfigurationNavFactory().getIConfigExpressionsEngineServices().getEnabledCriteriaFromCompiledForm(ctx, compiledForms);
        assertEquals(Map.of(instance(0), List.of(Criteria.STATES), instance(1), List.of(Criteria.STATES, Criteria.FEATURES)), used);
    }
}
