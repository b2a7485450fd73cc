/*
 * Models one configured relationship instance whose effectivity expression lives in a
 * ConfigEffectivityMasterExpressionImpl and is stored as attributes on that relationship.
 * Construction either reads the relationship selects, attached models and referenced changes from
 * the database, or takes the same data already queried by the caller; in both cases _expression is
 * built only when the effectivity framework interface is present. The editing paths
 * (setExpressions, addOperation/cutOperation, copyExpression, setExpressionCfgData) check models
 * and criteria, change _expression, and on success end in saveExpression. saveExpression adds the
 * interface if it is missing, writes the binaries and ordered-criteria attributes and, unless
 * suppressed, recomputes dependencies. The fields _expression, _hasEff, _context_modelIds and
 * _context_chg carry state between these calls, and deleteEffectivity resets them so that a later
 * save creates the interface again.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.itf.IConfigurationFilter;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
import com.lanvebex.plm.config.entity.itf.IStaticMappingServices;
import com.lanvebex.plm.config.entity.itf.StaticMappingServicesFactory;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.CfgExpressionIsInvalidatedException;
import com.lanvebex.plm.config.expression.exception.CfgInvalidOperationEffectivitiesDoNotIntersectException;
import com.lanvebex.plm.config.expression.exception.CfgPartDoesNotAttachChangeModels;
import com.lanvebex.plm.config.expression.exception.CfgWarningProjectedExpressionIsInvalidated;
import com.lanvebex.plm.config.expression.exception.ConfigErrorMessageService;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.impl.ApplicabilityExpression;
import com.lanvebex.plm.config.expression.impl.ConfigEffectivityMasterExpressionImpl;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IConfigPrivateExpression;
import com.lanvebex.plm.config.expression.itf.IFilterableExpression;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.ConfiguredReferenceServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.CfgExpressionDomain;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionContext;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager.ConfigFlagEnum;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService.CommandName;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.effectivity.CFFEffectivityExpression;
import com.calnera.apps.effectivity.ConfiguredEntity;
import com.calnera.apps.exceptions.CfgWarningProjectedExpressionIsInvalid;
import com.calnera.apps.exceptions.ConfigObjectInvalidatedNeedsPhysicalDeleteException;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.jsystem.util.Sys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * Fields such as _expression, _XSDPath, parentReference, relationID, relationshipPID and
 * referenceID are not declared here and come from ConfigNavFilterableBase; the constructors fill
 * them before any other method can use them.
 */
public class ConfigFilterableCBPImpl extends ConfigNavFilterableBase implements IConfigNavInternalFilterableForSynchros {

	// This flag indicates whether the relationship carries the effectivity framework interface
	private boolean _hasEff = false;
	/**
	 * Ids of the models attached to this instance's configuration context; null until resolved.
	 * performOperation and setExpressions replace null with an empty list, and performOperation
	 * requires every model of a change to be in this list.
	 */
	private List<String> _context_modelIds = null;
	/**
	 * Maps a change id to its config operand, filled by retrieveChanges; an id whose change could
	 * not be loaded maps to null, and the whole map is null when no change is referenced.
	 */
	private Map<String,IConfigOperand> _context_chg = null;
	/**
	 * Effectivity types string, read from the relationship or computed in saveExpression when the
	 * interface is added for the first time.
	 */
	private String _effectivityTypes = null;

	/**
	 * Stored effectivity expression attribute; buildFilterable reads it only to detect the "Mdl"
	 * prefix.
	 */
	private String _effCFFFormatExpr = null;
	private String _effCFFFormatProposedExpr = null;

	/**
	 * Variable indexes as read from the relationship; saveExpression writes the value returned by
	 * the dependency manager, not this field.
	 */
	private String _effVariableIndexes = null;
	
	// the Filterable expression
	private CFFEffectivityExpression _effExpr = null;
	
	/**
	 * Identifiers forwarded to the master expression; kept here so that an expression created
	 * later (performOperation, setExpressions) receives them too.
	 */
	private String displayIdentifiers = null;	
	/**
	 * Set by buildFilterable when the stored expression starts with "Mdl", the same marker
	 * saveExpression writes when activateSaveOrderByModel is true.
	 */
	private boolean criteriaOrderByModel = false;
	/**
	 * When true, saveExpression writes "Mdl" into the effectivity expression attribute instead of
	 * "Deprecated".
	 */
	private boolean activateSaveOrderByModel = false;
	
	/**
	 * Schema attribute name resolved once when the class loads.
	 */
	private static final String ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION = PropertyUtil.getSchemaProperty("attribute_EffectivityProposedExpression");
	/**
	 * True only while copyExpressionPCS runs, so that saveExpression skips the dependency manager
	 * and leaves the variable indexes attribute untouched.
	 */
	private boolean doNotSaveDependencies = false;
	
	/**
	 * Builds the instance from its relationship physical id by querying the database through
	 * buildFilterable.
	 */
	public ConfigFilterableCBPImpl(Context context, String relationshipPIDObject, String externalIDObject, Relationship reference) throws Exception
	{
		super(context, relationshipPIDObject, reference);
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigFilterableCBPImpl");

		// buildFilterable must run before setDisplayIdentifiers, because the identifiers reach
		// _expression only when it is already non-null.
		buildFilterable(context);
		// The identifier is this instance's own display identifier followed by the parent's
		// identifier labelled "parent".
		setDisplayIdentifiers(getDisplayIdentifier()+parentReference.getDisplayIdentifier("parent"));
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	/**
	 * most common usage of the constructor : called with synthesis data derived
	 * from a comprehensive query.
	 * 
	 * @param context
	 * @param reference
	 * @param relationshipPIDObject
	 * @param _PLMFilterableID
	 * @param setType
	 * @param _is_EFF
	 * @param externalIDObject
	 * @param _derived_EFF_Type
	 * @param _eff_CFF_Format_Expr
	 * @param _eff_Variable_Indexes
	 * @param exprData
	 * @param _derived_context_modelId
	 * @param _derived_context_chgId
	 * @param configReferenceId
	 * @throws Exception
	 */
	public ConfigFilterableCBPImpl(
			Context context, Relationship reference, String relationshipPIDObject,
			String _PLMFilterableID, String setType, String _is_EFF,
			String externalIDObject, String _derived_EFF_Type, String _eff_CFF_Format_Expr, String _eff_Variable_Indexes, 
			ExpressionCfgData exprData, StringList _derived_context_modelId,
			Map<String,IConfigOperand> _derived_context_chgId, String configReferenceId, IConfiguredEntity reference2,
			boolean context_is_in_Change, String xmlPath)
			throws Exception
	{
		// No database read happens here: every value comes from the caller's earlier query, so the
		// arguments must describe the same relationship.
		super(context,reference,xmlPath);

		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigFilterableCBPImpl");

		this.PLMExternalID = externalIDObject;
		this.setType = setType;
		this.relationID = _PLMFilterableID;
		this.referenceID = configReferenceId;
		this.parentReference = reference2;
		this.relationshipPID = relationshipPIDObject;
		
		// The model list is copied only when it is supplied; otherwise _context_modelIds stays
		// null.
		if(_derived_context_modelId !=  null)
		{
			_context_modelIds = _derived_context_modelId.toList();
		}

		// _is_EFF must be non-null; "true" in any letter case enables effectivity, and any other
		// value leaves _hasEff false and _expression unset, so a later save adds the interface.
		if (_is_EFF.equalsIgnoreCase("TRUE"))
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "this instance has EFFECTIVITY FRAMEWORK interface attached, it has effectivity");					

			_hasEff = true;
			_context_chg = _derived_context_chgId;

			_effectivityTypes = _derived_EFF_Type;
			_effCFFFormatExpr = _eff_CFF_Format_Expr;
			_effVariableIndexes = _eff_Variable_Indexes;
			
			// Unlike buildFilterable, this path passes context_is_in_Change and false to the
			// longer expression constructor and does not hand the parent reference to the
			// expression.
			_expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, _context_modelIds, _context_chg, context_is_in_Change, false);
			
		}
		else
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "this instance does not have EFFECTIVITY FRAMEWORK interface attached, it has no effectivity");				
		}
		
		// Called after the expression is built so the identifiers are forwarded to it, as in the
		// other constructor.
		setDisplayIdentifiers(getDisplayIdentifier()+parentReference.getDisplayIdentifier("parent"));

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Reads all needed selects of the relationship in one query, resolves the model ids, and, when
	 * the effectivity framework interface is present, loads the referenced changes and the stored
	 * binaries into an ExpressionCfgData to build _expression.
	 */
	private void buildFilterable(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "buildFilterable");

		String[] rel_ids = new String[1];
		rel_ids[0] = relationshipPID;
		StringList expected = ConfigFilterablesFactory.getNecessarySelectsForRelationshipToConfigure();
		// The two extra selects feed the configured-reference branch below; the remaining selects
		// come from the factory's standard list.
		expected.add("from.paths[Configuration Context].path.element[0]");
		expected.add("from.interface[ConfiguredReference]");
		RelationshipWithSelect relationship = (RelationshipWithSelect)Relationship.getSelectRelationshipData(context, rel_ids, expected).getElement(0);

        	StringList models_ids = null;
        	// Models come from one of two sources: for parent types with configured reference
        	// activated, from the configuration context path elements; otherwise, from the
        	// configuration context ids plus the parent's attached models.
        	if(ConfiguredReferenceServices.isConfiguredReferenceActivatedForType(context, parentReference.getType()))
        	{
        		StringList configContextPathsList = relationship.getSelectDataList("from.paths[Configuration Context].path.element[0]");
        		if(null!=configContextPathsList && configContextPathsList.size() > 0 ) {
    				models_ids = new StringList();
    				for(int cptPath=0; cptPath < configContextPathsList.size() ; cptPath++ ) {
    					// Example: the path element "a,b,m1" splits into three fields and yields
    					// m1; an element with two or fewer fields is skipped.
    					String[] configContextPathData = ((String) configContextPathsList.get(cptPath)).split(",");
    					// the model id is the third field of the path element
    					if(configContextPathData!=null && configContextPathData.length > 2)
    						models_ids.add(configContextPathData[2]);
    				}
        		}
        	}
        	else {
			// When this select returns null, the parent's models are not added and the fallback
			// below decides the list.
			models_ids = relationship.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_CONFIGURATION_CONTEXT);
			if(models_ids !=  null)
				models_ids.addAll(parentReference.getAttachedModels(context));
        	}

		// An empty path list in the configured-reference branch also leaves models_ids null and so
		// reaches the fallback.
		if(models_ids !=  null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "models_ids : "+ models_ids);
			_context_modelIds = models_ids.toList();
		}
		else
		{
			// Fallback: a parent that is a model element supplies its attached models; otherwise
			// _context_modelIds stays null.
			if (parentReference.isModelElement()) {
				_context_modelIds = parentReference.getAttachedModels(context);
				ConfigTrace.Trace("ConfigExpressionModeler", "_context_modelIds : "+ _context_modelIds);

			}
			else {
				ConfigTrace.Trace("ConfigExpressionModeler", "The list of attached models is empty");
			}
		}
		
		// has_EFF is compared case-insensitively with "TRUE"; any other value means the
		// relationship has no effectivity and no expression is built.
		String has_EFF = relationship.getSelectData(ConfigFilterablesFactory.SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);
		if(has_EFF.equalsIgnoreCase("TRUE"))
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "buildFilterable - this object has EFFECTIVITY FRAMEWORK interface attached, it has effectivity");

			StringList chgIds = relationship.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_NAMED_EFFECTIVITY);
			// Changes are resolved before the expression is built, because the expression
			// constructor receives _context_chg.
			retrieveChanges(context, chgIds);

			ExpressionCfgData exprData = new ExpressionCfgData();

			_hasEff = true;
			exprData.exprDefinition =  relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
			ConfigTrace.Trace("ConfigExpressionModeler", "Expression binary           : " +  exprData.exprDefinition);

			exprData.exprCompiledForm =  relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);
			ConfigTrace.Trace("ConfigExpressionModeler", "Compiled binary             : " +  exprData.exprCompiledForm);

			String dicos = relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY );
			// Each ordered list is decoded from its delimited attribute only when the attribute is
			// non-empty; otherwise the ExpressionCfgData field keeps its default.
			if (null != dicos && !dicos.isEmpty())
				exprData.listOfOrderedCriteriaUUID = ConfiguredEntity.getListFromDelimitedString(context, dicos);
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Ordered criteria dictionary : " + dicos);

			dicos = relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA );
			if (null != dicos && !dicos.isEmpty())
				exprData.listOfOrderedCriteriaDictionaries = ConfiguredEntity.getListFromDelimitedString(context, dicos);
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Ordered criteria            : " + dicos);

			dicos = relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA );
			if (null != dicos && !dicos.isEmpty())
				exprData.listOfOrderedImpactingCriteria = ConfiguredEntity.getListFromDelimitedString(context, dicos);
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Ordered impacting criteria  : " + dicos);

			ConfigTrace.Trace("ConfigExpressionModeler", "Config operands by id       : " +  _context_chg);

			_effCFFFormatExpr = relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION);
			
			ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity expression      : " +  _effCFFFormatExpr);

			// The "Mdl" prefix is the marker saveExpression writes when ordering by model is
			// active.
			if(_effCFFFormatExpr!=null && (_effCFFFormatExpr.startsWith("Mdl") ))
			{
				criteriaOrderByModel = true; 
				ConfigTrace.Trace("ConfigExpressionModeler", "The ordered criteria are ordered by Model");
			}
			
			_effVariableIndexes = relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES);
			ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity variable indexes: " +  _effVariableIndexes);

			_effectivityTypes = relationship.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_TYPES);
			ConfigTrace.Trace("ConfigExpressionModeler", "Effectivity types           : " +  _effectivityTypes);			

			// Built from the binaries read above, the resolved model ids and the change map.
			_expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, _context_modelIds, _context_chg);
						
			// The parent reference is handed to the expression only on this database path.
			if (parentReference != null) {
				ConfigEffectivityMasterExpressionImpl effImpl = (ConfigEffectivityMasterExpressionImpl) _expression;
				effImpl.setParentReferenceOfInstance(parentReference);
			}			

		}
		else
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "buildFilterable - this object does not have EFFECTIVITY FRAMEWORK interface attached, it has no effectivity");				
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Retrieve the Config Operands of Changes referenced as ACG Impacting Criteria
	 * @param context
	 * @param changes
	 * @throws Exception
	 */
	private void retrieveChanges(Context context, StringList changes) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "retrieveChanges");

		// A null or empty list leaves _context_chg null rather than an empty map.
		if(changes != null && !changes.isEmpty())
		{
			// The change action classes are reached by reflection: the factory comes from the
			// static CreateChangeActionFactory, and retrieveChangeActionFromDatabase is looked up
			// on IChangeActionServices and invoked on that factory object; a missing class raises
			// ClassNotFoundException.
			Method factoryMn = Class.forName("com.lanvebex.enovia.changeaction.factory.ChangeActionFactory").getDeclaredMethod("CreateChangeActionFactory");
			Object factoryObj = factoryMn.invoke(null); 
			Class retrievemtdFF = Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeActionServices");
			// The class is loaded only to check that it is available; the result is discarded.
			Class.forName("com.lanvebex.enovia.changeaction.interfaces.IChangeAction");

			// A new map replaces any earlier one, so a second call drops changes resolved before.
			_context_chg = new HashMap<String,IConfigOperand>();

			for(String chgid : (List<String>) (List) changes.toList())
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "retrieving Change id : " + chgid);

				Method dowload = retrievemtdFF.getDeclaredMethod("retrieveChangeActionFromDatabase", Context.class, String.class);
				// Each result must implement IConfigOperand, or the cast below fails.
				Object chgisObj = dowload.invoke(factoryObj, context, chgid);

				// Unresolved ids are still stored with a null value, so every input id appears as
				// a key.
				if (chgisObj != null)
					_context_chg.put(chgid, (IConfigOperand)chgisObj);
				else
					_context_chg.put(chgid, null);
			}
		}
		else
		{
			_context_chg = null;
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");		
	}
	
	
	/**
	 * With no expression yet, creates one from exprData using the given models and the change
	 * flag, and clears the change map; with an existing expression, only its binaries are replaced
	 * and the models and flag are ignored.
	 */
	public void updateBinaries(Context context, ExpressionCfgData exprData, List<String> listOfAttachedModels, boolean context_is_in_Change) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "updateBinaries");
		
		if (_expression == null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "Instance without effectivity so far");
			_context_modelIds = listOfAttachedModels;
			_context_chg = null;	
			_expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, listOfAttachedModels, _context_chg, context_is_in_Change, false);
			
		}
		else
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "Instance with effectivity to update");
			ConfigEffectivityMasterExpressionImpl me = (ConfigEffectivityMasterExpressionImpl) _expression;
			me.updateBinaries(exprData);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Same behaviour as the overload above, but the expression is created through the shorter
	 * constructor, without the change flag.
	 */
	public void updateBinaries(Context context, ExpressionCfgData exprData, List<String> listOfAttachedModels) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "updateBinaries");
		
		if (_expression == null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "Instance without effectivity so far");
			_context_modelIds = listOfAttachedModels;
			_context_chg = null;	
			_expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, listOfAttachedModels, _context_chg);
			
		}
		else
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "Instance with effectivity to update");
			ConfigEffectivityMasterExpressionImpl me = (ConfigEffectivityMasterExpressionImpl) _expression;
			me.updateBinaries(exprData);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Stores the identifiers and forwards them to the expression when one exists; an expression
	 * created later gets them from performOperation or setExpressions.
	 */
	public void setDisplayIdentifiers(String identifiers)
	{
		displayIdentifiers = identifiers;
		if (_expression != null) {
			ConfigEffectivityMasterExpressionImpl master = (ConfigEffectivityMasterExpressionImpl)_expression;
			master.setDisplayIdentifiers(displayIdentifiers);
		}
	}

	/**
	 * The id of this filterable is the relationship physical id, not relationID.
	 */
	@Override 
	public String getId()
	{
		return relationshipPID;
	}

	/**
	 * Returns the cached list without a query; it may be null when no model was found at
	 * construction.
	 */
	@Override 
	public List<String> getModelIds(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getModelIds");
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return this._context_modelIds;
	}

	/**
	 * Nothing is reset here; the result is the same cached list as getModelIds.
	 */
	@Override 
	public List<String> resetAndGetModelIds(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "resetAndGetModelIds");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		
		return getModelIds(context);
	}

	/**
	 * Always null for this implementation.
	 */
	@Override
	public String getEffectivityID(Context context) throws CfgException
	{
		return null;
	}

	/**
	 * Queries the relationship again on every call, using relationID and the factory's standard
	 * selects, and builds the connection from that result.
	 */
	@Override
	public INavBusConnection getNavBusConnection(Context context)
			throws Exception {

		StringList expected = ConfigFilterablesFactory.getNecessarySelectsForRelationshipToConfigure();
		String[] rel_ids = new String[1];
		rel_ids[0] = this.relationID;
		RelationshipWithSelect relationship = (RelationshipWithSelect)Relationship.getSelectRelationshipData(context, rel_ids, expected).getElement(0);

		INavBusConnection conn = NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, relationship);
		return conn;
	}
	
	/**
	 * Returns true when no authoring context is set on the context
	 * @param context
	 * @return
	 */
	private boolean workUnderChangeAction(Context context)
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "workUnderChangeAction");

		// A non-empty "AuthoringContextID" gives false; a null or empty value gives true.
		String aucc = context.getCustomData("AuthoringContextID"); 
		if(aucc != null && !(aucc.isEmpty()))
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "There is an Authoring Context : "+ aucc);
		}
		else
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "There is a ChangeAction");
			// TraceOut is called on both return paths so the trace stays balanced.
			ConfigTrace.TraceOut("ConfigExpressionModeler");

			return true;

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return false;
	}

	/**
	 * Persists _expression onto the relationship in a fixed order: interface, compiled form and
	 * definition, the two marker attributes, the three ordered lists, then dependencies.
	 * _expression must be non-null because getBinaries is called on it; changeOperand is not read.
	 */
	@Override
	public void saveExpression(Context context,IConfigOperand changeOperand) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "saveExpression");
		
		ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency");
		
		// The dependency manager is keyed on relationshipPID, while the interface and the
		// effectivity types are applied through relationID.
		ConfigERDependencyManager dependencyManager = new ConfigERDependencyManager (relationshipPID);
        
		boolean hasInterface = false;
		
		// First save on an instance without effectivity: the interface and the effectivity types
		// must exist before any effectivity attribute is written.
		if (_hasEff == false) {
			
			ConfigTrace.Trace("ConfigExpressionModeler", "No effectivity yet, create the interface EffectivityFramework");

			// if we dont have effectivity attached to this instance yet, add the interface
			MqlUtil.mqlCommand(context, "modify connection $1 add interface $2", new String[]{relationID, ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK});
			// Set right away so that later saves take the else branch and do not add the interface
			// again.
			_hasEff = true;
			
			_effectivityTypes = ConfiguredEntity.getConfiguredEffectivityTypes(context, getType(context), "relationship");
			
			ConfiguredEntity overEntity = new ConfiguredEntity(context, relationID, false);			
			overEntity.setEffectivityTypes(context, _effectivityTypes);
		}
		else {
			// hasInterface is true only when the interface was present before this call, and it is
			// passed on to updateDependencies.
			hasInterface = true;
		}
		
		String criteriaOrder = "";
		if(activateSaveOrderByModel)
			criteriaOrder = "Mdl";

		IConfigPrivateExpression me = (IConfigPrivateExpression) _expression;

		ExpressionCfgData exprDataModified = me.getBinaries(context);
		ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Compiled Form : "+exprDataModified.exprCompiledForm);
		setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_COMPILED_FORM, exprDataModified.exprCompiledForm);
		ConfigTrace.Trace("ConfigExpressionModeler", "saveExpression - Definition : "+exprDataModified.exprDefinition);
		setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY, exprDataModified.exprDefinition);
		
		// here we set the attribute CFFFormatProposedExpression to Deprecated 
		setAttribute(context,ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION, "Deprecated");

		// Example: with activateSaveOrderByModel true the attribute becomes "Mdl", which
		// buildFilterable later reads back and turns into criteriaOrderByModel = true.
		if(activateSaveOrderByModel)
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION,criteriaOrder);
		else
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION,"Deprecated");
		
		// Each list is copied into a LinkedList before it is encoded, so all three lists from
		// getBinaries must be non-null.
		setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA, ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprDataModified.listOfOrderedCriteriaDictionaries)));
		setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY, ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprDataModified.listOfOrderedCriteriaUUID)));
		setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA, ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(exprDataModified.listOfOrderedImpactingCriteria)));
		
		// the dependency manager computes the new variable indexes, which are stored inside the attribute
		if(doNotSaveDependencies == false){
			String newEffVar_Indexes = dependencyManager.updateDependencies(context, exprDataModified, hasInterface);

			ConfigTrace.Trace("ConfigExpressionModeler", "saving on : "+ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES+"   newEffVarIndex : " + newEffVar_Indexes);
			setAttribute(context, ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES, newEffVar_Indexes);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@Override
	public void cutOperation(Context context, IConfigOperand changeOperand) throws Exception
	{
		// Thin wrapper; all validation, rollback and saving happen in performOperation.
		performOperation(context,changeOperand,IFilterableExpression.CfgOperationType.Cfg_CUT);
	}
	
	@Override
	public void addOperation(Context context, IConfigOperand changeOperand) throws Exception
	{
		performOperation(context,changeOperand,IFilterableExpression.CfgOperationType.Cfg_ADD);
	}

    	/**
    	 * Applies an ADD or CUT of a change operand to _expression. It checks that the change's
    	 * models are attached and its criteria are enabled, turns expression exceptions into
    	 * restore-and-throw outcomes, and saves only when no throw fires.
    	 */
    	@SuppressWarnings("unused")
	protected void performOperation(Context context, IConfigOperand changeOperand, IFilterableExpression.CfgOperationType operation) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "performOperation");
		

		boolean invalidOperation=false;
		boolean projectedExpressionInvalidated=false;
		boolean cfgOperationFalseExist = false;


		// cfgOperationFalseExist is true only when CFG_ConfiguredOperationFalseAuthorized is not
		// set at all; any value, even empty, makes it false.
		String cfgOperationFalseAuthorized = Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized");
		if(null == cfgOperationFalseAuthorized)
			cfgOperationFalseExist = true;


		IConfigPrivateExpression oldExpr = (IConfigPrivateExpression) _expression;
		ConfigEffectivityMasterExpressionImpl previousExpression = null;


		/**
		 * In case the expression attach to this reference is no longer valid (after a Cut), we need to restore it inside the Filterable in order
		 * to avoid computing on a null expression
		 */
		if (oldExpr != null) {
			// A copy is taken before any change so the error paths can restore it; when
			// _expression was null, previousExpression stays null and a restore puts null back.
			previousExpression = new ConfigEffectivityMasterExpressionImpl(context, _XSDPath, oldExpr);
		}
		
		// Without effectivity, the operation starts from an expression with empty criteria lists,
		// marked as coming from an instance without effectivity.
		if (null == _expression) {
			
			ExpressionCfgData exprData = new ExpressionCfgData();
			
			exprData.listOfOrderedCriteriaUUID = new ArrayList<String>();
			exprData.listOfOrderedImpactingCriteria = new ArrayList<String> ();
			exprData.listOfOrderedCriteriaDictionaries= new ArrayList<String> ();
			_expression = new ConfigEffectivityMasterExpressionImpl(context, exprData, _XSDPath, _context_modelIds, null);
			
			ConfigEffectivityMasterExpressionImpl expressionImpl = (ConfigEffectivityMasterExpressionImpl)_expression;
			expressionImpl.setDisplayIdentifiers(displayIdentifiers);
			expressionImpl.setInstWithoutEff(true);		
		}

		// all the models of the change must be attached by the filterable
		if (null == _context_modelIds) {
			_context_modelIds = new ArrayList<String>();
		}	
	
		// Example: filterable models [m1, m2] and change models [m1, m3]: m3 is missing, so the
		// exception is thrown before applyOperation runs.
		if (!_context_modelIds.containsAll(changeOperand.getExpression(context).getAttachedModels(context)))
		{
			CfgPartDoesNotAttachChangeModels e = new CfgPartDoesNotAttachChangeModels("Not all models are attached by the Filterable");

			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		
		IMasterExpression changeExpression = changeOperand.getExpression(context);
		String xmlExpression = null;
		CfgExpressionDomain domain = null;
		boolean shouldCheckModel = true;

		// Applicability expressions skip the XML criteria check, and shouldCheckModel = false
		// changes how a non-intersecting result is handled below.
		if (changeExpression instanceof ApplicabilityExpression)
		{
			shouldCheckModel = false;
		}
		else
		{
			xmlExpression = changeExpression.getExpression(context, EnumTypeExpr.TypeXML);	
			domain = CfgExpressionDomain.set(xmlExpression, CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION);
			
			checkInputXMLForEnabledCriteria(context, new CfgExpressionDomain[]{domain});
		}

		try
		{
			ConfigEffectivityMasterExpressionImpl me = (ConfigEffectivityMasterExpressionImpl) _expression;

			ConfigTrace.Trace("ConfigExpressionModeler", "applying the operation on the expression");
			// The instance id is set on the expression before the operation is applied.
			me.setInstancePID(relationshipPID);
			_expression.applyOperation(context, operation, changeOperand);
			
		}
		catch (CfgWarningProjectedExpressionIsInvalidated exc)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "exception CfgWarningProjectedExpressionIsInvalidated");
			projectedExpressionInvalidated = true;
		}
		catch (CfgExpressionIsInvalidatedException exc)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "exception CfgExpressionIsInvalidatedException");
			invalidOperation = true;
		}
		catch (CfgInvalidOperationEffectivitiesDoNotIntersectException exce)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "exception CfgInvalidOperationEffectivitiesDoNotIntersectException");
			if (!cfgOperationFalseExist)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "false is not authorized");
				String message = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
				_expression = previousExpression;
				throw new ConfigInvalidOperationException(message);
			}
			else if (cfgOperationFalseExist && shouldCheckModel)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "false is authorized but we have AC");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				String message = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect", "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
				_expression = previousExpression;
				throw new ConfigInvalidOperationException(message);
			}
			
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency - nothing to do");
		
        // in case of exception, we have to reload the previous cfg expression.
		if (invalidOperation)
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			_expression = previousExpression;
			throw new ConfigObjectNeedsPhysicalOperation(this);
		}
		// A projected invalidation on CUT is refused only when the variable is set; when it is
		// absent, the flow reaches saveExpression.
		if (projectedExpressionInvalidated && operation.equals(IFilterableExpression.CfgOperationType.Cfg_CUT))
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "exception projectedExpressionInvalidated and Cut");
			if (!cfgOperationFalseExist)
			{
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				String message = ConfigErrorMessageService.getNLSErrorMessage(context, "ExpressionStringResource", "Effectivity.Error.ChangeApplicabilityAndEffectivitieAreEqual", "Effectivity's Expression is equal to Applicability : we cannot apply this operation.");
				// setting the old expression if this exception is thrown
				_expression = previousExpression;
				throw new ConfigInvalidOperationException(message);
			}
		}
		// On ADD the warning is thrown without restoring, so the in-memory expression keeps the
		// applied result while nothing is saved.
		if (projectedExpressionInvalidated && operation.equals(IFilterableExpression.CfgOperationType.Cfg_ADD))
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "exception projectedExpressionInvalidated and Add");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgWarningProjectedExpressionIsInvalid(this);
		}

		// Reached only when none of the outcomes above threw.
		saveExpression(context, changeOperand);
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * Adopts the given expression object itself (the reference, not a copy) and saves it with
	 * dependencies; a null argument does nothing.
	 */
	@Override
	public void copyExpression(Context context, IFilterableExpression filterableExpression) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpression");
		
		if (filterableExpression != null)
		{
			_expression = filterableExpression;

			IConfigPrivateExpression me = (IConfigPrivateExpression) _expression;			
			ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency - nothing to do");
			
			saveExpression(context, null);
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	


	/**
	 * Copies the expression and saves its binaries without updating the dependencies.
	 */
	@Override
	public void copyExpressionPCS(Context context, IFilterableExpression filterableExpression) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpressionPCS");

		if (filterableExpression != null)
		{
			_expression = filterableExpression;

			IConfigPrivateExpression me = (IConfigPrivateExpression) _expression;			
			ExpressionCfgData exprData = me.getBinaries(context);
			// The flag makes the nested saveExpression skip dependencies; the finally block clears
			// it even on failure, so later saves update dependencies again.
			doNotSaveDependencies = true;
			try
			{
				// Goes through setExpressionCfgData, which also rebuilds the change map from the
				// impacting criteria before saving.
				setExpressionCfgData(context, exprData);
			}
			finally
			{
				doNotSaveDependencies = false;
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean hasEffectivity(Context context)
	{ 
		// Reports the cached _hasEff flag without a query; saveExpression sets it and
		// deleteEffectivity clears it.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasEffectivity");

		if(_hasEff)
			ConfigTrace.Trace("ConfigExpressionModeler", "this object has an effectivity");
		else
			ConfigTrace.Trace("ConfigExpressionModeler", "this object does not have an effectivity");

		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return _hasEff;
	}
	
	public void updateFromDB(Context context) throws Exception
	{
	}

	/**
	 * Checks every domain's XML models against the attached models, checks the criteria, then sets
	 * and saves the expression. It returns false when the expression rejects the domains or raises
	 * another CfgException, and throws for invalidations.
	 */
	public boolean setExpressions(Context context, CfgExpressionDomain[] vectDomain) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressions");
		
		boolean setExpressionResult = false;
		boolean projectedExpressionInvalidated = false;
		boolean expressionInvalidated = false;

		if (null == _expression)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.setExpressions creating a new ConfigEffectivityMasterExpressionImpl");
			// Created with null binaries; the domains set below supply the content.
			_expression = new ConfigEffectivityMasterExpressionImpl(context, null, _XSDPath, _context_modelIds, null);
			
			ConfigEffectivityMasterExpressionImpl expressionImpl = (ConfigEffectivityMasterExpressionImpl)_expression;
			expressionImpl.setDisplayIdentifiers(displayIdentifiers);
			
			expressionImpl.setInstWithoutEff(true);		
		}

		if (null == _context_modelIds)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.setExpressions _context_modelIds is null, create a new empty list");
			_context_modelIds = new ArrayList<String>();
		}

		for (String s: _context_modelIds)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "Model attached on the reference : "+s);
		}
		
		for (CfgExpressionDomain expressionDomain : vectDomain) {
			
			String XMLExpression = expressionDomain.XMLExpression;
			
			// Each map value is a StringList holding a status at index 0 and a model id at index
			// 1; only "ReadSuccess" adds the id, and any other status throws.
			Map returnedData = ConfigurationNavigationServices.getModelContextIdsFromXML(context, XMLExpression, true);
			List<String> ECPCTXIds = new ArrayList<String>(); 
			
			Set<String> key = returnedData.keySet();
			//get all the model extracted from the XML, verifying the businessobjects exist and you have read 
			for (String singlekey : key) {
				StringList list = (StringList)returnedData.get(singlekey);
				String status = (String)list.get(0);
				String name = (String)list.get(1);
				if (status.equals("ReadSuccess")) {
					ECPCTXIds.add(name);
				}
				else {
					ConfigTrace.TraceOut("ConfigExpressionModeler");
					throw new Exception("The Model "+singlekey +" has been found in the input XML expression but is not accessible or does not exist");
				}
			}
			
            // An XML that names no model is rejected, even when the filterable has models
            // attached.
            if (ECPCTXIds == null || ECPCTXIds.isEmpty()) {
                ConfigTrace.TraceOut("ConfigExpressionModeler");
                throw new Exception("No model retrieved from input XML expression "+XMLExpression);
            }
			
			for (String model : ECPCTXIds) {
				ConfigTrace.Trace("ConfigExpressionModeler", "Model found inside the XML : "+ model);
				
				// A model not yet attached is accepted only for the three calling class/method
				// pairs checked below; any other caller gets an exception.
				if (!_context_modelIds.contains(model)) {
					
					
					//a model that is not attached yet is accepted only when the call comes from
					//the ODT, ConfigurationUtil or emxEffectivityFrameworkBase_mxJPO
					boolean isExecutingSpecificMethod = false;					
					StackTraceElement[] hierarchy =  Thread.currentThread().getStackTrace();
                    // Walks the current thread's stack from index 1 and stops once one of the
                    // pairs has matched.
                    for (int iStackElem=1; iStackElem < hierarchy.length; iStackElem++) {
						
						if (isExecutingSpecificMethod == true) {
							break;
						}
						
						StackTraceElement stackElem = hierarchy[iStackElem];
						ConfigTrace.Trace("ConfigurationModeler", "iStackElem : "+iStackElem +"  stackElement.getClassName() : "+stackElem.getClassName()+"  stackElement.getMethodName() : "+stackElem.getMethodName());
						
						if (stackElem.getClassName().equals("com.calnera.apps.effectivity.test.CFFConfigNavFilterableSetExpressionDecoupled") && (stackElem.getMethodName().equals("SetNoModelAttachedTest")) ||
								(stackElem.getClassName().equals("emxEffectivityFrameworkBase_mxJPO") && stackElem.getMethodName().equals("updateDecoupledEffectivity")) ||
								(stackElem.getClassName().equals("com.calnera.apps.configuration.ConfigurationUtil") && stackElem.getMethodName().equals("setEffectivityExpression"))) {							
							ConfigTrace.Trace("ConfigurationModeler", "The behavior is triggered from the ODT, ConfigurationUtil or emxEffectivityFrameworkBase_mxJPO, it is authorized");
							isExecutingSpecificMethod = true;
						}
					}
                    if (isExecutingSpecificMethod) {
						ConfigTrace.Trace("ConfigurationModeler", "Special behavior, automatically attach the missing model : "+ model);
						List<String> singleList = new ArrayList<String>();
						singleList.add(model);
						// The model is attached to the parent reference one at a time;
						// _context_modelIds is not updated here.
						parentReference.attachModels(context, singleList);
					}
					else {
						ConfigTrace.Trace("ConfigurationModeler", "Following Model has been found in the input XML expression but is not attached to the Reference : "+ model);
						ConfigTrace.TraceOut("ConfigExpressionModeler");
						throw new Exception("Following Model has been found in the input XML expression but is not attached to the Reference "+ model);
					}
				}
			}
		}
		
		// The criteria check runs only after every domain has passed the model check.
		checkInputXMLForEnabledCriteria(context, vectDomain);

		try
		{
			ConfigEffectivityMasterExpressionImpl me = (ConfigEffectivityMasterExpressionImpl) _expression;

			me.setInstancePID(relationshipPID);
			me.setParentReferenceOfInstance(parentReference);
			
			// A false result returns at once without saving.
			setExpressionResult = _expression.setExpressions(context, vectDomain);

			if (setExpressionResult == false)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.setExpressions setExpressions failed on the ConfigEffectivityMasterExpressionImpl");
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return setExpressionResult;
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency - nothing to do here");
			// The save runs only after setExpressions has succeeded on the expression.
			saveExpression(context,null); 
		}
		catch (CfgWarningProjectedExpressionIsInvalidated exc)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "exception CfgWarningProjectedExpressionIsInvalidated");
			projectedExpressionInvalidated = true;
		}
		catch (CfgExpressionIsInvalidatedException exc)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "exception CfgExpressionIsInvalidatedException");
			expressionInvalidated = true;
		}
		catch (CfgException exc)
		{
			setExpressionResult = false;
		}

		// An invalidated expression asks the caller to delete the instance physically; a projected
		// invalidation is turned into a warning exception.
		if (expressionInvalidated) 
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new ConfigObjectInvalidatedNeedsPhysicalDeleteException(this);
			
		}
		else if (projectedExpressionInvalidated)
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			// should never happen
			throw new CfgWarningProjectedExpressionIsInvalid(this);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return setExpressionResult;
	}


	
	@Override
	public void deleteExpression(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteExpression");

		// Removal is done entirely by deleteEffectivity.
		deleteEffectivity(context); 
		
		ConfigTrace.Trace("ConfigExpressionModeler", "ConfigFilterableCBPImpl.deleteExpression is missing some code to reset the expression");
		ConfigTrace.TraceOut("ConfigExpressionModeler");		
	}

	@Override
	public IConfiguredEntity getConfiguredOwner(Context context) throws CfgException {
		// The owner is the parent reference set at construction.
		return parentReference;
	}

	/**
	 * Only when effectivity is present: deletes every dependency, then removes the effectivity
	 * types and interfaces, then clears the fields so the next saveExpression adds the interface
	 * again.
	 */
	@SuppressWarnings("unused")
	private void deleteEffectivity(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteEffectivity");

		if(hasEffectivity(context)){
						
			ConfiguredEntity overEntity = new ConfiguredEntity(context, relationID, false);
			ConfigTrace.Trace("ConfigExpressionModeler", "New ER effectivity data persistency");
		
			ConfigERDependencyManager dependencyManager = new ConfigERDependencyManager(relationshipPID);
			
			dependencyManager.deleteAllDependencies(context);			
			
			//Remove effectivity types and interfaces
			overEntity.removeEffectivity(context);
			
			_expression=null;			
			_hasEff=false;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	public boolean hasChange(Context context) throws Exception
	{
		// By default only change actions that are not complete count.
		return hasChange(context, true);
	}
	
	/**
	 * Loads the type of each impacting criterion with one query per id and stops at the first
	 * change action that counts. With allowNonReleasedChangeActions false, any change action
	 * counts; with true, only one whose isComplete is false. Example: criteria [v1, ca1 complete,
	 * ca2 incomplete] with true: v1 is not a change, ca1 is skipped, ca2 gives true.
	 */
	public boolean hasChange(Context context, boolean allowNonReleasedChangeActions) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasChange");

		boolean result = false;
		if (_expression != null)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "keepState: " +allowNonReleasedChangeActions);
			ConfigEffectivityMasterExpressionImpl me = (ConfigEffectivityMasterExpressionImpl) _expression;
			ExpressionCfgData exprData = me.getBinaries(context);

			for (int i =0; i<exprData.listOfOrderedImpactingCriteria.size() && !result; i++)
			{
				StringList selectList = new StringList(new String[]{"type"});
				BusinessObjectWithSelectList objectSelects = BusinessObject.getSelectBusinessObjectData(context, 
																									    new String[]{ exprData.listOfOrderedImpactingCriteria.get(i) },
																										selectList);
				BusinessObjectWithSelectItr iter = new BusinessObjectWithSelectItr(objectSelects);

				// An id that resolves to no object is skipped.
				if (iter.next())
				{
					BusinessObjectWithSelect obj = iter.obj();
					String typeObj = obj.getSelectData("type");

					if (ConfigInfraDicoAccess.isKindOfType(context, typeObj, ConfigDictionaryServices.TYPE_CHANGE_ACTION))
					{
						ConfigTrace.Trace("ConfigExpressionModeler", "Found a Change : "+ exprData.listOfOrderedImpactingCriteria.get(i));
						// found relationship effectivity - so the Filterable has "some" business effect
						if(allowNonReleasedChangeActions==false)
						{
							result = true;
						}
						else
						{
						    ChangeActionFactory ca = ChangeActionFactory.CreateChangeActionFactory();
							if (ca.retrieveChangeActionFromDatabase(context, exprData.listOfOrderedImpactingCriteria.get(i)).isComplete(context) == false)
							{
								// found relationship effectivity - so the Filterable has "some" business effect
								ConfigTrace.Trace("ConfigExpressionModeler", "  the Change is not complete");
								result = true;
							}
						}
					}
				}
			}
		}

		ConfigTrace.Trace("ConfigExpressionModeler", "result hasChange : " + result);
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return result;
	}

	// the filterable is now the owner of the static mapping : it creates the static mapping.
	public boolean setConfiguration(Context context, IProductConfiguration configAsFilter) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setConfiguration");
		
        try
        {
        	// The license and access checks run before anything else; a failure is rethrown after
        	// the trace is closed.
        	ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.INSERT_PRODUCT_CONFIGURATION);
        	ConfigPandOService.checkCfgOperationAccessGranted(context, CommandName.INSERT_PRODUCT_CONFIGURATION);
        }
        catch (Exception e)
        {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
        	throw e;
        }
        
        // The static mapping is created only when the CFG_STATIC_MAPPING_PATH flag is enabled;
        // without it the method always ends with the not-implemented exception.
        boolean cfgDeclarativeStaticMapping = ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_STATIC_MAPPING_PATH).isParameterEnabled(context);
		
        boolean configuredOk = false;
		if (cfgDeclarativeStaticMapping)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "Using the new Static Mapping code...");
			IStaticMappingServices staticMappingServices = StaticMappingServicesFactory.getStaticMappingServices(); 
		
			try
			{
				// configAsFilter must be an IConfigurationFilter; a failed cast is not a
				// CfgException and so is not caught. The mapping is keyed on the physical id.
				staticMappingServices.createStaticMapping(context, getPhysicalId(context), (IConfigurationFilter) configAsFilter);
				
				configuredOk = true;
				this.hasStaticMapping = "TRUE" ;
			}
			catch(CfgException cfge)
			{
				// A CfgException from the service makes the method return false instead of
				// throwing.
				ConfigTrace.Trace("ConfigExpressionModeler", cfge.getMessage());
			}
			
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return configuredOk;
		}
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		throw( new CfgException(EnumCfgException.ErrorMethodNotImplemented, 
				"The method ConfigFilterableCBPImpl.setConfiguration is not implemented"));
	}
	
	public boolean hasConfiguration(Context context) throws Exception
	{		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "hasConfiguration");
		
		// The flag is checked before the license: with the flag on, the service answer keyed on
		// relationshipPID is returned without any license check.
		boolean cfgDeclarativeStaticMapping = ConfigCommonServicesFactory.getConfigFlagManager(ConfigFlagEnum.CFG_STATIC_MAPPING_PATH).isParameterEnabled(context);
		
		if (cfgDeclarativeStaticMapping)
		{
			ConfigTrace.Trace("ConfigExpressionModeler", "Using the new Static Mapping code...");
			IStaticMappingServices staticMappingServices = StaticMappingServicesFactory.getStaticMappingServices();
			boolean exist = staticMappingServices.hasStaticMapping(context, relationshipPID);
					
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return exist;
		}
		

        try
        {
        	// Without the flag, the license check runs and every path then ends in an exception.
        	ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.INSERT_PRODUCT_CONFIGURATION);
        }
        catch (Exception e)
        {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
        }
		
		ConfigTrace.TraceOut("ConfigExpressionModeler");		
		throw( new CfgException(EnumCfgException.ErrorMethodNotImplemented, 
				"The method ConfigFilterableCBPImpl.hasConfiguration is not implemented"));
	}
	
	

	public boolean deleteConfiguration(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "deleteConfiguration");
		
        try
        {
        	// Every path of this method throws: either the license failure or the not-implemented
        	// exception.
        	ConfigLicenseService.checkCfgLicenseGranted(context, CommandName.INSERT_PRODUCT_CONFIGURATION);
        }
        catch (Exception e)
        {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
        }
        
        ConfigTrace.TraceOut("ConfigExpressionModeler");		
		throw( new CfgException(EnumCfgException.ErrorMethodNotImplemented, 
				"The method ConfigFilterableCBPImpl.deleteConfiguration is not implemented"));
	}

	@Override
	public ExpressionCfgData getExprData(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getExprData");

		ConfigEffectivityMasterExpressionImpl me = null;
		// Returns null when the instance has no expression; otherwise the current binaries from
		// the expression.
		if (_expression != null)
		{
			me = (ConfigEffectivityMasterExpressionImpl) _expression;
			if (me != null)
			{
				ConfigTrace.TraceOut("ConfigExpressionModeler");
				return me.getBinaries(context);
			}
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return null;
	}
	
	@Override
public void setExpressionCfgData(Context context, ExpressionCfgData exprData) throws CfgException
{
	ConfigTrace.TraceIn("ConfigExpressionModeler", "setExpressionCfgData");

	ConfigTrace.Trace("ConfigExpressionModeler", "exprData : "+exprData);
	
	try
	{
		// listOfOrderedCriteriaDictionaries is used as the model list, which matters only when no
		// expression exists yet.
		this.updateBinaries(context, exprData, exprData.listOfOrderedCriteriaDictionaries);

		StringList changeDictionaries = new StringList();
		// Every impacting criterion is treated as a change id and resolved through
		// retrieveChanges, which replaces _context_chg.
		for (int i = 0; i < exprData.listOfOrderedImpactingCriteria.size(); i++)
		{
			changeDictionaries.add(exprData.listOfOrderedImpactingCriteria.get(i));
		}
	
		retrieveChanges(context, changeDictionaries);
		
		// Saves with dependencies unless copyExpressionPCS has set doNotSaveDependencies.
		this.saveExpression(context,null);
	}
	catch(Exception e)
	{
		ConfigTrace.Trace("ConfigExpressionModeler", "exception : "+e);
		
		// Any failure is wrapped as ErrorGetSetData; the original exception is only traced, and
		// TraceOut is skipped on this path.
		throw new CfgException(EnumCfgException.ErrorGetSetData, "error inside setExpressionCfgData");
	}

	ConfigTrace.TraceOut("ConfigExpressionModeler");
}
	
	public boolean setExprData(Context context, ExpressionCfgData exprData) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setExprData");
		boolean successful = true;
		try
		{
			// Turns the CfgException from setExpressionCfgData into a false return.
			setExpressionCfgData(context, exprData);
		}
		catch(Exception e)
		{
			successful = false;
			ConfigTrace.Trace("ConfigExpressionModeler", "exception : "+e);
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");

		return successful;
	}
	
	/**
	 * Requires a non-null _expression of the master implementation type; the call is forwarded
	 * unchanged.
	 */
	@Override
	public void updateExpressionContextData(Context ctx, ExpressionContext expressionContext, IConfigOperand ci) throws Exception
	{
		((ConfigEffectivityMasterExpressionImpl)_expression).updateExpressionContextData(ctx, expressionContext, ci);
	}

	
}
