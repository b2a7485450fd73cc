package com.lanvebex.plm.config.filterable.list;

import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.Trace;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceIn;
import static com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace.TraceOut;

import com.lanvebex.plm.config.baseentity.impl.HolderBusExpression;
import com.lanvebex.plm.config.entity.impl.ConfiguredEntityVPLM;
import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices.ExpressionCfgData;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.lanvebex.vplm.config.services.ConfigPartialLoaderInstanceCriteriaMap;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.apps.effectivity.ConfiguredEntity;
import com.calnera.apps.factory.ConfigFilterablesFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.util.StringList;

/**
 * Saves the effectivity expressions of the IRPC and ER instances, and manages the dependencies between 
 * these instances and the criteria used by their expressions.
 */
public class ConfigNavSaveListOfFilterables {

    /** 
     * The fully qualified name of the attribute effectivity proposed expression. 
     */
    private static final String ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION = PropertyUtil.getSchemaProperty("attribute_EffectivityProposedExpression");
    /**
     * The context of the session where this class is instantiated.
     */
    private Context           context = null;
    
    /**
     * Controls what is written to the effectivity expression attribute of ER instances.
     */
    private boolean					activateSaveOrderByModel           = false;
    /**
     * The data required to discover the IRPC instances.
     */
    private Map<String, ConfigNavListOfInstanceData> listOfIRPCInstances = null;
    /**
     * Instance id to effectivity id. Entries are added when processIRPCInstances creates an
     * effectivity connection.
     */
    private Map<String, String> listOfIRPCInstWithEffectivity = null;
    
    /**
     * The data required to discover the ER instances. The key of this Map is the 
     * id of an ER instance.
     */
    private Map<String, ConfigNavListOfERInstanceData> listOfERInstances = null;
    /**
     * Input of the latest saveExpressions call, replaced on each call.
     */
    private Map<String, IConfigExpressionServices.ExpressionCfgData> newBinariesPerInstance = null;
    private Map<String, IConfiguredEntity> listOfReferences = null;
    /**
     * ER instances to which the effectivity framework interface was added, keyed and valued by the
     * same id.
     */
    private Map<String, String> listOfInputInstWithoutEffectivity = null;
    /**
     * A cache containing the data associated to each criterion. It can be a Configuration Option, a Configuration 
     * Feature, a Model, a Manufacturing Plan, a Hardware Product, a Milestone, a Milestone Holder or a Change Action.<br>
     * - When the key is a physical id, its value is the information on the object it identifies. <br>
     * - When the key is a logical id of CF, its value is the information on the CF.
     */
    private HashMap<String, ConfigGenericNavigationData> listOfCriteria = new HashMap<String, ConfigGenericNavigationData>(500);

    /**
     * Constructor.
     * @param iContext the context of the session which triggers this operation.
     * @param iListOfIRPCInstances the data of the IRPC instances.
     * @param iListOfIRPCInstWithEffectivity the effectivity ids of the IRPC instances, by instance id.
     * @param iListOfERInstances the data of the ER instances.
     * @param iListOfReferences the parent references, by physical id.
     * @param activateSaveOrderByModel whether the effectivity expression attribute is saved as ordered by model.
     */
    public ConfigNavSaveListOfFilterables(Context iContext,
    										Map<String, ConfigNavListOfInstanceData> iListOfIRPCInstances,
    										Map<String, String>  iListOfIRPCInstWithEffectivity,
    										Map<String, ConfigNavListOfERInstanceData> iListOfERInstances,
    										Map<String, IConfiguredEntity> iListOfReferences,
    										boolean activateSaveOrderByModel) {
        
    	TraceIn("ConfigExpressionModeler", "ConfigNavSaveListOfFilterables");
        context = iContext;
        this.activateSaveOrderByModel = activateSaveOrderByModel;
        listOfIRPCInstances = iListOfIRPCInstances;
        listOfIRPCInstWithEffectivity = iListOfIRPCInstWithEffectivity != null ? iListOfIRPCInstWithEffectivity : new HashMap<String, String>();
        listOfERInstances = iListOfERInstances;
        listOfReferences = iListOfReferences;
        // Created empty per object and never reset, so it grows across saveExpressions calls.
        listOfInputInstWithoutEffectivity = new HashMap<String, String>();
        TraceOut("ConfigExpressionModeler");
    }

    /***
	 * This method saves the provided criteria and expression binaries. 
	 * @param iNewBinariesPerInstance the client input.
	 * @throws Exception when an unexpected error occurs.
	 */
    public void saveExpressions(Map<String, IConfigExpressionServices.ExpressionCfgData> iNewBinariesPerInstance) throws Exception {
        TraceIn("ConfigExpressionModeler", "saveExpressions");
        // Kept in a field so the processing methods and dependency managers read the same input.
        newBinariesPerInstance = iNewBinariesPerInstance;
        StringList irpcInstIdList = new StringList();
        StringList erInstIdList = new StringList();
        // Only instance ids that have binaries in the input are classified.
        for (String instanceId : newBinariesPerInstance.keySet()) {
        	
        	ConfigNavListOfInstanceData irpcInstData = null;
        	if(listOfIRPCInstances != null) {
        		irpcInstData = listOfIRPCInstances.get(instanceId);
        	}
			
        	ConfigNavListOfERInstanceData erInstData = null;
        	if(listOfERInstances != null) {
        		erInstData = listOfERInstances.get(instanceId);
        	}
            // An instance found in both the IRPC and the ER data, or in neither, is put in no
            // list, and its binaries are ignored.
            if ( irpcInstData != null && erInstData == null) {
            	// It is an IRPC instance
                Trace("ConfigExpressionModeler", "Instance " + instanceId + " is an IRPC instance");
                irpcInstIdList.add(instanceId);
            } else if ( irpcInstData == null && erInstData != null) {
            	// It is a ER instance
                Trace("ConfigExpressionModeler", "Instance " + instanceId + " is an ER instance");
                erInstIdList.add(instanceId);
            }
        }

        // The criteria cache is filled before either kind is processed, because both dependency
        // managers read listOfCriteria.
        prepareDependencyData();
        
        // Process IRPC input instances
        if (irpcInstIdList.size() > 0) {
            processIRPCInstances(irpcInstIdList);
        }
        
        // Process ER instances
        if (erInstIdList.size() > 0) {
        	// A null criteria map selects the cache-based dependency update.
        	processERInstances(erInstIdList, null);
        }

        TraceOut("ConfigExpressionModeler");
    }
    
    @SuppressWarnings("unchecked")
	private void processIRPCInstances(StringList iIRPCInstIdList) throws Exception {
    	
        TraceIn("ConfigExpressionModeler", "processIRPCInstances");
        
        int irpcInstancesCount = iIRPCInstIdList.size();
        Trace("ConfigExpressionModeler", "Number of IRPC instances to process : " + irpcInstancesCount);
        // Create the effectivity interface connection and manage the instance dependencies

        StringList lEffectivtyList = new StringList();
        
        for (int instIndex = 0; instIndex < irpcInstancesCount; instIndex++) {
        	
        	AttributeList al = new AttributeList();
            String instanceId = (String)iIRPCInstIdList.get(instIndex);
            Trace("ConfigExpressionModeler", "Attribute updates on instance " + instanceId);

            String effectivityId = null;
            if(listOfIRPCInstWithEffectivity != null) {
            	effectivityId = listOfIRPCInstWithEffectivity.get(instanceId);
            }

            // With no known effectivity, a VPMCfgEffectivity connection is created from the parent
            // reference. The new id is stored back into the caller's map so the dependency step
            // sees it.
            if(effectivityId == null) {
            	
            	ConfigNavListOfInstanceData irpcInstanceData = null;
            	if(listOfIRPCInstances != null) {
            		irpcInstanceData = listOfIRPCInstances.get(instanceId);
            	}
            	if(irpcInstanceData != null) {
                	// get the related reference of this instance
                	String referencePID = irpcInstanceData.referencePID;
                	// A reference must be registered under the instance's referencePID. Otherwise
                	// no connection is created and effectivityId stays null.
                	ConfiguredEntityVPLM entityNode = (ConfiguredEntityVPLM) listOfReferences.get(referencePID);
                	if(entityNode != null) {
                		Trace("ConfigExpressionModeler", "creation of the effectivity connection");
                		// The returned connection id becomes the instance's effectivity id.
                		effectivityId = entityNode.createConnection(context, "VPMCfgEffectivity");
                		// This flag is saved at once, and again with the binaries below.
                		al.add(new Attribute(new AttributeType("PLMInstance.V_hasConfigEffectivity"), "true"));
                		new Relationship(instanceId).setAttributeValues(context, al);
                		listOfIRPCInstWithEffectivity.put(instanceId, effectivityId);
                	} else {
                		Trace("ConfigExpressionModeler", "Cannot create the effectivity connection : the parent reference is unknown (PID is null)");
                	}
            	}
            } else {
            	// Only instances that already had an effectivity are listed here. Newly created
            	// ones reach the dependency step through listOfIRPCInstWithEffectivity.
            	lEffectivtyList.add(effectivityId);
            }
            
            // Update expression binaries
            ExpressionCfgData expressionData = (ExpressionCfgData)newBinariesPerInstance.get(instanceId);
            // The attribute list, including V_hasConfigEffectivity set above, is written only when
            // binaries and an effectivity exist for the instance.
            if (expressionData != null && effectivityId != null) {
                // The instance id is used as a relationship id, because IRPC instances are
                // connections.
                Relationship rel = new Relationship(instanceId);

                Trace("ConfigExpressionModeler", "compiled form : " + expressionData.exprCompiledForm);
                al.add(new Attribute(new AttributeType("PLMInstance.V_EffectivityCompiledForm"), expressionData.exprCompiledForm));

                // Save the instance attributes, then the V_Expression attribute of the effectivity
                rel.setAttributeValues(context, al);
	            HolderBusExpression expression = new HolderBusExpression(context, effectivityId);
	            // effectivityId is the existing one, or the one created above.
	            expression.setAttribute(context, "VPMCfgCoreExpression.V_Expression", expressionData.exprDefinition);
            }
        }
        
        // A new dependency manager is built for each call and shares this object's criteria cache.
        new ConfigNavManageIRPCListOfDependencies(context, listOfCriteria).manageIRPCDependencies(lEffectivtyList, listOfIRPCInstWithEffectivity, newBinariesPerInstance);

        TraceOut("ConfigExpressionModeler");
    }

    @SuppressWarnings("unchecked")
	private void processERInstances(StringList iERInstIdList, ConfigPartialLoaderInstanceCriteriaMap iCriteriaMap) throws Exception {
        TraceIn("ConfigExpressionModeler", "processERInstances");
        
        int erInstancesCount = iERInstIdList.size();
        Trace("ConfigExpressionModeler", "Number of ER instances to process : " + erInstancesCount);

        // Stays empty unless ordering by model is active.
        String orderByValue = "";
        
        if(activateSaveOrderByModel) {
        	orderByValue = "Mdl";
        }
        
        StringList lEffectivtyList = new StringList();
        
        for (int instIndex = 0; instIndex < erInstancesCount; instIndex++) {
            // ER instances are processed in input order, and each gets its own attribute list.
            String instanceId = (String)iERInstIdList.get(instIndex);
            Trace("ConfigExpressionModeler", "Attribute updates on instance "+instanceId);
            
            ConfigNavListOfERInstanceData erInstanceData = null;
            if(listOfERInstances != null) {
            	erInstanceData = listOfERInstances.get(instanceId);
            }
            // An ER that already has a config effectivity keeps its interfaces; otherwise the effectivity framework interface is added.
            if(erInstanceData != null) {
            	// Only a case-insensitive "TRUE" counts as an existing effectivity. Null, empty or
            	// any other value gets the effectivity framework interface added.
            	if(erInstanceData.instanceHasConfigEffectivity != null && !erInstanceData.instanceHasConfigEffectivity.isEmpty() && erInstanceData.instanceHasConfigEffectivity.equalsIgnoreCase("TRUE"))
            		lEffectivtyList.add(instanceId);
            	else {
            		Trace("ConfigExpressionModeler", "creation of the effectivity framework interface");
            		MqlUtil.mqlCommand(context, "modify connection $1 add interface $2", new String[] { instanceId, ConfigFilterablesFactory.INTERFACE_EFFECTIVITY_FRAMEWORK });
            		// Records each ER that received the interface during this object's lifetime.
            		listOfInputInstWithoutEffectivity.put(instanceId, instanceId);
            	}
            	
            }
            
            // Update expression binaries
            ExpressionCfgData expressionData = (ExpressionCfgData)newBinariesPerInstance.get(instanceId);
            if (expressionData != null) {
                // ER attributes are written on the connection identified by the instance id.
                Relationship rel = new Relationship(instanceId);
                AttributeList al = new AttributeList();

                Trace("ConfigExpressionModeler", "compiled form               : " + expressionData.exprCompiledForm);
                al.add(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_COMPILED_FORM), expressionData.exprCompiledForm));
                Trace("ConfigExpressionModeler", "expression binary           : " + expressionData.exprDefinition);
                al.add(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY), expressionData.exprDefinition));
                // The ordered criteria attribute receives listOfOrderedCriteriaDictionaries, and
                // the dictionary attribute below receives listOfOrderedCriteriaUUID.
                Trace("ConfigExpressionModeler", "ordered criteria            : " + ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(expressionData.listOfOrderedCriteriaDictionaries)));
                al.add(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA), ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(expressionData.listOfOrderedCriteriaDictionaries))));
                Trace("ConfigExpressionModeler", "ordered criteria dictionary : " + ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(expressionData.listOfOrderedCriteriaUUID)));
                al.add(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY), ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(expressionData.listOfOrderedCriteriaUUID))));
                Trace("ConfigExpressionModeler", "ordered impacting criteria  : " + ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(expressionData.listOfOrderedImpactingCriteria)));
                al.add(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA), ConfiguredEntity.getDelimitedString(context, new LinkedList<String>(expressionData.listOfOrderedImpactingCriteria))));
                
                // The proposed expression is always written as "Deprecated".
                al.add(new Attribute(new AttributeType(ATTRIBUTE_EFFECTIVITY_PROPOSED_EXPRESSION), "Deprecated"));
                // With ordering by model active, the expression attribute holds "Mdl" and not
                // "Deprecated".
                if(activateSaveOrderByModel)
                	al.add(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION), orderByValue));
                else
                	al.add(new Attribute(new AttributeType(ConfigFilterablesFactory.ATTRIBUTE_EFFECTIVITY_EXPRESSION), "Deprecated"));

                rel.setAttributeValues(context, al);
            }
        }
        
        // A null criteria map selects the cache-based dependency update, which also needs the ids
        // of the ERs that already had an effectivity. Otherwise the criteria map is used.
        if(iCriteriaMap == null) {
        	new ConfigNavManageERListOfDependencies(context, listOfCriteria).manageERDependencies(lEffectivtyList, iERInstIdList, newBinariesPerInstance);
        } else {
        	new ConfigNavManageERListOfDependencies(context).manageERDependencies(iERInstIdList, iCriteriaMap);
        }
        
        TraceOut("ConfigExpressionModeler");
    }
 
    /**
     * The method analyzes the content of each expression binary. Each criterion PID is countained in 
     * one of the following list :
     * <ul> 
     * <li> <code>listOfAllModels</code> </li>
     * <li> <code>listOfAllCriteria</code> </li>
     * <li> <code>listOfAllImpactingCriteria</code> </li>
     * </ul>
     * @throws Exception when an unexpected error occurs.
     */
    @SuppressWarnings("unchecked")
	private void prepareDependencyData() throws Exception {
        TraceIn("ConfigExpressionModeler", "prepareDependencyData");
        HashMap<String, String> listOfAllModels           = new HashMap<String, String>();
        HashMap<String, String> listOfAllCriteria         = new HashMap<String, String>();
        HashMap<String, String> listOfAllImpactingCriteria = new HashMap<String, String>();
        // The maps act as sets, so an id used by several instances is looked up only once.
        for (String sInstanceId : newBinariesPerInstance.keySet()) {
            ExpressionCfgData exDataList = (ExpressionCfgData)newBinariesPerInstance.get(sInstanceId);
            // Instances with null binaries add no ids.
            if (exDataList != null) {
                for (String modelPID : (List<String>)exDataList.listOfOrderedCriteriaDictionaries) {
                    listOfAllModels.put(modelPID, modelPID);
                }
                for (String criteriaPID : (List<String>)exDataList.listOfOrderedCriteriaUUID) {
                    listOfAllCriteria.put(criteriaPID, criteriaPID);
                }
                for (String impcritPID : (List<String>)exDataList.listOfOrderedImpactingCriteria) {
                    listOfAllImpactingCriteria.put(impcritPID, impcritPID);
                }
            }
        }

        retrieveDependencyData(listOfAllModels, listOfAllCriteria, listOfAllImpactingCriteria);

        TraceOut("ConfigExpressionModeler");
    }
    
   /**
    * This method will complete the cache of the criteria. The identifiers contained in listOfAllModels, listOfAllCriteria 
    * or listOfAllImpactingCriteria that are unknown in the cache are retrieved from the database, first as physical ids, 
    * then as logical ids of CF.
    * @param listOfAllModels the model ids used by the expressions.
    * @param listOfAllCriteria the criteria ids used by the expressions.
    * @param listOfAllImpactingCriteria the impacting criteria ids used by the expressions.
    * @throws Exception when an unexpected error occurs.
    */
    @SuppressWarnings("unchecked")
	private void retrieveDependencyData(HashMap<String, String> listOfAllModels, HashMap<String, String> listOfAllCriteria, HashMap<String, String> listOfAllImpactingCriteria) throws Exception {
        TraceIn("ConfigExpressionModeler", "retrieveDependencyData");
        int j;
        
        StringList unknownModelsList   = new StringList();
        for (String sPidObjectModel : listOfAllModels.keySet()) {
            // Entries of listOfCriteria are never removed here, so a criterion cached by an
            // earlier save of this object is not read again from the database.
            ConfigGenericNavigationData navigationData = (ConfigGenericNavigationData)listOfCriteria.get(sPidObjectModel);
            if (navigationData == null) {
                Trace("ConfigExpressionModeler", "listOfAllModels - looking at Model PID : "+sPidObjectModel+"  is unknown");
                // Models, criteria and impacting criteria all go into one list. An id used under
                // two kinds can appear twice and is queried twice.
                unknownModelsList.add(sPidObjectModel);
            }
        }

        for (String sPidObjectCriteria : listOfAllCriteria.keySet()) {
            ConfigGenericNavigationData navigationData = (ConfigGenericNavigationData)listOfCriteria.get(sPidObjectCriteria);
            if (navigationData == null) {
                Trace("ConfigExpressionModeler", "listOfAllCriteria - looking at criteria PID : "+sPidObjectCriteria+"  is unknown");
                unknownModelsList.add(sPidObjectCriteria);
            }
        }

        for (String sPidImpactingCriteria : listOfAllImpactingCriteria.keySet()) {
            ConfigGenericNavigationData navigationData = (ConfigGenericNavigationData)listOfCriteria.get(sPidImpactingCriteria);
            if (navigationData == null) {
                Trace("ConfigExpressionModeler", "listOfAllImpactingCriteria - looking at impacting criteria PID : "+sPidImpactingCriteria+"  is unknown");
                unknownModelsList.add(sPidImpactingCriteria);
            }
        }

        int dataListLength = unknownModelsList.size();
        // Without unknown ids, no query is run and the logical-id pass is skipped.
        if (dataListLength > 0) {
            String[] sOIDModelList = new String[dataListLength];
            // The query call takes an array, so the unknown ids are copied in list order.
            for (j = 0; j < dataListLength; j++) {
                sOIDModelList[j] = (String)unknownModelsList.get(j);
            }
            
            Trace("ConfigExpressionModeler", "Run a query to retrieve "+dataListLength+" unknown criteria");
            StringList objSelects = new StringList();
            objSelects.add("physicalid");
            objSelects.add("type");
            objSelects.add("to[Configuration Options].physicalid");
            objSelects.add("to[Configuration Options].type");
            objSelects.add("to[Configuration Options].from.revision");
            // Logical ids are passed here with the physical ids. Their rows come back without a
            // type and are skipped below, leaving them for the logical-id pass.
            BusinessObjectWithSelectList dataList = BusinessObject.getSelectBusinessObjectData(context, sOIDModelList, objSelects, false);
            Trace("ConfigExpressionModeler", "dataList.size : " + dataList.size());
            for (j = 0; j < dataList.size(); j++) {
                BusinessObjectWithSelect objWithSelect = (BusinessObjectWithSelect)dataList.getElement(j);
                String sObjPID  = objWithSelect.getSelectData("physicalid");
                String sObjType = objWithSelect.getSelectData("type");
                Trace("ConfigExpressionModeler", "objPID : "+sObjPID+"  objType : "+sObjType);
                // A null or empty type means nothing matched the id as a physical id.
                if(sObjType != null && !sObjType.isEmpty()) {
                	boolean isRecognised = true;
                	ConfigGenericNavigationData navigationData = new ConfigGenericNavigationData();
                	navigationData.pointedObjectPhysicalID = sObjPID;
                	navigationData.pointedObjectType       = sObjType;
                	// The Configuration Option test comes first, so only options get the relation
                	// data. In the chain below, the first matching kind wins, so the order of the
                	// tests decides the basic type.
                	if (ConfigInfraDicoAccess.isKindOfType(context, sObjType, "Configuration Option")) {
                		// Keep the relation coming from the last revision
                		StringList listWithLastCORev = selectLastCF(  objWithSelect.getSelectDataList("to[Configuration Options].physicalid")
                													,objWithSelect.getSelectDataList("to[Configuration Options].type")
                													,objWithSelect.getSelectDataList("to[Configuration Options].from.revision")
                													 );
                		// selectLastCF always returns exactly two entries, the relation physical
                		// id and then its type.
                		String  sRelCOPID = (String) listWithLastCORev.get(0);
                		String  sRelCOType = (String) listWithLastCORev.get(1);
                		
                		Trace("ConfigExpressionModeler", "CO - objPID : "+sObjPID+"  objType : "+sObjType+"  relCOPID : "+sRelCOPID+"  relCOType : "+sRelCOType);
                		navigationData.pointedObjectBasicType = "Configuration Option";
                		navigationData.relPhysicalID          = sRelCOPID;
                		navigationData.relType                = sRelCOType;
                		listOfCriteria.put(sObjPID, navigationData);
                	}
                	else {
                		if 		(ConfigInfraDicoAccess.isKindOfType(context, sObjType, "Products")) 		  {navigationData.pointedObjectBasicType = "Hardware Product";}
                		else if (ConfigInfraDicoAccess.isKindOfType(context, sObjType, "Model")) 		  {navigationData.pointedObjectBasicType = "Model";}
                		else if (ConfigInfraDicoAccess.isKindOfType(context, sObjType, "Manufacturing Plan")) {navigationData.pointedObjectBasicType = "Manufacturing Plan";}
                		else if (ConfigInfraDicoAccess.isKindOfType(context, sObjType, "Milestone")) 		  {navigationData.pointedObjectBasicType = "Milestone";}
                		else if (ConfigInfraDicoAccess.isKindOfType(context, sObjType, "Milestone Holder")) {navigationData.pointedObjectBasicType = "Milestone Holder";}
                		else if (ConfigInfraDicoAccess.isKindOfType(context, sObjType, "Change Action")) 	  {navigationData.pointedObjectBasicType = "Change Action";}
                		else																											  {isRecognised = false;}
                		// Unrecognised objects are not cached, so they fall through to the
                		// logical-id query below.
                		if (isRecognised) {
                		    listOfCriteria.put(sObjPID, navigationData);
                		}
                		else {
                			Trace("ConfigExpressionModeler", "This object is not a Hardware Product (Products), a Model, a Configuration Option, a Manufacturing Plan, a Change Action, a Milestone Holder or a Milestone");
                		}
                	}
                }
                else {
                	Trace("ConfigExpressionModeler", "Empty result for an object identified by something else than its physical id");
                }
            }

            // Now that the "physical ids model" have been loaded, let identify those that are not in the cache.
            // Retrieve the data associated to these latters, that have been identified as "logical ids".
            StringList lidOIDList = new StringList();
            // Second pass over the same unknown ids. Any id the physical-id pass did not cache is
            // taken to be a logical id of a CF. This includes objects whose type was found but not
            // recognised.
            for (j = 0; j < dataListLength; j++) {
                String sOIDCriterion = (String)unknownModelsList.get(j);
                ConfigGenericNavigationData navigationData = (ConfigGenericNavigationData)listOfCriteria.get(sOIDCriterion);
                if (navigationData == null) {
                	Trace("ConfigExpressionModeler", "The data was not found for "+sOIDCriterion+", it must be the logical id of a CF");
                	lidOIDList.add(sOIDCriterion);
                }
            }

            // The CF query runs only when some ids are still unresolved.
            if(lidOIDList.size() > 0) {
            	retrieveCFData(lidOIDList);
            }

        }

        TraceOut("ConfigExpressionModeler");
    }

    /**
     * Selects the Configuration Options relation coming from the last revision.
     * @param relCOPIDList the physical ids of the relations.
     * @param relCOTypeList the types of the relations.
     * @param relCFRevList the revisions of the objects the relations come from.
     * @return the physical id and the type of the selected relation.
     * @throws Exception when an unexpected error occurs.
     */
    private StringList selectLastCF(StringList relCOPIDList, StringList relCOTypeList, StringList relCFRevList) throws Exception {		
    	TraceIn("ConfigExpressionModeler", "selectLastCF");
    	Trace("ConfigExpressionModeler", "relCOPIDList  : " + relCOPIDList);
		Trace("ConfigExpressionModeler", "relCOTypeList : " + relCOTypeList);
		Trace("ConfigExpressionModeler", "relCFRevList  : " + relCFRevList);
		StringList aList = new StringList();
		// A single relation is returned as is, without reading its revision. Otherwise all three
		// lists must be parallel; when they hold no entry, null is returned for the id and the
		// type.
		if (relCOPIDList.size() == 1 && relCOTypeList.size() == 1) {
			aList.add((String) relCOPIDList.get(0));
			aList.add((String) relCOTypeList.get(0));
		} else {
			int tSize = relCFRevList.size();
			String lastRevision = null;
			int lastRevisionIndex = 0;
			for (int i = 0; i < tSize; i++) {
				String tRevision = (String) relCFRevList.get(i);
				// loop to get the last CF revision
				if (i == 0) {
					lastRevision = tRevision;
				} else {
					// Revisions are compared as strings with String.compareTo, so the order is
					// lexicographic and not numeric. For example "B" beats "A", but "10" loses to
					// "9". On a tie the earlier index is kept.
					if (tRevision.compareTo(lastRevision) > 0) {
						lastRevision = tRevision;
						lastRevisionIndex = i;
					}
				}
			}
			Trace("ConfigExpressionModeler", "last revision : " + lastRevision);
			aList.add(relCOPIDList.size() == 0 ? null : (String) relCOPIDList.get(lastRevisionIndex));
			aList.add(relCOTypeList.size() == 0 ? null : (String) relCOTypeList.get(lastRevisionIndex));
		}
		TraceOut("ConfigExpressionModeler");
		return aList;
	}

    /**
     * Adds to the cache the Configuration Features identified by the given logical ids.
     * @param logicalIdList A list of logical identifiers (dico pointed objects)
     * @throws Exception When an unexpected error occurs, like a Null Pointer Error.
     */
    private void retrieveCFData(StringList logicalIdList) throws Exception {
        TraceIn("ConfigExpressionModeler", "retrieveCFData");
        ConfigConfigurationsServices configServices = new ConfigConfigurationsServices();
        // Run a query to retrieve the Configuration Features from their logical ids.
        String strTypeName = new String("Configuration Feature");
        StringList objSelects = new StringList();
        objSelects.add("physicalid");
        objSelects.add("logicalid");
        objSelects.add("type");
        Query query = new Query("Configuration Features Query");
        query.setBusinessObjectType(strTypeName);
        
        String[] logids = (String[]) logicalIdList.toArray(new String[logicalIdList.size()]);
        // Matches every given logical id in one where clause.
        StringList whereOID = configServices.buildWhereClauseForQueryWithMatchlist("logicalid", logids, true);
        String whereClause = whereOID.toString();
        Trace("ConfigExpressionModeler", "whereClause : "+whereClause);

        query.setWhereExpression(whereClause);
        // Number of rows the iterator fetches per round trip.
        short size = (short)1024;
        QueryIterator aQueryItr = query.getIterator(context, (StringList)objSelects, size);
        // The iterator and the query are closed even when reading a row fails.
        try {
            while (aQueryItr.hasNext()) {
            	BusinessObjectWithSelect objWithSelect = (BusinessObjectWithSelect)aQueryItr.next();
    			String sObjPID   = objWithSelect.getSelectData("physicalid");
    			String sObjLogID = objWithSelect.getSelectData("logicalid");
    			String sObjType  = objWithSelect.getSelectData("type");
    			Trace("ConfigExpressionModeler", "CFPID : "+sObjPID+"  CFLID : "+sObjLogID+"  CFType : "+sObjType);
    			ConfigGenericNavigationData navigationData = new ConfigGenericNavigationData();
    			navigationData.pointedObjectPhysicalID   = sObjPID;
    			navigationData.pointedObjectType         = sObjType;
    			navigationData.pointedObjectBasicType    = "Configuration Feature";
    			// The entry is keyed by the logical id, not the physical id, so a later lookup
    			// with the id found in the expression binary finds it.
    			listOfCriteria.put(sObjLogID, navigationData);
            }
        } finally {
            aQueryItr.close();
            query.close(context);
        }

        TraceOut("ConfigExpressionModeler");
    }

    /**
	 * This method saves the provided criteria and expression binaries. 
	 * @param iNewBinariesPerInstance the client input.
	 * @param iCriteriaMap an object retrieved or initialized by the class {@link ConfigPartialLoaderInstanceCriteriaMap}.
	 * @throws Exception when an unexpected error occurs.
	 */
    @SuppressWarnings("unchecked")
	public void saveExpressions(Map<String, IConfigExpressionServices.ExpressionCfgData> iNewBinariesPerInstance, ConfigPartialLoaderInstanceCriteriaMap iCriteriaMap) throws Exception {
        TraceIn("ConfigExpressionModeler", "saveExpressions");
        newBinariesPerInstance = iNewBinariesPerInstance;
        StringList irpcInstIdList = new StringList();
        StringList erInstIdList = new StringList();
        for (String instanceId : newBinariesPerInstance.keySet()) {
        	ConfigNavListOfInstanceData irpcInstData = null;
        	if(listOfIRPCInstances != null) {
        		irpcInstData = listOfIRPCInstances.get(instanceId);
        	}
			
        	ConfigNavListOfERInstanceData erInstData = null;
        	if(listOfERInstances != null) {
        		erInstData = listOfERInstances.get(instanceId);
        	}
            if ( irpcInstData != null && erInstData == null) {
            	// It is an IRPC instance
                Trace("ConfigExpressionModeler", "Instance " + instanceId + " is an IRPC instance");
                irpcInstIdList.add(instanceId);
            } else if ( irpcInstData == null && erInstData != null) {
            	// It is a ER instance
                Trace("ConfigExpressionModeler", "Instance " + instanceId + " is an ER instance");
                erInstIdList.add(instanceId);
            }
        }

        // The cache is filled only when IRPC instances exist. ER instances here are handled
        // through the criteria map, which does not use listOfCriteria.
        if (irpcInstIdList.size() > 0) {
            // IRPC instances go through the same cache-based path as the single-argument
            // saveExpressions.
            Trace("ConfigExpressionModeler", "We have "+irpcInstIdList.size()+" instances that we need to process like before");
            prepareDependencyData();
            processIRPCInstances(irpcInstIdList);
        }
        
        if (erInstIdList.size() > 0) {
        	processERInstances(erInstIdList, iCriteriaMap);
        }

        TraceOut("ConfigExpressionModeler");
    }
    
}
