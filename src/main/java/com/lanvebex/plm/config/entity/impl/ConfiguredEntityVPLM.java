package com.lanvebex.plm.config.entity.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import matrix.db.Context;

public class ConfiguredEntityVPLM implements IConfiguredEntity {
    public ConfiguredEntityVPLM(Context arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12, String arg13, String arg14) { }
    public String createConnection(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public boolean createStaticMapping(Context arg0, String arg1, IProductConfiguration arg2) { throw new UnsupportedOperationException(); }
    public boolean deleteStaticMapping(Context arg0, String arg1) { throw new UnsupportedOperationException(); }
    public void disablePOChecks() { }
    public boolean isConfigurable() { throw new UnsupportedOperationException(); }
    public String queryConnectionPIDForPointingInstance(Context arg0, String arg1, String arg2, String arg3) { throw new UnsupportedOperationException(); }
    public void attachModels(Context arg0, List<String> arg1) throws Exception { }
    public void enableCriterias(Context arg0, List<ConfigurationConstants.Criteria> arg1) throws Exception { }
    public List<String> getAttachedModelVersions(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public List<String> getAttachedModels(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public String getDisplayIdentifier(String arg0) throws Exception { throw new UnsupportedOperationException(); }
    public String getID() throws Exception { throw new UnsupportedOperationException(); }
    public Object getListOfAllConfigurations(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public Object getName() throws Exception { throw new UnsupportedOperationException(); }
    public String getPhysicalID() throws Exception { throw new UnsupportedOperationException(); }
    public IConfiguredEntity.StructureType getStructureType() throws Exception { throw new UnsupportedOperationException(); }
    public String getType() throws Exception { throw new UnsupportedOperationException(); }
    public boolean hasConfigurationContext() throws Exception { throw new UnsupportedOperationException(); }
    public boolean isAnyCriteriaEnabled(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isConfiguredAsEvolution(Context arg0) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isConfiguredIntentAsVariant(Context arg0, boolean arg1) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isCriteriaEnabled(Context arg0, ConfigurationConstants.Criteria arg1) throws Exception { throw new UnsupportedOperationException(); }
    public boolean isModelElement() throws Exception { throw new UnsupportedOperationException(); }
}
