/*
 * Reads the read-only effectivities of a list of filterables as XML in the current view, on the
 * config change evolution domain, and returns the map the list builds.
 */
package com.lanvebex.plm.config.odt.UnifiedEffectivities;

import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionView;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/** The read-only scenario that ConfigUnifiedEffectivitiesGetSet.getReadOnlyEffectivities names as an allowed caller. */
public class ConfigUnifiedEffectivitiesBasicScenario04 {

    /**
     * Delegates entirely to the list and passes the context through as given. Any exception the
     * list throws reaches the caller.
     */
    public static Map<String, List<String>> getEffectivities(Context context, IConfigNavUEListOfFilterables list) throws Exception {
        return list.getReadOnlyEffectivities(context, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION, EnumTypeExpr.TypeXML, CfgExpressionView.CFG_EXPRVIEW_CURRENT);
    }
}
