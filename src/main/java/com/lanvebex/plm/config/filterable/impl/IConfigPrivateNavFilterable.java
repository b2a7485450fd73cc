package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;

import java.util.List;

import matrix.db.Context;

/**
 * Operations on the configuration expression of one filterable owner. Every method takes the
 * Context, and most can throw, so callers must expect failure on any call. saveExpression deletes
 * the stored expression when the input is initialized but empty, so an empty expression is not a
 * no-op. getModelIds separates an empty list (no model) from null (an error), and callers must
 * test for both. copyExpression and copyExpressionPCS fill the same expression context and differ
 * only in their source: copyExpressionPCS reads an XML Idm object of the forward scope.
 */
public interface IConfigPrivateNavFilterable {
	/**
	 * To add the operation to the configuration context expression.
	 * 
	 * @param context the DesignSync Context
	 * @param op the operation
	 *
	 * 
	 * @throws Exception
	 * 
	 */
	public void addOperation(Context context, IConfigOperand op) throws Exception;

	/**
	 * To cut the operation order from the configuration context expression.
	 * 
	 * @param context the DesignSync Context
	 * @param op the operation
	 * 
	 * @throws Exception
	 * 
	 */
	public void cutOperation(Context context, IConfigOperand op) throws Exception;
	

	/**
	 * To save the Configuration Expression in database, if the input one is initialized but empty,
	 * the expression is deleted from database if present. The configuration Expression object is the lead.
	 * Need to have write access to the context object. 
	 * @param context
	 *            the DesignSync Context
	 * @param objExprScope
	 * 					the filterable owner object of the expression.
	 * @throws Exception 
	 */
	public void saveExpression(Context context, IConfigOperand objExprScope) throws Exception;


	/**
	 * To initialize the configuration expression context on the Context object fron and existing expression idm object.
	 *
	 * @param copyFrom the Configuration Expression from where the information are copied
	 * @param context the DesignSync Context
	 * @throws Exception 
	 *
	 */
	public void copyExpression(Context context, IFilterableExpression copyFrom) throws Exception;


	
	/**
	 * To initialize the configuration expression context on the Context object from an expression XML Idm object (ic3xd) of the forward scope.
	 *
	 * @param copyFrom the Configuration Expression XML Idm Object from where the information are copied
	 * @param context the DesignSync Context
	 * 
	 * @throws Exception 
	 */
	public void copyExpressionPCS(Context context, IFilterableExpression copyFrom) throws Exception;


	
	
	/**
	 * To get the list of the model id attached by copy to the filterable object.
	 * 
	 * @param context
	 *            the DesignSync Context
	 * 
	 * @return the list of the model id, empty if no model, null if an error occurs.
	 * @throws Exception 
	 */
	public List<String> getModelIds(Context context) throws Exception;

	

	/**
	 * To get the list of the model PID in force and fill the expression data
	 * struct to get the expression.
	 * 
	 * @param context
	 *            the DesignSync Context
	 * 
	 */
	public List<String> resetAndGetModelIds(Context context) throws Exception;
	
	/**
	 * To delete the expression on the context owner 
	 * @param context
	 * 			  the DesignSync Context
	 * @throws Exception 
	 */
	public void deleteExpression(Context context) throws Exception;
	
	/** 
	 * Method to return the targeted configured entity
	 * @param context
	 * 			user authentication object
	 * @return 
	 * 			the targeted configured entity
	 * @throws CfgException 
	 */
	public IConfiguredEntity getConfiguredOwner(Context context) throws CfgException;
	
	/** 
	 * Method to return the effectivity ID used for expression computation
	 * @param context
	 * 			user authentication object
	 * @return 
	 * 			the effectivity ID used for expression computation
	 * @throws CfgException 
	 */
	public String getEffectivityID(Context context) throws CfgException;
	
	/** 
	 * Method to access the configuration expression context.
	 * @param context
	 * 			user authentication object
	 * @return 
	 * 			the Configuration Expression Context computed from the Context Input object.
	 * @throws Exception 
	 */
	public IConfigExpressionServices.ExpressionCfgData getExprData(Context context)  throws Exception;
	
	/**
	 * Method to set the configuration expression context.
	 * @param context
	 * 			user authentication object
	 * @param cfgExprData 
	 *			the Configuration Expression Context to set on the targeted configured entity
	 * @throws CfgException 
	 */
	public void setExpressionCfgData(Context context, IConfigExpressionServices.ExpressionCfgData cfgExprData) throws CfgException;

	/**
	 * Internal method to update the CfgExpressionData with current expressions,
	 * updates the flags and used to internally update the used data for the
	 * expression computation if applied on the model
	 * 
	 * @param context
	 *            the user context
	 * @param contextData
	 *            the expression context data to complete
	 * @param objExprScope
	 *            the filterable owner object of the expression
	 * @throws Exception 
	 */
	public void updateExpressionContextData(Context context,
			IConfigExpressionServices.ExpressionContext contextData, IConfigOperand objExprScope) throws Exception;
	
	/**
	 * Method to get the private interface of the expression context.

	 * @param context
	 * 			user authentication object
	 * @return the private interface of the expression context
	 * @throws Exception 
	 */
	public IConfigPrivateExpression getPrivateExpression(Context context) throws Exception;
	
}
