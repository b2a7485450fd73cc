package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

/**
 * Operations on a whole list of filterables. getFilterables may hold null entries, in the same
 * order as the construction input. The Optional lookups return empty for an unknown PID, which is
 * distinct from false. The plain add, cut and extend operations return the modified objects as
 * Object[]. The PCS variants instead return maps keyed by Fpd ID, so the two families cannot share
 * result handling.
 */
public interface IConfigPrivateNavListOfFilterables {
	int size();
	/**
	 * Get all the instances (NavFilterable or NonNavFilterable or null) passed as a construction parameters.
	 * @return	the instances (NavFilterable or NonNavFilterable or null) passed as a construction parameters.
	 */
	public List<IConfigNavFilterable> getFilterables();	
	
	/**
	 * Get all the instances PIDs with effectivity for which there was no instance
	 * As it involves a query to get the effectivity, this information was stored in order to avoid querying multiple times
	 * @return	the instances PIDs with effectivity for which there was no instance
	 */
	public Set<String> getListOfNonFilterableInstances();
	
	/**
	 * Get all the navigable instances indexed by parent physicalId.
	 * @return	the instances indexed by parent physicalId.
	 */
	public Map<String, List<IConfigNavFilterable>> getFilterablesByParentReference();
	
	/**
	 * Return the PID isIRPCInstance Filterable for the instance passed as an input parameter 
	 * @param instPID	PID of an instance
	 * @return Optional<Boolean>	return the PID isIRPCInstance
	 */
	public Optional<Boolean> isIRPCInstance(String instPID);
	
	/**
	 * Check if an instance has effectivity
	 * @param instPID	PID of an instance
	 * @return Optional<Boolean>	flag indicating if an instance has effectivity
	 */
	public Optional<Boolean> doesInstanceHaveEffectivity(String instPID);
	
	/**
	 * Get the list of navigable instances binded to the parent reference 
	 * @param refPID	PID of the parent reference
	 * @return List<INavBusConnection>	the list of navigable instances binded to the parent reference 
	 */
	public List<INavBusConnection> getInstanceNavBusesFromParentReference(String refPID);
	
	/**
	 * Access to the map to find from the Navigable Physical ID the associated instance.
	 * 
	 * @return the map from navigable Physical ID.
	 */
	public Map<String, INavBusConnection> getMapOfINavBusConnection();

	
	/**
	 * Collects the context and configuration expressions present on input instances
	 * 
	 * @param context
	 *            authentication context to access the database
	 * @param listIdmExprObjects
	 *            the list of the instances (ic3xd) to retrieve the configuration
	 *            expressions
	 * 
	 */
	public void copyExpressions(Context context, List<IFilterableExpression> listIdmExprObjects) throws Exception;


	/**
	 * Collects the context and configuration expressions present on input instances (PCS)
	 * 
	 * @param context
	 *            authentication context to access the database
	 * @param listIdmExprObjects
	 *            the list of the instances (ic3xd) to retrieve the configuration
	 *            expressions
	 * 
	 */
	public void copyExpressionsPCS(Context context, List<IFilterableExpression> listIdmExprObjects) throws Exception;

	/**
	 * To add the operation on the ordered list of Configured Entity Handler
	 * 
	 * @param context
	 *            the user context
	 * @param operation
	 * 			  the operation
	 *
	 * @return The modified objects where something has touched by this
	 *         operation.
	 */
	public Object[] addOperation(Context context, IConfigOperand operation) throws Exception;
	
	/**
	 * To cut the operation from the ordered list of Configured Entity
	 * Handler. 
	 * 
	 * @param context
	 *            the user context
	 * @param operation 
	 * 			  the operation 
	 * @return The modified objects where something has touched by this
	 *         remove operation.
	 */
	public Object[] cutOperation(Context context, IConfigOperand operation) throws Exception;


	/**
	 * To extend the Configured Entity context order or the configuration
	 * expression.
	 * 
	 * @param context
	 *            the user context
	 * @param sourceData
	 *            the operation SETA entity to extend
	 * @param typeExtend
	 *            the kind of extend
	 *
	 * @return The modified objects where something has touched by this
	 *         operation.
	 */
	public Object[] extendOperation(Context context, IConfigOperand sourceData,
			IConfiguredOperationsServices.CfgExtendType typeExtend) throws Exception;

	/***
	 * To add the operation on the ordered list of Configured Entity Handler (PFCS scope)
	 * 
	 * @param context
	 *            the user context
	 * @param operation
	 * 			  the operation
	 *
	 * @return Map <Fpd ID, ConfiguredOperationResult>.
	 */
	public Map<String,ICfgOperationImplementer.ConfiguredOperationResult> addOperationPCS(Context context, IConfigOperand operation)
			throws Exception;
	
	/**
	 * To cut the operation from the ordered list of Configured Entity
	 * Handler. (PFCS Scope) 
	 * 
	 * @param context
	 *            the user context
	 * @param operation 
	 * 			  the operation 
	 * @return  Map <Fpd ID, ConfiguredOperationResult>.
	 */
	public Map<String,ICfgOperationImplementer.ConfiguredOperationResult> cutOperationPCS(Context context,
			IConfigOperand operation) throws Exception;


	/**
	 * To extend the Configured Entity context order or the configuration
	 * expression. (PFCS Scope)
	 * 
	 * @param context
	 *            the user context
	 * @param sourceData
	 *            the operation SETA entity to extend
	 * @param typeExtend
	 *            the kind of extend
	 *
	 * @return Map <Fpd ID, ConfiguredOperationResult>.
	 */
	public Map<String,ICfgOperationImplementer.ConfiguredOperationResult> extendOperationPCS(Context context,
			IConfigOperand sourceData, IConfiguredOperationsServices.CfgExtendType typeExtend) throws Exception;

	/**
	 * Needs a Context and declares Exception, unlike the plain getters, so callers must handle
	 * failure while the parent references are resolved into configured entities.
	 */
	public Map<String, IConfiguredEntity> getParentsReferences(Context iContext)
			throws Exception ;
	
	/**
	 * Takes no Context and declares no checked exception, so it can be called without database
	 * error handling.
	 */
	public String getXSDPath();

	/**
	 * Like getXSDPath, takes no Context and declares no checked exception.
	 */
	public boolean isDecouplingOn();
	
	/**
	 * Returns one ExpressionContext for the list, not one per filterable, and may throw.
	 */
	public IConfigExpressionServices.ExpressionContext getUnifiedPartialContext(Context context) throws Exception;
	
	/**
	 * checks if instance is associated with any configuration feature, by a Change Action 
	 * @param instancePID
	 * 			PID of an instance 
	 * @return
	 * 			true if the instance has an associated configuration feature  
	 * @throws Exception
	 */
	boolean isInstanceControlledByCA(Context context, String instancePID)  throws Exception;
	
	/**
	 * Gives list of change refs associated with the instances.
	 * @return  List of CA 
	 */
	public Map<String, List<String>> getListOfRefWithContext();

	/**
	 * Gives list of IRPC instances.
	 * @return  list of IRPC instances
	 */
	public Map<String, ConfigNavListOfInstanceData> getListOfIRPCInstances();

	/**
	 * Gives list of ER instances.
	 * @return  list of ER instances
	 */
	public Map<String, ConfigNavListOfERInstanceData> getListOfERInstances();

	/**
	 * Gives list of IRPC instances with effecivity.
	 * @return  list of IRPC instances with effecivity
	 */
	public Map<String, String> getListOfIRPCInstWithEffectivity();

	/**
	 * Gives list of IRPC instances Refereces.
	 * @return  list of IRPC instances Refereces
	 */
	public Map<String, ConfigNavListOfEffectivityData> getListOfIRPCEffectivities();

	/**
	 * Gives list of Instances per reference.
	 * @return  list of Instances per reference
	 */
	public Map<String, List<String>> getListOfInstancesPerReference() ;

	/**
	 * Sets whether this instance must be processed
	 * @param instanceID	PID of this instance 
	 * @param processingStatus		true : it must be processed, false : it must not
	 */	
	public void setInstanceToProcess(String instanceID, boolean processingStatus);

	/**
	 * Checks whether an instance must be processed
	 * @param instanceID	PID of an instance
	 * @return true : the associated instance must be processed 
	 */
	public boolean isInstanceToProcess(String instanceID);

	/**
	 * analyse list of mapping services to get list of instancePID corresponding to given criterias
	 * 
	 * @param iContext
	 * 			User authentication object
	 * @throws Exception
	 */
	public Set<String> extractInstancesToProcess(Context iContext) throws Exception;

	/**
	 * Does nothing when the input list is empty or null else initializes the filterables
	 * @param iContext
	 * 			User authentication object
	 * @throws Exception
	 */
	public boolean hasInstancesToProcess(Context iContext) throws Exception;

	/**
	 * get operations done for an instance
	 * @param context
	 * 			User authentication object
	 * @return Map with instance ID and associated operations 
	 * @throws CfgException
	 */
	public Map<String, List<List<IConfigPrivateExpression.CfgOperation>>> getOperationsStack(Context context) throws CfgException;

	/**
	 * Returns list of CA which are to be applied. 
	 */
	Map<String, IConfigOperand> getAlreadyFoundCA();

	/**
	 * adds instance with Effecivity to list 
	 * @param traversalID
	 * @param effectivityID	
	 */
	public void addInstanceWithEffInListOfInstancesWithEffPerReference(String traversalID, String effectivityID);	

	/**
	 * instanceID and instanceR are separate parameters, so pass each its own value. Interface
	 * members are implicitly public, so leaving out the modifier changes nothing.
	 */
	void replaceSourceCAByTargetCAForInstance(Context context, String instanceID, String effectivityID, String instanceR) throws Exception;


	/**
	 * checks reference with configured enabled criteria
	 * @param context
	 * 			User authentication object
	 * @return true if configuration enabled criteria are found
	 * @throws Exception
	 */
	public boolean checkRefsConfiguredWithEnabledCriteria(Context context)  throws Exception;



	/**
	 * Implicitly public like every interface member.
	 */
	void rejectGivenChangeAction(Context iContext, String changeActionID)
			throws Exception;
}
