/*
 * Maps each service interface to one implementation. Every static getter constructs a new object
 * with no arguments and returns it under its interface type. No state is kept between calls, so
 * two calls give two distinct objects, and a caller that wants to reuse one must keep the
 * reference. Nothing here reads a context; the services take it in their own methods.
 */
package com.calnera.apps.factory;

import com.calnera.apps.effectivity.ConfigEffectivityAnalysisServicesImpl;
import com.calnera.apps.effectivity.ConfigFilterableOccurencesServicesImpl;
import com.calnera.apps.effectivity.ConfigFilterableServicesOnEvolutionImpl;
import com.calnera.apps.effectivity.ConfigurationExpressionAnalysisServices;
import com.calnera.apps.effectivity.ConfiguredOperationsServicesImpl;
import com.calnera.apps.effectivity.ConfiguredOperationsServicesOnVariantImpl;
import com.calnera.apps.effectivity.ConnectionConfiguredOperationsServicesImpl;
import com.calnera.apps.effectivity.UpdateChangeOperandExpressionServicesImpl;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;
import com.calnera.apps.interfaces.IConfigFilterableCopyServices;
import com.calnera.apps.interfaces.IConfigFilterableOccurencesServices;
import com.calnera.apps.interfaces.IConfigFilterableServicesOnEvolution;
import com.calnera.apps.interfaces.IConfigurationExpressionAnalysisServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.interfaces.IConfiguredOperationsServicesOnVariant;
import com.calnera.apps.interfaces.IConnectionConfiguredOperationsServices;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.lanvebex.plm.config.filterable.copy.ConfigFilterableCopyServicesImpl;

/** Entry point to the services on effectivities: each call gives a new service object. */
public class ConfigOperationsServicesFactory {

    /**
     * The example keeps the one object returned here and uses it for both Add and Delete.
     */
    public static IConfiguredOperationsServices getConfiguredOperationsServices() {
        return new ConfiguredOperationsServicesImpl();
    }

    public static IConfiguredOperationsServicesOnVariant getConfiguredOperationsServicesOnVariant() {
        return new ConfiguredOperationsServicesOnVariantImpl();
    }

    public static IConfigFilterableServicesOnEvolution getConfigFilterableServicesOnEvolution() {
        return new ConfigFilterableServicesOnEvolutionImpl();
    }

    /**
     * The returned service carries two analysis overloads, which differ only in the evolution axis
     * argument.
     */
    public static IConfigEffectivityAnalysisServices getConfigEffectivityAnalysisServices() {
        return new ConfigEffectivityAnalysisServicesImpl();
    }

    public static IConfigurationExpressionAnalysisServices getConfigurationExpressionAnalysisServices() {
        return new ConfigurationExpressionAnalysisServices();
    }

    public static IUpdateChangeOperandExpressionServices getUpdateChangeOperandExpressionServices() {
        return new UpdateChangeOperandExpressionServicesImpl();
    }

    /**
     * This implementation comes from a different package than the others but is built the same
     * way.
     */
    public static IConfigFilterableCopyServices getConfigFilterableCopyServices() {
        return new ConfigFilterableCopyServicesImpl();
    }

    public static IConfigFilterableOccurencesServices getConfigFilterableOccurencesServices() {
        return new ConfigFilterableOccurencesServicesImpl();
    }

    /**
     * This is a separate interface from the one returned by getConfiguredOperationsServices, with
     * its own implementation.
     */
    public static IConnectionConfiguredOperationsServices getConnectionConfiguredOperationsServices() {
        return new ConnectionConfiguredOperationsServicesImpl();
    }
}
