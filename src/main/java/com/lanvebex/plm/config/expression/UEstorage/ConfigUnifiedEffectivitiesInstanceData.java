/*
 * Holds one instance connection's unified effectivity in memory: the fixed identity of the
 * instance, whether it has an effectivity in memory and whether the interface is stored, the
 * interface attributes as strings, and the couples by identifier next to a separate
 * identifier-to-connection map. The reader fills it through the setters, addCouple and
 * addCoupleToRelPID. binaries turns the couples into the engine's EffectivityCfgData, and
 * pasteEffectivity rebuilds couples from that form. relPIDs survives pasteEffectivity, so rebuilt
 * couples keep the connection of their identifier; only unsetEffectivity clears it. Corruption
 * stops processing and keeps the first message.
 */
package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData.DomainToProcess;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/**
 * A unified effectivity of an instance as read from the database (or as set in memory before a save): the
 * UnifiedEffectivity interface of the instance connection (compiled form, impacting criteria, family,
 * derived from) and its couples by couple identifier, with the UnifiedEffectivityInfo connection of each.
 */
public class ConfigUnifiedEffectivitiesInstanceData {

    private static final String LOGGER = "ConfigExpressionModeler";

    private final String instancePID;
    private final String instanceLID;
    private final String instanceName;
    private final String instanceType;
    private final boolean isIRPC;
    private final String parentReferencePID;
    private final String childReferencePID;
    private final INavBusConnection navBus;
    /**
     * The effectivity in memory, which may differ from effItfInDB (the interface as stored) after
     * a paste.
     */
    private boolean hasEffectivity;
    private boolean effItfInDB;
    /**
     * The setters turn null into "", so these four strings are never null.
     */
    private String compiledForm = "";
    private String impactingCriteria = "";
    private String familyID = "";
    private String derivedFrom = "";
    /**
     * Starts true; a read-only reader and setCorrupted set it false.
     */
    private boolean toBeProcessed = true;
    private String corruptionMessage;
    /**
     * Insertion order is kept, so binaries lists the couples in the order they were added or
     * pasted.
     */
    private Map<String, ConfigUnifiedEffectivitiesCoupleData> couples = new LinkedHashMap<>();
    /**
     * Couple identifier to its UnifiedEffectivityInfo connection, kept apart from couples so the
     * connections outlive a paste.
     */
    private Map<String, String> relPIDs = new LinkedHashMap<>();

    ConfigUnifiedEffectivitiesInstanceData(String instancePID, String instanceLID, String instanceName, String instanceType, boolean isIRPC,
            String parentReferencePID, String childReferencePID, INavBusConnection navBus) {
        this.instancePID = instancePID;
        this.instanceLID = instanceLID;
        this.instanceName = instanceName;
        this.instanceType = instanceType;
        this.isIRPC = isIRPC;
        this.parentReferencePID = parentReferencePID;
        this.childReferencePID = childReferencePID;
        this.navBus = navBus;
    }

    // ------------------------------------------------------------------ effectivity

    /** The whole effectivity, one inner list per couple; null when the instance has none. */
    public IConfigEngineEffectivityServices.EffectivityCfgData getBinaries() {
        // Null rather than empty data when there is no effectivity, which callers test for.
        return hasEffectivity ? binaries(DomainToProcess.BothDomains) : null;
    }

    /** The effectivity restricted to the evolution or the variant parts of the couples; null when it has none there. */
    public IConfigEngineEffectivityServices.EffectivityCfgData getBinaries(IConfigExpressionServices.CfgDomain domain) {
        if (!hasEffectivity) return null;
        if (domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) return partOrNull(DomainToProcess.EvolutionDomain);
        if (domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) return partOrNull(DomainToProcess.VariantDomain);
        // Any domain other than the two change domains gets both parts.
        return binaries(DomainToProcess.BothDomains);
    }

    private IConfigEngineEffectivityServices.EffectivityCfgData partOrNull(DomainToProcess domain) {
        IConfigEngineEffectivityServices.EffectivityCfgData data = binaries(domain);
        // With only variant parts stored, the evolution domain gets null from every couple, so the
        // list is empty and null is returned.
        return data.coupleToModelToExpressionData.isEmpty() ? null : data;
    }

    private IConfigEngineEffectivityServices.EffectivityCfgData binaries(DomainToProcess domain) {
        IConfigEngineEffectivityServices.EffectivityCfgData data = new IConfigEngineEffectivityServices.EffectivityCfgData();
        // The compiled form and impacting criteria are copied whatever the domain. Each couple
        // that has a part forms its own one-element inner list.
        data.exprCompiledForm = compiledForm;
        data.listOfOrderedImpactingCriteria = ConfigUnifiedEffectivitiesCoupleData.split(impactingCriteria);
        data.coupleToModelToExpressionData = new ArrayList<>();
        for (ConfigUnifiedEffectivitiesCoupleData couple : couples.values()) {
            IConfigEngineEffectivityServices.ExpressionData part = couple.getBinaries(domain);
            if (part != null) {
                List<IConfigEngineEffectivityServices.ExpressionData> entries = new ArrayList<>();
                entries.add(part);
                data.coupleToModelToExpressionData.add(entries);
            }
        }
        return data;
    }

    /** Takes this effectivity in memory; the couples keep the connection of their identifier, if any. */
    public void pasteEffectivity(IConfigEngineEffectivityServices.EffectivityCfgData effectivity) {
        // Replaces, does not merge: couples absent from the pasted effectivity are dropped.
        couples = new LinkedHashMap<>();
        compiledForm = effectivity.exprCompiledForm == null ? "" : effectivity.exprCompiledForm;
        impactingCriteria = ConfigUnifiedEffectivitiesCoupleData.join(effectivity.listOfOrderedImpactingCriteria);
        if (effectivity.coupleToModelToExpressionData != null) {
            for (List<IConfigEngineEffectivityServices.ExpressionData> entries : effectivity.coupleToModelToExpressionData) {
                if (entries == null) continue;
                for (IConfigEngineEffectivityServices.ExpressionData e : entries) {
                    if (e == null) continue;
                    // The connection is looked up by identifier, so a new identifier gets null. A
                    // repeated identifier overwrites the earlier couple.
                    couples.put(e.coupleID, new ConfigUnifiedEffectivitiesCoupleData(relPIDs.get(e.coupleID), e.modelPID, e.xRevisionFamilyPID, e.coupleID,
                            e.evolutionExpressionBinary, e.variantExpressionBinary, ConfigUnifiedEffectivitiesCoupleData.join(e.evolution_listOfOrderedCriteriaUUID),
                            ConfigUnifiedEffectivitiesCoupleData.join(e.variant_listOfOrderedCriteriaUUID)));
                }
            }
        }
        // Set even when no couple was pasted; effItfInDB is left unchanged because nothing has
        // been stored yet.
        hasEffectivity = true;
    }

    /** Takes the effectivity of another instance in memory (none if it has none). */
    public void pasteEffectivity(ConfigUnifiedEffectivitiesInstanceData source) {
        IConfigEngineEffectivityServices.EffectivityCfgData effectivity = source.getBinaries();
        if (effectivity != null) {
            pasteEffectivity(effectivity);
        } else {
            // Unlike unsetEffectivity, this keeps relPIDs and effItfInDB.
            couples = new LinkedHashMap<>();
            compiledForm = "";
            impactingCriteria = "";
            hasEffectivity = false;
        }
    }

    /** The effectivity was removed from the database: no interface, no couple left. */
    public void unsetEffectivity() {
        // familyID and derivedFrom are left as they are.
        hasEffectivity = false;
        effItfInDB = false;
        compiledForm = "";
        impactingCriteria = "";
        couples = new LinkedHashMap<>();
        relPIDs = new LinkedHashMap<>();
    }

    /** The changes among the impacting criteria, looked up in the cache or the database; null when there is none. */
    public Map<String, IConfigOperand> retrieveChanges(Context context, Map<String, IConfigOperand> alreadyFound) {
        // alreadyFound is passed on as the cache of changes found before.
        Map<String, IConfigOperand> changes = ConfigNavListOfEffectivityData.retrieveChangeOperands(context,
                ConfigUnifiedEffectivitiesCoupleData.split(impactingCriteria), alreadyFound);
        return changes.isEmpty() ? null : changes;
    }

    public boolean isControlledByCA() {
        // Blank entries do not count: impacting criteria " , " split to an empty list and give
        // false.
        return hasEffectivity && !ConfigUnifiedEffectivitiesCoupleData.split(impactingCriteria).isEmpty();
    }

    // ------------------------------------------------------------------ couples

    public void addCouple(String coupleID, ConfigUnifiedEffectivitiesCoupleData couple) {
        // A couple with the same identifier replaces the earlier one.
        couples.put(coupleID, couple);
    }

    public void addCoupleToRelPID(String coupleID, String relPID) {
        relPIDs.put(coupleID, relPID);
    }

    public ConfigUnifiedEffectivitiesCoupleData getCouple(String coupleID) {
        return couples.get(coupleID);
    }

    /** The UnifiedEffectivityInfo connection of the couple, null if it has none yet. */
    public String getRelPID(String coupleID) {
        return relPIDs.get(coupleID);
    }

    /** The UnifiedEffectivityInfo connections of the instance. */
    public Set<String> getCouplePIDs() {
        // Null and empty connections are skipped, and duplicates collapse.
        Set<String> pids = new LinkedHashSet<>();
        for (String relPID : relPIDs.values()) {
            if (relPID != null && !relPID.isEmpty()) pids.add(relPID);
        }
        return pids;
    }

    // ------------------------------------------------------------------ state

    public ConfigUnifiedEffectivitiesInstanceData copyData() {
        // The maps are new, but the couple objects in them are the same objects as in this
        // instance.
        ConfigUnifiedEffectivitiesInstanceData copy = new ConfigUnifiedEffectivitiesInstanceData(instancePID, instanceLID, instanceName, instanceType, isIRPC,
                parentReferencePID, childReferencePID, navBus);
        copy.hasEffectivity = hasEffectivity;
        copy.effItfInDB = effItfInDB;
        copy.compiledForm = compiledForm;
        copy.impactingCriteria = impactingCriteria;
        copy.familyID = familyID;
        copy.derivedFrom = derivedFrom;
        copy.toBeProcessed = toBeProcessed;
        copy.corruptionMessage = corruptionMessage;
        copy.couples = new LinkedHashMap<>(couples);
        copy.relPIDs = new LinkedHashMap<>(relPIDs);
        return copy;
    }

    public void display() {
        ConfigTrace.Trace(LOGGER, "instance " + instancePID + " (" + instanceType + (isIRPC ? ", IRPC" : "") + ") name " + instanceName
                + " parent " + parentReferencePID + " child " + childReferencePID);
        ConfigTrace.Trace(LOGGER, "   effectivity " + hasEffectivity + " (interface in DB " + effItfInDB + ") to be processed " + toBeProcessed
                + (corruptionMessage != null ? " CORRUPTED : " + corruptionMessage : ""));
        ConfigTrace.Trace(LOGGER, "   compiled form " + compiledForm + " impacting criteria [" + impactingCriteria + "] family " + familyID + " derived from " + derivedFrom);
        for (ConfigUnifiedEffectivitiesCoupleData couple : couples.values()) {
            ConfigTrace.Trace(LOGGER, "   " + couple);
        }
    }

    void setCorrupted(String message) {
        // Only the first message is kept, but every call stops processing.
        if (corruptionMessage == null) corruptionMessage = message;
        toBeProcessed = false;
    }

    public boolean isCorrupted() {
        return corruptionMessage != null;
    }

    public Object getCorruptionMessage() {
        return corruptionMessage;
    }

    public String getChildReferencePID() {
        return childReferencePID;
    }

    public String getParentReferencePID() {
        return parentReferencePID;
    }

    public String getInstanceLID() {
        return instanceLID;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getInstancePID() {
        return instancePID;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public INavBusConnection getNavBus() {
        return navBus;
    }

    public boolean isIRPC() {
        return isIRPC;
    }

    public boolean hasEffectivity() {
        return hasEffectivity;
    }

    /**
     * Only the flag changes; the couples and strings stay as they are.
     */
    public void setEffectivity(boolean hasEffectivity) {
        this.hasEffectivity = hasEffectivity;
    }

    public boolean hasEffItfInDB() {
        return effItfInDB;
    }

    public void setEffItfInDB(boolean effItfInDB) {
        this.effItfInDB = effItfInDB;
    }

    public String getEffImpactingCrits() {
        return impactingCriteria;
    }

    public void setImpactingCriteria(String impactingCriteria) {
        this.impactingCriteria = impactingCriteria == null ? "" : impactingCriteria;
    }

    public void setCompiledForm(String compiledForm) {
        this.compiledForm = compiledForm == null ? "" : compiledForm;
    }

    public String getEffFamilyID() {
        return familyID;
    }

    public void setFamilyID(String familyID) {
        this.familyID = familyID == null ? "" : familyID;
    }

    public String getEffDerivedFrom() {
        return derivedFrom;
    }

    public void setDerivedFrom(String derivedFrom) {
        this.derivedFrom = derivedFrom == null ? "" : derivedFrom;
    }

    public boolean isToBeProcessed() {
        return toBeProcessed;
    }

    public void setToBeProcessed(boolean toBeProcessed) {
        this.toBeProcessed = toBeProcessed;
    }
}
