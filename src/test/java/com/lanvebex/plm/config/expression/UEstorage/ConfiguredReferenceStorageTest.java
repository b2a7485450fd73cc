/*
 * Integration tests that build references, models, instances and effectivity couple connections
 * through MQL in one database context, then check what the configured-entity API, the unified
 * effectivity reader, the schema validator and the static mapping services make of the stored
 * data. The helpers run in a fixed order: bus creates objects, configuredInstance links a parent
 * reference, a model and an instance, couple and part store effectivity couples on that instance,
 * and read loads them into the reader's maps. Every object gets a random name, so the tests share
 * only the context and do not see each other's data.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.EffectivityCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.ExpressionData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices.coupleStatus;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import matrix.db.Context;
import org.junit.jupiter.api.Test;

/** Rules of the configured references and of the unified effectivity storage that the jobs rest on. */
class ConfiguredReferenceStorageTest {

    /**
     * Single context used by every helper and assertion, so each MQL command and API call runs
     * under the same user and role.
     */
    private final Context ctx = new Context("Designer", "VPLMCreator");

    /**
     * Runs one MQL command whose $1, $2… placeholders are filled from args in order, and returns
     * the command's text output.
     */
    private String mql(String command, String... args) throws Exception {
        return MqlUtil.mqlCommand(ctx, command, args);
    }

    private String bus(String type) throws Exception {
        // Creates an object of the given type at revision A with a UUID-suffixed name, so repeated
        // runs never collide, and returns only its physicalid because a single field is selected
        // and dumped.
        return mql("add bus $1 $2 $3 select $4 dump $5", type, type + UUID.randomUUID(), "A", "physicalid", "|");
    }

    private IConfiguredEntity entity(String pid) throws Exception {
        // Builds a new configured-entity object on each call; the tests call it again after
        // writing so the assertions read the stored state through a fresh object.
        return ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx).CreateConfiguredEntity(ctx, pid);
    }

    /** A root reference attached to a model with the given criteria, and one instance under it. */
    private String[] configuredInstance(Criteria... criteria) throws Exception {
        // Result order is { reference, model, instance }; the tests index data[0], data[1] and
        // data[2] by this order.
        String ref = bus("VPMReference");
        String model = bus("Model");
        // The instance links the reference to a second, new reference, which makes the first one
        // its parent and lets the model attachment apply to the instance.
        String inst = mql("add connection $1 from $2 to $3 select $4 dump $5", "VPMInstance", ref, bus("VPMReference"), "physicalid", "|");
        IConfiguredEntity e = entity(ref);
        // Models are attached before the criteria are enabled, the same order
        // referenceWithFrozenV1 uses.
        e.attachModels(ctx, List.of(model));
        e.enableCriterias(ctx, List.of(criteria));
        return new String[] { ref, model, inst };
    }

    private String couple(String inst, String toInst, String id) throws Exception {
        // Stores a couple as a connection from the connection inst to the connection toInst,
        // carrying the couple identifier, and returns its physicalid; passing the same instance
        // twice makes a couple that belongs to that instance alone.
        return mql("add connection $1 owner $2 fromrel $3 torel $4 $5 $6 select $7 dump $8", "UnifiedEffectivityInfo", "Designer", inst, toInst,
                "UnifiedEffectivityInfo.EvolutionVariantCoupleIdentifier", id, "physicalid", "|");
    }

    private void part(String couple, String itf, String... attributes) throws Exception {
        // The interface goes on first because the attributes set next belong to it.
        mql("mod connection $1 add interface $2", couple, itf);
        // Prepends the couple id, so attributes must hold exactly six strings (three name/value
        // pairs) to fill the seven placeholders of the next command, as every call here passes.
        String[] args = new String[attributes.length + 1];
        args[0] = couple;
        System.arraycopy(attributes, 0, args, 1, attributes.length);
        mql("mod connection $1 $2 $3 $4 $5 $6 $7", args);
    }

    private ConfigUnifiedEffectivitiesInstanceData read(String inst, Map<String, ConfigUnifiedEffectivitiesInstanceData> instances,
            Map<String, ConfigUnifiedEffectivitiesReferenceData> references) throws Exception {
        // Reads a single instance in both domains, filling the caller's maps so the validator can
        // reuse them; the function returns only that instance's entry.
        new ConfigUnifiedEffectivitiesReader(false).readInstances(ctx, false, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains,
                List.of(inst), instances, references, new HashMap<>());
        return instances.get(inst);
    }

    /**
     * Builds the data to save for one variant couple marked CoupleToCreate:
     * coupleToModelToExpressionData is a list of groups, and this one holds a single group with a
     * single couple bound to the given model.
     */
    private static EffectivityCfgData newVariantCouple(String id, String model) {
        ExpressionData couple = new ExpressionData();
        couple.coupleID = id;
        couple.modelPID = model;
        couple.variantExpressionBinary = "CFG1|variant";
        couple.variant_listOfOrderedCriteriaUUID = new ArrayList<>();
        couple.exprDataStatus = coupleStatus.CoupleToCreate;
        EffectivityCfgData eff = new EffectivityCfgData();
        eff.exprCompiledForm = "CFG1|all";
        eff.listOfOrderedImpactingCriteria = new ArrayList<>();
        eff.coupleToModelToExpressionData = new ArrayList<>(List.of(new ArrayList<>(List.of(couple))));
        return eff;
    }

    /**
     * A reference with only FEATURES reads as variant intent and not as evolution; enabling STATES
     * afterwards adds it to FEATURES instead of replacing it, and that flips the intent to
     * evolution.
     */
    @Test
    void enabledCriteriaAreStoredAddedAndDecideTheIntent() throws Exception {
        String ref = bus("VPMReference");
        IConfiguredEntity e = entity(ref);
        assertFalse(e.isAnyCriteriaEnabled(ctx));
        e.enableCriterias(ctx, List.of(Criteria.FEATURES));
        assertTrue(e.isConfiguredIntentAsVariant(ctx, true));
        assertFalse(e.isConfiguredAsEvolution(ctx));
        e.enableCriterias(ctx, List.of(Criteria.STATES));
        IConfiguredEntity read = entity(ref);
        assertTrue(read.isCriteriaEnabled(ctx, Criteria.FEATURES) && read.isCriteriaEnabled(ctx, Criteria.STATES));
        assertFalse(read.isCriteriaEnabled(ctx, Criteria.UNITS));
        assertTrue(read.isConfiguredAsEvolution(ctx));
        assertFalse(read.isConfiguredIntentAsVariant(ctx, true));
        assertTrue(read.isConfiguredIntentAsVariant(ctx, false));
        // on a configured reference, the ConfiguredReference kind is the one that counts
        read.attachModels(ctx, List.of(bus("Model")));
        // Overwrites the PLMReference kind directly in the database; the next line reads the
        // reference again to check that STATES is still reported as enabled.
        mql("mod bus $1 $2 $3", ref, "PLMReference.V_EffectivityKind", "0");
        assertTrue(entity(ref).isCriteriaEnabled(ctx, Criteria.STATES));
    }

    @Test
    void attachedModelsAreConfigurationContextPathsAndConnectionsTheReadersSee() throws Exception {
        String[] data = configuredInstance(Criteria.FEATURES);
        IConfiguredEntity e = entity(data[0]);
        // The model is already attached by configuredInstance, so this second attach must still
        // leave exactly one model in the list below.
        e.attachModels(ctx, List.of(data[1]));
        assertEquals(List.of(data[1]), e.getAttachedModels(ctx));
        assertTrue(e.hasConfigurationContext() && e.isModelElement() && e.isConfigurable());
        String paths = mql("print connection $1 select $2 dump $3", data[2], "from.paths[Configuration Context].path.element[0]", "|");
        // The third comma-separated field of the instance's path element is expected to be the
        // model id.
        assertEquals(data[1], paths.split(",")[2]);
        assertEquals(data[1], mql("print bus $1 select $2 dump $3", data[0], "from[Configuration Context].to.physicalid", "|"));
        // The API reports a configuration context while this attribute stays FALSE, so the
        // attribute does not mirror that state.
        assertEquals("FALSE", mql("print bus $1 select $2 dump $3", data[0], "attribute[PLMReference.V_hasConfigContext]", "|"));
    }

    @Test
    void readerTellsXRevisionFamilyFromModelAndFlagsCorruptedCouples() throws Exception {
        String[] data = configuredInstance(Criteria.FEATURES, Criteria.STATES);
        String master = bus("xRevision Graph Master");
        // The xRevision master is linked from the reference, which lets the reader recognise a
        // couple context that points to it.
        mql("add connection $1 from $2 to $3", "xRevisionContext", data[0], master);
        mql("mod connection $1 add interface $2", data[2], "UnifiedEffectivity");
        // Couple c1 takes the master as its evolution context and c2 takes the model; the reader
        // should put the first in xRevisionFamilyPID and the second in modelPID.
        part(couple(data[2], data[2], "c1"), "UnifiedEvolutionEffectivity", "UnifiedEvolutionEffectivity.EvolutionContextPID", master,
                "UnifiedEvolutionEffectivity.EvolutionExprBinary", "CFG1|e1", "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria", "");
        part(couple(data[2], data[2], "c2"), "UnifiedEvolutionEffectivity", "UnifiedEvolutionEffectivity.EvolutionContextPID", data[1],
                "UnifiedEvolutionEffectivity.EvolutionExprBinary", "CFG1|e2", "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria", "");
        ConfigUnifiedEffectivitiesInstanceData inst = read(data[2], new HashMap<>(), new HashMap<>());
        assertFalse(inst.isCorrupted());
        List<List<ExpressionData>> couples = inst.getBinaries().coupleToModelToExpressionData;
        assertEquals(master, couples.get(0).get(0).xRevisionFamilyPID);
        assertEquals(data[1], couples.get(1).get(0).modelPID);
        // Only evolution couples are stored, so no binaries are expected for the variant domain.
        assertNull(inst.getBinaries(com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT));

        // A third couple with an empty context id turns the whole instance corrupted and removes
        // it from processing; fresh maps keep the earlier read out of this one.
        part(couple(data[2], data[2], "c3"), "UnifiedEvolutionEffectivity", "UnifiedEvolutionEffectivity.EvolutionContextPID", "",
                "UnifiedEvolutionEffectivity.EvolutionExprBinary", "CFG1|e3", "UnifiedEvolutionEffectivity.EvolutionOrderedCriteria", "");
        ConfigUnifiedEffectivitiesInstanceData corrupted = read(data[2], new HashMap<>(), new HashMap<>());
        assertTrue(corrupted.isCorrupted());
        assertFalse(corrupted.isToBeProcessed());
    }

    @Test
    void validatorRefusesInvalidCouplesBeforeTheSave() throws Exception {
        String[] data = configuredInstance(Criteria.FEATURES);
        Map<String, ConfigUnifiedEffectivitiesInstanceData> instances = new HashMap<>();
        Map<String, ConfigUnifiedEffectivitiesReferenceData> references = new HashMap<>();
        read(data[2], instances, references);
        ConfigUnifiedEffectivitiesSchemaValidator validator = new ConfigUnifiedEffectivitiesSchemaValidator();

        // No exception here means the couple is accepted: the model is attached and FEATURES is
        // enabled.
        validator.validateAfterUpdate(ctx, instances, references, Map.of(data[2], newVariantCouple("c1", data[1])));
        // The same couple against a freshly created model fails because that model is not attached
        // to the reference.
        CfgException notAttached = assertThrows(CfgException.class,
                () -> validator.validateAfterUpdate(ctx, instances, references, Map.of(data[2], newVariantCouple("c1", bus("Model")))));
        assertEquals(EnumCfgException.ErrorModelNotAttached, notAttached.getCode());
        EffectivityCfgData noModel = newVariantCouple("c1", "");
        // An empty model id is refused with a save error instead of a not-attached error.
        assertEquals(EnumCfgException.ErrorDuringSave,
                assertThrows(CfgException.class, () -> validator.validateAfterUpdate(ctx, instances, references, Map.of(data[2], noModel))).getCode());
        EffectivityCfgData empty = newVariantCouple("c1", data[1]);
        empty.coupleToModelToExpressionData.get(0).get(0).variantExpressionBinary = "";
        // An empty variant expression is refused too; the test checks only the exception type, not
        // its code.
        assertThrows(CfgException.class, () -> validator.validateAfterUpdate(ctx, instances, references, Map.of(data[2], empty)));

        // A reference with only STATES enabled must refuse a variant couple, since that couple
        // needs FEATURES.
        String[] evolutionOnly = configuredInstance(Criteria.STATES);
        Map<String, ConfigUnifiedEffectivitiesInstanceData> instances2 = new HashMap<>();
        Map<String, ConfigUnifiedEffectivitiesReferenceData> references2 = new HashMap<>();
        read(evolutionOnly[2], instances2, references2);
        CfgException notEnabled = assertThrows(CfgException.class,
                () -> validator.validateAfterUpdate(ctx, instances2, references2, Map.of(evolutionOnly[2], newVariantCouple("c1", evolutionOnly[1]))));
        assertEquals(EnumCfgException.ErrorCriteriaNotEnabled, notEnabled.getCode());
    }

    @Test
    void validatorRefusesAStoredCoupleOfAnotherInstance() throws Exception {
        String[] data = configuredInstance(Criteria.FEATURES);
        String other = mql("add connection $1 from $2 to $3 select $4 dump $5", "VPMInstance", data[0], bus("VPMReference"), "physicalid", "|");
        mql("mod connection $1 add interface $2", data[2], "UnifiedEffectivity");
        String c = couple(data[2], data[2], "c1");
        part(c, "UnifiedVariantEffectivity", "UnifiedVariantEffectivity.ModelPID", data[1], "UnifiedVariantEffectivity.VariantExprBinary", "CFG1|v",
                "UnifiedVariantEffectivity.VariantOrderedCriteria", "");
        ConfigUnifiedEffectivitiesSchemaValidator validator = new ConfigUnifiedEffectivitiesSchemaValidator();
        // validateUnifiedEffectivities takes CRUD markers per instance and per couple and reports
        // the result as a boolean instead of throwing.
        assertTrue(validator.validateUnifiedEffectivities(ctx, Map.of(data[2], Map.of("CRUD", "Update")), Map.of(c, Map.of("CRUD", "Create"))));
        // The couple goes from data[2] to a different instance of the same reference, so it links
        // two instances and is refused.
        String wrong = couple(data[2], other, "c2");
        assertFalse(validator.validateUnifiedEffectivities(ctx, Map.of(), Map.of(wrong, Map.of("CRUD", "Create"))));
    }

    @Test
    void staticMappingTargetsOneProductConfiguration() throws Exception {
        String[] data = configuredInstance(Criteria.FEATURES);
        String pc = bus("Product Configuration");
        // The filter is a lambda that always returns the product configuration's id.
        IConfigurationFilter filter = context -> pc;
        StaticMappingServicesFactory.getStaticMappingServices().createStaticMapping(ctx, data[2], filter);
        assertTrue(StaticMappingServicesFactory.getStaticMappingServices().hasStaticMapping(ctx, data[2]));
        // A second mapping on the same instance is refused while the first one exists.
        assertThrows(CfgException.class, () -> StaticMappingServicesFactory.getStaticMappingServices().createStaticMapping(ctx, data[2], filter));
        StaticMappingServicesFactory.getStaticMappingServices().deleteStaticMapping(ctx, data[2]);
        assertFalse(StaticMappingServicesFactory.getStaticMappingServices().hasStaticMapping(ctx, data[2]));
        String notAConfiguration = bus("Model");
        // A filter that returns a Model instead of a product configuration is refused.
        assertThrows(CfgException.class, () -> StaticMappingServicesFactory.getStaticMappingServices().createStaticMapping(ctx, data[2], context -> notAConfiguration));
    }
}
