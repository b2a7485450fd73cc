package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.baseentity.impl.HolderRelationShipExpression;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntitiesFactoryImpl;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ConfigEffectivityMasterExpressionImpl;
import com.lanvebex.plm.config.expression.impl.DataBundleForEvolAnalysis;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression.CfgOperation;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression.CfgOperationType;
import com.lanvebex.plm.config.expression.services.ConfigNavFilterableServices;
import com.lanvebex.plm.config.expression.services.immutability.EvolutionEffectivityImmutabilityAnalyzer;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.plm.configrevision.itf.IConfigurationRevisionServices;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionOperationServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager.ConfigFlagEnum;
import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants.Criteria;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.calnera.apps.effectivity.ConfiguredOperationsTools;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Relationship;

/** Splitting the abstract class with the actual implementation class */
@SuppressWarnings("java:S6541")
public abstract class ConfigNavFilterableBase extends HolderRelationShipExpression
implements IConfigNavFilterable, IConfigPrivateNavFilterable{

	/**
	 * Null when the instance has no effectivity; callers test this before casting to the private
	 * expression types.
	 */
	protected IFilterableExpression	_expression							= null;
	
	protected String				PLMExternalID						= null;

	protected String				setType								= null;

	protected String				relationID							= null;
	
	protected String				_XSDPath							= null;

	protected String				referenceID							= null;

	/**
	 * Holds "TRUE"/"FALSE" or the raw V_hasConfigStaticMapping value, depending on the
	 * static-mapping flag.
	 */
	protected String				hasStaticMapping					= null;

	/**
	 * Stays null when the object is built with the XSD-path constructor.
	 */
	protected IConfiguredEntity	    parentReference						= null;

	/**
	 * Constructor reading the relation data and the parent reference
	 */
	public ConfigNavFilterableBase(Context iContext, String iAsID, Relationship iRLS) throws Exception {
		super(iContext, iRLS);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavFilterableBase");
		ConfigTrace.StackTrace("ConfigExpressionModeler", 15);
		
		// Must run first: it opens the relation if needed and fills PLMExternalID,
		// hasStaticMapping and relationID.
		readRelation(iContext);
		_XSDPath = ConfigExpressionXMLServices.getXSDPath(iContext);
		
		// An id ending in ":BSF" or containing a dot is not used as the physical id; the physical
		// id is read from the relation instead.
		if (iAsID.endsWith(":BSF") || iAsID.indexOf(".") != -1){ // verification supplementaire du PID
			relationshipPID = getPhysicalId(iContext);	
		}
		else {
			relationshipPID = iAsID;
		}

		// add data on parent referential context
		referenceID = iRLS.getFrom().getObjectId();
		ConfigTrace.Trace("ConfigExpressionModeler", "referenceID : " + referenceID);

		ConfiguredEntitiesFactoryImpl lFactory = new ConfiguredEntitiesFactoryImpl();
		parentReference = lFactory.CreateConfiguredEntity(iContext, referenceID);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Constructor with a given XSD path
	 */
	public ConfigNavFilterableBase(Context iContext, Relationship iRLS,String xsdPath) throws Exception {
		// This constructor does not read the relation, so PLMExternalID, relationID, referenceID,
		// hasStaticMapping and parentReference stay null.
		super(iContext, iRLS);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavFilterableBase");						
		_XSDPath = xsdPath;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	public void setServices(IConfigExpressionServices iServices, IConfigExpressionOperationServices iOperationServices,IConfigExpressionAnalysisServices iAnalysisServices) {
		// Does nothing while there is no expression; otherwise _expression must be a
		// ConfigEffectivityMasterExpressionImpl or the cast fails.
		if (_expression != null){
			((ConfigEffectivityMasterExpressionImpl) _expression).setServices(iServices, iOperationServices, iAnalysisServices);
		}				
	}

	/**
	 * Set the relation ID and getting "BEGIN LINK HAS ConfigStaticMapping" value
	 */
	private void readRelation(Context iContext) throws Exception {		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "readRelation");
		openBuRelIfNotAlreadyOpen(iContext);
		final String keyPLMExternalID = new String("PLMInstance.PLM_ExternalID");
		PLMExternalID = mRelationShip.getAttributeValues(iContext, keyPLMExternalID, true).getValue();		
		ConfigTrace.Trace("ConfigExpressionModeler", "PLMExternalID    : "	+ PLMExternalID);	
		
		// With the flag on, the value is always "TRUE" or "FALSE" from the ConfigStaticMapping
		// interface; otherwise it is the attribute value as stored.
		if (ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_STATIC_MAPPING_PATH).isParameterEnabled(iContext)) {		
			ConfigTrace.Trace("ConfigExpressionModeler", "Using the new Static Mapping code...");
			if (mRelationShip.getBusinessInterfaces(iContext).find("ConfigStaticMapping") != null){				
				hasStaticMapping = "TRUE";				
			}
			else{				
				hasStaticMapping = "FALSE";				
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "hasStaticMapping : " + hasStaticMapping);
		}
		else{
			final String keyhasStaticMapping = new String("PLMInstance.V_hasConfigStaticMapping");
			hasStaticMapping = mRelationShip.getAttributeValues(iContext, keyhasStaticMapping, true).getValue();
			ConfigTrace.Trace("ConfigExpressionModeler", "hasStaticMapping : " + hasStaticMapping);
		}
		relationID = getName(iContext);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * Get culture effectivity (return null if not defined for that instance)
	 */
	@Override
	public IFilterableExpression getEffectivity(Context iContext) {
		if (_expression != null) {
			return _expression;
		}
		else {
			return null;
		}
	}

	/**
	 * Get information for trace only
	 */
	public String getDisplayIdentifier() {
		String lString = null;
		// A set setType overrides the relation type name in this trace string.
		if (setType != null)
			lString = "[current instance : (type)" + setType + ",(name)" + PLMExternalID + ",(physid)" + relationshipPID + ",(id)" + relationID + "]";
		else
			lString = "[current instance : (type)" + mRelationShip.getTypeName() + ",(name)" + PLMExternalID + ",(physid)" + relationshipPID + ",(id)" + relationID + "]";
		return lString;
	}


	/** Get reference Context associated to instance (return null if not defined for that instance)
	 * @param  iContext  unused
	 */
	@Override
	public IConfiguredEntity getParentReference(Context iContext) {
		return parentReference;
	}

	/**
	 * Returns one operand list per extend, never null; it is empty when there is no expression or
	 * no operation stack.
	 */
	@Override
	public List<List<IConfigOperand>> getOperationStack(Context ctx) throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getOperationStack");
		// we return a list of list of operations
		List<CfgOperation> lOpList; // one list for each extend
		List<List<CfgOperation>> lOpStackList = null; // the stack of operations [i][j] : i => list of operations (that will become the list of extends), j => operation N+j in list i
		List<List<IConfigOperand>> lOpStack = new ArrayList<List<IConfigOperand>>();

		if (null != this._expression) // null if no effectivity on this instance
		{
			lOpStackList = ((IConfigPrivateExpression)this._expression).getOperationsStack(ctx); // expression is a masterExpressionImpl 
			if (lOpStackList != null){
				int nbLists = lOpStackList.size();
				ConfigTrace.Trace("ConfigExpressionModeler", "nb of lists (eq to the number of extends) : " + nbLists);
				for (int i=0; i<nbLists; i++){
					lOpList = lOpStackList.get(i);
					ConfigTrace.Trace("ConfigExpressionModeler", "  nb op in list[" + i + "] : " + lOpList.size());
					List<IConfigOperand> lLocalOpStack = new ArrayList<IConfigOperand>();

					// Only operands are kept here; getOperationStatus returns the matching
					// Add/Remove flags at the same indices.
					for (CfgOperation op : lOpList) {
						ConfigTrace.Trace("ConfigExpressionModeler", "    operation type : " + op.operationType);
						lLocalOpStack.add(op.operand);
					}
					lOpStack.add(lLocalOpStack);
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return lOpStack;
	}

	/**
	 * Same shape as getOperationStack, e.g. an extend [ADD a, REMOVE b] gives [true, false].
	 */
	@Override
	public List<List<Boolean>> getOperationStatus(Context ctx) throws Exception{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getOperationStatus");
		// we return a list of list of operations
		List<CfgOperation> lOpList; // one list for each extend
		List<List<CfgOperation>> lOpStackList = null; // the stack of operations [i][j] : i => list of operations (that will become the list of extends), j => operation N+j in list i
		List<List<Boolean>> lOpStatusStack = new ArrayList<List<Boolean>>();

		if (null != this._expression) // null if no effectivity on this instance
		{
			lOpStackList = ((IConfigPrivateExpression)this._expression).getOperationsStack(ctx); // expression is a masterExpressionImpl 
			if (lOpStackList != null){
				int nbLists = lOpStackList.size();
				ConfigTrace.Trace("ConfigExpressionModeler", "nb of lists (eq to the number of extends) : " + nbLists);
				for (int i=0; i<nbLists; i++){
					lOpList = lOpStackList.get(i);
					ConfigTrace.Trace("ConfigExpressionModeler", "  nb op in list[" + i + "] : " + lOpList.size());
					List<Boolean> lLocalOpStatusStack = new ArrayList<Boolean>();

					for (CfgOperation op : lOpList) {
						// true => Add, false => Remove
						lLocalOpStatusStack.add(op.operationType.equals(CfgOperationType.Cfg_ADD));
						if (op.operationType.equals(CfgOperationType.Cfg_ADD)){
							ConfigTrace.Trace("ConfigExpressionModeler", "    operation status : TRUE");
						}
						else{
							ConfigTrace.Trace("ConfigExpressionModeler", "    operation status : FALSE");
						}
					}
					lOpStatusStack.add(lLocalOpStatusStack);
				}
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return lOpStatusStack;
	}

	/**
	 * Common implementation for all the variations of unset (not event "unset all" or "xxx" must be implemented here)
	 * Evol/Variant decoupling
	 */
	protected boolean unsetDomains(Context iContext, CfgDomain[] iDomain, IConfigPrivateExpression iPrivateExpr) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetDomains");

		boolean lUnsetOK = false;

		try {
			// delete the current expression from the relation binary
			lUnsetOK = iPrivateExpr.unsetDomains(iContext, iDomain); 
		}
		catch (Exception e) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");	
			throw e;
		}

		// The expression is saved only when the unset reported success; on failure the binary is
		// left as it was.
		if (lUnsetOK) {
			// unset has been successfully done, let's save the new expression in the binary 
			this.saveExpression(iContext, null);
			
			// The mere presence of this environment variable, whatever its value, turns off the
			// ConfigurationRevision update.
			boolean libIsCfgRevEnabled = (null == System.getenv("CFG_deactivateCfgRevEffComputation"));
			if (libIsCfgRevEnabled){ // update the ConfigurationRevision effectivities of this instance, if any
				ConfigTrace.Trace("ConfigExpressionModeler", "Now update the ConfigurationRevision effectivities of this instance, if any");
				IConfigurationRevisionServices lConfigurationRevisionServices = ConfigurationRevisionFactory.getConfigurationRevisionFactory(iContext).getConfigurationRevisionServices(iContext);
				HashMap<String, ExpressionCfgData> lMapOfBinariesInput = new HashMap<String, ExpressionCfgData>();
				// Binaries are read after the unset and save, so the map carries the new
				// expression keyed by this instance's physical id.
				lMapOfBinariesInput.put(this.relationshipPID, iPrivateExpr.getBinaries(iContext));
				lConfigurationRevisionServices.updateCfgRevEffAfterEffectivityModification(iContext, lMapOfBinariesInput, iPrivateExpr.getPartialExpressionContext(iContext));
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");		

		return lUnsetOK;

	}

	/**
	 * Unset of a domain, varaint, variant etc
	 * INPUT :
	 *      iContext : the context
	 * 			 iDomains : the domains to unset from the effectivity of the instance (only a single domains is accepted now)
	 * RETURN :
	 * 			 boolean : the result of the call
	 */
	public boolean unsetExpressions(Context iContext, CfgDomain[] iDomains) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetExpressions");

		boolean lUnsetOK = true;

		try {
			// Check the input domains - if more than one returns an exception
			ConfigNavFilterableServices.checkList(iDomains);


			List<CfgDomain> lListOfDomains = new ArrayList<CfgDomain>();
			for (CfgDomain currentDomainToUnset : iDomains) {
				lListOfDomains.add(currentDomainToUnset);
			}


			// If both Evolution and Variant are requested, only the Evolution license is checked.
			if (lListOfDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)){
				ConfigLicenseService.checkCfgLicenseGranted(iContext, CommandName.UNSET_EVOLUTION);	
			}
			else if (lListOfDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)){
				ConfigLicenseService.checkCfgLicenseGranted(iContext, CommandName.UNSET_VARIANT);
			}			

			Map<String, Map<String, String>> outputMap = unsetExpressions(iContext, lListOfDomains);

			// traitement du map de retour
			Iterator<Entry<String, Map<String, String>>> iterator3 = outputMap.entrySet().iterator();
			while (iterator3.hasNext()) {
				Entry<String, Map<String, String>> entry = iterator3.next();
				String lDomain = entry.getKey();
				Map<String, String> subMap = entry.getValue();
				String lStatus = subMap.get("status");
				// Both Warning and Error entries reach the message checks; a Warning for a domain
				// without effectivity matches no branch and leaves the result true.
				if (!lStatus.equals("Success")){
					String lMessage = subMap.get("message");
					if (lMessage.contains("input domain is forbidden")){
						throw new CfgException(EnumCfgException.ErrorNotUsingCorrectDomain, lMessage);	
					}
					else if (lMessage.contains("instance is controlled by a Change")){
						throw new CfgException(EnumCfgException.ErrorOperationNotAllowed, lMessage);	
					}
					else if (lMessage.contains("instance doesn't have an effectivity, unset is useless")){
						ConfigTrace.Trace("ConfigExpressionModeler", lMessage);
					}
					else if (lMessage.contains("we would remove frozen criteria from the evolution part")){
						throw new CfgException(EnumCfgException.ErrorFrozenEvolutionImpacted, lMessage);	
					}
					else if (lMessage.contains("unset effectivivty operation is unsuccessful")){
						// This is the only path that returns false; the List overload reports a
						// failed unsetDomains as Warning with this message.
						lUnsetOK = false;		
						break; // we need to break because we only manage one domain
					}
				}
			}


		}
		catch (Exception e){
			ConfigTrace.Trace("ConfigExpressionModeler", "ERROR : " + e.getMessage());
			ConfigTrace.Trace("ConfigExpressionModeler", e); 
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return lUnsetOK;

	}


	/**
	 * 2eme version de unset pour le nouveau path (le path via une seule transaction)
	 * TODO : big refactoring de unsetExpressions et de cette methode
	 */
	@SuppressWarnings("java:S3776")
	@Override
	public Map<String, Map<String, String>> unsetExpressions(Context iContext, List<CfgDomain> listOfDomains) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "unsetExpressions");
		Map<String, Map<String, String>> outputMap = new HashMap<String, Map<String, String>>();

		try {

			// Null or empty input is refused with a plain Exception before any license check.
			if (null == listOfDomains || listOfDomains.isEmpty()) {
				String lErrorMess = "Input list is null or empty....!";
				throw new Exception(lErrorMess);
			}

			if (listOfDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)){
				ConfigLicenseService.checkCfgLicenseGranted(iContext, CommandName.UNSET_EVOLUTION);	
			}
			else if (listOfDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT)){
				ConfigLicenseService.checkCfgLicenseGranted(iContext, CommandName.UNSET_VARIANT);
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "Domains : ");
			for (CfgDomain currentDomain : listOfDomains){
				ConfigTrace.Trace("ConfigExpressionModeler", "    " + currentDomain.toString());
			}

			if (hasEffectivity(iContext)){

				// The decoupling is activated ?

				boolean IsDecouplingIsAvailable = false;

				// A failure while reading the decoupling parameter is traced and treated as
				// decoupling off.
				try {
					IsDecouplingIsAvailable = ConfigServicesToolbox.getDecouplingParam().isDecouplingActivated(iContext);
				} catch (Exception e) {
					ConfigTrace.Trace("ConfigExpressionModeler", e);
				}

				// Analyze the effectivity : are there valuated Evolution and/or Variant domain ?

				CfgDomain[] valuatedDomain = _expression.getValuatedDomainsFromBinary(iContext);
				Set <CfgDomain> valuatedDomains = new HashSet <CfgDomain>();
				valuatedDomains.addAll(Arrays.asList(valuatedDomain));

				// Evolution or Variant ?

				boolean bEvolutionOrVariant = false;
				// True only when decoupling is on and the binary carries an Evolution or Variant
				// domain.
				if (IsDecouplingIsAvailable && ( valuatedDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION) || valuatedDomains.contains(CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT) )){
					bEvolutionOrVariant = true;
				}

				// Rejected domains are removed from this copy so that the loop over listOfDomains
				// is not disturbed.
				List<CfgDomain> remainingDomains = new ArrayList<CfgDomain>(listOfDomains);

				// Check if the input domain is valid, depending on the fact that the decoupling is activated
				for (CfgDomain currentDomain : listOfDomains) {

					Map<String, String> resultMap = new HashMap<String, String>();

					if(IsDecouplingIsAvailable) // Decoupling is available
					{

						if (bEvolutionOrVariant) // There an Evolution and/or Variant domain in the current effectivity
						{	
							// The input domain is Change
							if (currentDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE){

								ConfigTrace.Trace("ConfigExpressionModeler", "Error, input domain is forbidden when decoupling is activated and the effectivity is decoupled or decouplable");
								resultMap.put("status", "Error");
								resultMap.put("message", "The input domain is forbidden when decoupling is activated and the effectivity is decoupled or decouplable");
								outputMap.put(currentDomain.toString(), resultMap);
								remainingDomains.remove(currentDomain); // no need to add the Warning part

								continue; // OK for the other domains
							}

							// the instance is controlled by a Change ?

							ConfigTrace.Trace("ConfigExpressionModeler", "is the instance controlled by a Change?");			

							List<List<IConfigOperand>> lOperation = this.getOperationStack(iContext);

							// Only a stack with exactly one extend is checked; with zero or
							// several extends the instance is not treated as controlled by a
							// Change at this point.
							if (lOperation.size() == 1) // the extend stack is dimension 1
							{
								// Then extend having Change as content => the 1st index has the Change
								List<IConfigOperand> lLocalOpStack = lOperation.get(0);

								if (lLocalOpStack.size() > 0)
								{

									// The last operand of the single extend is taken as the
									// controlling Change, and its physical id is compared with the
									// Work Under Change below.
									IConfigOperand change = lLocalOpStack.get(lLocalOpStack.size() - 1);

									String changePID = change.getPhysicalid(iContext);

									Optional<String> workUnderChange = new ConfiguredOperationsTools().getChangeActionPIDFromWorkUnder(iContext);

									// The unset goes ahead only when the Work Under Change has the
									// same physical id as that operand; with no Work Under set,
									// the empty fallback is compared instead and the domain is
									// rejected.
									if(!workUnderChange.orElse("").equals(changePID)) // The Change that controls the instance is different from the one set in Work Under
									{
										ConfigTrace.Trace("ConfigExpressionModeler", "Error, the instance is controlled by a Change"); 

										if(workUnderChange.isPresent())
											ConfigTrace.Trace("ConfigExpressionModeler", "\tand this Change is not the one defined in the Work Under"); 
										resultMap.put("status", "Error");
										resultMap.put("message", "The input instance is controlled by a Change");
										outputMap.put(currentDomain.toString(), resultMap);
										remainingDomains.remove(currentDomain); // no need to add the Warning part

										continue; //OK for the other domains	
									}
									else // The Change that controls the instance is the same as the one set in Work Under
									{
										ConfigTrace.Trace("ConfigExpressionModeler", "The Change controlling the instance is the same as the one defined in the Work Under, we can proceed"); 
									}

								}

							}

						}
						else // No Variant or Evolution
						{

							// decouplingActivated
							// the input domain is Evolution or Variant => KO
							if (currentDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION || currentDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT){
								ConfigTrace.Trace("ConfigExpressionModeler", "Error, the input domain is forbidden when decoupling is activated and the effectivity is not decouplable");
								resultMap.put("status", "Error");
								resultMap.put("message", "The input domain is forbidden when decoupling is activated and the effectivity is not decouplable");
								outputMap.put(currentDomain.toString(), resultMap);
								remainingDomains.remove(currentDomain); // no need to add the Warning part

								continue; // OK for the other domains	
							}

							// the instance is controlled by a Change ?

							ConfigTrace.Trace("ConfigExpressionModeler", "is the instance controlled by a Change?");			

							List<List<IConfigOperand>> lOperation = this.getOperationStack(iContext);

							// Unlike the decoupled branch, any operand in a single-extend stack
							// blocks the unset here, whatever the Work Under holds.
							if (lOperation.size() == 1) // the extend stack is dimension 1
							{
								// Then extend having Change as content => the 1st index has the Change
								List<IConfigOperand> lLocalOpStack = lOperation.get(0);

								if (lLocalOpStack.size() > 0)
								{
									ConfigTrace.Trace("ConfigExpressionModeler", "Error, the instance is controlled by a Change"); 
									resultMap.put("status", "Error");
									resultMap.put("message", "The input instance is controlled by a Change");
									outputMap.put(currentDomain.toString(), resultMap);
									remainingDomains.remove(currentDomain); // no need to add the Warning part

									continue; // OK for the other domains	
								}

							}


						}

					}
					else // Decoupling is not available
					{

						// the input domain is Evolution or Variant => KO
						if (currentDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION || currentDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_VARIANT){

							ConfigTrace.Trace("ConfigExpressionModeler", "Error, the input domain is forbidden when decoupling is not activated");
							resultMap.put("status", "Error");
							resultMap.put("message", "The input domain is forbidden when decoupling is not activated");
							outputMap.put(currentDomain.toString(), resultMap);
							remainingDomains.remove(currentDomain); // no need to add the Warning part

							continue; // OK for the other domains
						}

						// the instance is controlled by a Change ?

						ConfigTrace.Trace("ConfigExpressionModeler", "is the instance controlled by a Change?");			

						List<List<IConfigOperand>> lOperation = this.getOperationStack(iContext);

						if (lOperation.size() == 1) // the extend stack is dimension 1
						{
							// Then extend having Change as content => the 1st index has the Change
							List<IConfigOperand> lLocalOpStack = lOperation.get(0);

							if (lLocalOpStack.size() > 0)
							{
								ConfigTrace.Trace("ConfigExpressionModeler", "Error, the instance is controlled by a Change"); 
								resultMap.put("status", "Error");
								resultMap.put("message", "The input instance is controlled by a Change");
								outputMap.put(currentDomain.toString(), resultMap);
								remainingDomains.remove(currentDomain); // no need to add the Warning part

								continue; // OK for the other domains	
							}

						}

					}
				}

				// Only domains that passed the checks above reach the actual unset.
				if (!remainingDomains.isEmpty()){

					// Keep track of all the domains that have status "Warning"
					List <CfgDomain> inputDomains = new ArrayList<CfgDomain>(remainingDomains);

					IConfigPrivateExpression lIPE = (IConfigPrivateExpression)_expression;

					// cas d'un ou plusieurs domaines a unset - on suppose que tous les domaines sont en status "Warning" et on supprime chaque domaine de la liste si la condition est verifiee ensuite
					for (CfgDomain currentDomainToUnset : remainingDomains){

						// Valuated domains are re-read on each pass because an earlier
						// unsetDomains call in this loop may have rewritten the binary.
						CfgDomain[] domains = _expression.getValuatedDomainsFromBinary(iContext);

						Map<String, String> resultMap = new HashMap<String, String>();

						// Is the instance controlled by a Change (Change or Change_Evol domain valuated) ?
						boolean lIsControlledByChange = false;
						for (CfgDomain aDomain : domains){
							// Change and Change_Evol count as change-controlled here; Variant
							// alone does not trigger the frozen-criteria check.
							if (aDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE || aDomain == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION){
								lIsControlledByChange = true;
							}
						}

						if (lIsControlledByChange){ //the Unset will tolerate frozen criteria (so we need to check if the unset can be done or not)			
							if (currentDomainToUnset == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE || currentDomainToUnset == CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION){
								ConfigTrace.Trace("ConfigExpressionModeler", "XYZ 12/06/2023 IR 1209301");
								EvolutionEffectivityImmutabilityAnalyzer eeia = new EvolutionEffectivityImmutabilityAnalyzer(EvolutionEffectivityImmutabilityAnalyzer.ContextCall.JavaStack);
								if (eeia.mustRunImmutabilityChecksToDefineEffs(iContext)){
									ConfigTrace.Trace("ConfigExpressionModeler", "We want to unset the evolution part, we need to check whether we are trying to unset frozen criteria. If it is the case, we must refuse the unset");
									ConfigTrace.Trace("ConfigExpressionModeler", "Current eff set : " + lIPE.getBinaries(iContext));
									ExpressionCfgData data = new ExpressionCfgData();
									data.exprCompiledForm = "";
									
									DataBundleForEvolAnalysis dataImmutability = DataBundleForEvolAnalysis.unitaryBuild(iContext, parentReference, parentReference.getAttachedModels(iContext), this.relationshipPID, lIPE.getBinaries(iContext), data);
									
									// With no immutability data to analyze, the unset is allowed.
									boolean lAreNewEvolCanBeApplied = true; //by default, we don't have data for immutability
									if (dataImmutability.hasDataToAnalyze()){
										ConfigTrace.Trace("ConfigExpressionModeler", "There is data to analyze regarding the immutability");
										lAreNewEvolCanBeApplied = eeia.canReplaceCurrentEffsByNewOnes(iContext, dataImmutability);
									}
									if (!lAreNewEvolCanBeApplied){
										String lMessage = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Expression.Error.FrozenEffCannotBeUnset", "We cannot unset the effectivity because we would remove frozen criteria from the evolution part");
										ConfigTrace.Trace("ConfigExpressionModeler", "We cannot unset the effectivity because we would remove frozen criteria from the evolution part");
										resultMap.put("status", "Error");
										resultMap.put("message", lMessage);
										outputMap.put(currentDomainToUnset.toString(), resultMap);
										inputDomains.remove(currentDomainToUnset); // no need to add the Warning part

										// Stopping here leaves the other requested domains
										// untouched; they are reported as Warning after the loop.
										break; // finished for all domains
									}
									else{
										ConfigTrace.Trace("ConfigExpressionModeler", "No frozen evolution prevents us to unset the evolution part");
									}
								}
							}

						}

						if (ConfigTrace.areTracesOn("ConfigExpressionModeler"))
						{
							ConfigTrace.Trace("ConfigExpressionModeler", "Valuated domains on the expression");
							ConfigNavFilterableServices.displayListOfDomains(domains);
						}								

						CfgDomain[] domainsToUnset = new CfgDomain[] { currentDomainToUnset };

						// When every valuated domain is requested, the whole expression is deleted
						// instead of partially unset, and the ConfigurationRevision update goes
						// through the deletion call with the PID only.
						if (ConfigNavFilterableServices.areAllValuatedDomainsToBeUnset(domains, domainsToUnset)){
							this.deleteExpression(iContext);

							boolean libIsCfgRevEnabled = (null == System.getenv("CFG_deactivateCfgRevEffComputation"));	
							if (libIsCfgRevEnabled){ // update the ConfigurationRevision effectivities of this instance, if any
								ConfigTrace.Trace("ConfigExpressionModeler", "Now update the ConfigurationRevision effectivities of this instance, if any");
								IConfigurationRevisionServices lConfigurationRevisionServices = ConfigurationRevisionFactory.getConfigurationRevisionFactory(iContext).getConfigurationRevisionServices(iContext);
								List<String> lInputPID = new ArrayList<String>();
								lInputPID.add(this.relationshipPID);
								lConfigurationRevisionServices.updateCfgRevEffAfterEffectivityDeletion(iContext, lInputPID);
							}

							ConfigTrace.Trace("ConfigExpressionModeler", "Effectivivty for " + currentDomainToUnset.toString() + " is successfully unset");
							resultMap.put("status", "Success");
							resultMap.put("message", "unset effectivivty operation is successful");
							outputMap.put(currentDomainToUnset.toString(), resultMap);
							inputDomains.remove(currentDomainToUnset); // no need to add the Warning part

							// Nothing is left to unset after a deletion; any domains still in
							// inputDomains get the generic Warning below.
							break; // finished for all domains
						}
						else{
							// Only the requested domains that are actually valuated are unset; an
							// empty result means nothing to do for this domain.
							CfgDomain[] domainsValuatedAndToUnset = ConfigNavFilterableServices.getListOfDomainsToUnset(domains, domainsToUnset);
							if (domainsValuatedAndToUnset.length > 0){
								// Unset and save the new expression
								ConfigTrace.Trace("ConfigExpressionModeler", "Going to unset the effectivity of domain : " + currentDomainToUnset.toString());
								// unsetDomains saves the expression and updates
								// ConfigurationRevision effectivities itself.
								boolean res = this.unsetDomains(iContext, domainsValuatedAndToUnset, lIPE);

								// Set the result map
								if (res){
									ConfigTrace.Trace("ConfigExpressionModeler", "Effectivivty for " + currentDomainToUnset.toString() + " is successfully unset");
									resultMap.put("status", "Success");
									resultMap.put("message", "unset effectivivty operation is successful");
									outputMap.put(currentDomainToUnset.toString(), resultMap);
									inputDomains.remove(currentDomainToUnset); // no need to add the Warning part
								}
								else{
									ConfigTrace.Trace("ConfigExpressionModeler", "unset effectivivty for " + currentDomainToUnset.toString() + " is unsuccessful");
									resultMap.put("status", "Warning");
									resultMap.put("message", "unset effectivivty operation is unsuccessful");
									outputMap.put(currentDomainToUnset.toString(), resultMap);
									inputDomains.remove(currentDomainToUnset); // no need to add the Warning part
								}

							}
							else{
								ConfigTrace.Trace("ConfigExpressionModeler", "None of the input domains are valuated, nothing to do");
								resultMap.put("status", "Warning");
								resultMap.put("message", "This instance doesn't have an effectivity for this domain");
								outputMap.put(currentDomainToUnset.toString(), resultMap);
								inputDomains.remove(currentDomainToUnset); // no need to add the Warning part
							}
						}

					} 

					if (!inputDomains.isEmpty()){

						ConfigTrace.Trace("ConfigExpressionModeler", "putting all remaning domains with status Warning");

						Map<String, String> resultMap = new HashMap<String, String>();

						for (CfgDomain currentDomain : inputDomains){ // end to deleting all expressions, for loop for all remaining domains

							resultMap.put("status", "Warning");
							resultMap.put("message", "This instance doesn't have an effectivity for this domain");
							outputMap.put(currentDomain.toString(), resultMap);

						}

					}

				}

			}
			else{
				String lMessage = ConfigErrorMessageService.getNLSErrorMessage(iContext, "ExpressionStringResource", "Effectivity.Error.Unset.NoEffectivity", "This instance doesn't have an effectivity, unset is useless");
				ConfigTrace.Trace("ConfigExpressionModeler", "This instance doesn't have an effectivity, unset is useless");
				Map<String, String> resultMap = new HashMap<String, String>();
				resultMap.put("status", "Warning");
				resultMap.put("message", lMessage);
				// Every requested domain maps to the same resultMap instance.
				for (CfgDomain currentDomain : listOfDomains){
					outputMap.put(currentDomain.toString(), resultMap);
				}
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return outputMap;

			}

		}
		catch (Exception e){
			ConfigTrace.Trace("ConfigExpressionModeler", "ERROR : " + e.getMessage());
			ConfigTrace.Trace("ConfigExpressionModeler", e); 
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}

		// Reached only on the normal path; the early return for an instance without effectivity
		// skips this trace.
		printMap(outputMap);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return outputMap;

	}

	/**
	 * Trace function : Prints a map having the super structure : Map of Map
	 * INPUT :
	 *      ioMap : the map to print
	 * RETURN :
	 * 			 none
	 */
	private void printMap(Map<String, Map<String, String>> ioMap) throws Exception {

		ConfigTrace.TraceIn("ConfigExpressionModeler", "printMap");

		// Errors are only traced, so printing can never make the unset fail.
		try {

			if (ioMap == null || ioMap.isEmpty()){
				return;
			}

			for (Entry<String, Map<String, String>> entry : ioMap.entrySet()) {

				ConfigTrace.Trace("ConfigExpressionModeler", "Domain : " + entry.getKey());

				// Level 2 (each level 2 is a submap)
				Map<String, String> innerMap = entry.getValue();

				for (Entry<String, String> innerEntry : innerMap.entrySet()) {
					ConfigTrace.Trace("ConfigExpressionModeler", " Key : " + innerEntry.getKey() + ", Value : " + innerEntry.getValue());
				}

			}

		}
		catch (final Exception e){

			ConfigTrace.Trace("ConfigExpressionModeler", "ERROR - while printing map : " + e.getMessage());
			ConfigTrace.Trace("ConfigExpressionModeler", e);

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

	}


	/**
	 * Throws on the first criterion that is used in the XML but not enabled on the parent
	 * reference.
	 */
	private void checkSpecificCriteria(Context iContext, String iExpression, Criteria iCriteria, String iNameOfCriteria) throws Exception{

		// Is this criteria used ?
		if (ConfigNavFilterableServices.doesXMLContainCriteria(iExpression, iCriteria)){

			// Is this criteria enabled ?
			if (!parentReference.isCriteriaEnabled(iContext, iCriteria)){

				String lMessage = "The input XML contains " + iNameOfCriteria + " but this criteria is not enabled";

				ConfigTrace.Trace("ConfigExpressionModeler", lMessage);
				// Closes the caller's checkInputXMLForEnabledCriteria trace, since the exception
				// propagates past it.
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				throw new Exception(lMessage);

			}
		}

	}

	/**
	 * Checks that every criteria used in the input XML expressions is enabled on the parent reference
	 */
	protected void checkInputXMLForEnabledCriteria(Context iContext, CfgExpressionDomain[] domains) throws Exception{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkInputXMLForEnabledCriteria");

		//It is possible to deactivate the criteria check by defining an environment variable named "CFG_noCriteriaCheckForEBOMODT"
		//Deactivate the criteria check
		boolean libNoCriteriaCheckForEBOMODT = (null != System.getenv("CFG_noCriteriaCheckForEBOMODT"));

		//If the criteria check is activated
		if (!libNoCriteriaCheckForEBOMODT)
		{
			// Criteria are checked per domain in this order; the first failure stops the whole
			// check.
			for (CfgExpressionDomain domain : domains){

				String lExpression = domain.XMLExpression;

				//Checks that the states used are enabled
				checkSpecificCriteria(iContext, lExpression, Criteria.STATES, "States");

				//Checks that the features used are enabled
				checkSpecificCriteria(iContext, lExpression, Criteria.FEATURES, "Features");

				//Checks that the manufacturing plans used are enabled
				checkSpecificCriteria(iContext, lExpression, Criteria.MANUFACTURING_PLANS, "Manufacturing Plans");

				//Checks that the units used are enabled
				checkSpecificCriteria(iContext, lExpression, Criteria.UNITS, "Units");

				//Checks that the dates used are enabled
				checkSpecificCriteria(iContext, lExpression, Criteria.CONTEXTUAL_DATE, "Contextual Dates");

				//Checks that the milestones used are enabled
				checkSpecificCriteria(iContext, lExpression, Criteria.MILESTONE, "Milestones");

			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

	}

	/**
	 * Get access to the private behavior (so unsafe, not the public)
	 * @param iContext the context
	 * @return the private expression
	 */
	@Override
	public IConfigPrivateExpression getPrivateExpression(Context iContext) throws Exception{
		// Returns null when the instance has no effectivity.
		return (IConfigPrivateExpression) _expression;
	}
	
	/**
	 * Opens the relationship.
	 */
	public void openRel(Context iContext) throws Exception
	{
		// Opens the relation unconditionally, unlike readRelation, which opens it only if not
		// already open.
		this.mRelationShip.open(iContext);
	}
}
