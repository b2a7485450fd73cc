/*
 * Declares how the effectivity expressions of a list of instances are read for a domain, an
 * expression type and a view, giving a list of strings for each key. The two overloads differ only
 * in that the second names a configuration revision by its physicalid.
 */
package com.calnera.apps.modeler_integration;

import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/** The effectivity expressions of a list of instances, for the cloud-view index. */
public interface ICVIndexListOfFilterables {

    Map<String, List<String>> getExpressions(Context context, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr typeExpr, IConfigExpressionServices.CfgExpressionView view,
            boolean storeResult, boolean decouplingNeeded, Map<String, String> formatParameters) throws Exception;

    Map<String, List<String>> getExpressions(Context context, String configRevPID, IConfigExpressionServices.CfgDomain domain, EnumTypeExpr typeExpr,
            IConfigExpressionServices.CfgExpressionView view, boolean storeResult, boolean decouplingNeeded, Map<String, String> formatParameters) throws Exception;
}
