/*
 * Declares one filterable instance, known by getId: its connection and parent reference, its
 * effectivity, whether it has a change, its operation stack with a status list of the same nested
 * shape, the setting and unsetting of expressions per domain, and the attaching, checking or
 * deleting of a configuration.
 */
package com.calnera.apps.modeler_integration;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/** One filterable instance: its effectivity, the changes that made it, its static mapping. */
public interface IConfigNavFilterable {

    String getId();

    INavBusConnection getNavBusConnection(Context context) throws Exception;

    IConfiguredEntity getParentReference(Context context) throws Exception;

    IFilterableExpression getEffectivity(Context context) throws Exception;

    boolean hasEffectivity(Context context) throws Exception;

    boolean hasChange(Context context) throws Exception;

    /**
     * Overload of hasChange with a flag on whether the variant aspect counts.
     */
    boolean hasChange(Context context, boolean considerVariantAspect) throws Exception;

    List<List<IConfigOperand>> getOperationStack(Context context) throws Exception;

    List<List<Boolean>> getOperationStatus(Context context) throws Exception;

    /**
     * Takes domains together with their expressions, while unsetExpressions needs only the domains
     * to clear.
     */
    boolean setExpressions(Context context, CfgExpressionDomain[] domains) throws Exception;

    /**
     * The array form reports a single boolean; the list form below returns a nested map of strings
     * instead.
     */
    boolean unsetExpressions(Context context, CfgDomain[] domains) throws Exception;

    Map<String, Map<String, String>> unsetExpressions(Context context, List<CfgDomain> domains) throws Exception;

    boolean setConfiguration(Context context, IProductConfiguration configuration) throws Exception;

    boolean hasConfiguration(Context context) throws Exception;

    boolean deleteConfiguration(Context context) throws Exception;
}
