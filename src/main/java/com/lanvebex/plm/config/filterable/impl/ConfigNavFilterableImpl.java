/*
 * Manages the configuration effectivity of one instance relationship: it loads the expression from
 * the database, lets callers edit it by add or cut operations, whole XML expressions or copies,
 * and saves it again. The _expression object is the working copy. Saving serialises it with
 * getBinaries and passes the data to setExpressionCfgData, which writes the compiled form on the
 * instance and the definition and dependencies on a separate effectivity holder object, creating
 * or deleting that holder as needed. Model ids, the effectivity id and the last expression data
 * are cached in fields and refilled through the parent reference. Static mappings to product
 * configurations are also created, tested and deleted through the parent reference.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.impl.VPMCfgEffectivityImpl;
import com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.entity.itf.IProductConfiguration;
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
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.factory.ConfigCommonServicesFactory;
import com.lanvebex.vplm.config.interfaces.IConfigFlagManager;
import com.lanvebex.vplm.config.nav.implementation.services.ConfigurationNavigationServices;
import com.lanvebex.vplm.config.services.ConfigDictionaryServices;
import com.lanvebex.vplm.config.services.cfg_license.ConfigLicenseService;
import com.lanvebex.vplm.config.services.pno.ConfigPandOService;
import com.calnera.apps.exceptions.CfgWarningProjectedExpressionIsInvalid;
import com.calnera.apps.exceptions.ConfigObjectNeedsPhysicalOperation;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForSynchros;
import com.calnera.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.StringList;

/**
 * Fields used here but not declared in this class, such as parentReference, relationshipPID,
 * _expression, _XSDPath, hasStaticMapping and mRelationShip, are declared in the superclass; the
 * methods below read and replace them directly.
 */
public class ConfigNavFilterableImpl extends ConfigNavFilterableBase implements IConfigNavInternalFilterableForSynchros
{
  /**
   * Physical id of the effectivity holder. It is null or empty when not known yet, and
   * getEffectivityID then queries it through the parent. deleteExpression and the no-effectivity
   * branch of buildFilterable reset it to null.
   */
  private String _effID = null;
  /**
   * Cached criteria model ids attached to the parent reference. Null means not read yet, and
   * getModelIds fills it lazily. An empty list is kept as it is by getModelIds, so
   * performOperation, setExpressions and checkDictionaries call resetAndGetModelIds to re-read it
   * when it is empty.
   */
  private  List<String> _context_modelIds = null;
  /**
   * Operand map handed to the expression constructors alongside the model ids. buildFilterable
   * fills it through generateFullExpressionCfgData, while updateBinaries and the no-effectivity
   * branch set it to null.
   */
  private  Map<String, IConfigOperand> _context_chg = null;
  
  /**
   * Own display identifier followed by the parent's. It is forwarded to every expression this
   * class builds, either by setDisplayIdentifiers or right after creation.
   */
  private String _displayIdentifiers = null;
  
  /**
   * Business object that holds the effectivity definition. It is null while the instance has no
   * effectivity. setExpressionCfgData creates it on the first save and deletes it when null data
   * is saved.
   */
  private VPMCfgEffectivityImpl m_effectivityHolderBus = null;
  
  /**
   * Last expression data read or written. getExprData returns it without touching the database,
   * and generateFullExpressionCfgData reads from the database only while it is null.
   */
  private IConfigExpressionServices.ExpressionCfgData cachedExprData = null;
  
  /**
   * Raised only for the duration of the save in copyExpressionPCS. While it is true,
   * setExpressionCfgData writes the attributes but skips deleting and recreating the holder's
   * dependency relations.
   */
  private boolean         doNotSaveDependencies       = false;


  /**
   * 
   * @param context the context
   * @param plmExternalId the external id
   * @param strEffectivityBusId the effectivity id
   * @param relationship the instance relationship
   */
  public ConfigNavFilterableImpl(Context context, String plmExternalId, String strEffectivityBusId, Relationship relationship) throws Exception
  {
    super(context, plmExternalId,  relationship);


    ConfigTrace.TraceIn( "ConfigExpressionModeler", "ConfigNavFilterableImpl");

    // read the effectivity id and create the expression from it
    buildFilterable(context);

    // When there is no parent reference, parentsId stays null and Java string concatenation
    // appends the text null to the filterable id.
    String parentsId = null;
    String filterableId = getDisplayIdentifier();
    if (parentReference != null) {
      parentsId = parentReference.getDisplayIdentifier("parent");
    }
    setDisplayIdentifiers(filterableId + parentsId);

    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }
   
  /**
   * Builds the instance from values the caller has already read, instead of querying attributes.
   * The effectivity holder and the expression are opened only when effId is non-empty, and the
   * expression is built from the supplied exprCfgData. parentReference must be non-null, because
   * its display identifier is read without a check.
   */
  public  ConfigNavFilterableImpl(Context context, Relationship reqObjectReference, String connectionPID,
                                  String relationID, String localType, String plmExternalID, String filterableID,
                                  String staticMapping, IConfiguredEntity parentReference, String effId,
                                  List<String> listOfAttachedModels, Map<String, IConfigOperand> mapOfAttachedCollabSpaces,
                                  IConfigExpressionServices.ExpressionCfgData  exprCfgData,
                                  boolean  bCheckProjectedExpression,
                                  String parentType ) throws Exception 
  {
    super(context, reqObjectReference, parentType);

    ConfigTrace.TraceIn( "ConfigExpressionModeler", "ConfigNavFilterableImpl");

    // relationshipPID is what getId returns and what the effectivity query, setInstancePID and
    // getNavBusConnection use; relationID below is kept separately.
    this.relationshipPID  =   connectionPID;
    
    this._expression = null;
    PLMExternalID   =  plmExternalID;
    
    this.relationID       =    relationID;              // The Object relation ID

    setType                                        	= localType;  // The remote type          
   
    referenceID   =   filterableID;
    hasStaticMapping = staticMapping;
      
    this.parentReference = parentReference;

    m_effectivityHolderBus = null;

    // These four values are stored as given, so the lists and map stay shared with the caller.
    _effID = effId;
    _context_modelIds = listOfAttachedModels;
    _context_chg = mapOfAttachedCollabSpaces;
    this.cachedExprData = exprCfgData;
    
    // Only a non-null, non-empty id counts as an existing effectivity; otherwise _expression stays
    // null until an edit creates one.
    if ((null != _effID) && (false == _effID.isEmpty() ))
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", "The instance has an effectivity");

      // open the effectivity and create the expression
      m_effectivityHolderBus = new VPMCfgEffectivityImpl(context, _effID);
      // Unlike buildFilterable, the expression is created here from caller-supplied data and the
      // caller's projected-expression check flag; the parent reference is not set on it.
      _expression = new ConfigEffectivityMasterExpressionImpl( context,  exprCfgData, _XSDPath,  listOfAttachedModels, mapOfAttachedCollabSpaces, bCheckProjectedExpression, false );
    }
    else
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", "The instance does not have an effectivity");
    }
    
    // Unconditional dereference: this constructor has no null-parent path, unlike the first one.
    String parentsId = parentReference.getDisplayIdentifier("parent");
    setDisplayIdentifiers(getDisplayIdentifier() + parentsId);
    
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }
  
  /**
   * Refreshes the expression from new data. When there is neither an expression nor a holder, a
   * new expression is built from exprCfgData with the given models and no operand map. Otherwise
   * the existing expression updates its binaries in place, and listOfAttachedModels and
   * bCheckProjectedExpression are not used.
   */
  public void updateBinaries (Context ctx,  IConfigExpressionServices.ExpressionCfgData exprCfgData, List<String> listOfAttachedModels, boolean bCheckProjectedExpression ) throws Exception 
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "updateBinaries");

    if( _expression == null  && m_effectivityHolderBus == null)
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", "Instance without effectivity so far");
      _context_modelIds = listOfAttachedModels;
      _context_chg = null;
      _expression =  new ConfigEffectivityMasterExpressionImpl( ctx,  exprCfgData, _XSDPath, listOfAttachedModels, null, bCheckProjectedExpression, false );
    }
    else
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", "Instance with effectivity to update");
      ((ConfigEffectivityMasterExpressionImpl)_expression).updateBinaries (  exprCfgData);
    }
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }
  
  /**
   * Loads the effectivity state from the database for the first constructor. It reads the instance
   * flag, finds the holder through the parent, builds the expression data, and creates the
   * expression. If the flag says there is no effectivity, every cached field is reset instead.
   */
  private void  buildFilterable (Context context) throws Exception  
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "buildFilterable");
    ConfigTrace.Trace( "ConfigExpressionModeler", "reading the value of the V_hasConfigEffectivity attribute");
    String hasEff = getAttribute(context, "PLMInstance.V_hasConfigEffectivity").getValue();
    ConfigTrace.Trace( "ConfigExpressionModeler", "ConfigFilterablesFactoryImpl.createFilterableProduct instance has effectivity : " + hasEff);

    // The comparison is case-sensitive: only the exact text FALSE skips the lookup, any other
    // value is treated as having an effectivity. hasEffectivity uses a different test, accepting
    // only TRUE.
    if (!hasEff.equals("FALSE")) {
      ConfigTrace.TraceIn( "ConfigExpressionModeler", "createFilterableProduct", ".getEffectivityQuery");

      // query to find the effectivity pointing the instance.
      // if not there, the data is inconsistent and an error is raised.
      ConfigTrace.Trace( "ConfigExpressionModeler", "New way of looking for the effectivity of the instance");
      // With no parent reference this yields null, so a flagged instance without a parent always
      // ends in the integrity exception below.
      _effID = queryEffectivityIdPointingInstance( context);
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
      if( null == _effID || _effID.isEmpty()) {
        ConfigTrace.Trace( "ConfigExpressionModeler", "DATA INTEGRITY error, the instance");
        ConfigTrace.Trace( "ConfigExpressionModeler", getDisplayIdentifier());
        ConfigTrace.Trace( "ConfigExpressionModeler", "is supposed to have an effectivity but this one cannot be found");
        String  sErrorMessage = new String ("The instance " + getDisplayIdentifier() + " should have an effectivity but this one cannot be found");
        throw new CfgException( EnumCfgException.ErrorInstanceWithoutEffectivity,  sErrorMessage);
      }

      ConfigTrace.Trace( "ConfigExpressionModeler", "the effectivity is not null, its id : " + _effID);
      // The holder must be set before generateFullExpressionCfgData, which reads the database only
      // when m_effectivityHolderBus is non-null.
      m_effectivityHolderBus = new VPMCfgEffectivityImpl( context, _effID);
      
      // This local hides the field of the same name. generateFullExpressionCfgData fills it and,
      // because the field is still null at this point, also stores it into this.cachedExprData.
      IConfigExpressionServices.ExpressionCfgData cachedExprData = new IConfigExpressionServices.ExpressionCfgData();
      _context_chg = new HashMap<String, IConfigOperand > ();
      generateFullExpressionCfgData( context, cachedExprData, _context_chg);
      // _context_modelIds is still null here in the first constructor, so getModelIds reads the
      // models from the parent when there is one.
      _context_modelIds = getModelIds(context);      

      _expression = new ConfigEffectivityMasterExpressionImpl( context, cachedExprData, _XSDPath, _context_modelIds,
          _context_chg);

      //
      // set the parent
      if (parentReference != null)
        ((ConfigEffectivityMasterExpressionImpl)_expression).setParentReferenceOfInstance(parentReference);
    }
    else
    {
    	ConfigTrace.Trace( "ConfigExpressionModeler", "there is no effectivity yet");
    	_context_chg = null;
      _expression = null;
      _effID = null;
    	cachedExprData = null;
    	m_effectivityHolderBus = null;        
      // An empty list rather than null: getModelIds will not query the parent for it, so editors
      // call resetAndGetModelIds when they see it empty.
      _context_modelIds = new ArrayList<String>();

      ConfigTrace.Trace( "ConfigExpressionModeler", "No effectivity, no query to get the parent reference attached models");
    }

    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }

  
  /**
   * Stores the identifier and pushes it to the current expression if there is one. Expressions
   * created later receive _displayIdentifiers explicitly in performOperation and setExpressions.
   */
  public void setDisplayIdentifiers (String displayId) {
    _displayIdentifiers = displayId;
    if (_expression != null){
      ((ConfigEffectivityMasterExpressionImpl)_expression).setDisplayIdentifiers (_displayIdentifiers);
    }
  }

  /**
   * Identifies the instance by the relationship PID given to the constructor, not by relationID.
   */
  @Override
  public String getId()
  {
    return relationshipPID;
  }
  
  /**
   * Returns the cached id when it is set. Otherwise it queries through the parent every call, and
   * the query result is not stored back into _effID.
   */
  @Override
  public String getEffectivityID(Context ctx) throws CfgException
  {
    if(null != _effID && !_effID.isEmpty())
      return _effID;
    return queryEffectivityIdPointingInstance( ctx );
  }
  
  /**
   * Reset the cached ModelIds (Criteria Model attached to instance parents) and read them again.
   * 
   * @param ctx the context
   * @return the model ids
   * @throws Exception 
   */
  @Override
  public  List<String> resetAndGetModelIds(Context ctx) throws Exception{
    // Clearing the cache forces getModelIds to ask the parent again. Without a parent reference
    // the result is null.
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "resetAndGetModelIds");
    _context_modelIds = null;
    List<String> result = getModelIds(ctx);
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
    return result;
  }
 
  /**
   * Get the ModelIds (Criteria Model attached to instance parents), read from the parent if not cached yet.
   * 
   * @param ctx the context
   * @return the model ids
   * @throws Exception 
   */
  @Override
  public List<String>  getModelIds(Context ctx) throws Exception
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "getModelIds");

    // Filled only when the cache is null and a parent exists; an empty cached list is returned
    // unchanged.
    if (_context_modelIds == null && parentReference != null) {
      _context_modelIds = parentReference.getAttachedModels(ctx);
    }

    ConfigTrace.TraceOut( "ConfigExpressionModeler");
    return _context_modelIds;
  }  
  
  /**
   * Converts the relationship PID to an oxid first, then creates a new navigation connection on
   * every call.
   */
  @Override
  public INavBusConnection getNavBusConnection(Context ctx) throws Exception 
  { 
    return NavigationServicesProvider.getNavBusProvider().createNavBusConnection(ctx,  
      IdentificationServicesProvider.getOxidService().getOxidFromPid(ctx, relationshipPID)); 
  }


  /**
   * Reads the attribute from the database on each call, with no caching. Only the exact value TRUE
   * gives true. A CfgException while reading is swallowed and yields false.
   */
  @Override
   public boolean hasEffectivity( Context ctx)
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "hasEffectivity");

    boolean hasConfigEffectivity = false;
    try
    {
      String hasEff = getAttribute(ctx, "PLMInstance.V_hasConfigEffectivity").getValue();
      if( hasEff != null && hasEff.compareTo("TRUE") == 0)
        hasConfigEffectivity = true;
    }
    catch (CfgException e) 
    {
      // unreadable attribute: treated as no effectivity
    }
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
    return hasConfigEffectivity;
  }

  /**
   * Persists the current in-memory expression: getBinaries serialises it and setExpressionCfgData
   * writes it. _expression must be non-null, because it is cast and called directly.
   */
  @Override
   public void saveExpression(Context ctx,  IConfigOperand forcedExpression) throws Exception
   {
     ConfigTrace.TraceIn( "ConfigExpressionModeler", "saveExpression");
     // updating the expression, we store the full definition and also spread relations if needed
     IConfigExpressionServices.ExpressionCfgData  exprCfgData = ((IConfigPrivateExpression)(_expression)).getBinaries(ctx);
     setExpressionCfgData(ctx, exprCfgData);
     ConfigTrace.TraceOut( "ConfigExpressionModeler");
   }

  /**
   * Makes an independent copy of the given expression through the copy constructor, replaces
   * _expression with it, and saves it with its dependencies. A null argument leaves everything
   * unchanged.
   */
  @Override
   public void copyExpression( Context ctx, IFilterableExpression expressionToCopy) throws Exception
   {
     ConfigTrace.TraceIn( "ConfigExpressionModeler", "copyExpression");

    if (expressionToCopy != null) {
      // create a new expression initialized with the one to copy
      _expression = new ConfigEffectivityMasterExpressionImpl (ctx, _XSDPath, (IConfigPrivateExpression)expressionToCopy);
      IConfigExpressionServices.ExpressionCfgData  exprCfgData = ((IConfigPrivateExpression)(_expression)).getBinaries(ctx);
      setExpressionCfgData(ctx, exprCfgData);
    }
     
     ConfigTrace.TraceOut( "ConfigExpressionModeler");
   }
   
   /**
    * 
    * copyExpressionPCS
    * 
    * @param ctx Context
    * @param expressionToCopy IFilterableExpression
    */
  @Override
  public void copyExpressionPCS(Context ctx, IFilterableExpression expressionToCopy) throws
          Exception {
    // Unlike copyExpression, the given object becomes _expression itself, so later changes to it
    // are shared with the caller's reference. A null argument does nothing.
    ConfigTrace.TraceIn("ConfigExpressionModeler", "copyExpressionPCS");

    if (expressionToCopy != null) {
      // The given expression is used as is, it is not duplicated.
      _expression = expressionToCopy;

      // dependencies are not updated when changing the preferred configuration (PCS)
      IConfigExpressionServices.ExpressionCfgData exprCfgData =
              ( (IConfigPrivateExpression) (_expression)).getBinaries(ctx);
      // The finally block lowers the flag even when the save throws, so later saves write
      // dependencies again.
      doNotSaveDependencies = true;
      try {
        setExpressionCfgData(ctx, exprCfgData);
      } finally {
        doNotSaveDependencies = false;
      }
    }

    ConfigTrace.TraceOut("ConfigExpressionModeler");
  }
   
  /**
   * Passing null makes setExpressionCfgData delete the holder and clear the instance attributes,
   * or return at once when there is no holder. _expression itself is left in place.
   */
  @Override
   public void deleteExpression( Context ctx) throws Exception
   {
     ConfigTrace.TraceIn( "ConfigExpressionModeler", "deleteExpression");
     setExpressionCfgData(ctx, null); // here we delete the expression, not update it
     // Cleared so that getEffectivityID queries again instead of returning the deleted holder's
     // id.
     _effID =  null;
     ConfigTrace.TraceOut( "ConfigExpressionModeler");
   }

   
   /**
    * Add the given Operand to the CtxExpression.
    * 
    * @param ctx
    * @param operandToAdd
    * @throws Exception
    */
  @Override
   public void addOperation( Context ctx,  IConfigOperand operandToAdd ) throws Exception   {
     performOperation( ctx,  operandToAdd , IFilterableExpression.CfgOperationType.Cfg_ADD );
  }

   /**
    * Cut the given Operand to the CtxExpression
    * 
    * @param ctx
    * @param operandToCut
    * @throws Exception
    */
  @Override
   public void cutOperation( Context ctx,  IConfigOperand operandToCut ) throws Exception   {
     performOperation( ctx,  operandToCut, IFilterableExpression.CfgOperationType.Cfg_CUT );
  }
   
   
   /**
    * Applies one add or cut to the effectivity and saves it. The steps are: snapshot the current
    * expression, make sure model ids are loaded, create an empty expression if needed, validate
    * non-applicability operands, then apply. Exceptions from the apply step are mapped to
    * rollbacks or accepted. The expression is saved only when no rollback occurred; every error
    * path restores the snapshot before throwing.
    */
   protected 
   void performOperation( Context ctx,  IConfigOperand operand, IFilterableExpression.CfgOperationType operationType ) throws Exception 
   {
     ConfigTrace.TraceIn( "ConfigExpressionModeler", "performOperation");

     boolean projectedExpressionInvalidated = false;
     boolean authorizeFalseOperation = false;
     // Absence of the environment variable allows false operations; defining
     // CFG_ConfiguredOperationFalseAuthorized with any value disallows them.
     if( Sys.getEnvEx("CFG_ConfiguredOperationFalseAuthorized") == null)
       authorizeFalseOperation = true;

    boolean needDomainCheck = true;

     // keep a copy of the initial expression to restore it if the operation fails
     ConfigEffectivityMasterExpressionImpl orginalInstExpr = null;
     // The snapshot is a copy, because applyOperation mutates _expression. With no initial
     // expression the snapshot is null, and a rollback sets _expression back to null.
     if ( _expression != null)
     {
       orginalInstExpr = new ConfigEffectivityMasterExpressionImpl( ctx, _XSDPath, (IConfigPrivateExpression)(_expression) );
     }

     if( getModelIds(ctx).isEmpty())
       resetAndGetModelIds(ctx);

     if( null == _expression)
     {
       // A new expression starts from data whose three ordered criteria lists are empty, with the
       // cached model ids and no operand map.
       IConfigExpressionServices.ExpressionCfgData exprCfgData = new IConfigExpressionServices.ExpressionCfgData();
       exprCfgData.listOfOrderedCriteriaUUID = new ArrayList<String>();
       exprCfgData.listOfOrderedImpactingCriteria = new ArrayList<String>();
       exprCfgData.listOfOrderedCriteriaDictionaries  = 
             new ArrayList<String>();
       _expression =  new ConfigEffectivityMasterExpressionImpl( ctx, exprCfgData, _XSDPath, _context_modelIds, null  );
       ((ConfigEffectivityMasterExpressionImpl)_expression).setDisplayIdentifiers (_displayIdentifiers);
     }

    IMasterExpression operandExpr = operand.getExpression(ctx);
    // applicability operands skip the enabled criteria and dictionary checks
    if( !(operandExpr instanceof ApplicabilityExpression ) )
    {
      needDomainCheck = true;
    String xmlExpr = operandExpr.getExpression( ctx, EnumTypeExpr.TypeXML );
    this.checkInputXMLForEnabledCriteria(ctx, new IConfigExpressionServices.CfgExpressionDomain[]{
                                    IConfigExpressionServices.CfgExpressionDomain.set(xmlExpr, IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)});

    // Throws CfgPartDoesNotAttachChangeModels before anything is applied if the operand uses
    // models the instance does not have.
    checkDictionaries(ctx, operandExpr);
    
    }
    else
       needDomainCheck = false;
    try
    {      
      ((ConfigEffectivityMasterExpressionImpl)_expression).setInstancePID(relationshipPID);
      // The instance PID is set just before the operation is applied.
      _expression.applyOperation(ctx, operationType,  operand );
    }
    catch(CfgWarningProjectedExpressionIsInvalidated e)
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", "exception CfgWarningProjectedExpressionIsInvalidated");
      projectedExpressionInvalidated = true;
    } 
    catch(CfgExpressionIsInvalidatedException e)
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", "exception CfgExpressionIsInvalidatedException");
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
      // The expression is rolled back and the caller is told a physical operation is needed;
      // nothing is saved.
      _expression = orginalInstExpr;
     throw new ConfigObjectNeedsPhysicalOperation( this );
    }
    catch(CfgInvalidOperationEffectivitiesDoNotIntersectException e)
    {
      // Outcomes traced: when false operations are not authorised, the operation is always
      // rejected. When they are authorised and the operand is not an applicability expression, it
      // is rejected too. When they are authorised and the operand is an applicability expression,
      // the exception is absorbed and the result is saved.
      ConfigTrace.Trace( "ConfigExpressionModeler", "exception CfgInvalidOperationEffectivitiesDoNotIntersectException");
      if(false == authorizeFalseOperation ) {
        ConfigTrace.Trace( "ConfigExpressionModeler", "false is not authorized");
        ConfigTrace.TraceOut( "ConfigExpressionModeler");
        String errorMsg = 
                ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource",
                                                             "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect",
                                                             "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
       _expression = orginalInstExpr;
       throw new ConfigInvalidOperationException (errorMsg);
      }
      if(true == authorizeFalseOperation && true == needDomainCheck) {
        ConfigTrace.Trace( "ConfigExpressionModeler", "false is authorized but we have AC");
        ConfigTrace.TraceOut( "ConfigExpressionModeler");
        String errorMsg = 
                ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource",
                                                             "Effectivity.Error.ChangeApplicabilityAndEffectivitieDoNotIntersect",
                                                             "Cannot edit effectivity because the expression does not intersect with applicability. Use an evolved instance to modify variant effectivity.");
        _expression = orginalInstExpr;
        throw new ConfigInvalidOperationException (errorMsg);
      }
    }
    // A cut that invalidates the projected expression is rejected only when false operations are
    // not authorised; otherwise execution reaches the save.
    if( true == projectedExpressionInvalidated && operationType.equals(IFilterableExpression.CfgOperationType.Cfg_CUT))
    {      
      // Cut Operation but Nothing to Cut => For CFG, PLE Expression Equal to Applicability is denied
      ConfigTrace.Trace( "ConfigExpressionModeler", "exception projectedExpressionInvalidated and Cut");
      if(false == authorizeFalseOperation )
      {
        ConfigTrace.Trace( "ConfigExpressionModeler", "false is not authorized");
        ConfigTrace.TraceOut( "ConfigExpressionModeler");
        String errorMsg = 
                ConfigErrorMessageService.getNLSErrorMessage(ctx, "ExpressionStringResource",
                                                             "Effectivity.Error.ChangeApplicabilityAndEffectivitieAreEqual",
                                                             "Effectivity's Expression is equal to Applicability : we cannot apply this operation.");
        _expression = orginalInstExpr;
        throw new ConfigInvalidOperationException (errorMsg);
      }
    }
    //Add Operation but Nothing to ADD
    if( true == projectedExpressionInvalidated && operationType.equals(IFilterableExpression.CfgOperationType.Cfg_ADD))
    {      
      ConfigTrace.Trace( "ConfigExpressionModeler", "exception projectedExpressionInvalidated and Add");
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
      _expression = orginalInstExpr;
      throw new CfgWarningProjectedExpressionIsInvalid( this );
    }

    // Reached only on success or on an accepted warning; the operand is passed along to
    // saveExpression.
    saveExpression(ctx, operand);
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }

  
  /**
   * Replaces the expression with XML expressions after validating them. Every model named in each
   * XML must be readable and attached to the instance, and the parent must have enabled criteria.
   * The return value is false when the expression's setExpressions reports false, in which case
   * nothing is saved. It is true only after a successful save. A CfgException from setting or
   * saving is logged and turned into false.
   */
  public boolean  setExpressions( Context ctx, IConfigExpressionServices.CfgExpressionDomain[] listOfTypeOfExpr) throws Exception
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "setExpressions");

    boolean bBinaryErrors = false; 
  
    // An empty cached list is re-read from the parent before it is used as the allowed set.
    List<String> allowedModels = getModelIds(ctx);
    if (allowedModels.isEmpty()) {
      allowedModels = resetAndGetModelIds(ctx);
    }

    if( null == _expression)
    {      
      // Built with null data; setInstWithoutEff marks it so the later update knows the instance
      // started without an effectivity.
      _expression =  new ConfigEffectivityMasterExpressionImpl( ctx, null, _XSDPath, _context_modelIds, null );
      ((ConfigEffectivityMasterExpressionImpl)_expression).setDisplayIdentifiers (_displayIdentifiers);
      // the update needs to know this instance has been created without effectivity.
      ((ConfigEffectivityMasterExpressionImpl)_expression).setInstWithoutEff(true);
    }

    // check if the required Attachable are on the Filterable,
    // we need to throw an exception if one of the models is not found 
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "setExpressions", ".checkDictionary" );

    for (Iterator itr = allowedModels.iterator() ; itr.hasNext();)
       ConfigTrace.Trace( "ConfigExpressionModeler", "Model attached on the reference : " + itr.next() );
    for (IConfigExpressionServices.CfgExpressionDomain cfgExprDomain : listOfTypeOfExpr)
    {
      // Before creating a full representation of innerContextExpr let s read its models. 
      String cfgExpression = cfgExprDomain.XMLExpression;
      // Each map value holds the read status at index 0 and the model PID at index 1. For example,
      // a status of ReadSuccess with a PID adds that PID to the list, while any other status
      // aborts and names the model UUID.
      Map<String, StringList> mapOfModelUUIDs = ConfigurationNavigationServices.getModelContextIdsFromXML( ctx, cfgExpression, true);
      List<String> criteriaModelPIDs = new ArrayList<String>() ;
      for(String sModelUUID : mapOfModelUUIDs.keySet())
      {
        StringList readInfos = mapOfModelUUIDs.get(sModelUUID);
        String  sReadStatus = (String) readInfos.get(0);
        String  sModelPID = (String) readInfos.get(1);

        if( sReadStatus.equals("ReadSuccess"))
          criteriaModelPIDs.add(sModelPID);
        else 
        {
          // Two TraceOut calls close both the setExpressions level and the nested checkDictionary
          // level opened above.
          ConfigTrace.TraceOut( "ConfigExpressionModeler" );
          ConfigTrace.TraceOut( "ConfigExpressionModeler" );
          throw new Exception( "The Model "+ sModelUUID +" has been found in the input XML expression but is not accessible or does not exist");
        }
      }
      ConfigTrace.Trace( "ConfigExpressionModeler", "Model found on the XML criteriaModelPIDs    : " + criteriaModelPIDs );
      // Every incoming expression must reference at least one model; one without models aborts the
      // whole call.
      if (criteriaModelPIDs == null || criteriaModelPIDs.isEmpty()) {
        ConfigTrace.TraceOut( "ConfigExpressionModeler" );
        ConfigTrace.TraceOut( "ConfigExpressionModeler" );
        throw new Exception( "No model retrieved from input XML expression " + cfgExpression );
      }
      for (String sModelPID : criteriaModelPIDs)
      {
        ConfigTrace.Trace( "ConfigExpressionModeler", "Model found inside the XML : " + sModelPID );
        // For example, with allowed models A and B, an XML referencing C throws even when it also
        // references A.
        if( !allowedModels.contains(sModelPID))
        {
          ConfigTrace.TraceOut( "ConfigExpressionModeler" );
          ConfigTrace.TraceOut( "ConfigExpressionModeler" );
          throw new Exception( "Following Model has been found in the input XML expression but is not attached to the Reference " + sModelPID);
        }
      }
    } 

  
    ConfigTrace.TraceOut( "ConfigExpressionModeler");

    // after all the checks, at least one criteria must be activated at the parent
    isAnyCriteriaEnabled(ctx);
    // the enabled criteria check is also performed on the incoming expressions
    checkInputXMLForEnabledCriteria(ctx, listOfTypeOfExpr);

    try 
    {
      ((ConfigEffectivityMasterExpressionImpl)_expression).setInstancePID(relationshipPID);
	    ((ConfigEffectivityMasterExpressionImpl)_expression).setParentReferenceOfInstance(parentReference);
        // The parent is attached and the PID is set just before the expression is replaced.
        bBinaryErrors = _expression.setExpressions(ctx, listOfTypeOfExpr);
      
        if (false == bBinaryErrors) {
        ConfigTrace.TraceOut( "ConfigExpressionModeler");
        return bBinaryErrors;
      }
      saveExpression(ctx, null);
    }
    catch (CfgException ex)
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", ex);
      ConfigTrace.Trace( "ConfigExpressionModeler", ex.getMessage());
      ConfigTrace.Trace( "ConfigExpressionModeler", ex);
      bBinaryErrors = false;
    }
    
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
    return bBinaryErrors;
  }

   /**
    * Checks that every model used by the operand's expression is among the instance's cached
    * models, reloading the cache once if it is empty. An operand with a null or empty model list
    * passes. For example, operand models A and B against cached model A throws
    * CfgPartDoesNotAttachChangeModels.
    */
   private void checkDictionaries (Context ctx, IMasterExpression innerContextExpr) throws Exception
  {
 
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "checkDictionaries");
    // note that criteria models could be null

    List<String> criteriaModelsOfInputExpr = innerContextExpr.getAttachedModels(ctx);
    if (criteriaModelsOfInputExpr != null && criteriaModelsOfInputExpr.size() != 0)
    {    
      if (_context_modelIds == null || _context_modelIds.isEmpty()){
        resetAndGetModelIds(ctx);
      }
      
      boolean check = _context_modelIds != null && _context_modelIds.containsAll( criteriaModelsOfInputExpr );
      if ( ! check) {
        CfgPartDoesNotAttachChangeModels exception = new CfgPartDoesNotAttachChangeModels( "Not all necessary models are attached by the Filterable" );
        ConfigTrace.TraceOut( "ConfigExpressionModeler");
        throw exception;
      }
    }

    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }
  
 /**
  * Guard used by setExpressions: it asks the parent whether any criterion is enabled and throws a
  * plain Exception when none is, or when there is no parent.
  */
 private void isAnyCriteriaEnabled(Context ctx) throws Exception
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "isAnyCriteriaEnabled");
    boolean bCriteriaActivated = false;
    if( null != parentReference)
      bCriteriaActivated = parentReference.isAnyCriteriaEnabled(ctx);
    if (!bCriteriaActivated)
    { 
      ConfigTrace.Trace( "ConfigExpressionModeler", "No criteria is set on the parent reference");
      Exception exception = new Exception( "No criteria is activated on the owner" );
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
      throw exception;
    }
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }
 
  
  /**
   * Asks the parent reference for the PID of the connection that points at this instance, passing
   * the relationship PID, the type name and the select shown. It returns null without a parent.
   * The parent must be a ConfiguredEntityVPLM, because of the cast.
   */
  private String  queryEffectivityIdPointingInstance( Context ctx) throws CfgException
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "queryEffectivityIdPointingInstance");
    String effID= null;
    ConfiguredEntityVPLM parentRef = (ConfiguredEntityVPLM) parentReference;
    if (parentRef != null) {
      effID = parentRef.queryConnectionPIDForPointingInstance(ctx, relationshipPID, "CFG_FilterableObjectReference7",
                                                        "owner.id");

    }
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
    return  effID;
  }
  
  @Override
  public IConfiguredEntity getConfiguredOwner(Context ctx) throws CfgException
  {
    return parentReference;
  }
  
  /**
  * Look for any Change among the impacting criteria of the expression
  * @return a boolean
  */
  public boolean hasChange( Context ctx) throws Exception
  {
    // The single-argument form counts only changes that are not complete.
    return hasChange(ctx, true);
  }

  /**
  * Look for any Change among the impacting criteria of the expression
  * @param considerVariantAspect boolean, if true only Changes that are not complete are counted
  * @return a boolean
  */
  public boolean hasChange( Context ctx, boolean considerVariantAspect) throws Exception
  { 
        // Scans the impacting criteria of the current expression's binaries in order and stops at
        // the first match. For example, with criteria X (not a change), Y (complete change) and Z
        // (incomplete change), considerVariantAspect true gives true at Z. With false, it gives
        // true already at Y. An instance without an expression returns false.
        ConfigTrace.TraceIn( "ConfigExpressionModeler", "hasChange");

       boolean found =false;
      
       if ( _expression != null)
       {
         ConfigTrace.Trace( "ConfigExpressionModeler", "keepState: " + considerVariantAspect);       
         ConfigEffectivityMasterExpressionImpl effExp = (ConfigEffectivityMasterExpressionImpl)_expression;
         IConfigExpressionServices.ExpressionCfgData effExprCfgData = effExp.getBinaries(ctx);
         
         for (int i=0;i<effExprCfgData.listOfOrderedImpactingCriteria.size() &&  found == false; i++)
         {
         
           // One database select per criterion, for its type only. An id that returns no object
           // makes itr.next false, and that criterion is skipped.
           StringList busSelect = new StringList();
           busSelect.add("type");
           BusinessObjectWithSelectList busSelectsList = BusinessObject.getSelectBusinessObjectData(ctx, new String [] {(String)effExprCfgData.listOfOrderedImpactingCriteria.get(i)}, busSelect  );
           
           BusinessObjectWithSelectItr itr = new BusinessObjectWithSelectItr(busSelectsList);
           if( itr.next())
           {
             BusinessObject bo = itr.obj();
             String selectedType= (String)bo.getSelectData("type");
             if (ConfigInfraDicoAccess.isKindOfType(ctx, selectedType,ConfigDictionaryServices.TYPE_CHANGE_ACTION))
             {
               ConfigTrace.Trace( "ConfigExpressionModeler", "Found a Change : " + (String)effExprCfgData.listOfOrderedImpactingCriteria.get(i));
                if( ! considerVariantAspect )
                    found = true;
                else
                {
                    // For each change found, its completeness is checked by loading the change
                    // action from the database.
                    if ( ! ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(ctx,(String)effExprCfgData.listOfOrderedImpactingCriteria.get(i)).isComplete(ctx)){
                    ConfigTrace.Trace( "ConfigExpressionModeler", "  the Change is not complete");
                    found = true;
                  }
                }
              }
            }
           
         }
       }           
      ConfigTrace.Trace( "ConfigExpressionModeler", "result hasChange : " + found);
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
      return found;
  }
   
   /**
    * Adds a static mapping from this instance to a product configuration. It checks the license
    * and access first and rejects an instance already flagged as mapped. The configuration must be
    * listed on the object at the relationship's to end. The mapping is created through the parent
    * reference, and the flag and instance attribute are updated only on success. Without a parent
    * it returns false.
    */
   public boolean setConfiguration(Context ctx, IProductConfiguration pConf  ) throws Exception
   {
     ConfigTrace.TraceIn( "ConfigExpressionModeler", "setConfiguration");
     
     // License check
     try
     {
       ConfigLicenseService.checkCfgLicenseGranted(ctx, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
       ConfigPandOService.checkCfgOperationAccessGranted(ctx, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION);
     }
     catch (Exception exLicOrAccessCheck)
     {
       ConfigTrace.TraceOut( "ConfigExpressionModeler");
       throw exLicOrAccessCheck;
     }

     boolean bReturnValue = false;
     
     // Check if the instance already has a static mapping
     if( null != hasStaticMapping && hasStaticMapping.equals("TRUE")) 
     {
       ConfigTrace.Trace( "ConfigExpressionModeler", "This instance already has a static mapping");
       ConfigTrace.TraceOut( "ConfigExpressionModeler");
       throw new Exception("This instance already has a static mapping");
     }

     //  Get the id of the product configuration
     String prodConfId = pConf.getPhysicalId(ctx);
     ConfigTrace.Trace( "ConfigExpressionModeler", "Physical id of the Product Configuration: " + prodConfId);

     // The static mapping is created through the parent reference.
     ConfiguredEntityVPLM parentRef = (ConfiguredEntityVPLM) parentReference;
     if (parentRef != null) {
      
       // Get the physical id of this PLMInstance
       String plmInstanceId = getPhysicalId ( ctx );
       ConfigTrace.Trace( "ConfigExpressionModeler", "Physical id of the instance: " + plmInstanceId);

       //  Get the physical id of PLMReference
       BusinessObject bo = mRelationShip.getTo();
       String parentRefPhysId = bo.getObjectId();
       String parentRefName = bo.getName();
       ConfigTrace.Trace( "ConfigExpressionModeler", "Physical id of the pointing reference: " + parentRefPhysId);
       ConfigTrace.Trace( "ConfigExpressionModeler", "Name of the poiting reference: " + parentRefName);
       
       // Create the instance of the pointing reference
       ConfiguredEntitiesFactory cef = ConfiguredEntitiesFactory.getConfiguredEntitiesFactory(ctx);
       IConfiguredEntity reference =  cef.CreateConfiguredEntity(ctx, parentRefPhysId );
       if (null == reference ) {
         ConfigTrace.TraceOut( "ConfigExpressionModeler");
         throw new Exception("Error : Cannot create configured entity for object - " + parentRefPhysId);
       }
       
       //  Get the list of Product confgiuration stored on the pointing reference. Check if our product conf is ok
       boolean bFound = false;
       List<IProductConfiguration> lProdConf = (List<IProductConfiguration>) (List) reference.getListOfAllConfigurations(ctx);
       for (IProductConfiguration prodConf : lProdConf){
         String instanceProdConf = prodConf.getPhysicalId(ctx);
         ConfigTrace.Trace( "ConfigExpressionModeler", "Processing Product confgiuration id = " + instanceProdConf);
         if( instanceProdConf.equals(prodConfId))
         {
           bFound = true;
           break;
         }   
       }

       ConfigTrace.Trace( "ConfigExpressionModeler", "Found existing Product Configuration to insert = "+ bFound);
       // A configuration not among that object's configurations is rejected before any mapping is
       // created.
       if(false == bFound)
       {
          ConfigTrace.TraceOut( "ConfigExpressionModeler");
          throw new Exception("The Product Configuration " + pConf + " not found on the reference " + parentRefName);
       }
       bReturnValue = parentRef.createStaticMapping(ctx, plmInstanceId, pConf);
       ConfigTrace.Trace( "ConfigExpressionModeler", "Static mapping created successfully? "+ bReturnValue);

       if(bReturnValue)
       {
         // The cached flag is set before the attribute write, so it is already TRUE even if
         // setAttribute then throws.
         hasStaticMapping = "TRUE";
         setAttribute(ctx, "PLMInstance.V_hasConfigStaticMapping",hasStaticMapping );
       }
         
     }
     ConfigTrace.TraceOut( "ConfigExpressionModeler");      
     return bReturnValue;
   }
   
   /**
    * Reports whether a static mapping exists. When the flag manager enables the static mapping
    * path, it asks the static mapping services by relationship PID and skips the license check.
    * Otherwise it checks the license and returns the cached hasStaticMapping value, with no
    * database read.
    */
   public boolean hasConfiguration(Context ctx) throws Exception
   {
     ConfigTrace.TraceIn( "ConfigExpressionModeler", "hasConfiguration");

     // Use this preference to enable the new Static Mapping code.
     // If false, use the old code.
     IConfigFlagManager flag =
         ConfigCommonServicesFactory.getConfigFlagManager(IConfigFlagManager.ConfigFlagEnum.CFG_STATIC_MAPPING_PATH);
     if (flag.isParameterEnabled(ctx)) {
       ConfigTrace.Trace( "ConfigExpressionModeler", "Using the new Static Mapping code...");
       boolean res = StaticMappingServicesFactory.getStaticMappingServices().hasStaticMapping(ctx, relationshipPID);
       ConfigTrace.TraceOut( "ConfigExpressionModeler");
       return res;
     }

     // License check
     try
     {
       ConfigLicenseService.checkCfgLicenseGranted( ctx, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION );
     }
     catch (Exception exLicenseCheck)
     {
       ConfigTrace.TraceOut( "ConfigExpressionModeler");
       throw exLicenseCheck;
     }
     
     boolean bReturnValue = false;       
     if(null != hasStaticMapping && hasStaticMapping.equals("TRUE")) 
       bReturnValue = true;
     
     ConfigTrace.TraceOut( "ConfigExpressionModeler");
     return bReturnValue;
   }
   
   /**
    * Removes the static mapping through the parent reference after a license check. It throws when
    * the cached flag is not TRUE, and returns false without change when there is no parent. The
    * flag and the instance attribute are set to FALSE only when the deletion succeeded.
    */
   public boolean deleteConfiguration(Context ctx) throws Exception
   {
     ConfigTrace.TraceIn( "ConfigExpressionModeler", "deleteConfiguration");
     boolean bReturnValue = false; 
     
     // License check
     try
     {
      ConfigLicenseService.checkCfgLicenseGranted( ctx, ConfigPandOService.CommandName.INSERT_PRODUCT_CONFIGURATION );
     }
     catch (Exception exLicenseCheck)
     {
       ConfigTrace.TraceOut( "ConfigExpressionModeler");
       throw exLicenseCheck;
     }

     if( null != hasStaticMapping && hasStaticMapping.equals("TRUE")) 
     {
       // The static mapping is deleted through the parent reference.
       ConfiguredEntityVPLM parentRef = (ConfiguredEntityVPLM) parentReference;
       if (parentRef != null) {
         // Get the physical id of this PLMInstance
         bReturnValue = parentRef.deleteStaticMapping(ctx, getPhysicalId(ctx));
         if( bReturnValue ){
           hasStaticMapping = "FALSE";
           setAttribute(ctx, "PLMInstance.V_hasConfigStaticMapping", hasStaticMapping );
         }
       }
     }
     else
     {
       // static mapping does not exist
       ConfigTrace.Trace( "ConfigExpressionModeler", "No static mapping on this instance, nothing to delete");
       ConfigTrace.TraceOut( "ConfigExpressionModeler");
       throw new Exception("This instance does not have a static mapping to delete");
     }
       
     ConfigTrace.TraceOut( "ConfigExpressionModeler");        
     return bReturnValue;      
   }
   
   
   public void updateFromDB(Context ctx) throws Exception
   {
   
   }
   
   
  /**
   * Fills the caller's data object from the database only on first use, when no data is cached yet
   * and a holder exists. The compiled form comes from the instance attribute and the definition
   * from the holder attribute; the holder then completes the data using the operand map. Holder
   * failures are wrapped as CfgException with ErrorGetSetData. In every other case the caller's
   * object is left untouched.
   */
  public void generateFullExpressionCfgData(Context ctx, IConfigExpressionServices.ExpressionCfgData cachedExprData, Map<String, IConfigOperand > allowedCollabSpaces) throws CfgException
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "generateFullExpressionCfgData");

    if((null == this.cachedExprData) && (null != m_effectivityHolderBus))
    {
      // read the compiled form on the instance and the definition on the effectivity
      Attribute v_compiledExpression = getAttribute(ctx, "PLMInstance.V_EffectivityCompiledForm");
      Attribute v_uncompiledExpression = m_effectivityHolderBus.getAttribute(ctx, "VPMCfgCoreExpression.V_Expression");

      cachedExprData.exprCompiledForm =   v_compiledExpression.getValue();
      cachedExprData.exprDefinition =   v_uncompiledExpression.getValue();

      ConfigTrace.Trace( "ConfigExpressionModeler", "Compiled form     : " + cachedExprData.exprCompiledForm);
      ConfigTrace.Trace( "ConfigExpressionModeler", "Binary expression : " + cachedExprData.exprDefinition);
      
      try
      {
        m_effectivityHolderBus.generateFullExpressionCfgData(ctx, cachedExprData, allowedCollabSpaces);
      }
      catch (Exception e)
      {
        ConfigTrace.Trace( "ConfigExpressionModeler", "Exception : " + e);
        ConfigTrace.Trace( "ConfigExpressionModeler", "ERROR: Cannot generate the expression data");
        ConfigTrace.TraceOut( "ConfigExpressionModeler");
        throw new CfgException( e, EnumCfgException.ErrorGetSetData);
      }
      // The parameter hides the field, so this.cachedExprData is what later getExprData calls
      // return.
      this.cachedExprData = cachedExprData;
    }
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }
  
  /**
   * Writes expression data to the database. Null data with no holder returns without change, and
   * the cache keeps its old value. Null data with a holder clears the instance flag and compiled
   * form and deletes the holder. Non-null data creates a holder through the parent if needed,
   * writes the compiled form, and rebuilds the holder's dependency relations unless
   * doNotSaveDependencies is set.
   */
  @Override
  public void  setExpressionCfgData(Context ctx, IConfigExpressionServices.ExpressionCfgData cachedExprData) throws CfgException
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "setExpressionCfgData");

    // setExpressionCfgData either with a valid definition
    // either with a null cachedExprData in the case when it has no effectivity yet but is asked to delete it.
    if (null == cachedExprData && null == m_effectivityHolderBus)
    {
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
      return;   
    }

    if(null == cachedExprData)
    {
      ConfigTrace.Trace( "ConfigExpressionModeler", "deleting the effectivity, update the compiled form");
      setAttribute(ctx, "PLMInstance.V_hasConfigEffectivity","false" );
      setAttribute(ctx, "PLMInstance.V_EffectivityCompiledForm","" );
      // The holder is deleted after the instance attributes are cleared, and the reference is
      // dropped so later saves create a new one.
      m_effectivityHolderBus.delete (ctx);
      m_effectivityHolderBus = null;
    }
    
    else {
     // The expression holder effectivity bus object is created on demand. 
     // So if does not exist yet, we create it  

     boolean needToUpdateHolderAttribute = false;
     if (null == m_effectivityHolderBus)
     {
       ConfigTrace.Trace( "ConfigExpressionModeler", "creating a new effectivity (connection)");
       // Marks a holder created in this call; such a holder has no old relations, so
       // deleteAllSemanticRelations is skipped below.
       needToUpdateHolderAttribute = true; // just created
       ConfiguredEntityVPLM cfgEntity = (ConfiguredEntityVPLM) parentReference;
       if( cfgEntity != null)
       {
         try
         {
           // creation of the effectivity connected on the instance.
           String  sBusPID = cfgEntity.createConnection( ctx, "VPMCfgEffectivity" );
           
           // If there is no parent reference, no holder is created here, yet the flag below is
           // still set to true.
           m_effectivityHolderBus = new VPMCfgEffectivityImpl( ctx, sBusPID);
         }
         catch(Exception e) 
         {
            ConfigTrace.Trace( "ConfigExpressionModeler", "Exception : " + e);
            ConfigTrace.Trace( "ConfigExpressionModeler", "ERROR: Cannot create the effectivity");
            ConfigTrace.TraceOut( "ConfigExpressionModeler");
            throw new CfgException( e, EnumCfgException.ErrorGetSetData);
         }
       }
       ConfigTrace.Trace( "ConfigExpressionModeler", "updating the V_HAS_CONFIG_EFFECTIVITY attribute on the instance to true");
       setAttribute(ctx, "PLMInstance.V_hasConfigEffectivity","true" );
     }
    
     // copy the compiled form of the expression data to the instance attribute.
     ConfigTrace.Trace( "ConfigExpressionModeler", "updating the V_EFFECTIVITY_COMPILED_FORM attribute on the instance (compiled form)");
     try{
       ConfigTrace.Trace( "ConfigExpressionModeler", "compiled form : " + cachedExprData.exprCompiledForm);
       setAttribute(ctx, "PLMInstance.V_EffectivityCompiledForm", cachedExprData.exprCompiledForm );
     }catch (CfgException exCompiledForm)
     {
       ConfigTrace.Trace( "ConfigExpressionModeler", "ERROR: Cannot update attribute PLMInstance.V_EffectivityCompiledForm");
       ConfigTrace.TraceOut( "ConfigExpressionModeler");
       throw exCompiledForm;
     }
     ConfigTrace.Trace( "ConfigExpressionModeler", "processing models, process criteria and process impacting criteria");
      try{

        ConfigTrace.Trace( "ConfigExpressionModeler", "Old way, delete all existing ones, create all new ones");
        // the caller may ask not to save the dependencies
        if ( !doNotSaveDependencies )
        {
          // a just created effectivity has no relations to delete
          if (needToUpdateHolderAttribute == false)
          m_effectivityHolderBus.deleteAllSemanticRelations( ctx ); 
          // Create new ones
          m_effectivityHolderBus.createDependencies( ctx, cachedExprData, this.getPhysicalId( ctx ));
          
        }
      }
      catch(Exception e) 
      {
         ConfigTrace.Trace( "ConfigExpressionModeler", "Exception : " + e);
         ConfigTrace.Trace( "ConfigExpressionModeler", "ERROR: Cannot create dependencies on the effectivity");
         ConfigTrace.TraceOut( "ConfigExpressionModeler");
         throw new CfgException( e, EnumCfgException.ErrorGetSetData);
      }
    }
  
     // Also reached for a deletion, so after deleteExpression on an instance with a holder
     // getExprData returns null.
     this.cachedExprData = cachedExprData;
     ConfigTrace.TraceOut( "ConfigExpressionModeler");
  }

  
  /**
   * Returns the cached data as is, with no database access; it is null until data has been read or
   * saved.
   */
  @Override
  public IConfigExpressionServices.ExpressionCfgData getExprData(Context ctx) throws Exception 
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "getExprData");
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
    return cachedExprData;
  }
  
  /**
   * Saves the data through setExpressionCfgData. A failure is logged and rethrown, so the method
   * returns true whenever it returns normally.
   */
  public boolean setExprData(Context ctx,  IConfigExpressionServices.ExpressionCfgData exprCfgData)  throws Exception 
  {
    ConfigTrace.TraceIn( "ConfigExpressionModeler", "setExprData");
    boolean bValid = true;
    try {
       setExpressionCfgData(ctx, exprCfgData);
    }
    catch(Exception e) {
      bValid = false;
      ConfigTrace.Trace( "ConfigExpressionModeler", "exception : "+ e);
      ConfigTrace.TraceOut( "ConfigExpressionModeler");
      throw e;
    }
    ConfigTrace.TraceOut( "ConfigExpressionModeler");
    return bValid;
  }


  /**
   * Delegates directly to the current expression, which must already exist because it is cast and
   * called without a null check.
   */
  @Override
   public void updateExpressionContextData(Context ctx, IConfigExpressionServices.ExpressionContext iExpressionContext,IConfigOperand iConfiguredOperand)
            throws Exception
   {
     ((ConfigEffectivityMasterExpressionImpl)_expression).updateExpressionContextData(ctx, iExpressionContext,iConfiguredOperand);
   }
}
