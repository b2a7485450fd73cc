/*
 * Declares reads over occurrence paths, where each path is a list of instance connections: one
 * returns checksum strings, and the other returns effectivity information, optionally with
 * compiled forms, for the given domains.
 */
package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation;
import java.util.List;
import matrix.db.Context;

/** Effectivities along occurrence paths (chains of instances) and their checksums. */
public interface IConfigFilterableOccurencesServices {

    List<String> getOccurencesEffectivitiesChecksum(Context context, List<List<INavBusConnection>> paths) throws Exception;

    List<EffectivityPathInformation> getOccurencesEffectivities(Context context, List<List<INavBusConnection>> paths, boolean withCompiledForms,
            IConfigExpressionServices.CfgDomain[] domains) throws Exception;
}
