/*
 * Plain holder of public fields: an XML expression per CfgDomain, a checksum string and a list of
 * PIDs, none of them set by the constructor.
 */
package com.lanvebex.vplm.config.nav.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.List;
import java.util.Map;

public class EffectivityPathInformation {
    public Map<IConfigExpressionServices.CfgDomain,String> EffectivityXMLExpressionsDomains;
    public String effectivitiesChecksum;
    public List<String> pointedObjectPIDs;
    public EffectivityPathInformation() { }
}
