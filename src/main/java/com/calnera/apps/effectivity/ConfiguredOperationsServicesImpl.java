package com.calnera.apps.effectivity;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEAddImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEDeleteImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEEvolveInstanceImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEExtendImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEReparentImplementer;
import com.calnera.apps.UnifiedEffectivities.operations.ConfigUEReplaceImplementer;
import com.calnera.apps.effectivity.operations.AddImplementer;
import com.calnera.apps.effectivity.operations.DeleteImplementer;
import com.calnera.apps.effectivity.operations.EvolveInstanceImplementer;
import com.calnera.apps.effectivity.operations.ExtendImplementer;
import com.calnera.apps.effectivity.operations.ReparentImplementer;
import com.calnera.apps.effectivity.operations.ReplaceImplementer;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

/**
 * Configured operations on effectivities. Each operation is run by the unified
 * effectivities implementer when the filterables provide a unified
 * effectivities list, otherwise by the classic implementer.
 */

public class ConfiguredOperationsServicesImpl implements IConfiguredOperationsServices {

    private final static String LOGGER = "ConfigExpressionModeler";

    /**
     * Created once per service instance in the constructor, with its work under reset there.
     */
    private ConfiguredOperationsTools _operationsTools;

    public ConfiguredOperationsServicesImpl() {
        super();
        _operationsTools = new ConfiguredOperationsTools();
        // at construction time, the work under is considered to be not defined
        _operationsTools.resetWorkUnder();
    }

    /**
     * Upgrade the effectivities of a list of objects to the work under context
     *
     * @param context
     *            Context of the user
     * @param filterables
     *            set of objects to upgrade (connectable objects =
     *            "ConfigNavigationElementInstance_Base")
     * @return Global operation result
     * @throws Exception
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult Add(Context context,
            IConfigNavListOfFilterables filterables) throws Exception {
        // Defaults to false, so effectivities already present on the added occurrences are treated
        // as incompatible.
        return Add(context, filterables, false);
    }

    /**
     * Upgrade the effectivities of a list of objects to the work under context
     *
     * @param context
     *            Context of the user
     * @param filterables
     *            set of objects to upgrade (connectable objects =
     *            "ConfigNavigationElementInstance_Base")
     * @param authorizeEffectivitiesAlreadyPresent
     *            Authorize effectivities already present on the added
     *            occurrences (i.e. do not consider them as incompatible ones).
     * @return Global operation result
     * @throws Exception
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult Add(Context context,
            IConfigNavListOfFilterables filterables, boolean authorizeEffectivitiesAlreadyPresent) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "Add");
        ConfigTrace.StackTrace(LOGGER, 10);

        ConfigTrace.Trace(LOGGER, "authorizeEffectivitiesAlreadyPresent: " + authorizeEffectivitiesAlreadyPresent);

        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        try {
            // A null list passes this cast and leaves the unified list null, so the classic
            // implementer receives it. A non-null list that does not implement the private
            // interface throws ClassCastException, which the catch block traces and rethrows.
            IConfigPrivateNavListOfFilterables privateFilterableList = (IConfigPrivateNavListOfFilterables) filterables;

            IConfigNavUEListOfFilterables ueFilterableList = null;
            if (privateFilterableList != null) {
                // This return value alone picks the path: non-null goes to the unified
                // effectivities implementer, and null sends the same filterables to the classic
                // implementer.
                ueFilterableList = filterables.getUEListOfFilterables(context);
            }

            if (ueFilterableList != null) {

                // Must run before the unified implementer is built and executed, so every instance
                // data entry already carries its to-be-processed flag when the operation reads it.
                reportInstancesToProcess(context, filterables, privateFilterableList, ueFilterableList);

                globalResult = new ConfigUEAddImplementer(context, ueFilterableList,
                        authorizeEffectivitiesAlreadyPresent).execute();
            } else {

                globalResult = new AddImplementer(context, filterables, authorizeEffectivitiesAlreadyPresent).execute();
            }

        } catch (Exception e) {
            // Traces the exception and closes the scope opened by TraceIn before rethrowing, so in
            // and out calls stay paired on failure. No result is returned on this path.
            ConfigTrace.Trace(LOGGER, e);
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return globalResult;
    }

    /**
     * Runs the delete operation on the filterables, routed like Add. The unified effectivities
     * implementer is used when the list provides a unified list, and the classic implementer
     * otherwise. The result is whatever the chosen implementer's execute returns.
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult Delete(Context context,
            IConfigNavListOfFilterables filterables) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "Delete");
        ConfigTrace.StackTrace(LOGGER, 10);

        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        try {
            IConfigPrivateNavListOfFilterables privateFilterableList = (IConfigPrivateNavListOfFilterables) filterables;

            IConfigNavUEListOfFilterables ueFilterableList = null;
            if (privateFilterableList != null) {
                ueFilterableList = filterables.getUEListOfFilterables(context);
            }

            // Same routing rule as Add: the unified path only when the unified list is non-null,
            // with instances flagged first.
            if (ueFilterableList != null) {
                reportInstancesToProcess(context, filterables, privateFilterableList, ueFilterableList);

                globalResult = new ConfigUEDeleteImplementer(context, ueFilterableList).execute();
            } else {
                globalResult = new DeleteImplementer(context, filterables).execute();
            }

        } catch (Exception e) {
            ConfigTrace.Trace(LOGGER, e);
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return globalResult;
    }

    /**
     * Evolve a list of objects (change their effectivities)
     *
     * @param context
     *            Context of the user
     * @param attrsToEvolvePerOccurrence
     *            attributes allowing to characterize to which instances the
     *            starting instances should be evolved to
     * @param filterables
     *            instances to evolve
     * @return Global operation result
     * @throws Exception
     */
    @Override
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult EvolveInstance(Context context,
            Hashtable<String, Object> attrsToEvolvePerOccurrence, IConfigNavListOfFilterables filterables)
            throws Exception {
        ConfigTrace.TraceIn(LOGGER, "EvolveInstance");

        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        try {
            IConfigPrivateNavListOfFilterables privateFilterableList = (IConfigPrivateNavListOfFilterables) filterables;

            IConfigNavUEListOfFilterables ueFilterableList = null;
            if (privateFilterableList != null) {
                ueFilterableList = filterables.getUEListOfFilterables(context);
            }

            // Same routing rule as Add. The attributes map is handed unchanged to whichever
            // implementer runs.
            if (ueFilterableList != null) {
                reportInstancesToProcess(context, filterables, privateFilterableList, ueFilterableList);

                globalResult = new ConfigUEEvolveInstanceImplementer(context, ueFilterableList,
                        attrsToEvolvePerOccurrence).execute();
            } else {
                globalResult = new EvolveInstanceImplementer(context, filterables, attrsToEvolvePerOccurrence)
                        .execute();
            }
        } catch (Exception e) {
            // Closes the trace scope opened above before rethrowing, so it stays paired on
            // failure.
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }
        ConfigTrace.TraceOut(LOGGER);
        return globalResult;
    }

    /**
     * Replace a list of objects with another existing
     *
     * @param context
     *            Context of the user
     * @param filterableListToReplace
     *            list of objects to replace
     * @param attributesToEvolvePerOccurrence
     *            attributes allowing to characterize to which instances the
     *            starting instances will be replaced with
     * @return Global operation result
     * @throws Exception
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult Replace(Context context,
            IConfigNavListOfFilterables filterableListToReplace,
            Hashtable<String, Object> attributesToEvolvePerOccurrence) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "Replace");

        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        try {

            IConfigPrivateNavListOfFilterables privateFilterableList = (IConfigPrivateNavListOfFilterables) filterableListToReplace;

            IConfigNavUEListOfFilterables ueFilterableList = null;
            // The unified path is taken only when the list to replace yields a unified list.
            if (privateFilterableList != null) {
                ueFilterableList = filterableListToReplace.getUEListOfFilterables(context);
            }

            if (ueFilterableList != null) {

                // This overload passes both the original list and its unified list to the unified
                // implementer.
                globalResult = new ConfigUEReplaceImplementer(context, filterableListToReplace, ueFilterableList,
                        attributesToEvolvePerOccurrence).execute();
            } else {

                globalResult = new ReplaceImplementer(context, filterableListToReplace,
                        attributesToEvolvePerOccurrence).execute();
            }

        } catch (Exception e) {
            // Closes the trace scope opened above before rethrowing, so it stays paired on
            // failure.
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return globalResult;
    }

    /**
     * Replace a list of objects with another existing
     *
     * @param context
     *            Context of the user
     * @param filterableListToReplace
     *            list of objects to replace
     * @param filterableListReplacingInstances
     *            objects to replace the starting instances with
     * @param substitutionPerOccurrenceId
     *            Key: POID of the occurrence whose functional definition we want
     *            to replace Value: POID of the occurrence to use as an
     *            alternative definition
     * @param attributesToEvolvePerOccurrence
     *            attributes allowing to characterize to which instances the
     *            starting instances will be replaced with
     * @return Global operation result
     * @throws Exception
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult Replace(Context context,
            IConfigNavListOfFilterables filterableListToReplace,
            IConfigNavListOfFilterables filterableListReplacingInstances,
            Map<String, String> substitutionPerOccurrenceId, Hashtable<String, Object> attributesToEvolvePerOccurrence)
                    throws Exception {
        ConfigTrace.TraceIn(LOGGER, "Replace");

        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        try {

            IConfigPrivateNavListOfFilterables privateFilterableList = (IConfigPrivateNavListOfFilterables) filterableListToReplace;
            IConfigPrivateNavListOfFilterables privateFilterableListReplacingInstances = (IConfigPrivateNavListOfFilterables) filterableListReplacingInstances;

            IConfigNavUEListOfFilterables ueFilterableList = null;
            IConfigNavUEListOfFilterables ueFilterableListReplacingInstances = null;

            if (privateFilterableList != null) {
                ueFilterableList = filterableListToReplace.getUEListOfFilterables(context);
            }
            if (privateFilterableListReplacingInstances != null) {
                ueFilterableListReplacingInstances = filterableListReplacingInstances.getUEListOfFilterables(context);
            }

            // The unified path needs a unified list on both sides. If either list yields none,
            // both original lists go to the classic implementer, even when one of them has a
            // unified list.
            if (ueFilterableList != null && ueFilterableListReplacingInstances != null) {
                reportInstancesToProcess(context, filterableListToReplace, privateFilterableList, ueFilterableList);

                globalResult = new ConfigUEReplaceImplementer(context, ueFilterableList,
                        ueFilterableListReplacingInstances, substitutionPerOccurrenceId,
                        attributesToEvolvePerOccurrence).execute();
            } else {

                globalResult = new ReplaceImplementer(context, filterableListToReplace,
                        filterableListReplacingInstances, substitutionPerOccurrenceId,
                        attributesToEvolvePerOccurrence).execute();
            }

        } catch (Exception e) {
            // Closes the trace scope opened above before rethrowing, so it stays paired on
            // failure.
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return globalResult;
    }

    /**
     * Reparent a list of objects by another
     *
     * @param context
     *            Context of the user
     * @param filterableListToReplace
     *            list of objects to replace
     * @param filterableListReplacingInstances
     *            objects to reparent by
     * @param substitutionPerOccurrenceId
     *            Key: POID of the occurrence whose functional definition we want
     *            to replace Value: POID of the occurrence to use as an
     *            alternative definition
     * @param authorizeEffectivitiesAlreadyPresent
     *            Authorize effectivities already present on the added
     *            occurrences (i.e. do not consider them as incompatible ones).
     * @return Global operation result
     * @throws Exception
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult Reparent(Context context,
            IConfigNavListOfFilterables filterableListToReplace,
            IConfigNavListOfFilterables filterableListReplacingInstances,
            Map<String, String> substitutionPerOccurrenceId, boolean authorizeEffectivitiesAlreadyPresent)
                    throws Exception {
        ConfigTrace.TraceIn(LOGGER, "Reparent");

        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        try {
            IConfigPrivateNavListOfFilterables privateFilterableList;

            privateFilterableList = (IConfigPrivateNavListOfFilterables) filterableListToReplace;

            IConfigNavUEListOfFilterables ueFilterableList = null;
            IConfigPrivateNavListOfFilterables privateFilterableListReplacingInstances = (IConfigPrivateNavListOfFilterables) filterableListReplacingInstances;

            if (privateFilterableList != null) {
                // Fetched only when the cast list is non-null. A null list to replace therefore
                // goes to the classic implementer.
                ueFilterableList = filterableListToReplace.getUEListOfFilterables(context);
            }

            // Only the list to replace picks the path here. The replacing list's unified list is
            // read inside this branch, so filterableListReplacingInstances must be non-null when
            // the list to replace has a unified list, or NullPointerException is thrown.
            if (ueFilterableList != null) {
                reportInstancesToProcess(context, filterableListToReplace, privateFilterableList, ueFilterableList);

                IConfigNavUEListOfFilterables ueFilterableListReplacingInstances = filterableListReplacingInstances
                        .getUEListOfFilterables(context);

                globalResult = new ConfigUEReparentImplementer(context, ueFilterableList,
                        ueFilterableListReplacingInstances, substitutionPerOccurrenceId,
                        authorizeEffectivitiesAlreadyPresent).execute();
            } else {

                globalResult = new ReparentImplementer(context, filterableListToReplace,
                        filterableListReplacingInstances, substitutionPerOccurrenceId,
                        authorizeEffectivitiesAlreadyPresent).execute();
            }

        } catch (Exception e) {
            ConfigTrace.Trace(LOGGER, e);
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return globalResult;
    }

    /**
     * Extends the effectivities of a list of objects
     *
     * @param context
     *            Context of the user
     * @param filterables
     *            instances to extend
     * @param typeOfExtension
     *            type of extension to apply
     * @return Global operation result
     * @throws ConfigInvalidOperationException
     */
    public ICfgOperationImplementer.ConfiguredOperationGlobalResult Extend(Context context,
            IConfigNavListOfFilterables filterables, CfgExtendType typeOfExtension)
            throws ConfigInvalidOperationException, Exception {
        ConfigTrace.TraceIn(LOGGER, "Extend");
        ConfigTrace.StackTrace(LOGGER, 10);

        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        try {
            IConfigPrivateNavListOfFilterables privateFilterableList;

            privateFilterableList = (IConfigPrivateNavListOfFilterables) filterables;

            IConfigNavUEListOfFilterables ueFilterableList = null;

            if (privateFilterableList != null) {
                ueFilterableList = filterables.getUEListOfFilterables(context);
            }

            // Same routing rule as Add. The extension type is handed unchanged to whichever
            // implementer runs.
            if (ueFilterableList != null) {
                reportInstancesToProcess(context, filterables, privateFilterableList, ueFilterableList);

                globalResult = new ConfigUEExtendImplementer(context, ueFilterableList, typeOfExtension).execute();
            } else {
                globalResult = new ExtendImplementer(context, filterables, typeOfExtension).execute();
            }
        } catch (Exception e) {
            // Closes the trace scope opened above before rethrowing, so it stays paired on
            // failure.
            ConfigTrace.TraceOut(LOGGER);
            throw e;
        }

        ConfigTrace.TraceOut(LOGGER);
        return globalResult;

    }

    /** Reads the unified effectivities data and flags each instance as to be processed or not */
    private void reportInstancesToProcess(Context context, IConfigNavListOfFilterables filterables,
            IConfigPrivateNavListOfFilterables privateFilterableList,
            IConfigNavUEListOfFilterables ueFilterableList) throws Exception {

        // The unified list must also implement the private unified interface. Otherwise this cast
        // throws ClassCastException.
        IConfigPrivateNavUEListOfFilterables privateUEFilterableList = (IConfigPrivateNavUEListOfFilterables) ueFilterableList;
        // Loads the unified instance data for both domains. It must run before getInstanceData
        // below, which reads from what was loaded here.
        privateUEFilterableList.readData(context, false,
                ConfigUnifiedEffectivitiesCoupleData.DomainToProcess.BothDomains);

        // Unchecked cast: every element is taken to be a physical id string. A non-String element
        // throws ClassCastException when the loop reads it, and the exception reaches the caller's
        // catch block. An empty list flags no instance.
        final List<String> pidList = (List<String>) (List) filterables.getPhysicalidList(context);
        for (String pid : pidList) {
            // The to-process decision comes from the private classic list and is copied onto the
            // unified instance data for the same pid, which is where the unified implementer looks
            // for it.
            boolean isToProcess = privateFilterableList.isInstanceToProcess(pid);

            ConfigUnifiedEffectivitiesInstanceData instanceData = (ConfigUnifiedEffectivitiesInstanceData) privateUEFilterableList
                    .getInstanceData().get(pid);

            // A pid with no unified instance data is not flagged. Only a trace line is written,
            // and the loop moves on to the next pid, so one such instance does not stop the
            // others.
            if (instanceData != null) {
                instanceData.setToBeProcessed(isToProcess);
                ConfigTrace.Trace(LOGGER,
                        "Instance PID: " + pid + " is " + (isToProcess ? "" : "not ") + "to process");
            } else {
                ConfigTrace.Trace(LOGGER, "Instance PID: " + pid + " is not filterable, we ignore it");
            }
        }
    }
}
