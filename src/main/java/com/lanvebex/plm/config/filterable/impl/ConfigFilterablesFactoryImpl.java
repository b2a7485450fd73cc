/*
 * Builds filterable wrappers, and lists of them, from relationship identifiers or navigation
 * connections. The single-object paths (by selected relationship, by physical id, by
 * INavBusConnection) each open a Relationship through readRelationship and pass it to
 * genericCreateFilterable. That method picks the implementation by asking TypeServices whether the
 * type is ER-filterable or IRPC-filterable, and drops any result that has no parent reference. The
 * list paths either wrap the given connections directly or first resolve physical ids into
 * INavBusConnection objects through ConfigConfigurationsServices, then wrap them in
 * ConfigNavListOfFilterablesImpl, or in CVIndexListOfFilterablesImpl for the CV index list. No
 * state is shared between calls; the only field is the trace channel name.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.plm.config.filterable.index.CVIndexListOfFilterablesImpl;
import com.lanvebex.plm.config.filterable.variant.ConfigNavVariantManagerImpl;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.ICVIndexListOfFilterables;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavGetAvailableVariantValues;
import com.calnera.apps.modeler_integration.IConfigNavIntListOfFilterablesForSynchro;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;
import com.calnera.apps.modeler_services.TypeServices;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Implementation of the {@link IConfigFilterablesFactory}, the entry point to create
 * {@link IConfigNavFilterable} and {@link IConfigNavListOfFilterables} objects.
 *
 */
public class ConfigFilterablesFactoryImpl implements IConfigFilterablesFactory {

    /** Tracing mechanism */
    private static final String LOGGER = "ConfigExpressionModeler";

    /**
     * Reads the relationship again by its name, selecting only "physicalid", then delegates to the
     * physical-id overload. Only the first element of the select result is read.
     */
    public IConfigNavFilterable createFilterable(Context curctx, RelationshipWithSelect rws)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "<<DEPRECATED>> createFilterable");

        // Force to reread relationship to get physical id because it is the method implementation, and input
        // relationship name has not always the right format in MPM.
        //
        RelationshipWithSelect relationship =
                (RelationshipWithSelect) Relationship.getSelectRelationshipData(curctx, new String[] { rws.getName() },
                        new StringList("physicalid")).getElement(0);
        // The physical id read here is the key that every later lookup in this factory uses.
        String physicalId = relationship.getSelectData("physicalid");

        // A null return here covers three cases: no relationship exists for the id, the id matches
        // more than one, or the type is not filterable.
        IConfigNavFilterable cnf = this.createFilterable(curctx, physicalId);
        // Keep consistency between new and deprecated methods
        if (cnf != null && cnf.getParentReference(curctx) == null) {
            cnf = null;
        }

        ConfigTrace.TraceOut(LOGGER);
        return cnf;
    }

    /**
     * Returns null rather than throwing when the physical id does not resolve to exactly one
     * existing relationship, when its type is neither ER- nor IRPC-filterable, or when the
     * filterable has no parent reference. Failures while opening the relationship are rethrown.
     */
    @Override
    public IConfigNavFilterable createFilterable(Context curctx, String physicalId)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createInternalFilterable");

        IConfigNavFilterable cnf = null;

        // Check that only an object is associated to this physical id.
        //
        ArrayList<String> pids = new ArrayList<String>();
        pids.add(physicalId);
        ConfigConfigurationsServices services = new ConfigConfigurationsServices();
        // The service receives a one-element list, so a result size of 1 means the id resolved.
        // Size 0 (unknown id) skips creation and returns null.
        List<String> pidExistant = services.confirmExistenceOfRelationships(curctx, pids);
        if (pidExistant.size() == 1) {

            // Get the relationship object in order to navigate from it.
            //
            Relationship currentInstance = null;
            try {
                currentInstance = readRelationship(curctx, physicalId);
            } catch (Exception e) {
                ConfigTrace.TraceOut(LOGGER);
                throw e;
            }

            // The type comes from the opened relationship itself. The INavBusConnection overload
            // takes it from the connection's oxid instead.
            cnf = genericCreateFilterable(curctx, physicalId, currentInstance.getTypeName(), currentInstance);
            // Keep consistency between new and deprecated methods
            if (cnf != null && cnf.getParentReference(curctx) == null) {
                cnf = null;
            }
        }

        ConfigTrace.TraceOut(LOGGER);
        return cnf;
    }

    @Override
    public IConfigNavInternalFilterableForSynchros createInternalFilterableForSynchro(Context curctx, String physicalId)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createInternalFilterable");
        // A null result from createFilterable casts to null. A non-null result whose class does
        // not implement IConfigNavInternalFilterableForSynchros would raise ClassCastException
        // here.
        IConfigNavInternalFilterableForSynchros output = (IConfigNavInternalFilterableForSynchros) this.createFilterable(curctx, physicalId);
        ConfigTrace.TraceOut(LOGGER);
        return output;
    }

    /**
     * A null connection throws NullPointerException instead of returning null. This overload does
     * not check that the id exists, so a missing relationship surfaces as an exception from
     * readRelationship.
     */
    public IConfigNavFilterable createFilterable(Context curctx, INavBusConnection currentInstance)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createFilterable");

        if (null == currentInstance) {
            ConfigTrace.TraceOut(LOGGER);
            throw new NullPointerException("Input parameter INavBusConnection is null");
        }

        String instanceType = null;
        String instancePID = null;

        // When the context's custom data "odt_structure_instance" equals "skip_filterable",
        // creation is switched off and null is returned before any cast or database read. The
        // constant-first equals also handles a null custom value.
        if ("skip_filterable".equals(curctx.getCustomData("odt_structure_instance"))) {
            ConfigTrace.Trace(LOGGER, "Skipping filterable creation...");
            ConfigTrace.TraceOut(LOGGER);
            return null;
        }

        // Retrieve type and PID for current instance
        //
        instanceType = ((IOxIdentifiable) currentInstance).getOxid().getType();
        instancePID = ((IOxIdentifiable) currentInstance).getOxid().getPhysicalid();
        ConfigTrace.Trace(LOGGER, "instanceType    : " + instanceType);
        ConfigTrace.Trace(LOGGER, "instancePID     : " + instancePID);

        // Get the relationship object in order to navigate from it.
        //
        Relationship currentInstance1 = null;
        try {
            currentInstance1 = readRelationship(curctx, instancePID);
        } catch (Exception e) {
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        IConfigNavFilterable cnf = genericCreateFilterable(curctx, instancePID, instanceType, currentInstance1);

        ConfigTrace.TraceOut(LOGGER);
        return cnf;
    }

    /**
     * Opens the relationship by physical id in the given context. An exception from the
     * constructor or from open is traced out and rethrown unchanged, so the caller never receives
     * a half-opened relationship.
     */
    private Relationship readRelationship(Context ctx, String physicalId)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "readRelationship");

        Relationship currentRelationship = null;
        try {
            currentRelationship = new Relationship(physicalId);
            currentRelationship.open(ctx);
        } catch (Exception e) {
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return currentRelationship;
    }

    @Override
    public IConfigNavListOfFilterables createListOfFilterables(Context curctx, List<INavBusConnection> inputObjects)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createListOfFilterables");

        ConfigNavListOfFilterablesImpl returnListOfFilterables = null;

        // All the work happens in the constructor, which receives the caller's list unchanged.
        returnListOfFilterables = new ConfigNavListOfFilterablesImpl(curctx, inputObjects);

        ConfigTrace.TraceOut(LOGGER);
        return returnListOfFilterables;
    }

    public ICVIndexListOfFilterables createCVListOfFilterables(Context curctx, List<INavBusConnection> inputObjects)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createCVListOfFilterables");

        CVIndexListOfFilterablesImpl returnListOfFilterables = null;

        // Same as createListOfFilterables, but builds the CV index list implementation.
        returnListOfFilterables = new CVIndexListOfFilterablesImpl(curctx, inputObjects);

        ConfigTrace.TraceOut(LOGGER);
        return returnListOfFilterables;
    }

    /**
     * Resolves the physical ids to navigation connections, then wraps them. This is the same
     * sequence as createListOfFilterablesFromPIDs and createIntListOfFilterablesForSynchro; only
     * the declared return interface differs, so ConfigNavListOfFilterablesImpl is returned under
     * all three.
     */
    @Override
    public IConfigNavInternalFilterableForConfigurationRevision createInternalListOfFilterablesForCfgRev(
            Context curctx, List<String> inputObjects)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createInternalListOfFilterablesForCfgRev");

        ConfigNavListOfFilterablesImpl returnListOfFilterables = null;

        try {
            ConfigConfigurationsServices services = new ConfigConfigurationsServices();
            List<INavBusConnection> potential = services.getListOfNavBusConnections(curctx, inputObjects);
            returnListOfFilterables = new ConfigNavListOfFilterablesImpl(curctx, potential);

        } catch (Exception e) {
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return returnListOfFilterables;
    }

    @Override
    public IConfigNavListOfFilterables createListOfFilterablesFromPIDs(Context curctx, List<String> inputObjects)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createListOfFilterablesFromPIDs");

        ConfigNavListOfFilterablesImpl returnListOfFilterables = null;

        try {
            List<INavBusConnection> potential = null;
            ConfigConfigurationsServices services = new ConfigConfigurationsServices();
            potential = services.getListOfNavBusConnections(curctx, inputObjects);
            returnListOfFilterables = new ConfigNavListOfFilterablesImpl(curctx, potential);

        } catch (Exception e) {
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return returnListOfFilterables;
    }

    public IConfigNavIntListOfFilterablesForSynchro createIntListOfFilterablesForSynchro(Context curctx,
            List<String> inputObjects)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createIntListOfFilterablesForSynchro");

        ConfigNavListOfFilterablesImpl returnListOfFilterables = null;

        try {
            List<INavBusConnection> potential = null;
            ConfigConfigurationsServices services = new ConfigConfigurationsServices();
            potential = services.getListOfNavBusConnections(curctx, inputObjects);
            returnListOfFilterables = new ConfigNavListOfFilterablesImpl(curctx, potential);

        } catch (Exception e) {
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return returnListOfFilterables;
    }

    /**
     * Create an analyzable object for the current instance. The actual type of the object created depends on
     * the nature of the input type: an ER filterable type gives a ConfigFilterableCBPImpl, an IRPC filterable
     * type a ConfigNavFilterableImpl, any other type null.
     */
    private IConfigNavFilterable genericCreateFilterable(Context curctx, String physicalId, String type,
            Relationship currentInstance) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "genericCreateFilterable");

        IConfigNavFilterable cnf = null;

        // A null relationship is rejected before any type check, so neither implementation is ever
        // built without one.
        if (null == currentInstance) {
            ConfigTrace.TraceOut(LOGGER);
            throw new NullPointerException("Input parameter currentInstance is null");
        }

        // Logs
        ConfigTrace.Trace(LOGGER, "instancePID  : " + physicalId);
        ConfigTrace.Trace(LOGGER, "instanceType : " + type);

        // Check if instance type is ER filterable, else IRPC filterable
        if (TypeServices.isInstanceTypeERFilterable(curctx, type)) {
            ConfigTrace.Trace(LOGGER, "The input INavBusConnection is a kind of EBOM - ER data");
            cnf = new ConfigFilterableCBPImpl(curctx, physicalId, type, currentInstance);
        } else if (TypeServices.isInstanceTypeIRPCFilterable(curctx, type)) {
            ConfigTrace.Trace(LOGGER, "The input INavBusConnection is a kind of VPMInstance - IRPC data");
            cnf = new ConfigNavFilterableImpl(curctx, physicalId, type, currentInstance);
        }

        // Keep consistency with the case when relation type is not valid.

        if ((null != cnf) && (null == cnf.getParentReference(curctx))) {
            cnf = null;
            ConfigTrace.Trace(LOGGER, "This instance is not filterable, returning null");
        }

        ConfigTrace.TraceOut(LOGGER);
        return cnf;
    }

    /**
     * Each call returns a new variant manager; it needs no context.
     */
    public IConfigNavGetAvailableVariantValues createVariantManager()
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "createVariantManager");

        ConfigNavVariantManagerImpl returnVariantManager = null;

        returnVariantManager = new ConfigNavVariantManagerImpl();

        ConfigTrace.TraceOut(LOGGER);
        return returnVariantManager;
    }

    /**
     * @deprecated USE {@link IConfigNavFilterable#getNavBusConnection}
     */
    @Deprecated
    public INavBusConnection getNavBusConnectionFromNavFilterable(Context curctx, IConfigNavFilterable anIConfigNavFilterable)
            throws Exception {
        // Delegates to the filterable itself; a null argument throws NullPointerException on this
        // call.
        return anIConfigNavFilterable.getNavBusConnection(curctx);

    }
}
