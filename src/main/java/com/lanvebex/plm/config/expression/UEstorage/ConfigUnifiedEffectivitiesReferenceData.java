package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

/**
 * The parent reference of instances with unified effectivities: its configured entity (enabled criteria,
 * attached models), the master of its xRevision graph (xRevisionContext connection), which enables the
 * XREVISIONS criterion, and its instances in the list.
 */
public class ConfigUnifiedEffectivitiesReferenceData {

    private static final String LOGGER = "ConfigExpressionModeler";

    private final String pid;
    private final IConfiguredEntity entity;
    private final List<String> attachedModels;
    private final String xRevisionMasterPID;
    private Set<String> childrenInstances = new LinkedHashSet<>();

    ConfigUnifiedEffectivitiesReferenceData(String pid, IConfiguredEntity entity, List<String> attachedModels, String xRevisionMasterPID) {
        this.pid = pid;
        this.entity = entity;
        this.attachedModels = attachedModels;
        this.xRevisionMasterPID = xRevisionMasterPID == null || xRevisionMasterPID.isEmpty() ? null : xRevisionMasterPID;
    }

    public String getPID() {
        return pid;
    }

    public String getxRevisionMasterPID() {
        return xRevisionMasterPID;
    }

    /** A copy: what a caller adds stays with the caller. */
    public List<String> getListOfAttachedModels() {
        return new ArrayList<>(attachedModels);
    }

    /** The instances of the list under this reference (the set itself). */
    public Set<String> getChildrenInstances() {
        return childrenInstances;
    }

    public void addChildInstancePID(String instancePID) {
        childrenInstances.add(instancePID);
    }

    public void removeChildInstancePID(String instancePID) {
        childrenInstances.remove(instancePID);
    }

    /** A configuration context exists: attached models or an xRevision graph. */
    public boolean isConfigured() {
        return !attachedModels.isEmpty() || xRevisionMasterPID != null;
    }

    /** The criteria enabled on the reference; XREVISIONS is enabled by an xRevision graph too. */
    public Set<ConfigurationConstants.Criteria> getEnabledCriteria(Context context) throws Exception {
        Set<ConfigurationConstants.Criteria> enabled = EnumSet.noneOf(ConfigurationConstants.Criteria.class);
        if (entity != null) {
            for (ConfigurationConstants.Criteria criterion : ConfigurationConstants.Criteria.values()) {
                if (entity.isCriteriaEnabled(context, criterion)) enabled.add(criterion);
            }
        }
        if (xRevisionMasterPID != null) enabled.add(ConfigurationConstants.Criteria.XREVISIONS);
        return enabled;
    }

    public boolean isCriteriaEnabled(Context context, ConfigurationConstants.Criteria criterion) throws Exception {
        return getEnabledCriteria(context).contains(criterion);
    }

    /** Variant intent, from the criteria enabled on the reference itself (its configured entity). */
    public boolean isConfiguredIntentAsVariant(Context context, boolean onlyVariant) throws Exception {
        return entity != null && entity.isConfiguredIntentAsVariant(context, onlyVariant);
    }

    /** Throws when the reference cannot hold a configuration (not a reference, a 3DPart, an XCAD reference). */
    public void checkIfConfigurable(Context context) throws CfgException {
        boolean configurable;
        try {
            configurable = entity != null && entity.isConfigurable();
        } catch (Exception e) {
            throw new CfgException(e, EnumCfgException.ErrorOperationNotAllowed);
        }
        if (!configurable) {
            throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, "The reference " + pid + " cannot be configured");
        }
    }

    /** Throws when the reference is not configurable, has no configuration context or no criterion enabled. */
    public void checkIfConfigured(Context context) throws CfgException {
        checkIfConfigurable(context);
        if (!isConfigured()) {
            throw new CfgException(EnumCfgException.ErrorNoModelAttached, "The reference " + pid + " does not have a model or an xRevision graph attached");
        }
        boolean noCriterion;
        try {
            noCriterion = getEnabledCriteria(context).isEmpty();
        } catch (Exception e) {
            throw new CfgException(e, EnumCfgException.ErrorNoEnabledCriteria);
        }
        if (noCriterion) {
            throw new CfgException(EnumCfgException.ErrorNoEnabledCriteria, "The reference " + pid + " does not have any criteria enabled");
        }
    }

    /** The model the xRevision graph of the reference is scoped to, or null. */
    public String getScopedModel(Context context) throws Exception {
        if (xRevisionMasterPID == null) return null;
        IxRevisionGraphMaster master = xRevisionGraphFactory.getIxRevisionGraphFactory(context).retrieveGraphMasters(context, Set.of(xRevisionMasterPID))
                .get(xRevisionMasterPID);
        Map<String, String> scope = master == null ? null : master.getScope(context);
        return scope == null || scope.isEmpty() ? null : scope.keySet().iterator().next();
    }

    /** A copy sharing the reference, with its own set of instances. */
    public ConfigUnifiedEffectivitiesReferenceData copyData() {
        ConfigUnifiedEffectivitiesReferenceData copy = new ConfigUnifiedEffectivitiesReferenceData(pid, entity, attachedModels, xRevisionMasterPID);
        copy.childrenInstances = new LinkedHashSet<>(childrenInstances);
        return copy;
    }

    public void display() {
        ConfigTrace.Trace(LOGGER, "reference " + pid + " attached models " + attachedModels + " xRevision master " + xRevisionMasterPID);
        ConfigTrace.Trace(LOGGER, "   instances " + childrenInstances);
    }
}
