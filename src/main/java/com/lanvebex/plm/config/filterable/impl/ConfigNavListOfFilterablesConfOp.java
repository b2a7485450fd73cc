/*
 * Applies an add, cut or extend operation, given as a change or a plain expression, to the
 * effectivities of a batch of instances, then stores the updated effectivities. Each public
 * operation passes an operation type to one of two engines. One returns a per-instance array of
 * problems; the other returns a per-instance map of statuses. Both engines first build one
 * filterable wrapper per input physical id, filled lazily once. They gather the changes already on
 * those effectivities into a shared expression context and compile the operand alone. Each
 * instance's current effectivity is checked against that compiled operand, and only instances
 * without a recorded problem get their binaries updated and saved.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.list.ConfigNavSaveListOfFilterables;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigPartialDictionaryLoader;
import com.calnera.apps.exceptions.CfgWarningProjectedExpressionIsInvalid;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.interfaces.ICfgOperationImplementer;
import com.calnera.apps.interfaces.IConfiguredOperationsServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Relationship;

/**
 * Holds the operation logic over the instance lists kept by the get/set superclass. Subclasses
 * only need to fill those lists; every operation here reads them and creates the wrappers from
 * them on first use.
 */
public abstract class ConfigNavListOfFilterablesConfOp extends ConfigNavListOfFilterablesGetSet{
	
	/**
	 * Guards the lazy fill of the filterable map. It is set at the very start of the fill, so a
	 * fill that fails halfway is not retried by later calls.
	 */
	protected boolean unitaryCfgNavFilterableComputed = false;

	/**
	 * Context kept from construction so getFilterable, which takes no context, can still trigger
	 * the lazy fill.
	 */
	protected Context internalContext = null;
	
	/**
	 * Stores the context both in the superclass and locally; no instance data is read here, so the
	 * filterable map stays empty until the first operation or lookup.
	 */
	public ConfigNavListOfFilterablesConfOp(Context iContext) {
		super(iContext);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavListOfFilterablesConfOp");
		internalContext = iContext;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Returns one slot per input physical id, in input order. A null slot means the instance was
	 * updated; an exception object in a slot explains why it was not.
	 */
	@Override
	public Object[] addOperation(Context iContext, IConfigOperand iConfigOperand) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "addOperation");
		Object[] tmpRes = null;
		tmpRes = performOperation(iContext, iConfigOperand, IFilterableExpression.CfgOperationType.Cfg_ADD, null);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return tmpRes;
	}

	/**
	 * Same result layout as addOperation; the cut type makes the engine run a cut instead of a
	 * constrain and also enables the equal-to-applicability refusal below.
	 */
	@Override
	public Object[] cutOperation(Context iContext, IConfigOperand iConfigOperand) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "cutOperation");
		Object[] tmpRes = null;
		tmpRes = performOperation(iContext, iConfigOperand, IFilterableExpression.CfgOperationType.Cfg_CUT, null);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return tmpRes;
	}

	/**
	 * The extend type chooses between a baseline extend and a plain extend further down. With a
	 * baseline extend, a change operand's XML must also pass checkOperandXMLForBaseline.
	 */
	@Override
	public Object[] extendOperation(Context iContext, IConfigOperand iConfigOperand, IConfiguredOperationsServices.CfgExtendType type) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "extendOperation");
		Object[] tmpRes = null;
		tmpRes = performOperation(iContext, iConfigOperand, IFilterableExpression.CfgOperationType.Cfg_EXTEND, type);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return tmpRes;
	}

	/**
	 * Runs in four passes. It collects change references into a shared expression context,
	 * compiles the operand alone into a binary, screens each instance's current binary against it,
	 * then runs the real operation on all binaries together. Screening problems are stored in the
	 * result slot of that instance, except extend failures, which throw and stop the whole batch.
	 * Expressions are saved only after every slot has been processed without an exception
	 * escaping.
	 */
	private Object[] performOperation(Context iContext, IConfigOperand iConfigOperand, IFilterableExpression.CfgOperationType iOperationType, IConfiguredOperationsServices.CfgExtendType iExtendType) throws Exception 
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "performOperation");
		try{
			// Any failure while building the wrappers is swallowed here. Instances left without a
			// wrapper then surface as null effectivity data in the screening pass below.
			if(!unitaryCfgNavFilterableComputed){
				fillListOfConfigNavFilterable(iContext);
			}
		}catch(Exception e) {}  
		 // Sized from the input list, so slot i always belongs to inputListOfPhysicalID.get(i),
		 // even for instances skipped as non-filterable.
		 Object[] results = new  Object[inputListOfPhysicalID.size()];
		
		 // The flag is considered set when the environment variable is absent
		 boolean configuredOperationFalseAuthorized = false;
		 if (null == Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized")) {
			 ConfigTrace.Trace("ConfigExpressionModeler", "configuredOperationFalseAuthorized is true" );
			 configuredOperationFalseAuthorized = true;
		 }
		
		try {
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + iOperationType);
			IConfigExpressionServices.ChangeRefData localChangeRef = null;
			String localXMLExpression = null;
			
			// Only the first reference key is read, and its context list is used for every
			// instance in the batch. An empty reference map makes next() throw, which the generic
			// catch below turns into an UnknownError CfgException.
			String tmpReferencePID = (String) listOfInstancesPerReference.keySet().iterator().next(); // get the reference pid
			List tmpRefWithContext = listOfRefWithContext.get(tmpReferencePID);
			
			// Shared by the dictionary loader and every engine call below, so change references
			// must be added to it before computePartialExpressionContextList runs.
			IConfigExpressionServices.ExpressionContext richContext = new IConfigExpressionServices.ExpressionContext();
			ConfigPartialDictionaryLoader tmpProvider = new ConfigPartialDictionaryLoader(true);
			
			// Keyed by the operand's physical id, so a change that appears on several instances is
			// loaded only once.
			Map changesToTransfer = new HashMap();
			ArrayList changesXMLToTransfer = new ArrayList();
			 // Wrappers left null by the fill, such as non-filterable or unreadable instances,
			 // contribute no changes.
			 for (IConfigNavFilterable tmpNavFilterable : listOfConfigNavFilterable.values()){
				 
				 if (tmpNavFilterable == null) {
					 continue;
				 }
				 // The cast assumes every wrapper's effectivity also implements the private
				 // expression interface; a different type would throw and end up as an
				 // UnknownError CfgException.
				 IConfigPrivateExpression tmpCurrentEffectivity = (IConfigPrivateExpression)tmpNavFilterable.getEffectivity(iContext);
				 
				 if(tmpCurrentEffectivity!= null){
					 List tmpSourceOperationStack = tmpCurrentEffectivity.getSourceOperationsStack(iContext);
					 // Only an effectivity with a single source operation stack contributes its changes
					 if(tmpSourceOperationStack!=null && tmpSourceOperationStack.size() == 1){
						 List tmpCurrentOperationStack = (List)tmpSourceOperationStack.get(0);
						 if(tmpCurrentOperationStack!= null){
							 for (IConfigPrivateExpression.CfgOperation currentCFGOperation : (List<IConfigPrivateExpression.CfgOperation>) tmpCurrentOperationStack){
								 // A later operand with the same physical id replaces the earlier
								 // one, so each change is kept once whatever its position in the
								 // stack.
								 changesToTransfer.put(currentCFGOperation.operand.getPhysicalid(iContext), currentCFGOperation.operand);
							 }
						 }
					 }
				 }

			 }
			 ConfigTrace.Trace("ConfigExpressionModeler", "nb changes : " + changesToTransfer.size());
			
				// Turns each collected change into XML for the dictionary loader and a change
				// reference for the shared context. Changes whose expression is null add neither.
				for (Iterator changeIterator = changesToTransfer.values().iterator();changeIterator.hasNext();) {
					IConfigOperand currentChange = null;
					try {
						currentChange = (IConfigOperand)changeIterator.next();
						// An operand whose expression is not an ApplicabilityExpression throws
						// ClassCastException here, and the catch below skips it as a non-change.
						ApplicabilityExpression changeExpression = (ApplicabilityExpression) currentChange.getExpression(iContext);
						if (changeExpression != null) {
							changesXMLToTransfer.add(changeExpression.getExpressionWithoutPAndOIssues(iContext,EnumTypeExpr.TypeXML));
						} else {
							//changes without Expression are ignored
							continue;
						}
						
						ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs name : " + currentChange.getName(iContext) + "  physical ID : " + currentChange.getPhysicalid(iContext));
						
						// Each collected change gets its own reference in the context, so the
						// engine can resolve changes already present in the current effectivities.
						IConfigExpressionServices.ChangeRefData tmpChangeRefData = changeExpression.generateChangeRefData(iContext);
						
						if (richContext.listChangeRefs==null) {
							richContext.listChangeRefs = new ArrayList();
						}
						richContext.listChangeRefs.add(tmpChangeRefData);
						
				} catch (ClassCastException e) {
					// Only the cast failure is tolerated; any other failure while reading a change
					// aborts the whole operation through the catch that follows.
					ConfigTrace.Trace("ConfigExpressionModeler","The operand is not a Change");
					continue;
				} catch (Exception e) {
					ConfigTrace.Trace("ConfigExpressionModeler",e);
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(e, EnumCfgException.ErrorGetSetData , "Error when populating the change list");
				}
			}
			
			// Fetched once for the whole input list and later read by physical id. An instance
			// with at least one frozen configuration revision is never asked for physical removal;
			// its effectivity is written as false instead.
			Map frozenConfigRevisionsPerInstance = ConfigurationRevisionFactory.getConfigurationRevisionFactory(iContext).getConfigurationRevisionServices(iContext).getListOfFrozenConfigRevisionForListOfInstances(iContext, inputListOfPhysicalID);
			
			// The operation services depend on XSDPath and the decoupling flag; they are also
			// handed to every updated wrapper below.
			IConfigExpressionOperationServices tmpExpressionOperationServices = ConfigServicesToolbox.getExpressionOperationServices(iContext,XSDPath, decoupling);
			IConfigExpressionAnalysisServices analyzerService =  ConfigServicesToolbox.getExpressionAnalysisServices(XSDPath);
			
			// Builds one entry per input id, in input order. A missing wrapper throws inside the
			// lambda, for example a NullPointerException when the map holds null, and that entry
			// becomes null instead of failing the stream.
			IConfigExpressionServices.ExpressionCfgData[] prevEffForInstances = inputListOfPhysicalID.stream().map(instancePID -> (IConfigPrivateNavFilterable) listOfConfigNavFilterable.get(instancePID)).map(filterable ->{
						try {
							return filterable.getExprData(iContext);
						} catch (Exception e) {
							ConfigTrace.Trace("ConfigExpressionModeler", e);
							return null;
						}
					}).collect(Collectors.toList()).toArray(new IConfigExpressionServices.ExpressionCfgData[] {});

			// Decoupling only changes the domain, which then drives the operand XML, the engine
			// calls and the final validity check.
			IConfigExpressionServices.CfgDomain myDomainToUse = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;
			if(decoupling){
				ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling activated and XML via Authoring Context, setting the domain to ConfigChange Evolution");
				myDomainToUse = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
			}else{
				ConfigTrace.Trace("ConfigExpressionModeler", "Domain set to ConfigChange");
			}
			
			// The runtime type of this expression decides the branch: an ApplicabilityExpression
			// is treated as a change, anything else as a plain expression.
			IMasterExpression tmpConfigExpr = iConfigOperand.getExpression(iContext);
			
			if (tmpConfigExpr instanceof ApplicabilityExpression) {
				//******************************************* If the objetc is a CHANGE ********************************************** */
				ConfigTrace.Trace("ConfigExpressionModeler", "Operand is a CHANGE");
				
				String tmpChangePID = iConfigOperand.getPhysicalid(iContext);
				// Keeps the operand with the other collected changes under its own physical id,
				// replacing any entry already stored there.
				changesToTransfer.put(tmpChangePID, iConfigOperand);

				// The operand becomes a change reference marked unpublished, whose UUID is its
				// physical id. The reference is passed to the engine in place of raw XML, which
				// also sets localChangeRef as the marker for the change path in later checks.
				localChangeRef = new IConfigExpressionServices.ChangeRefData();
				localChangeRef.name = iConfigOperand.getName(iContext);
				localChangeRef.UUID = tmpChangePID;
				localChangeRef.publicationStatus = IConfigExpressionServices.CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;
				// The XML includes the description, and the same string goes to the dictionary
				// loader so the operand's criteria get loaded too.
				localChangeRef.XMLExpression = tmpConfigExpr.getExpressionAndDescription(iContext, EnumTypeExpr.TypeXML,false);
				changesXMLToTransfer.add(localChangeRef.XMLExpression);
				// Only a baseline extend restricts the operand's shape; this throws before any
				// engine call or save when the XML is not a single product state.
				if(null != iExtendType && IConfiguredOperationsServices.CfgExtendType.Cfg_Baseline == iExtendType){
					
					checkOperandXMLForBaseline(localChangeRef.XMLExpression);
				}
				
				if (richContext.listChangeRefs==null) {
					richContext.listChangeRefs = new ArrayList();
				}
				// Avoids a second reference when equals finds the operand among the changes
				// already taken from the instances.
				if(!richContext.listChangeRefs.contains(localChangeRef))
					richContext.listChangeRefs.add(localChangeRef);
					
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "Operand is an EXPRESSION");
				//******************************************* If the objetc is an Expression ********************************************** */
				localXMLExpression = tmpConfigExpr.getExpression(iContext,  myDomainToUse, EnumTypeExpr.TypeXML);
				changesXMLToTransfer.add(localXMLExpression);
			}
			
			// Loads the dictionary part needed by every XML and existing effectivity; all later
			// engine calls depend on the context this fills.
			tmpProvider.computePartialExpressionContextList(iContext, richContext, (String[])changesXMLToTransfer.toArray(new String[0]), prevEffForInstances, tmpRefWithContext);

			ConfigTrace.Trace("ConfigExpressionModeler", "listChangeRefs : " + richContext.listChangeRefs);

			// Extend differs in screening: its failures throw instead of filling a result slot,
			// and it checks for an evolution expression rather than for intersection or equality.
			boolean myExtendFlag = iOperationType == IFilterableExpression.CfgOperationType.Cfg_EXTEND;
			
			// Binary 1 is the operand compiled on its own, by constraining an empty effectivity.
			// It serves only as the reference in the screening pass and is never saved.
			IConfigExpressionServices.ExpressionCfgData tmpEmptyCfgData = new IConfigExpressionServices.ExpressionCfgData();
			String unofficialBinary1 = null;
			if (null != localChangeRef) {
				unofficialBinary1 = tmpExpressionOperationServices
						.performOperation(IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, richContext, new IConfigExpressionServices.ExpressionCfgData[] { tmpEmptyCfgData },
									localChangeRef, null)[0].exprCompiledForm;
			} else {
				unofficialBinary1 = tmpExpressionOperationServices
						.performOperation(IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, richContext, new IConfigExpressionServices.ExpressionCfgData[] { tmpEmptyCfgData },
									localXMLExpression, new IConfigExpressionServices.CfgDomain[] { myDomainToUse }, null)[0].exprCompiledForm;

			}
			ConfigTrace.Trace("ConfigExpressionModeler", "Binary 1 : " + unofficialBinary1);
			
			// Screening pass: entries are compared with binary 1, and only non-null result slots
			// matter afterward, since they block the update of that instance.
			for (int i = 0; i < prevEffForInstances.length; i++) {
				
				if(prevEffForInstances[i] != null ){
					// An effectivity that exists but compiled to nothing can be added to or cut,
					// but never extended.
					if (prevEffForInstances[i].exprCompiledForm.isEmpty()) {
						if(myExtendFlag){
							String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "CfgOperation.Error.EffectivityCannotBeExtended", "Extend operation is only applicable on effectivity with evolution expression.");
							// Thrown rather than stored, so one unextendable instance stops the
							// whole batch before anything is saved.
							throw new ConfigInvalidOperationException(localMsg);
						}else{
							//If empty allow the operation
							ConfigTrace.Trace("ConfigExpressionModeler", "Operation is allowed since Compiled Form is empty on Filterable");
						}
					}else{
						
						ConfigTrace.Trace("ConfigExpressionModeler", "Binary 2 : " + prevEffForInstances[i].exprCompiledForm);
						
						// Extend only requires that the existing binary hold an evolution
						// expression in its projected view.
						if (myExtendFlag) {
							boolean isAdaptiveCase = false;
							try {
								String tmpCurrentInstancePID = inputListOfPhysicalID.get(i);
								// Only whether this call throws matters; any exception marks the
								// instance as the adaptive case, and the evolution check is then
								// skipped.
								isInstanceControlledByCA(iContext, tmpCurrentInstancePID);
								
							} catch (Exception e) {
								isAdaptiveCase = true;
							}
							
							// if no adaptive case and no evolution in binary 2
							if (!isAdaptiveCase && !tmpExpressionOperationServices.isEvolutionExprInBinary(prevEffForInstances[i].exprCompiledForm, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
								// the effectivity cannot be extended because it's not an evolution expression.
								String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "CfgOperation.Error.EffectivityCannotBeExtended", "Extend operation is only applicable on effectivity with evolution expression.");
								throw new ConfigInvalidOperationException(localMsg);
							}
						}else{
							// Avoids to link an effectivity expression to an applicability
							// expression that does not contain the effectivity.
							if (!analyzerService.isIntersect(prevEffForInstances[i].exprCompiledForm, unofficialBinary1, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
								// No intersection between the current view of the effectivity and
								// the projected view of the operand is refused when the flag is
								// off. It is also refused when the flag is on and the operand is a
								// plain expression. With the flag on and a change operand, no slot
								// is filled and the operation proceeds.
								if(!configuredOperationFalseAuthorized){
									//msg to say that the operation did not performed because the input expression is false.
									ConfigTrace.Trace("ConfigExpressionModeler", "No intersection between effectivity and operand, no flag");
									String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
									ConfigInvalidOperationException except = new ConfigInvalidOperationException(localMsg);
									// The exception is stored, not thrown, so the other instances
									// still get processed and saved.
									results[i] = except;
								}else if(configuredOperationFalseAuthorized && null == localChangeRef) {
									//msg to say that the operation did not performed because the input expression is false.
									ConfigTrace.Trace("ConfigExpressionModeler", "No intersection between effectivity and operand, flag but no CA");
									String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
									ConfigInvalidOperationException except = new ConfigInvalidOperationException(localMsg);
									results[i] = except;
								}
								 
							} else {
								
								// With the flag off, the current view of the effectivity is
								// compared with the projected view of the operand; with the flag
								// on, the two current views are compared.
								boolean tmpIsEqual = false;
								if(!configuredOperationFalseAuthorized){
									tmpIsEqual = analyzerService.isEqual(prevEffForInstances[i].exprCompiledForm, unofficialBinary1, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
								}
								if(configuredOperationFalseAuthorized){
									tmpIsEqual = analyzerService.isEqual(prevEffForInstances[i].exprCompiledForm, unofficialBinary1, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
								}
								ConfigTrace.Trace("ConfigExpressionModeler", "isEqual = " + tmpIsEqual + ", configuredOperationFalseAuthorized = " + configuredOperationFalseAuthorized);
								// An equal result means the operation would leave nothing. A plain
								// expression leads to removal or a false effectivity, and a change
								// leads to a refusal or warning per operation type.
								if (tmpIsEqual) {
									ConfigTrace.Trace("ConfigExpressionModeler", "Now checking the validity of the current and projected views");
									if(null == localChangeRef) {
										ConfigTrace.Trace("ConfigExpressionModeler",	"The resulting expression is false and therefore the expression is invalid at all times.");
										List reqConfigRevisionList = (List) frozenConfigRevisionsPerInstance.get(inputListOfPhysicalID.get(i));
										// Decides between keeping the instance with a false
										// effectivity and asking the caller for a physical
										// removal.
										boolean hasFrozenConfigRev = !reqConfigRevisionList.isEmpty();
										ConfigTrace.Trace("ConfigExpressionModeler",	"The instance participates in at least one frozen config rev: " + hasFrozenConfigRev);
										if(hasFrozenConfigRev){
											//Not ask for physical deletion.
											ConfigTrace.Trace("ConfigExpressionModeler",	"The instance participates in at least one frozen ConfigRev. We do not ask for the physical deletion. We will proceed with this instance and set its effectivity to 'FALSE'");
										}else{
											ConfigTrace.Trace("ConfigExpressionModeler",	"We need to physically remove this instance");
											// This marker tells the caller to remove the instance,
											// and the non-null slot keeps the engine result from
											// being written to it.
											results[i] = new ConfigObjectNeedsPhysicalOperation("The resulting expression is false and therefore the expression is invalid at all times.");
											
										}
									}else {
										ConfigTrace.Trace("ConfigExpressionModeler",	"The projected expression is false and therefore would be invalid if officialized.");
										// A cut equal to the applicability is refused only while
										// the flag is off; with the flag on, the cut goes ahead.
										if(iOperationType.equals(IFilterableExpression.CfgOperationType.Cfg_CUT)) {
											if(!configuredOperationFalseAuthorized){
												String msg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieAreEqual", "Effectivity's Expression is equal to Applicability : we cannot apply this operation.");
												ConfigInvalidOperationException except = new ConfigInvalidOperationException(msg);
												results[i] = except;
											}
										}
										// Even a warning fills the slot, so an add in this case
										// leaves the instance's effectivity unchanged.
										if(iOperationType.equals(IFilterableExpression.CfgOperationType.Cfg_ADD)) {
											CfgWarningProjectedExpressionIsInvalid tmpException = new CfgWarningProjectedExpressionIsInvalid("The projected expression is false and therefore would be invalid if officialized.");
											results[i] = tmpException;
										}
										
									}
								}
							}
						}
					}
				}else {
					// Reached for instances whose effectivity data could not be read, including
					// those without a wrapper.
					IConfigExpressionServices.ExpressionCfgData currentEffectivity = prevEffForInstances[i];
					if(myExtendFlag){
						//If null exception for Extend
						String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "CfgOperation.Error.EffectivityCannotBeExtended", "Extend operation is only applicable on effectivity with evolution expression.");
						throw new ConfigInvalidOperationException(localMsg);
					}else{
						// The null entry is replaced in the shared array with empty criteria
						// lists, so the engine call below receives usable data for this instance.
						if(currentEffectivity==null){// initialization if effectivity is undefined
							currentEffectivity = new IConfigExpressionServices.ExpressionCfgData();
							currentEffectivity.listOfOrderedCriteriaUUID = new ArrayList();
							currentEffectivity.listOfOrderedImpactingCriteria = new ArrayList();
							currentEffectivity.listOfOrderedCriteriaDictionaries = new ArrayList();
							prevEffForInstances[i] = currentEffectivity;
						}
						//If null Allow the operation
						ConfigTrace.Trace("ConfigExpressionModeler", "Operation is allowed since Compiled Form is empty on Filterable");
					}
				}
			}
			
			// The constrain default is overwritten by every case below; add also maps to
			// constrain.
			IConfigExpressionOperationServices.CfgOperationType tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
			
			// For example, extend with Cfg_Baseline becomes EXTEND_BASELINE, any other extend type
			// becomes EXTEND, and cut becomes CUT.
			switch (iOperationType) {
				case Cfg_EXTEND:{
					if (iExtendType == IConfiguredOperationsServices.CfgExtendType.Cfg_Baseline) {
						tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND_BASELINE;
					}else {
						tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND;
					}
					break;
					}
				case Cfg_CUT:
					tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CUT;
					break;
				case Cfg_ADD:
					tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
					break;
			}


			IConfigExpressionServices.ExpressionCfgData[] tmpQualifiedUpdatedExpData = null;
			
			// The engine runs on all entries at once, including instances already marked with a
			// problem; their outputs are simply not applied below.
			if (null != localChangeRef) {
				tmpQualifiedUpdatedExpData = tmpExpressionOperationServices
						.performOperation(tmpOperationType, richContext, prevEffForInstances, localChangeRef, null);

			} else {
				tmpQualifiedUpdatedExpData = tmpExpressionOperationServices
						.performOperation(tmpOperationType, richContext, prevEffForInstances, localXMLExpression,
								new IConfigExpressionServices.CfgDomain[] { myDomainToUse }, null);
			}
			// Result index i lines up with input index i, as the engine output follows the order
			// of prevEffForInstances.
			for (int tmpNavIndex = 0; tmpNavIndex < tmpQualifiedUpdatedExpData.length; tmpNavIndex++) {
				
				String tmpInstancePID = inputListOfPhysicalID.get(tmpNavIndex);
				ConfigTrace.Trace("ConfigExpressionModeler",	"Processing the results for instance : " + tmpInstancePID);
				List tmpCurrentReqConfigRevisionList = (List) frozenConfigRevisionsPerInstance.get(tmpInstancePID);
				boolean tmpCurrentHasFrozenConfigRev = !tmpCurrentReqConfigRevisionList.isEmpty();
				
				// A result not valid in its current view on the domain asks for physical removal.
				// This happens only when no earlier problem was stored and the instance has no
				// frozen configuration revision.
				if (!analyzerService.isEffectivityValidOnDomain(myDomainToUse, tmpQualifiedUpdatedExpData[tmpNavIndex].exprCompiledForm, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT) && results[tmpNavIndex] == null && !tmpCurrentHasFrozenConfigRev) {
						ConfigTrace.Trace("ConfigExpressionModeler",	"The resulting expression is false and therefore the expression is invalid at all times.");
						results[tmpNavIndex] = new ConfigObjectNeedsPhysicalOperation("The resulting expression is false and therefore the expression is invalid at all times.");
				}
				
				// Only instances with engine output and an empty slot are updated, so a null slot
				// in the returned array means success.
				if (tmpQualifiedUpdatedExpData[tmpNavIndex] != null && results[tmpNavIndex] == null) {
					IConfigNavFilterable tmpNavFilterable = getFilterable(tmpInstancePID);
					ConfigNavFilterableImpl cfgNavFlt = null;
					ConfigFilterableCBPImpl cfgFltCbp = null;
					// A cast that fails leaves its variable null, so the wrapper is updated
					// through whichever of the two implementation types it has.
					try{
						cfgNavFlt = (ConfigNavFilterableImpl) tmpNavFilterable;
					}catch(Exception e){}
					try{
						cfgFltCbp = (ConfigFilterableCBPImpl) tmpNavFilterable;
					}catch(Exception e){
					}
					if(cfgNavFlt != null){
						// Binaries go in first, then the services, and then the context data,
						// which also records the operand on the wrapper.
						cfgNavFlt.updateBinaries(iContext, tmpQualifiedUpdatedExpData[tmpNavIndex], tmpRefWithContext, decoupling);
						cfgNavFlt.setServices(engineExprServices, tmpExpressionOperationServices, analyzerService);
						cfgNavFlt.updateExpressionContextData(iContext, richContext, iConfigOperand);
					}
					if(cfgFltCbp != null){
						cfgFltCbp.updateBinaries(iContext, tmpQualifiedUpdatedExpData[tmpNavIndex], tmpRefWithContext, decoupling);
						cfgFltCbp.setServices(engineExprServices, tmpExpressionOperationServices, analyzerService);
						
						cfgFltCbp.updateExpressionContextData(iContext, richContext, iConfigOperand);
					}
				}
		        	
			}

			// Purely diagnostic: it traces each resulting compiled form and changes no state.
			if (analyzerService == null) {
				ConfigTrace.Trace("ConfigExpressionModeler", "null engineAnalysisServices");
			} else {
				for (int i = 0; i < tmpQualifiedUpdatedExpData.length; i++) {
					if(tmpQualifiedUpdatedExpData[i] == null){
		        			ConfigTrace.Trace("ConfigExpressionModeler", "null binaries after performOp");
		        	}else{
						ConfigTrace.Trace("ConfigExpressionModeler", "compiled form : " + tmpQualifiedUpdatedExpData[i].exprCompiledForm);
					}
				}
			}
			
		} catch (CfgException e) {
			// CfgExceptions, such as those raised while reading changes, pass through unchanged;
			// everything else is wrapped below as UnknownError.
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
				
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler",e);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(e, EnumCfgException.UnknownError, "error occured during apply operation");
		}
		
        // Reached only if no exception escaped, and it writes every wrapper of both lists, not
        // just the updated ones.
        saveExpressions(iContext);
        
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		// Slots hold either null for updated, or a refusal, warning or removal request object.
		return results;
	}
	
	/**
	 * Returns statuses keyed by physical id instead of an array, and it considers only instances
	 * flagged for processing.
	 */
	@Override
	public Map<String, ICfgOperationImplementer.ConfiguredOperationResult> addOperationPCS(Context iContext, IConfigOperand iConfigOperand) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "addOperationPCS");
		Map<String, ICfgOperationImplementer.ConfiguredOperationResult> tmpRes = null;
		tmpRes = performOperationPCS(iContext, iConfigOperand, IFilterableExpression.CfgOperationType.Cfg_ADD, null);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return tmpRes;
	}

	@Override
	public Map<String, ICfgOperationImplementer.ConfiguredOperationResult> cutOperationPCS(Context iContext, IConfigOperand iConfigOperand) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "cutOperationPCS");
		Map<String, ICfgOperationImplementer.ConfiguredOperationResult> tmpRes = null;
		tmpRes = performOperationPCS(iContext, iConfigOperand, IFilterableExpression.CfgOperationType.Cfg_CUT, null);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return tmpRes;

	}

	@Override
	public Map<String, ICfgOperationImplementer.ConfiguredOperationResult> extendOperationPCS(Context iContext, IConfigOperand iConfigOperand, IConfiguredOperationsServices.CfgExtendType type) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "extendOperationPCS");
		Map<String, ICfgOperationImplementer.ConfiguredOperationResult> tmpRes = null;
		tmpRes = performOperationPCS(iContext, iConfigOperand, IFilterableExpression.CfgOperationType.Cfg_EXTEND, type);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return tmpRes;

	}

	/**
	 * Follows the same passes as performOperation, but the effectivities come straight from the
	 * stored IRPC and ER data instead of from the wrappers. Extend failures become NOT_AVAILABLE
	 * statuses rather than exceptions, so one instance cannot stop the batch. Each updated
	 * instance gets a CONFIGURED status, and only those results are saved, through a separate save
	 * helper.
	 */
	protected Map<String, ICfgOperationImplementer.ConfiguredOperationResult> performOperationPCS(Context iContext, IConfigOperand iConfigOperand, IFilterableExpression.CfgOperationType iOperationType, IConfiguredOperationsServices.CfgExtendType iExtendType) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "performOperationPCS");  
		try{
			if(!unitaryCfgNavFilterableComputed){
				fillListOfConfigNavFilterable(iContext);
			}
		}catch(Exception e) {}
		// Instances skipped by the flag map get no entry, so callers see only processed ids.
		Map<String, ICfgOperationImplementer.ConfiguredOperationResult> results = new HashMap<>(inputListOfPhysicalID.size());
		// The flag is considered set when the environment variable is absent
		boolean configuredOperationFalseAuthorized = false;
		 if (null == Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized")) {
			 ConfigTrace.Trace("ConfigExpressionModeler", "configuredOperationFalseAuthorized is true" );
			 configuredOperationFalseAuthorized = true;
		 }
		// Collects only successfully updated results per id; it is what gets saved at the end.
		Map<String, IConfigExpressionServices.ExpressionCfgData> uniqueResults = new HashMap<>();
		
		try {
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Operation type : " + iOperationType);
			IConfigExpressionServices.ChangeRefData localChangeRef = null;
			String localXMLExpression = null;
			
			String tmpReferencePID = (String) listOfInstancesPerReference.keySet().iterator().next(); // get the reference pid
			List tmpRefWithContext = listOfRefWithContext.get(tmpReferencePID);
			
			IConfigExpressionServices.ExpressionContext richContext = new IConfigExpressionServices.ExpressionContext();
			ConfigPartialDictionaryLoader tmpProvider = new ConfigPartialDictionaryLoader(true);
			
			Map changesToTransfer = new HashMap();
			ArrayList changesXMLToTransfer = new ArrayList();
			// Filled later from tmpTreesDataList; its positions follow changesOriginatedList, not
			// the input list.
			IConfigExpressionServices.ExpressionCfgData[]  tmpTreesData; 
			
			// These two lists grow together, with id i matching effectivity i, and that pairing is
			// what later maps engine output back to physical ids.
			ArrayList changesOriginatedList = new ArrayList();
			ArrayList tmpTreesDataList = new ArrayList();
			// The order here is the map's iteration order, which may differ from the input order,
			// so the input index cannot be used in the loops below.
			for (IConfigNavFilterable tmpNavFilterable : listOfConfigNavFilterable.values()){
				 
				 if (tmpNavFilterable == null) {
					 continue;
				 }
				 String tmpInstancePID = tmpNavFilterable.getId(); // get the id
				 ConfigTrace.Trace("ConfigExpressionModeler", "instancePID : " + tmpInstancePID );
				 // Instances not marked for processing, such as IRPC instances whose wrapper could
				 // not be built during the fill, are left out of every later step.
				 if(!listOfInstancesToProcess.get((String)tmpInstancePID)){
					 ConfigTrace.Trace("ConfigExpressionModeler", "The instance does not have to be processed");
					 continue;
				 }else{
					 ConfigTrace.Trace("ConfigExpressionModeler", "  this instance has to be processed" );
					 changesOriginatedList.add(tmpInstancePID);
				 }
				 
				IConfigExpressionServices.ExpressionCfgData tmpCurrentEffectivity = null;
				boolean tmpHasEffectivity = false;
				
				String tmpEffectivityPID = null;
				// An IRPC instance takes its effectivity from the stored effectivity object linked
				// to it, when there is one.
				if(listOfIRPCInstWithEffectivity != null){
					tmpEffectivityPID =  (String)listOfIRPCInstWithEffectivity.get((String)tmpInstancePID);
					ConfigTrace.Trace("ConfigExpressionModeler", "(IRPC) Effectivity PID = " + tmpEffectivityPID);
				}
				
				if(tmpEffectivityPID != null && !tmpEffectivityPID.isEmpty()){
					ConfigNavListOfEffectivityData tmpEffectivityData = listOfIRPCEffectivities.get(tmpEffectivityPID);
					if(tmpEffectivityData != null){
						ConfigTrace.Trace("ConfigExpressionModeler", "(IRPC) EffectivityData not null");
						tmpCurrentEffectivity = tmpEffectivityData.expressionData;
						tmpTreesDataList.add(tmpCurrentEffectivity);
						tmpHasEffectivity = true;
						
						// Changes found through alreadyFoundCA join the shared map so their XML
						// and references reach the context below.
						Map changesData = tmpEffectivityData.getConfigOperands(iContext, alreadyFoundCA);
						//Transfer the changes to the changes that must be generated in the future.
						if(!changesData.isEmpty()){
							
							for (Iterator changeIterator = changesData.keySet().iterator();changeIterator.hasNext();) {
								String currentKey = (String)changeIterator.next();
								IConfigOperand currentChange = (IConfigOperand)changesData.get(currentKey);
								changesToTransfer.put(currentKey, currentChange);
							}
						}
						
					}else{
						ConfigTrace.Trace("ConfigExpressionModeler", "(IRPC) EffectivityData is null");
					}
				}
				
				
				// An ER instance uses its own data, but only when its effectivity flag reads TRUE
				// in any case; otherwise it counts as having no effectivity.
				if(listOfERInstances  != null){
					ConfigNavListOfERInstanceData tmpInstanceData = listOfERInstances.get((String)tmpInstancePID);
					if(tmpInstanceData != null){
						ConfigTrace.Trace("ConfigExpressionModeler", "(ER) InstanceData not null, hasConfigEffectivity = " + tmpInstanceData.instanceHasConfigEffectivity);
						if(tmpInstanceData.instanceHasConfigEffectivity != null  && !tmpInstanceData.instanceHasConfigEffectivity.isEmpty() && tmpInstanceData.instanceHasConfigEffectivity.equalsIgnoreCase("TRUE")){
							ConfigTrace.Trace("ConfigExpressionModeler", "(ER) InstanceData has effectivity");
							tmpCurrentEffectivity = tmpInstanceData.generateExpressionCfgData(iContext);
							tmpTreesDataList.add(tmpCurrentEffectivity);
							tmpHasEffectivity = true;
							
							Map changesData = tmpInstanceData.retrieveChanges(iContext, alreadyFoundCA);
							if(changesData != null && !changesData.isEmpty()){
								
								for (Iterator changeIterator = changesData.keySet().iterator();changeIterator.hasNext();) {
									String currentKey = (String)changeIterator.next();
									IConfigOperand currentChange = (IConfigOperand)changesData.get(currentKey);
									changesToTransfer.put(currentKey, currentChange);
								}
							}
							
						}
					}
				}
				
						// An instance with no effectivity still gets an entry with empty criteria
						// lists, so the paired lists stay aligned.
						if(!tmpHasEffectivity){//set the empty effectivity
							ConfigTrace.Trace("ConfigExpressionModeler", "  this instance doesn't have an effectivity");
							tmpCurrentEffectivity = new IConfigExpressionServices.ExpressionCfgData();

							tmpCurrentEffectivity.listOfOrderedCriteriaUUID = new ArrayList();
							tmpCurrentEffectivity.listOfOrderedImpactingCriteria = new ArrayList();
							tmpCurrentEffectivity.listOfOrderedCriteriaDictionaries = new ArrayList();
							tmpTreesDataList.add(tmpCurrentEffectivity);
						}
				
			 }
			 // Same loading as in performOperation: each change with an expression adds XML and a
			 // change reference, and a non-change operand is skipped.
			 ConfigTrace.Trace("ConfigExpressionModeler", "nb changes : " + changesToTransfer.size());
			 
			 //	load the context
				for (Iterator changeIterator = changesToTransfer.values().iterator();changeIterator.hasNext();) {
					IConfigOperand currentChange = null;
					try {
						currentChange = (IConfigOperand)changeIterator.next();
						ApplicabilityExpression changeExpression = (ApplicabilityExpression) currentChange.getExpression(iContext);
						if (changeExpression != null) {
							changesXMLToTransfer.add(changeExpression.getExpressionWithoutPAndOIssues(iContext,EnumTypeExpr.TypeXML));
						} else {
							//changes without Expression are ignored
							continue;
						}
						
						ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change to add to listChangeRefs name : " + currentChange.getName(iContext) + "  physical ID : " + currentChange.getPhysicalid(iContext));
						
						IConfigExpressionServices.ChangeRefData tmpChangeRefData = changeExpression.generateChangeRefData(iContext);
						
						if (richContext.listChangeRefs==null) {
							richContext.listChangeRefs = new ArrayList();
						}
						richContext.listChangeRefs.add(tmpChangeRefData);
						
				} catch (ClassCastException e) {
					ConfigTrace.Trace("ConfigExpressionModeler","The operand is not a Change");
					continue;
				} catch (Exception e) {
					ConfigTrace.Trace("ConfigExpressionModeler",e);
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new CfgException(e, EnumCfgException.ErrorGetSetData , "Error when populating the change list");
				}
			}
			
			// Queried for the whole input list, while the lookups below use the ids from
			// changesOriginatedList.
			Map frozenConfigRevisionsPerInstance = ConfigurationRevisionFactory.getConfigurationRevisionFactory(iContext).getConfigurationRevisionServices(iContext).getListOfFrozenConfigRevisionForListOfInstances(iContext, inputListOfPhysicalID);
			
			IConfigExpressionOperationServices  tmpExpressionOperationServices = ConfigServicesToolbox.getExpressionOperationServices(iContext,XSDPath, decoupling);
			IConfigExpressionAnalysisServices analyzerService =  ConfigServicesToolbox.getExpressionAnalysisServices(XSDPath);
			
			// Converted once so the dictionary loader and both engine calls get the same array, in
			// the same order as changesOriginatedList.
			tmpTreesData = (IConfigExpressionServices.ExpressionCfgData [])tmpTreesDataList.toArray(new IConfigExpressionServices.ExpressionCfgData [] {});

			IConfigExpressionServices.CfgDomain myDomainToUse = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE;
			if(decoupling){
				ConfigTrace.Trace("ConfigExpressionModeler", "Decoupling activated and XML via Authoring Context, setting the domain to ConfigChange Evolution");
				myDomainToUse = IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION;
			}else{
				ConfigTrace.Trace("ConfigExpressionModeler", "Domain set to ConfigChange");
			}
			
				
			IMasterExpression tmpConfigExpr = iConfigOperand.getExpression(iContext);
			
			if (tmpConfigExpr instanceof ApplicabilityExpression) {
				//******************************************* If the objetc is a CHANGE ********************************************** */
				ConfigTrace.Trace("ConfigExpressionModeler", "Operand is a CHANGE");
				
				String tmpChangePID = iConfigOperand.getPhysicalid(iContext);
				changesToTransfer.put(tmpChangePID, iConfigOperand);
				localChangeRef = new IConfigExpressionServices.ChangeRefData();
				localChangeRef.name = iConfigOperand.getName(iContext);
				localChangeRef.UUID = tmpChangePID;
				localChangeRef.publicationStatus = IConfigExpressionServices.CfgChangeRefPublicationStatus.CFG_PUBSTATUS_UNPUBLISHED;
				localChangeRef.XMLExpression = tmpConfigExpr.getExpressionAndDescription(iContext, EnumTypeExpr.TypeXML, false);
				changesXMLToTransfer.add(localChangeRef.XMLExpression);
				if(null != iExtendType && IConfiguredOperationsServices.CfgExtendType.Cfg_Baseline == iExtendType){
					checkOperandXMLForBaseline(localChangeRef.XMLExpression);
				}
				
				if (richContext.listChangeRefs==null) {
					richContext.listChangeRefs = new ArrayList();
				}
				if(!richContext.listChangeRefs.contains(localChangeRef))
					richContext.listChangeRefs.add(localChangeRef);
					
			} else {
				ConfigTrace.Trace("ConfigExpressionModeler", "Operand is an EXPRESSION");
				//******************************************* If the objetc is an Expression ********************************************** */
				localXMLExpression = tmpConfigExpr.getExpression(iContext,  myDomainToUse, EnumTypeExpr.TypeXML);
				changesXMLToTransfer.add(localXMLExpression);
			}
			
			// Unlike performOperation, the existing effectivities passed here are the stored data
			// gathered above, not data read from the wrappers.
			tmpProvider.computePartialExpressionContextList(iContext, richContext, (String[])changesXMLToTransfer.toArray(new String[0]), tmpTreesData, tmpRefWithContext);

			ConfigTrace.Trace("ConfigExpressionModeler", "listChangeRefs : " + richContext.listChangeRefs);

			boolean myExtendFlag = iOperationType == IFilterableExpression.CfgOperationType.Cfg_EXTEND;
			
			IConfigExpressionServices.ExpressionCfgData tmpEmptyCfgData = new IConfigExpressionServices.ExpressionCfgData();
			String unofficialBinary1 = null;
			if (null != localChangeRef) {
				unofficialBinary1 = tmpExpressionOperationServices
						.performOperation(IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, richContext, new IConfigExpressionServices.ExpressionCfgData[] { tmpEmptyCfgData },
									localChangeRef, null)[0].exprCompiledForm;
			} else {
				unofficialBinary1 = tmpExpressionOperationServices
						.performOperation(IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN, richContext, new IConfigExpressionServices.ExpressionCfgData[] { tmpEmptyCfgData },
									localXMLExpression, new IConfigExpressionServices.CfgDomain[] { myDomainToUse }, null)[0].exprCompiledForm;
	
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "Binary 1 : " + unofficialBinary1);
			
			
			// Screening pass with the same rules as performOperation; each problem becomes a
			// NOT_AVAILABLE entry with its message, and nothing is thrown.
			for (int i = 0; i < tmpTreesData.length; i++) {
				
				String tmpInstancePID = (String)changesOriginatedList.get(i);
				ConfigTrace.Trace("ConfigExpressionModeler", "preparing call for instance : " + tmpInstancePID);
				if( tmpTreesData[i] != null ){
					if (tmpTreesData[i].exprCompiledForm.isEmpty()) {
						if(myExtendFlag){
							String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "CfgOperation.Error.EffectivityCannotBeExtended", "Extend operation is only applicable on effectivity with evolution expression.");
							// A recorded status blocks the update later, so this instance keeps
							// its effectivity while the others go ahead.
							results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE,	Optional.of(localMsg)));
							
							ConfigTrace.Trace("ConfigExpressionModeler", "Extend operation is not allowed since the instance doesn't have an effectivity");
						}else{
							//If empty allow the operation
							ConfigTrace.Trace("ConfigExpressionModeler", "Operation is allowed since Compiled Form is empty on Filterable");
						}
					}else{
						
						ConfigTrace.Trace("ConfigExpressionModeler", "Binary 2 : " + tmpTreesData[i].exprCompiledForm);
						
						if (myExtendFlag) {
							boolean isAdaptiveCase = false;
							try {
								isInstanceControlledByCA(iContext, tmpInstancePID);
								
							} catch (Exception e) {
								isAdaptiveCase = true;
							}
							
							// if no adaptive case and no evolution in binary 2
							if (!isAdaptiveCase && !tmpExpressionOperationServices.isEvolutionExprInBinary(tmpTreesData[i].exprCompiledForm, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
								// the effectivity cannot be extended because it's not an evolution expression.
								String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "CfgOperation.Error.EffectivityCannotBeExtended", "Extend operation is only applicable on effectivity with evolution expression.");
								// Stored rather than thrown; the evolution check is skipped when
								// isInstanceControlledByCA throws, as in the array version.
								results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE,	Optional.of(localMsg)));
							}
						}else{
							// Avoids to link an effectivity expression to an applicability expression that does not contain the effectivity.
							if (!analyzerService.isIntersect(tmpTreesData[i].exprCompiledForm, unofficialBinary1, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED)) {
								
								// The flag and change rules are the same as in performOperation. A
								// change operand with the flag on records nothing and proceeds.
								if (!configuredOperationFalseAuthorized) {
									String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
									results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE,	Optional.of(localMsg)));
									
									ConfigTrace.Trace("ConfigExpressionModeler", "ChangeApplicabilityAndEffectivitieDoNotIntersect");
								} else if (configuredOperationFalseAuthorized && null == localChangeRef) {
									String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
									results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE,	Optional.of(localMsg)));
									
									ConfigTrace.Trace("ConfigExpressionModeler", "ChangeApplicabilityAndEffectivitieDoNotIntersect");
								}
								 
								
							} else {
								
								boolean tmpIsEqual = false;
								// The same view choice as in performOperation: the operand's
								// projected view when the flag is off, and its current view when
								// it is on.
								if(configuredOperationFalseAuthorized==false){
									tmpIsEqual = analyzerService.isEqual(tmpTreesData[i].exprCompiledForm, unofficialBinary1, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_PROJECTED);
								}
								if(configuredOperationFalseAuthorized){
									tmpIsEqual = analyzerService.isEqual(tmpTreesData[i].exprCompiledForm, unofficialBinary1, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT);
								}
								if (tmpIsEqual) {
									ConfigTrace.Trace("ConfigExpressionModeler", "Now checking the validity of the current and projected views");
									if(null == localChangeRef) {
										ConfigTrace.Trace("ConfigExpressionModeler",	"The resulting expression is false and therefore the expression is invalid at all times.");
										List reqConfigRevisionList = (List) frozenConfigRevisionsPerInstance.get(tmpInstancePID);
										boolean hasFrozenConfigRev = !reqConfigRevisionList.isEmpty();
										ConfigTrace.Trace("ConfigExpressionModeler",	"The instance participates in at least one frozen config rev: " + hasFrozenConfigRev);
										if(hasFrozenConfigRev){
											//Not ask for physical deletion.
											ConfigTrace.Trace("ConfigExpressionModeler",	"The instance participates in at least one frozen ConfigRev. We do not ask for the physical deletion. We will proceed with this instance and set its effectivity to 'FALSE'");
										}else{
											// Here the removal request is recorded as
											// NOT_AVAILABLE, whereas the later validity check uses
											// NEED_PHYSICAL_OP.
											results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE , Optional.of("The resulting expression is false and therefore the expression is invalid at all times.")));
										}
									}else {
										ConfigTrace.Trace("ConfigExpressionModeler",	"The projected expression is false and therefore would be invalid if officialized.");
										if(iOperationType.equals(IFilterableExpression.CfgOperationType.Cfg_CUT)) {
											if (!configuredOperationFalseAuthorized) {
												String msg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieAreEqual", "Effectivity's Expression is equal to Applicability : we cannot apply this operation.");
												results.put(tmpInstancePID,
														new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE,
																Optional.of(msg)));
											}
										}
										// Where the array version stores a warning, this records
										// NOT_AVAILABLE with the same text, and the instance keeps
										// its effectivity.
										if(iOperationType.equals(IFilterableExpression.CfgOperationType.Cfg_ADD)) {
											results.put(tmpInstancePID,
													new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE, 
															Optional.of("The projected expression is false and therefore would be invalid if officialized.")));
										}
										
									}
								}
							}
						}
					}
				}else {
					// A null entry can come from stored effectivity data whose expression data is
					// null. Extend records NOT_AVAILABLE, while add and cut go on with the null
					// entry as it is.
					if(myExtendFlag){
						//If null exception for Extend
						String localMsg = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "CfgOperation.Error.EffectivityCannotBeExtended", "Extend operation is only applicable on effectivity with evolution expression.");
						results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NOT_AVAILABLE,	Optional.of(localMsg)));
						
						ConfigTrace.Trace("ConfigExpressionModeler", "Extend operation is not allowed since the instance doesn't have an effectivity");
					}else{
						//If null Allow the operation
						ConfigTrace.Trace("ConfigExpressionModeler", "Operation is allowed since Compiled Form is empty on Filterable");
						
					}
				}
			}
			
			// Same mapping as in performOperation: baseline or plain extend, cut, or constrain for
			// add.
			IConfigExpressionOperationServices.CfgOperationType tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
			
			switch (iOperationType) {
				case Cfg_EXTEND:{
					if (iExtendType == IConfiguredOperationsServices.CfgExtendType.Cfg_Baseline) {
						tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND_BASELINE;
					}else {
						tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_EXTEND;
					}
					break;
					}
				case Cfg_CUT:
					tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CUT;
					break;
				case Cfg_ADD:
					tmpOperationType = IConfigExpressionOperationServices.CfgOperationType.CFG_OPERATION_CONSTRAIN;
					break;
			}


			IConfigExpressionServices.ExpressionCfgData[] tmpQualifiedUpdatedExpData = null;
			
			// The engine receives every processed entry, including those that already have a
			// status; their outputs are discarded below.
			if (null != localChangeRef) {
				tmpQualifiedUpdatedExpData = tmpExpressionOperationServices
						.performOperation(tmpOperationType, richContext, tmpTreesData, localChangeRef, null);

			} else {
				tmpQualifiedUpdatedExpData = tmpExpressionOperationServices
						.performOperation(tmpOperationType, richContext, tmpTreesData, localXMLExpression,
								new IConfigExpressionServices.CfgDomain[] { myDomainToUse }, null);

			}
			// Output index i belongs to changesOriginatedList.get(i), which is how engine results
			// are matched to ids.
			for (int tmpNavIndex = 0; tmpNavIndex < tmpQualifiedUpdatedExpData.length; tmpNavIndex++) {
				
				String tmpInstancePID = (String)changesOriginatedList.get(tmpNavIndex);
				ConfigTrace.Trace("ConfigExpressionModeler", "Processing the results for instance : " + tmpInstancePID);
				List tmpCurrentReqConfigRevisionList = (List) frozenConfigRevisionsPerInstance.get(tmpInstancePID);
				boolean tmpCurrentHasFrozenConfigRev = !tmpCurrentReqConfigRevisionList.isEmpty();
				
				// Uses the same validity rule as the array version, but records NEED_PHYSICAL_OP
				// so the caller can tell a removal request apart from a refusal.
				if (!analyzerService.isEffectivityValidOnDomain(myDomainToUse, tmpQualifiedUpdatedExpData[tmpNavIndex].exprCompiledForm, IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT) && results.get(tmpInstancePID) == null && !tmpCurrentHasFrozenConfigRev) {
						ConfigTrace.Trace("ConfigExpressionModeler",	"The resulting expression is false and therefore the expression is invalid at all times.");
						results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP , Optional.of( "The resulting expression is false and therefore the expression is invalid at all times.")));
				}
				
				
				// Any status already recorded means no update; reaching this point with no entry
				// is the only way to become CONFIGURED.
				if (tmpQualifiedUpdatedExpData[tmpNavIndex] != null && results.get(tmpInstancePID) == null ) {
					IConfigNavFilterable tmpNavFilterable = getFilterable(tmpInstancePID);
					ConfigNavFilterableImpl cfgNavFlt = null;
					ConfigFilterableCBPImpl cfgFltCbp = null;
					try{
						cfgNavFlt = (ConfigNavFilterableImpl) tmpNavFilterable;
					}catch(Exception e){}
					try{
						cfgFltCbp = (ConfigFilterableCBPImpl) tmpNavFilterable;
					}catch(Exception e){ }
					if(cfgNavFlt != null){
						cfgNavFlt.updateBinaries(iContext, tmpQualifiedUpdatedExpData[tmpNavIndex], tmpRefWithContext, decoupling);
						cfgNavFlt.setServices(engineExprServices, tmpExpressionOperationServices, analyzerService);
						cfgNavFlt.updateExpressionContextData(iContext, richContext, iConfigOperand);
					}
					if(cfgFltCbp != null){
						cfgFltCbp.updateBinaries(iContext, tmpQualifiedUpdatedExpData[tmpNavIndex], tmpRefWithContext, decoupling);
						cfgFltCbp.setServices(engineExprServices, tmpExpressionOperationServices, analyzerService);
						cfgFltCbp.updateExpressionContextData(iContext, richContext, iConfigOperand);
					}
					// Only these ids reach the save below, unlike saveExpressions, which writes
					// every wrapper.
					uniqueResults.put(tmpInstancePID, tmpQualifiedUpdatedExpData[tmpNavIndex]);
					// Recorded last, so the status map ends up holding exactly one entry per
					// processed id that reached a decision.
					results.put(tmpInstancePID,new ICfgOperationImplementer.ConfiguredOperationResult(tmpInstancePID, ICfgOperationImplementer.ConfiguredOperationStatus.CONFIGURED)); 
				}
		        	
			}

			if (analyzerService == null) {
				ConfigTrace.Trace("ConfigExpressionModeler", "null engineAnalysisServices");
			} else {
				for (int i = 0; i < tmpQualifiedUpdatedExpData.length; i++) {
					if(tmpQualifiedUpdatedExpData[i] == null){
		        			ConfigTrace.Trace("ConfigExpressionModeler", "null binaries after performOp");

		        	}else{
		        		ConfigTrace.Trace("ConfigExpressionModeler", "compiled form : " + tmpQualifiedUpdatedExpData[i].exprCompiledForm);
					}
				}
			}
			
		} catch (CfgException e) {
        	// Unlike the array version, the CfgException is traced before it is rethrown
        	// unchanged.
        	ConfigTrace.Trace("ConfigExpressionModeler", e);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
				
		} catch (Exception e) {
			ConfigTrace.Trace("ConfigExpressionModeler",e);
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(e, EnumCfgException.UnknownError, "error occured during apply operation");
		}
		
        // The helper gets the instance, effectivity, ER and reference lists, plus false for its
        // last flag, and is then asked to save only the successful results.
        ConfigNavSaveListOfFilterables savedContext = new ConfigNavSaveListOfFilterables(iContext, listOfIRPCInstances, listOfIRPCInstWithEffectivity, listOfERInstances, listOfReferences, false);
		
		savedContext.saveExpressions(uniqueResults);
        
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return results;
	}
	
	/**
	 * Builds a wrapper for every input id: a ConfigNavFilterableImpl for IRPC instances, a
	 * ConfigFilterableCBPImpl for ER instances, and null for anything else. IRPC instances are
	 * looked up first, so an id present in both lists becomes an IRPC wrapper. The wrappers share
	 * the same engine services and decoupling settings.
	 */
	protected void fillListOfConfigNavFilterable(Context iContext) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "fillListOfConfigNavFilterable");  
		// Set before any work, so an exception halfway through leaves a partial map that is never
		// rebuilt; callers also swallow that exception.
		unitaryCfgNavFilterableComputed = true;

		int inputSize = inputListOfPhysicalID.size();
		ConfigTrace.Trace("ConfigExpressionModeler", "Number of instances to process : " + inputSize);
		// With an empty input list the map stays empty, and getFilterable then returns null for
		// any id.
		if (inputSize <= 0) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}
		
		for (int i = 0; i < inputSize; i++) {
				
			String currentPID = inputListOfPhysicalID.get(i);
			ConfigTrace.Trace("ConfigExpressionModeler", "Processing instance number " + (i+1) + " with physical id : " + currentPID);
			// A null id gets no map entry at all, which differs from non-filterable ids, which are
			// stored with a null value.
			if (currentPID == null){
				continue;
			}
			
			ConfigNavListOfInstanceData tmpIRPCInstanceData = null;
			ConfigNavListOfERInstanceData tmpERInstanceData = null;
			// The IRPC list may be null, and then every instance is looked up as ER.
			if(listOfIRPCInstances != null){
				 tmpIRPCInstanceData= listOfIRPCInstances.get(currentPID);
			} 
			if(tmpIRPCInstanceData != null){
				// it's an IRPC instance
				ConfigTrace.Trace("ConfigExpressionModeler", "IRPC instance");
				
				// The reference entity decides below whether a wrapper can be built at all.
				IConfiguredEntity tmpContext = getIRPCReference(iContext, tmpIRPCInstanceData);
				String tmpReferencePID = tmpIRPCInstanceData.referencePID;
				
				List refWithContext = listOfRefWithContext.get(tmpReferencePID);
				// A missing context list becomes an empty list, so the wrapper always gets a
				// non-null list.
				if(refWithContext == null){
					refWithContext = new ArrayList();
				}
				// The effectivity link may be absent or empty; the wrapper is then built with a
				// null operand map and null expression data.
				String tmpEffPID = listOfIRPCInstWithEffectivity.get(currentPID);
				Map configOperandMap = null;
				IConfigExpressionServices.ExpressionCfgData expData=null;
				if(tmpEffPID != null && !tmpEffPID.isEmpty()){
					ConfigNavListOfEffectivityData tmpIRPCEffectivity = listOfIRPCEffectivities.get(tmpEffPID);
					if(tmpIRPCEffectivity != null){
						configOperandMap = tmpIRPCEffectivity.getConfigOperands(iContext, alreadyFoundCA);
						
						// The instance's own compiled form is passed in when generating the
						// expression data from the linked effectivity.
						expData = tmpIRPCEffectivity.generateExpressionCfgData(iContext, tmpIRPCInstanceData.instanceCompiledForm);
					}
				}
				
				// The instance's physical id is used as the relationship id for the host
				// relationship.
				Relationship tmpHostRel = new Relationship(currentPID);
				
				ConfigNavFilterableImpl filterable = null;
				// Without a reference entity no wrapper is created, and a null is stored for this
				// id.
				if(tmpContext != null){
					filterable = new ConfigNavFilterableImpl(iContext, tmpHostRel, currentPID,tmpIRPCInstanceData.instanceID ,tmpIRPCInstanceData.instanceType,tmpIRPCInstanceData.instanceExternalID,
							tmpIRPCInstanceData.referenceID,tmpIRPCInstanceData.instanceHasConfigStaticMapping,tmpContext, tmpEffPID,refWithContext, configOperandMap, expData, decoupling, XSDPath);
				}
				// A null is stored as well, so later lookups see the id as known but not
				// filterable.
				listOfConfigNavFilterable.put(currentPID, filterable);
				
				
				if(filterable != null){
					filterable.setServices(engineExprServices,  engineOpServices, engineAnalysisServices);
				}else{
					// Marking the id false keeps performOperationPCS from including it later.
					listOfInstancesToProcess.put(currentPID, false);
				}
			}else{
				// it's not an IRPC instance, first check if it's an ER instance
				if(listOfERInstances != null){
					// The ER list may also be null, and then the instance falls through to the
					// non-filterable branch.
					tmpERInstanceData = listOfERInstances.get(currentPID);
				}
				if(tmpERInstanceData  != null){
					ConfigTrace.Trace("ConfigExpressionModeler", "ER instance");
					
					// Unlike the IRPC branch, a null ER reference does not stop the wrapper from
					// being built.
					IConfiguredEntity tmpERContext = getERReference(iContext, tmpERInstanceData);
					Relationship tmpHostRel = new Relationship(currentPID);
					
					IConfigExpressionServices.ExpressionCfgData expData = null;
					expData = tmpERInstanceData.generateExpressionCfgData(iContext);
					
					Map configOperandMap = null;
					configOperandMap = tmpERInstanceData.retrieveChanges(iContext, alreadyFoundCA);
					
					//Create the Filterable
					ConfigFilterableCBPImpl filterable = new ConfigFilterableCBPImpl(iContext, tmpHostRel, currentPID,tmpERInstanceData.instanceID ,tmpERInstanceData.instanceType,tmpERInstanceData.instanceHasConfigEffectivity, tmpERInstanceData.instanceExternalID,
							tmpERInstanceData.instanceEffectivityTypes,tmpERInstanceData.instanceEffectivityExpression,tmpERInstanceData.instanceEffectivityIndexes,expData,tmpERInstanceData.instanceConfigContexts, configOperandMap, tmpERInstanceData.referenceID,tmpERContext, decoupling, XSDPath);
					
					// The ER wrapper also gets the effectivity types, expression, indexes, config
					// contexts and changes read from the stored data.
					listOfConfigNavFilterable.put(currentPID, filterable);
					
					if(filterable != null){
						filterable.setServices(engineExprServices,  engineOpServices, engineAnalysisServices);
					}
					
				}else{
					ConfigTrace.Trace("ConfigExpressionModeler", "Non filterable instance or forbidden to read instance");
					// A null value here makes getFilterable return null, and the performOperation
					// loops skip the id or mark it as having no effectivity data.
					listOfConfigNavFilterable.put(currentPID, null);
				}
			}
			
		}	
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}	
	
	/**
	 * Accepts XML for a baseline extend only if, after all whitespace is removed, it has exactly
	 * one ProductState type, exactly one Single element and none of the listed combining tags.
	 * Both quote styles are accepted for the type attribute.
	 */
	protected void checkOperandXMLForBaseline(String iXMLText) throws ConfigInvalidOperationException{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkOperandXMLForBaseline");  
		// Removing whitespace lets the attribute and tag searches match regardless of formatting;
		// for example, a Single tag with a Type attribute becomes one run of characters.
		String tmpWhiteSpaceLessXMLString = iXMLText.replaceAll("\\s", "");
		String productStateSearchStringWithSingle = "Type=\"ProductState\"";
		int tmpProductStateFoundIndex = tmpWhiteSpaceLessXMLString.indexOf(productStateSearchStringWithSingle);
		if(tmpProductStateFoundIndex < 0){
			tmpProductStateFoundIndex = tmpWhiteSpaceLessXMLString.indexOf("Type='ProductState'");
		}
		String singleSearchString = "<Single";
		int tmpSingleIndex = tmpWhiteSpaceLessXMLString.indexOf(singleSearchString);
		// Index 0 also fails, so both the type and the Single tag must come after some earlier
		// text. For example, in <Root><SingleType="ProductState"/></Root> the tag is at 6 and the
		// type at 12. Then 12+18 = 30 is the closing quote, past the first ProductState. Likewise
		// 6+10 = 16 starts after the first Single, so only a second occurrence of either one fails
		// the next check.
		if(tmpProductStateFoundIndex <= 0 || tmpSingleIndex <=0){
			//Not valid Does not have the Product State with Single
			ConfigTrace.Trace("ConfigExpressionModeler", "The XML is not valid because no single Product State was found.");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigInvalidOperationException("The XML to use for Extend Baseline does not have a Model Version with a single selection.");
		}else{
			//Does not have only one Product State
			if(tmpWhiteSpaceLessXMLString.substring(tmpProductStateFoundIndex + 18).contains("ProductState") || tmpWhiteSpaceLessXMLString.substring(tmpSingleIndex + 10).contains(singleSearchString)){
				// Any further ProductState text, even in another attribute, or a second Single
				// tag, makes the XML hold more than one model version.
				ConfigTrace.Trace("ConfigExpressionModeler", "The XML is not valid because more than one single Product State was found.");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new ConfigInvalidOperationException("The XML to use for extend have more than one Model Version.");
			}else if(tmpWhiteSpaceLessXMLString.contains("<MultiContextView") || tmpWhiteSpaceLessXMLString.contains("<AND>") || tmpWhiteSpaceLessXMLString.contains("<OR>") || tmpWhiteSpaceLessXMLString.contains("<NOT>") || tmpWhiteSpaceLessXMLString.contains("<Tree>")){
				//Does have more than one
				ConfigTrace.Trace("ConfigExpressionModeler", "The XML is not valid because it contains more than one criteria");
				// Each of these tags signals a compound expression, which a baseline extend does
				// not accept.
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new ConfigInvalidOperationException("The XML to use for extend has unexpected criteria.");
			}
		}
		// Returning normally is the only signal of success; every failure throws
		// ConfigInvalidOperationException.
		ConfigTrace.Trace("ConfigExpressionModeler", "The XML is valid for Baseline Operations.");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	
	/**
	 * The lookup uses the context saved at construction for the one-time fill and ignores any fill
	 * failure.
	 */
	@Override
	public IConfigNavFilterable getFilterable(String iPhysicalID) {
		try{
			if(!unitaryCfgNavFilterableComputed){
				fillListOfConfigNavFilterable(internalContext);
			}
		}catch(Exception e) {}  
		// Returns null both for unknown ids and for ids stored as non-filterable.
		IConfigNavFilterable nav = listOfConfigNavFilterable.get(iPhysicalID); 
		return nav;
	}
	
	/**
	 * Save the expression on all IRPC and ER instances
	 * 
	 * @param iContext
	 */
	protected void saveExpressions(Context iContext) throws Exception
	{
		// Writes every wrapper in both lists, whether or not the last operation changed it, and
		// passes null as the second argument of each save.
		ConfigTrace.TraceIn("ConfigExpressionModeler","saveExpressions");
	    ConfigTrace.Trace("ConfigExpressionModeler","Save the expressions of the instances");

	    // IRPC wrappers are saved first and ER wrappers second; a failure in the first group means
	    // the second is never saved.
	    if (listOfIRPCInstances != null)
	    {
			try    
			{
				for (Iterator i = listOfIRPCInstances.keySet().iterator();i.hasNext();) {
					String currentKey = (String)i.next();
					
					// Missing wrappers are skipped. Each wrapper is cast to
					// ConfigNavFilterableImpl, and a cast failure is caught below like any other
					// failure.
					ConfigNavFilterableImpl tmpFilterableCbpImpl = (ConfigNavFilterableImpl)this.getFilterable(currentKey);
					if(tmpFilterableCbpImpl != null){
						ConfigTrace.Trace("ConfigExpressionModeler", "Saving the expression on IRPC instance : " + currentKey );
						tmpFilterableCbpImpl.saveExpression(iContext,null);
					}
				}
			}   
			catch (Exception e)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				// The original exception is only traced; callers receive a generic exception with
				// this message.
				throw new Exception ("Error while saving the effectivity on an instance");
			}    
	    }
	    
	    if (listOfERInstances != null)
	    {
			try    
			{
				for (Iterator i = listOfERInstances.keySet().iterator();i.hasNext();) {
					String currentKey = (String)i.next();
					
					// ER wrappers are cast to ConfigFilterableCBPImpl, following the type chosen
					// for ER instances during the fill.
					ConfigFilterableCBPImpl tmpFilterableCbpImpl = (ConfigFilterableCBPImpl)this.getFilterable(currentKey);
					if(tmpFilterableCbpImpl != null){
						ConfigTrace.Trace("ConfigExpressionModeler", "Saving the expression on ER instance : " + currentKey );
						tmpFilterableCbpImpl.saveExpression(iContext,null);
					}
				}
			}   
			catch (Exception e)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				// The same generic exception as for IRPC instances, so callers cannot tell from it
				// which group failed.
				throw new Exception ("Error while saving the effectivity on an instance");
			} 
	    }

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
}
