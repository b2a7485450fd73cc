package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import java.util.Set;
import matrix.db.Context;

public class ConfigUnifiedEffectivitiesReferenceData {
    public void addChildInstancePID(String arg0) { }
    public void checkIfConfigurable(Context arg0) throws CfgException { }
    public void checkIfConfigured(Context arg0) { }
    public ConfigUnifiedEffectivitiesReferenceData copyData() { throw new UnsupportedOperationException(); }
    public void display() { }
    public Set<String> getChildrenInstances() { throw new UnsupportedOperationException(); }
    public Set<ConfigurationConstants.Criteria> getEnabledCriteria(Context arg0) { throw new UnsupportedOperationException(); }
    public List<String> getListOfAttachedModels() { throw new UnsupportedOperationException(); }
    public String getPID() { throw new UnsupportedOperationException(); }
    public String getScopedModel(Context arg0) { throw new UnsupportedOperationException(); }
    public String getxRevisionMasterPID() { throw new UnsupportedOperationException(); }
    public boolean isConfigured() { throw new UnsupportedOperationException(); }
    public boolean isConfiguredIntentAsVariant(Context arg0, boolean arg1) { throw new UnsupportedOperationException(); }
    public boolean isCriteriaEnabled(Context arg0, ConfigurationConstants.Criteria arg1) { throw new UnsupportedOperationException(); }
    public void removeChildInstancePID(String arg0) { }
}
