package com.calnera.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation;
import java.util.List;
import matrix.db.Context;

public interface IConfigFilterableOccurencesServices {
    List<String> getOccurencesEffectivitiesChecksum(Context arg0, List<List<INavBusConnection>> arg1) throws Exception;
    List<EffectivityPathInformation> getOccurencesEffectivities(Context arg0, List<List<INavBusConnection>> arg1, boolean arg2, IConfigExpressionServices.CfgDomain[] arg3) throws Exception;
}
