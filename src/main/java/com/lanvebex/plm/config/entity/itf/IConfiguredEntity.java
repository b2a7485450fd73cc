package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import matrix.db.Context;

public interface IConfiguredEntity {
    void attachModels(Context arg0, List<String> arg1) throws Exception;
    void enableCriterias(Context arg0, List<ConfigurationConstants.Criteria> arg1) throws Exception;
    List<String> getAttachedModelVersions(Context arg0) throws Exception;
    List<String> getAttachedModels(Context arg0) throws Exception;
    String getDisplayIdentifier(String arg0) throws Exception;
    String getID() throws Exception;
    Object getListOfAllConfigurations(Context arg0) throws Exception;
    Object getName() throws Exception;
    String getPhysicalID() throws Exception;
    IConfiguredEntity.StructureType getStructureType() throws Exception;
    String getType() throws Exception;
    boolean hasConfigurationContext() throws Exception;
    boolean isAnyCriteriaEnabled(Context arg0) throws Exception;
    boolean isConfigurable() throws Exception;
    boolean isConfiguredAsEvolution(Context arg0) throws Exception;
    boolean isConfiguredIntentAsVariant(Context arg0, boolean arg1) throws Exception;
    boolean isCriteriaEnabled(Context arg0, ConfigurationConstants.Criteria arg1) throws Exception;
    boolean isModelElement() throws Exception;

    enum StructureType {
        IRPC
    }
}
