package com.lanvebex.plm.config.entity.itf;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.List;
import matrix.db.Context;

/** A reference as the holder of a configuration: attached models, enabled criteria. */
public interface IConfiguredEntity {
    void attachModels(Context context, List<String> modelPIDs) throws Exception;
    void enableCriterias(Context context, List<ConfigurationConstants.Criteria> criteria) throws Exception;
    List<String> getAttachedModelVersions(Context context) throws Exception;
    List<String> getAttachedModels(Context context) throws Exception;
    String getDisplayIdentifier(String role) throws Exception;
    String getID() throws Exception;
    Object getListOfAllConfigurations(Context context) throws Exception;
    Object getName() throws Exception;
    String getPhysicalID() throws Exception;
    IConfiguredEntity.StructureType getStructureType() throws Exception;
    String getType() throws Exception;
    boolean hasConfigurationContext() throws Exception;
    boolean isAnyCriteriaEnabled(Context context) throws Exception;
    boolean isConfigurable() throws Exception;
    boolean isConfiguredAsEvolution(Context context) throws Exception;
    boolean isConfiguredIntentAsVariant(Context context, boolean onlyVariant) throws Exception;
    boolean isCriteriaEnabled(Context context, ConfigurationConstants.Criteria criterion) throws Exception;
    boolean isModelElement() throws Exception;

    /**
     * How the reference holds the effectivities of its instances (IRPC: VPM instances and their effectivity objects;
     * CBP: ER instances carrying the ConfiguredReference interface).
     */
    enum StructureType {
        IRPC, CBP
    }
}
