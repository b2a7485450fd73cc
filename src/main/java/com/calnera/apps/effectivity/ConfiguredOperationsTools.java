package com.calnera.apps.effectivity;

import com.lanvebex.enovia.authoringcontext.modeler.AuthoringContextBOFactory;
import com.lanvebex.enovia.authoringcontext.modeler.LightAuthoringContext;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.enums.DictionaryElementType;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ConfiguredOperationsTools {

	/** when calling addFeatureOption or addConfigFeature with this flag, we must modify the filterable object if we find it*/
	public static String UF_MODIFY="MODIFY";

	/** when calling addFeatureOption or addConfigFeature with this flag, we must split the filterable object if we find it*/
	public static String UF_SPLIT="SPLIT";
	
	public static String UF_SPLITER = "SPLITER";
	
	public static String EVENT_CREATE="Create";
	public static  String EVENT_UPDATE="Update";
	public static  String EVENT_DELETE="Delete";
	
	/**
	 * During CRUD operations the user can specify param to be able to control the runtime behavior
	 */
	public static String PARAM_TOBECONSIDEREDFORRUNMERGE = "PARAM_TOBECONSIDEREDFORRUNMERGE";
	public static String PARAM_USERFACT_IGNORED_BYCCM = "PARAM_USERFACT_IGNORED_BYCCM";
	
	/**
	 * physical id of the change action found in the context. If it is not set, then it means that we are not working under any change action
	 */
	private String changePIDInWorkUnder = null;
	
	/**
	 * this function resets the changePIDInWorkUnder
	 */
	public void resetWorkUnder(){
		changePIDInWorkUnder = null;
	}
	
	/**
	 * this function will tell if a change action is set to work under
	 * @return true if the change Action is in progress
	 */
	public boolean isOperandCA(){
		return null != changePIDInWorkUnder;
	}
	
	public void logCurrentCAInEvent(LWCEvent event){
		if(isOperandCA()){
			event.setActionId(changePIDInWorkUnder);
		}
	}
	
	/**
	 * this function will check, using the input operand, if the current object whose filterable is passed in parameter 
	 * is under the same change action?
	 * error to be raised: an InvalidObjectType (which has no specific message bundle)
	 * 
	 * @throws Exception
	 */
	public void checkConfiguredOperationAllowedOnObjectForChange(Context context,IConfigNavFilterable filterable) throws Exception{
		// This overload has no try/catch, so an exception from the change check skips the matching
		// TraceOut.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkConfiguredOperationAllowedOnObjectForChange");
		if(isOperandCA()){
			IChangeActionServices changeActionServices =ChangeActionFactory.CreateChangeActionFactory();
			// The change check is made on the filterable's parent reference object, not on the
			// filterable itself.
			BusinessObject objectBO=new BusinessObject(filterable.getParentReference(context).getID());
			objectBO.open(context);
			changeActionServices.checkIfConfiguredOperationAllowedOnObjectForChange(context, objectBO);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * this function will check, using the input operand, if the object whose id is passed in parameter 
	 * is under the same change action?
	 * error to be raised: an InvalidObjectType (which has no specific message bundle)
	 * 
	 * @throws Exception
	 */
	public void checkConfiguredOperationAllowedOnObjectForChange(Context context, String objectID) throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkConfiguredOperationAllowedOnObjectForChange");
		// TraceOut runs on both the exception path and the normal path, so each TraceIn is always
		// balanced.
		try{
			if(isOperandCA()){
				IChangeActionServices changeActionServices =ChangeActionFactory.CreateChangeActionFactory();
				BusinessObject objectBO=new BusinessObject(objectID);
				objectBO.open(context);
				changeActionServices.checkIfConfiguredOperationAllowedOnObjectForChange(context, objectBO);
			}
		}catch(Exception e){
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	
	
	/**
	 * check the validity of the operation in a change action on a filterable/config element for indus usecase
	 * the operation will be validated if available
	 * 
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	@Deprecated
	void checkOperationValidity(Context context,IConfigOperand changeid, IConfigNavFilterable filterable) throws ConfigInvalidOperationException, Exception{
			ConfigTrace.TraceIn("ConfigExpressionModeler", "checkOperationValidity");
		// The environment variable only needs to be present, whatever its value, to skip all
		// validation.
		if(null == System.getenv("CGE_BypassCheckOperationValidity")){
			if(isOperandCA()){
				try {
					changeid.checkIfOperationIsValid2D(context,filterable.getOperationStack(context),filterable.getOperationStatus(context));
				} catch (Exception e) {
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw e;
				}
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * check the validity of the operation in a change action on a filterable/config element for PCS usecase
	 * the operation will be validated if available
	 * 
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	@Deprecated
	public void checkOperationValidityPCS(Context context,IConfigOperand changeid, IConfigNavFilterable filterable, IConfigExpressionServices.ExpressionContext boContext, boolean configureRequired) throws ConfigInvalidOperationException, Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkOperationValidityPCS");
		
		// Nothing is validated unless a change was found by an earlier lookup and the caller asks
		// for configuration.
		if(isOperandCA() && configureRequired){
			IConfigPrivateExpression expression = (IConfigPrivateExpression)filterable.getEffectivity(context);
			List<List<IConfigPrivateExpression.CfgOperation>> operations =expression.getOperationsStack(context, boContext);
			List<List<IConfigOperand>> operands = new ArrayList<List<IConfigOperand>>();
			List<List<Boolean>> operandStatus = new ArrayList<List<Boolean>>();
			// Validation runs only when there is exactly one variant expression. A null stack or
			// any other size skips the check silently.
			if(operations != null && operations.size() == 1){
				List<IConfigPrivateExpression.CfgOperation> listOperations = (List<IConfigPrivateExpression.CfgOperation>)operations.get(0);
				List<IConfigOperand> listOperands = new ArrayList<IConfigOperand>();
				List<Boolean> listOperandStatus = new ArrayList<Boolean>();
				for (IConfigPrivateExpression.CfgOperation cfgOp : listOperations){
					listOperands.add(cfgOp.operand);
					// In this overload only Cfg_ADD counts as an addition; every other operation
					// type, including extend, is recorded as false.
					boolean isAdd = cfgOp.operationType.equals(IFilterableExpression.CfgOperationType.Cfg_ADD)?true:false;
					listOperandStatus.add(isAdd);
				}
				operands.add(listOperands);
				operandStatus.add(listOperandStatus);
				changeid.checkIfOperationIsValid2D(context, operands, operandStatus);
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * check the validity of the operation in a change action on a filterable/config element for PCS usecase
	 * the operation will be validated if available
	 * 
	 * @throws ConfigInvalidOperationException
	 * @throws Exception
	 */
	public void checkOperationValidityPCS(Context context,IConfigOperand changeid, IConfigPrivateNavListOfFilterables filterable) throws ConfigInvalidOperationException, Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkOperationValidityPCS");
		
		if(isOperandCA()){
			// Each map key is one sid, and each sid gets its own validation call.
			for (Map.Entry<String, List<List<IConfigPrivateExpression.CfgOperation>>> entry: filterable.getOperationsStack(context).entrySet()) { // for each sid
				// only the instances for which isInstanceControlledByCA throws are checked
				boolean isInstanceControlledByCA=true;
				try
				{
					filterable.isInstanceControlledByCA(context, entry.getKey());	
					
				}catch(Exception exc)
				{
					isInstanceControlledByCA = false;
				}
				if(isInstanceControlledByCA)
				{
					continue;
				}
				
				List<List<IConfigOperand>> operands = new ArrayList<List<IConfigOperand>>();
				List<List<Boolean>> operandStatus = new ArrayList<List<Boolean>>();
				for (List<IConfigPrivateExpression.CfgOperation>cfgOpList : entry.getValue()){ // for each variant expression of the sid
					List<IConfigOperand> listOperands = new ArrayList<IConfigOperand>();
					List<Boolean> listOperandStatus = new ArrayList<Boolean>();
					for (IConfigPrivateExpression.CfgOperation cfgOp : cfgOpList){ // for each option in the variant expression
						listOperands.add(cfgOp.operand);
						// Both Cfg_ADD and Cfg_EXTEND are recorded as true. Every other operation
						// type is recorded as false.
						boolean isAdd = (cfgOp.operationType.equals(IFilterableExpression.CfgOperationType.Cfg_ADD) || (cfgOp.operationType.equals(IFilterableExpression.CfgOperationType.Cfg_EXTEND)));
						listOperandStatus.add(isAdd);
						// A failure while building the trace message, for example in
						// getPhysicalid, is swallowed so tracing can never abort validation.
						try {
							ConfigTrace.Trace("ConfigExpressionModeler", "Adding to the listOperands: "+cfgOp.operand.getPhysicalid(context)+" and to the listOperandStatus: "+isAdd+" since cfgOp.operationType is = "+cfgOp.operationType);
							
						}catch(Exception e){}
					}
					// Each operand row lines up index by index with its status row, one row per
					// variant expression.
					operands.add(listOperands);
					operandStatus.add(listOperandStatus);
				}
				// This runs even when the sid has no variant expressions, with two empty lists.
				changeid.checkIfOperationIsValid2D(context, operands, operandStatus);
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * this function is rather to be calle din PCS context
	 * it will check the existence of some workUnder parameters in the context. are we managing an Authoring context or a CA?
	 * 
	 * @param context
	 * @return true if a change or an authoring context is set to work under
	 */
	boolean isWorkingUnderConfiguration(Context context){
		
		// Side effect: when a change is found, this call also sets changePIDInWorkUnder. That
		// field is never cleared here.
		Optional<String> change = getChangeActionPIDFromWorkUnder(context);
		Optional<String> authContext =getAuthContextPIDFromWorkUnder(context);
		
		// True if either one is set. Having both set is not rejected here, only in
		// getWorkUnderOperand.
		return authContext.isPresent() ||
				change.isPresent();
	}

	/**
	 * this function will try to figure out what is the Authoring Context environment that we are working under 
	 * 
	 * @param context
	 * @return an option on the Authoring Context Physical IDs, or none if it was null
	 */
	public Optional<String> getAuthContextPIDFromWorkUnder(Context context){
		String authoringContextPID = context.getCustomData("AuthoringContextID");

		// A null or empty custom data value is treated as not working under an authoring context.
		if(ConfigUtil.isNotNullAndNotEmpty(authoringContextPID)){
			return 	Optional.of(authoringContextPID);
		}
		return Optional.empty();
	}

	/**
	 * this function will try to figure out what is the Change Action environment that we are working under 
	 * 
	 * @param context
	 * @return an option on the Change Action Physical IDs, or none if it was null
	 */
	public Optional<String>  getChangeActionPIDFromWorkUnder(Context context){
		String changeAction = context.getCustomData("Change Id");
		if(ConfigUtil.isNotNullAndNotEmpty(changeAction)){
			// This is the only place the change id field is set, and isOperandCA depends on it.
			// Lookups are therefore needed before the validation methods mean anything.
			changePIDInWorkUnder=changeAction;

			return Optional.of(changeAction);
		}

		return Optional.empty();
	}
	
	/**
	 *  this function is rather to be calle din PCS context
	 * it will fetch the operand on which we want to work in the case a change is defined in the context , or the Authoring context
	 * ie, you can't work under an change and an expression at the same time 
	 * will return null if nothing is found
	 * 
	 * @param context
	 * @throws ConfigInvalidOperationException
	 * @throws MatrixException
	 */
	public IConfigOperand getWorkUnderOperand(Context context) throws ConfigInvalidOperationException, MatrixException{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "getWorkUnderOperand");
		
		IConfigOperand operand = null;
		// The reset comes before the lookup, so a change id left by an earlier call does not
		// survive when the context no longer has one.
		resetWorkUnder();
		Optional<String> changeIDPID=getChangeActionPIDFromWorkUnder(context);
		Optional<String> expressionPID=getAuthContextPIDFromWorkUnder(context);
		ConfigTrace.Trace("ConfigExpressionModeler", "Let's see what we found on the context");
		ConfigTrace.Trace("ConfigExpressionModeler", "Change id            : "+changeIDPID.orElse(""));
		ConfigTrace.Trace("ConfigExpressionModeler", "Authoring context id : "+expressionPID.orElse(""));
		// A change and an authoring context are mutually exclusive. Having both set is an error,
		// not a choice between them.
		if(changeIDPID.isPresent() && expressionPID.isPresent()){
			ConfigTrace.Trace("ConfigExpressionModeler", "Both Change and Expression are set to work under with. An Exception will be thrown.");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigInvalidOperationException ("Both Change and Expression are set to work under with");
		}

		if(changeIDPID.isPresent()){

			try{
				IChangeActionServices changeactionServices = ChangeActionFactory.CreateChangeActionFactory();
				// This relies on the field set by the lookup above, which holds the same value as
				// changeIDPID.
				operand = (IConfigOperand) changeactionServices.retrieveChangeActionFromDatabase(context, changePIDInWorkUnder);
				ConfigTrace.Trace("ConfigExpressionModeler", "We have the Change");
			}catch(Exception e){
				ConfigTrace.Trace("ConfigExpressionModeler", "Unable to retrieve Action to work under with");
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : "+e.getMessage());
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				// Any retrieval failure, including a cast failure, is rethrown as
				// ConfigInvalidOperationException and only its message is traced.
				throw new ConfigInvalidOperationException("Unable to retrieve Action to work under with");
			}

		}else
			if(expressionPID.isPresent()){

				String expressionID=expressionPID.get();
				// The type lookup sits outside the try, so its MatrixException propagates as is
				// instead of being wrapped.
				Optional<DictionaryElementType> optDicType= DictionaryElementType.getTypeIfDictionaryElement(context, new BusinessObject(expressionID).select(context,StringList.create(new String[] {"type"})).getSelectData("type"));
				try{
					if(optDicType.isPresent()){
						ConfigTrace.Trace("ConfigExpressionModeler", "We have a dictionary element specified ("+optDicType.get()+"), we need to create a light Authoring Context");

						
						operand = new LightAuthoringContext(context,expressionID,optDicType.get()); 
					}else{
						// In this branch the operand comes from the factory using only the
						// context; expressionID is not passed.
						operand = AuthoringContextBOFactory.get(context);
						ConfigTrace.Trace("ConfigExpressionModeler", "We have the Authoring Context");
					}
				}catch(Exception e){
					ConfigTrace.Trace("ConfigExpressionModeler", "Unable to retrieve Authoring Context to work under with");
					ConfigTrace.Trace("ConfigExpressionModeler", "Exception : "+e.getMessage());
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new ConfigInvalidOperationException("Unable to retrieve Authoring Context to work under with");
				}

			}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
		// Returns null when neither a change nor an authoring context is set.
		return operand;
	}



	/**
	 * Send information through the Log File Framework.
	 *
	 * @param ctx      The context.
	 * @param userFact             The userfact to be used.
	 * @param events               The events details to be logged.
	 * @param details              The details of the userfact.
	 */
	public void logEvents(final Context ctx, final String userFact,
			final List<LWCEvent> events, final String details)
					throws MatrixException {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "logEvents");
		try {
			// If beginUserfact throws, endUserfact is still called in finally.
			LWCServices.beginUserfact(ctx, userFact, details);
			LWCServices.logEvents(ctx, events);
		} catch (MatrixException e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		finally {
			try {
				// Runs on every path so that any userfact that was begun is closed. An exception
				// thrown here replaces the one from the try block.
				LWCServices.endUserfact(ctx);
			} catch (MatrixException e) {
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw e;
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
}
