package com.lanvebex.plm.config.expression.UEstorage;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import java.util.Map;
import java.util.Set;
import matrix.db.Context;

public class ConfigUnifiedEffectivitiesInstanceData {
    public void addCouple(String arg0, ConfigUnifiedEffectivitiesCoupleData arg1) { }
    public void addCoupleToRelPID(String arg0, String arg1) { }
    public ConfigUnifiedEffectivitiesInstanceData copyData() { throw new UnsupportedOperationException(); }
    public void display() { }
    public IConfigEngineEffectivityServices.EffectivityCfgData getBinaries() { throw new UnsupportedOperationException(); }
    public IConfigEngineEffectivityServices.EffectivityCfgData getBinaries(IConfigExpressionServices.CfgDomain arg0) { throw new UnsupportedOperationException(); }
    public String getChildReferencePID() { throw new UnsupportedOperationException(); }
    public Object getCorruptionMessage() { throw new UnsupportedOperationException(); }
    public ConfigUnifiedEffectivitiesCoupleData getCouple(String arg0) { throw new UnsupportedOperationException(); }
    public Set<String> getCouplePIDs() { throw new UnsupportedOperationException(); }
    public String getEffDerivedFrom() { throw new UnsupportedOperationException(); }
    public String getEffFamilyID() { throw new UnsupportedOperationException(); }
    public String getEffImpactingCrits() { throw new UnsupportedOperationException(); }
    public String getInstanceLID() { throw new UnsupportedOperationException(); }
    public String getInstanceName() { throw new UnsupportedOperationException(); }
    public String getInstancePID() { throw new UnsupportedOperationException(); }
    public String getInstanceType() { throw new UnsupportedOperationException(); }
    public INavBusConnection getNavBus() { throw new UnsupportedOperationException(); }
    public String getParentReferencePID() { throw new UnsupportedOperationException(); }
    public String getRelPID(String arg0) { throw new UnsupportedOperationException(); }
    public boolean hasEffItfInDB() { throw new UnsupportedOperationException(); }
    public boolean hasEffectivity() { throw new UnsupportedOperationException(); }
    public boolean isControlledByCA() { throw new UnsupportedOperationException(); }
    public boolean isCorrupted() { throw new UnsupportedOperationException(); }
    public boolean isIRPC() { throw new UnsupportedOperationException(); }
    public boolean isToBeProcessed() { throw new UnsupportedOperationException(); }
    public void pasteEffectivity(ConfigUnifiedEffectivitiesInstanceData arg0) { }
    public void pasteEffectivity(IConfigEngineEffectivityServices.EffectivityCfgData arg0) { }
    public Map<String,IConfigOperand> retrieveChanges(Context arg0, Map<String,IConfigOperand> arg1) { throw new UnsupportedOperationException(); }
    public void setCompiledForm(String arg0) { }
    public void setDerivedFrom(String arg0) { }
    public void setEffItfInDB(boolean arg0) { }
    public void setEffectivity(boolean arg0) { }
    public void setFamilyID(String arg0) { }
    public void setImpactingCriteria(String arg0) { }
    public void setToBeProcessed(boolean arg0) { }
    public void unsetEffectivity() { }
}
