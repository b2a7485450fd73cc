package com.lanvebex.plm.config.filterable.UnifiedEffectivities;

import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesCoupleData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesInstanceData;
import com.lanvebex.plm.config.expression.UEstorage.ConfigUnifiedEffectivitiesReferenceData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigEngineEffectivityServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderUnifiedEffCriteriaMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * A list of DEs split into filterable and non-filterable instances, with the reference and
 * instance data read for them.
 */
public interface IConfigPrivateNavUEListOfFilterables {

	/**
	 * Takes no Context, so it answers from what the list already holds.
	 */
	boolean isThereAtLeastOneFilterable();

	List<String> getListOfFilterableInstancePIDs();

	/**
	 * Counterpart of isThereAtLeastOneFilterable for the non-filterable instances.
	 */
	boolean isThereAtLeastOneNonFilterable();

	List<String> getListOfNonFilterableInstancePIDs();

	/**
	 * Populates the effectivities lists with the input DEs
	 * @param context
	 * @param recursion
	 * @param domain
	 * @throws Exception
	 */
	void readData(Context context, boolean recursion, ConfigUnifiedEffectivitiesCoupleData.DomainToProcess domain) throws Exception;

	/**
	 * Unlike the list queries, this needs a Context and may throw.
	 */
	boolean hasAnyFrozenCriteriaPresenceInEffectivities(Context context) throws Exception ;

	/**
	 * Reference data keyed by a String ID.
	 */
	Map<String, ConfigUnifiedEffectivitiesReferenceData> getReferenceData();

	/**
	 * Instance data keyed by a String ID.
	 */
	Map<String, ConfigUnifiedEffectivitiesInstanceData> getInstanceData();

	/**
	 * Boolean counterpart of extractInstancesToProcess.
	 */
	boolean hasInstancesToProcess();

	/**
	 * Save the data into effectivities objects
	 * @param context
	 * @param effectivity
	 * @param featureIDsMap
	 * @throws Exception 
	 */
	void saveEffectivities(Context context, Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> effectivity,
			ConfigPartialLoaderUnifiedEffCriteriaMap featureIDsMap) throws Exception;
	
	/**
	 * @param context
	 * @param targetPID The PID of the DE holding the effectivities to unset
	 * @return The data of the unset effectivities in format map{effectivityPID, map{attributeName, attributeValue}}
	 * @throws Exception 
	 */
	Map<String, Map<String, String>> unsetEffectivity(Context context, String targetPID) throws Exception;

	/**
	 * 
	 * @param context
	 * @return A list of all the non processable DEs for each type
	 * @throws Exception
	 */
	IConfigPrivateNavUEListOfFilterables extractNonProcessableInstances(Context context) throws Exception;

	/**
	 * 
	 * @param stringList
	 * @return A list of DE ordered the same way as the input stringList
	 * @throws Exception 
	 */
	IConfigPrivateNavUEListOfFilterables split(Set<String> stringList) throws Exception;
	
    /**
     * It duplicates structure and children but also effectivities
     * @param context
     * @return the copied list
     */
    public IConfigPrivateNavUEListOfFilterables deepCopyOfList(Context context) throws Exception ;
    
    /**
	 * Recreate the effectivity of the corresponding element id mapping
     * @param context
     * @param sourceList
     * @param oldIdToDataId
     * @throws Exception 
     */
	void pasteEffectivities(Context context, IConfigPrivateNavUEListOfFilterables sourceList, Map<String, String> oldIdToDataId) throws Exception;

	/**
     * Recreate the evectivity of the coresponding element id mapping
	 * @param context
	 * @param cfgRecreateChgData
	 * @throws Exception
	 */
	void pasteEffectivities(Context context, Map<String, IConfigEngineEffectivityServices.EffectivityCfgData> cfgRecreateChgData) throws Exception;

	/**
	 * Returned as a Set, so each instance appears once and the type promises no order.
	 */
	Set<String> extractInstancesToProcess();
	
	/**
	 * The change action is given as a String. This needs a Context and may throw.
	 */
	void rejectGivenChangeAction(Context context, String givenChangeAction) throws Exception;
	
}
