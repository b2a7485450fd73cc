package com.lanvebex.plm.config.entity.impl;

import com.calnera.apps.domain.util.MqlUtil;
import com.lanvebex.plm.config.baseentity.impl.HolderObjExpression;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.StringList;

/**
 * A reference (PLMReference) seen as the holder of a configuration: the models it is attached to
 * and the criteria enabled on it.
 * <ul>
 * <li>Enabled criteria: a decimal bit mask (see {@link #criteriaOfKind}) in PLMReference.V_EffectivityKind, and,
 * on a reference with the ConfiguredReference interface, in ConfiguredReference.V_RefEffectivityKind, which
 * then wins. "0" or "" means no criterion.</li>
 * <li>Attached models: "Configuration Context" paths owned by the reference (element[0] the Model, optional
 * element[1] a Model Version), "Configuration Context" connections reference -> Model, and the old schema
 * (VPMCfgContext owned through V_Owner, with SemanticRelation paths to the Models).</li>
 * </ul>
 */
public class ConfiguredEntityVPLM extends HolderObjExpression implements IConfiguredEntity {

    private static final String LOGGER = "ConfigExpressionModeler";
    private static final String OWNER_REL = "VPLMrel/PLMConnection/V_Owner";

    /** Bit of each criterion in an effectivity kind: bit i is 2^i. */
    private static final Criteria[] KIND_BITS = { Criteria.FEATURES, Criteria.STATES, Criteria.MANUFACTURING_PLANS, Criteria.UNITS,
            Criteria.CONTEXTUAL_DATE, Criteria.MILESTONE, Criteria.GLOBAL_DATE, Criteria.XREVISIONS };

    private final Context context;
    private final String pid;
    private final String id;
    private final String type;
    private final String revision;
    private final String name;
    private final String externalId;
    private String effectivityKind;
    private String hasConfigContext;
    private final String usage;
    private final String xcad;
    private String configuredReferenceItf;
    private String refEffectivityKind;
    private boolean checkPandO = true;

    /**
     * The reference as the list readers select it; the change history and authority control are kept
     * by the readers but not needed here.
     */
    public ConfiguredEntityVPLM(Context context, String pid, String id, String type, String revision, String name, String externalId,
            String effectivityKind, String hasConfigContext, String usage, String xcad, String changeHistory, String authorityControl,
            String configuredReferenceItf, String refEffectivityKind) {
        super(context, pid);
        this.context = context;
        this.pid = pid;
        this.id = id;
        this.type = type;
        this.revision = revision;
        this.name = name;
        this.externalId = externalId;
        this.effectivityKind = effectivityKind;
        this.hasConfigContext = hasConfigContext;
        this.usage = usage;
        this.xcad = xcad;
        this.configuredReferenceItf = configuredReferenceItf;
        this.refEffectivityKind = refEffectivityKind;
    }

    // ------------------------------------------------------------------ effectivity kind

    /** The criteria enabled by an effectivity kind (a decimal bit mask; "", null or unreadable means none). */
    public static Set<Criteria> criteriaOfKind(String kind) {
        Set<Criteria> criteria = EnumSet.noneOf(Criteria.class);
        long mask;
        try {
            mask = kind == null || kind.isBlank() ? 0 : Long.parseLong(kind.trim());
        } catch (NumberFormatException e) {
            mask = 0;
        }
        for (int i = 0; i < KIND_BITS.length; i++) {
            if ((mask & (1L << i)) != 0) criteria.add(KIND_BITS[i]);
        }
        return criteria;
    }

    /** The effectivity kind that enables exactly these criteria. */
    public static String kindOfCriteria(Collection<Criteria> criteria) {
        long mask = 0;
        for (int i = 0; i < KIND_BITS.length; i++) {
            if (criteria.contains(KIND_BITS[i])) mask |= 1L << i;
        }
        return Long.toString(mask);
    }

    /** Whether a criterion is an evolution axis (every criterion but FEATURES). */
    public static boolean isEvolutionCriterion(Criteria criterion) {
        return criterion != Criteria.FEATURES;
    }

    private boolean isConfiguredReference() {
        return "TRUE".equalsIgnoreCase(configuredReferenceItf);
    }

    /** The criteria enabled on the reference: the configured-reference kind wins over the PLMReference one. */
    private Set<Criteria> enabledCriteria() {
        return criteriaOfKind(isConfiguredReference() ? refEffectivityKind : effectivityKind);
    }

    // ------------------------------------------------------------------ identity

    @Override
    public String getPhysicalID() {
        return pid;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Object getName() {
        return name;
    }

    @Override
    public String getDisplayIdentifier(String role) {
        return "[" + role + " reference : (type)" + type + ",(name)" + name + ",(revision)" + revision + ",(external id)" + externalId
                + ",(physid)" + pid + "]";
    }

    @Override
    public IConfiguredEntity.StructureType getStructureType() {
        return IConfiguredEntity.StructureType.IRPC;
    }

    /** A reference can hold a configuration unless it is a 3DPart or an XCAD reference, or not a reference at all. */
    @Override
    public boolean isConfigurable() throws Exception {
        if ("3DPart".equals(usage) || "TRUE".equalsIgnoreCase(xcad)) return false;
        return isConfiguredReference() || (type != null && !type.isEmpty() && ConfigInfraDicoAccess.isKindOfType(context, type, "PLMReference"));
    }

    /** The reference carries its models itself (ConfiguredReference interface with Configuration Context paths). */
    @Override
    public boolean isModelElement() {
        return isConfiguredReference();
    }

    @Override
    public boolean hasConfigurationContext() {
        return "TRUE".equalsIgnoreCase(hasConfigContext);
    }

    void setHasConfigurationContext() {
        hasConfigContext = "TRUE";
    }

    /** Lets a trusted caller (the save checks) write without the P&amp;O check of the static mapping. */
    public void disablePOChecks() {
        checkPandO = false;
    }

    // ------------------------------------------------------------------ criteria

    @Override
    public boolean isCriteriaEnabled(Context ctx, Criteria criterion) {
        return enabledCriteria().contains(criterion);
    }

    @Override
    public boolean isAnyCriteriaEnabled(Context ctx) {
        return !enabledCriteria().isEmpty();
    }

    @Override
    public boolean isConfiguredAsEvolution(Context ctx) {
        return enabledCriteria().stream().anyMatch(ConfiguredEntityVPLM::isEvolutionCriterion);
    }

    /** Variant intent: FEATURES is enabled, and with onlyVariant no evolution criterion is. */
    @Override
    public boolean isConfiguredIntentAsVariant(Context ctx, boolean onlyVariant) {
        Set<Criteria> enabled = enabledCriteria();
        return enabled.contains(Criteria.FEATURES) && (!onlyVariant || enabled.stream().noneMatch(ConfiguredEntityVPLM::isEvolutionCriterion));
    }

    /** Adds the criteria to those already enabled. */
    @Override
    public void enableCriterias(Context ctx, List<Criteria> criteria) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "enableCriterias");
        Set<Criteria> enabled = enabledCriteria();
        enabled.addAll(criteria);
        String kind = kindOfCriteria(enabled);
        ConfigTrace.Trace(LOGGER, "reference " + pid + " enabled criteria " + enabled + " : effectivity kind " + kind);
        if (isConfiguredReference()) {
            MqlUtil.mqlCommand(ctx, "mod bus $1 $2 $3 $4 $5", new String[] { pid, "PLMReference.V_EffectivityKind", kind,
                    "ConfiguredReference.V_RefEffectivityKind", kind });
            refEffectivityKind = kind;
        } else {
            MqlUtil.mqlCommand(ctx, "mod bus $1 $2 $3", new String[] { pid, "PLMReference.V_EffectivityKind", kind });
        }
        effectivityKind = kind;
        ConfigTrace.TraceOut(LOGGER);
    }

    // ------------------------------------------------------------------ models

    @Override
    public List<String> getAttachedModels(Context ctx) throws Exception {
        BusinessObjectWithSelect row = select(ctx, "from[Configuration Context].to.physicalid", "paths[Configuration Context].path.element[0].physicalid",
                "from[" + OWNER_REL + "].to[VPMCfgContext].paths[SemanticRelation].path.element[0].physicalid");
        Set<String> models = new LinkedHashSet<>();
        for (String select : new String[] { "paths[Configuration Context].path.element[0].physicalid", "from[Configuration Context].to.physicalid" }) {
            addNotEmpty(models, row.getSelectDataList(select));
        }
        addNotEmpty(models, row.getSelectDataList("from[" + OWNER_REL + "].to[VPMCfgContext].paths[SemanticRelation].path.element[0].physicalid"));
        return new ArrayList<>(models);
    }

    @Override
    public List<String> getAttachedModelVersions(Context ctx) throws Exception {
        Set<String> versions = new LinkedHashSet<>();
        addNotEmpty(versions, select(ctx, "paths[Configuration Context].path.element[1].physicalid").getSelectDataList("paths[Configuration Context].path.element[1].physicalid"));
        return new ArrayList<>(versions);
    }

    /**
     * Attaches the models not attached yet: the reference becomes a configured reference (keeping its
     * enabled criteria) and gets, per model, a Configuration Context path (read by the IRPC list reader)
     * and a Configuration Context connection (read by the ER list reader and the variant services).
     */
    @Override
    public void attachModels(Context ctx, List<String> models) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "attachModels");
        List<String> attached = getAttachedModels(ctx);
        if (!isConfiguredReference()) {
            String kind = kindOfCriteria(enabledCriteria());
            MqlUtil.mqlCommand(ctx, "mod bus $1 add interface $2", new String[] { pid, "ConfiguredReference" });
            MqlUtil.mqlCommand(ctx, "mod bus $1 $2 $3", new String[] { pid, "ConfiguredReference.V_RefEffectivityKind", kind });
            configuredReferenceItf = "TRUE";
            refEffectivityKind = kind;
        }
        for (String model : models) {
            if (model != null && !model.isEmpty() && !attached.contains(model)) {
                ConfigTrace.Trace(LOGGER, "attaching the model " + model + " to the reference " + pid);
                MqlUtil.mqlCommand(ctx, "add path $1 owner $2 element $3", new String[] { "Configuration Context", pid, model });
                MqlUtil.mqlCommand(ctx, "add connection $1 from $2 to $3", new String[] { "Configuration Context", pid, model });
                attached.add(model);
            }
        }
        if (!attached.isEmpty()) hasConfigContext = "TRUE";
        ConfigTrace.TraceOut(LOGGER);
    }

    // ------------------------------------------------------------------ product configurations and static mapping

    /** The Product Configurations of the model versions of the attached models (Model Version -[Product Configuration]-> PC). */
    @Override
    public Object getListOfAllConfigurations(Context ctx) throws Exception {
        List<IProductConfiguration> configurations = new ArrayList<>();
        List<String> models = getAttachedModels(ctx);
        if (models.isEmpty()) return configurations;
        String[] selects = { "from[Main Product].to.from[Product Configuration].to.physicalid", "from[Products].to.from[Product Configuration].to.physicalid" };
        Set<String> pids = new LinkedHashSet<>();
        for (Object o : BusinessObject.getSelectBusinessObjectData(ctx, models.toArray(new String[0]), StringList.create(selects))) {
            BusinessObjectWithSelect row = (BusinessObjectWithSelect) o;
            for (String select : selects) addNotEmpty(pids, row.getSelectDataList(select));
        }
        for (String configurationPID : pids) configurations.add(new ProductConfiguration(configurationPID));
        return configurations;
    }

    public boolean createStaticMapping(Context ctx, String instancePID, IProductConfiguration configuration) throws Exception {
        if (checkPandO) ConfigPandOService.checkCfgOperationAccessGranted(ctx, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
        IConfigurationFilter filter = configuration instanceof IConfigurationFilter ? (IConfigurationFilter) configuration
                : new ProductConfiguration(configuration.getPhysicalId(ctx));
        StaticMappingServicesFactory.getStaticMappingServices().createStaticMapping(ctx, instancePID, filter);
        return true;
    }

    public boolean deleteStaticMapping(Context ctx, String instancePID) throws Exception {
        if (checkPandO) ConfigPandOService.checkCfgOperationAccessGranted(ctx, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
        if (!StaticMappingServicesFactory.getStaticMappingServices().hasStaticMapping(ctx, instancePID)) return false;
        StaticMappingServicesFactory.getStaticMappingServices().deleteStaticMapping(ctx, instancePID);
        return true;
    }

    // ------------------------------------------------------------------ IRPC effectivities owned by the reference

    /**
     * Creates an object of the given type owned by the reference (V_Owner connection), such as the
     * VPMCfgEffectivity holding an instance effectivity, and returns its physicalid.
     */
    public String createConnection(Context ctx, String ownedType) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createConnection");
        String ownedPID = MqlUtil.mqlCommand(ctx, "add bus $1 $2 $3 select $4 dump $5",
                new String[] { ownedType, ownedType + "-" + UUID.randomUUID(), "1", "physicalid", "|" });
        MqlUtil.mqlCommand(ctx, "add connection $1 from $2 to $3", new String[] { OWNER_REL, pid, ownedPID });
        ConfigTrace.Trace(LOGGER, "created " + ownedType + " " + ownedPID + " owned by " + pid);
        ConfigTrace.TraceOut(LOGGER);
        return ownedPID;
    }

    /** The select value (e.g. owner.id) of the SemanticRelation with this role that ends on the instance, or null. */
    public String queryConnectionPIDForPointingInstance(Context ctx, String instancePID, String roleSemantics, String select) throws CfgException {
        PathQuery query = new PathQuery();
        query.setVaultPattern("*");
        query.setPathType("SemanticRelation");
        query.setCriterion(PathQuery.ENDS_WITH_ANY, List.of(instancePID));
        try {
            PathQueryIterator iterator = query.getIterator(ctx, StringList.create("attribute[RoleSemantics]", select), (short) 60, null, false);
            try {
                while (iterator.hasNext()) {
                    PathWithSelect path = (PathWithSelect) iterator.next();
                    if (roleSemantics.equals(path.getSelectData("attribute[RoleSemantics]"))) return path.getSelectData(select);
                }
            } finally {
                iterator.close();
            }
        } catch (Exception e) {
            throw new CfgException(e, EnumCfgException.ErrorGetSetData);
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private BusinessObjectWithSelect select(Context ctx, String... selects) throws Exception {
        return (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(ctx, new String[] { pid }, StringList.create(selects)).getElement(0);
    }

    private static void addNotEmpty(Set<String> into, List<String> values) {
        if (values == null) return;
        for (String v : values) {
            if (v != null && !v.isEmpty()) into.add(v);
        }
    }

    /** A Product Configuration known by its physicalid. */
    static final class ProductConfiguration implements IConfigurationFilter {
        private final String configurationPID;

        ProductConfiguration(String configurationPID) {
            this.configurationPID = configurationPID;
        }

        @Override
        public String getPhysicalId(Context ctx) {
            return configurationPID;
        }

        @Override
        public String toString() {
            return configurationPID;
        }
    }
}
