/*
 * Reads configuration data for a batch of occurrences from the database and caches it in shared
 * maps, from which later code builds one filterable per occurrence. The IRPC path reads instance
 * relationships, then the configuration contexts of their references, then effectivity objects
 * reached through semantic relations, then those relations. The ER path reads the effectivity data
 * straight from selects on the relationship. Both paths fill the same per-reference maps and
 * record instances whose selects come back access-denied. fillCfgExprData must run after the build
 * methods and sorts each input occurrence into active, non-filterable or unread.
 */
package com.lanvebex.plm.config.filterable.impl;

import com.lanvebex.plm.config.entity.itf.IConfiguredEntity;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfEffectivityData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.xrevisionadmin.itf.xRevisionStrings;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigInfraDicoAccess;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.services.ConfigConfigurationsServices;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavIntListOfFilterablesForSynchro;
import com.calnera.apps.modeler_integration.IConfigNavInternalFilterableForConfigurationRevision;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

// Base class of the ConfigNavListOfFilterables implementations
// Contains methods to fill in the internal structures, basically reading instances from database (and nothing else)

public abstract class ConfigNavListOfFilterablesRead implements IConfigNavListOfFilterables, IConfigPrivateNavListOfFilterables,
IConfigNavInternalFilterableForConfigurationRevision, IConfigNavIntListOfFilterablesForSynchro
{
	// input data
	protected List<String> inputListOfPhysicalID=null;		// list of physical IDs of occurrences for which we need to build the IConfigNavFilterables
	// structures to store data read in database
	protected Map < String, IConfiguredEntity > listOfReferences=null;							// key is reference physical id , value is null
	/**
	 * Filled only for instances whose effectivity flag reads TRUE (case-insensitive). Existing
	 * values are read back with a StringList cast, so every list stored here by any code must be a
	 * StringList.
	 */
	protected Map < String, List<String> > listOfInstancesWithEffPerReference=null;             // instances per reference with an effectivity (not ordered)
	/**
	 * The value is always "Y" in this code. An instance lands here when any checked select
	 * returned the access-denied marker. It then gets no instance data, so fillCfgExprData finds
	 * nothing for it and maps it to a null filterable.
	 */
	protected HashMap < String, String > listOfForbiddenInstances=null;							// key is instance physical id , value is not used
	/**
	 * One entry per reference pid, listing its readable instances in the order the rows were read.
	 * The same StringList cast as listOfInstancesWithEffPerReference applies, so values must be
	 * StringList.
	 */
	protected Map < String, List<String> > listOfInstancesPerReference=null;               		// instances per reference ()
	/**
	 * A null value marks a reference whose contexts queryContext still has to read (old schema). A
	 * non-null list is already resolved, either from configuration-context paths of a configured
	 * reference or, on the ER path, from the instance's own contexts.
	 */
	protected Map < String, List<String> > listOfRefWithContext=null;			          		// key is reference
	/**
	 * A cache shared across all instances of the batch and handed to getConfigOperands and
	 * retrieveChanges, so an operand found for one instance can be reused by the next. Unlike most
	 * maps here, it is created at declaration.
	 */
	protected Map < String, IConfigOperand > alreadyFoundCA =new HashMap<>();            		// key is physical id , value is IConfigOperand
	/**
	 * fillCfgExprData writes false here for IRPC instances whose reference is XCAD or has usage
	 * 3DPart.
	 */
	protected HashMap < String, Boolean > listOfInstancesToProcess=null;			      		// key is instance physical id , value is false if instances should not be processed
	/**
	 * fillCfgExprData adds the same instances that it marks false in listOfInstancesToProcess.
	 */
	protected HashSet< String > listOfNonFilterableInstances=null;					    		// physical id of instances whose reference cannot be filtered
	/**
	 * A null value means no filterable will be built for that occurrence: it is non-filterable,
	 * forbidden, or had no instance data.
	 */
	protected Map < String, IConfigNavFilterable > listOfConfigNavFilterable=null;              // list of configNavFilterables
	/**
	 * fillCfgExprData adds only instances that have instance data and stay filterable; these are
	 * the ones whose expression data was generated.
	 */
	protected Set< String > setOfActiveInstances = new HashSet<>();             			 	// it contains instance for which effectivity need to be read and CFGNs to be created
	protected Map < String, ConfigNavListOfInstanceData > listOfIRPCInstances = null;           // key is occurrence pid, value is instance data
	/**
	 * readIRPCInstances puts a null placeholder here for each instance flagged with an
	 * effectivity. queryEffectivities replaces it with the owning effectivity pid, and
	 * readEffectivities drops entries still null or empty.
	 */
	protected Map < String, String > listOfIRPCInstWithEffectivity = null;				        // key is occurrence pid, value is effectivity pid
	protected Map < String, ConfigNavListOfEffectivityData > listOfIRPCEffectivities = null;	// key is effectivity pid, value is effectivity data
	protected Map < String, ConfigNavListOfERInstanceData > listOfERInstances = null;           // key is occurrence pid, value is instance data

	/**
	 * Becomes true as soon as one reference read on either path reports the xRevision relationship
	 * select as TRUE. Nothing in this code resets it, so it covers the whole batch.
	 */
	protected boolean xRevisionData = false;

	public static final String XCADINTERFACE="XCADExtension";

	/**
	 * Compared with equals, so only an exact, case-sensitive match on a select value counts as
	 * denied access.
	 */
	protected String ACCESS_DENIED = "#DENIED!";
	
	// constructor ----------------------------------------
	public ConfigNavListOfFilterablesRead()
	{
		// The constructor only traces. Every map declared null above must be created by a subclass
		// before a build method runs, because the read methods write into them without creating
		// them.
		ConfigTrace.TraceIn("ConfigExpressionModeler", "ConfigNavListOfFilterablesRead");
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	//-----------------------------------------------------
	// get the data and cache it
	//-----------------------------------------------------
	
	// build IConfigNavFilterables for IRPC config
	protected void buildIRPCConfigNavFilterables(Context context,ArrayList<String> listOfOccurrencePids)throws Exception
	{
		// Runs four steps in a fixed order. Instances are read first, because they create the
		// context and effectivity placeholders. Contexts are then resolved, effectivity pids are
		// found, and finally the effectivity objects and their semantic relations are read.
		ConfigTrace.TraceIn("ConfigExpressionModeler","buildIRPCConfigNavFilterables");
		int nbInstances=listOfOccurrencePids.size();
		ConfigTrace.Trace("ConfigExpressionModeler","Number of IRPC instances to load : "+nbInstances);
		// An empty list returns before any IRPC map is created, so listOfIRPCInstances stays null.
		// fillCfgExprData checks for that null before doing a lookup.
		if (nbInstances <= 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// create structures with an initial capacity because the number of objects is known
		listOfIRPCInstances  = new HashMap <>(nbInstances);
		// Must exist before readIRPCInstances, which writes the null placeholders into it.
		listOfIRPCInstWithEffectivity = new HashMap <>(nbInstances);

		readIRPCInstances(context,listOfOccurrencePids);
		// queryContext only handles references left with a null context list, so it must follow
		// readIRPCInstances. queryEffectivities in turn needs the placeholders that reading
		// created.
		queryContext(context);
		queryEffectivities(context);

		// create structure with initial capacity (see previous comment)
		listOfIRPCEffectivities=new HashMap <>(nbInstances);

		// listOfIRPCEffectivities is created just before this call because readEffectivities fills
		// it using the effectivity pids that queryEffectivities resolved.
		readEffectivities(context);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}	

	// read instances from db and store them in memory
	private void readIRPCInstances(Context context,ArrayList<String> listOfOccurrencePids) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","readIRPCInstances");

		// The relationship pids are copied into an array because getSelectRelationshipData takes
		// the ids as a String array.
		String RelPatternArray[] = new String[listOfOccurrencePids.size()];
		for(int i=0;i<listOfOccurrencePids.size(); i++)
		{
			RelPatternArray[i]=(String) listOfOccurrencePids.get(i);
		}
		StringList RelSelectStringList =  new StringList();
		RelSelectStringList.add("physicalid");				// occurrence physid
		RelSelectStringList.add("id");			   			// occurrence id
		RelSelectStringList.add("type");					// occurrence type
		RelSelectStringList.add("attribute[PLMInstance.V_hasConfigEffectivity]");	// has effectivity
		RelSelectStringList.add("attribute[PLMInstance.PLM_ExternalID]");		// occurrence external ID
		RelSelectStringList.add("attribute[PLMInstance.V_hasConfigStaticMapping]");	// has static mapping
		RelSelectStringList.add("interface[ConfigStaticMapping]");	// interface static mapping
		RelSelectStringList.add("attribute[PLMInstance.V_EffectivityCompiledForm]");	// compiled form for static mapping
		RelSelectStringList.add("from.physicalid");		// reference physid
		RelSelectStringList.add("from.id");			 	// reference id
		RelSelectStringList.add("from.type");				// reference type
		RelSelectStringList.add("from.revision");			// reference revision
		RelSelectStringList.add("from.attribute[PLMEntity.V_Name]");	// reference name
        RelSelectStringList.add("from.attribute[PLMEntity.PLM_ExternalID]");	// reference external ID
        RelSelectStringList.add("from.attribute[PLMReference.V_EffectivityKind]");	// reference effectivity kind
        RelSelectStringList.add("from.attribute[PLMReference.V_hasConfigContext]");// reference has config context
        RelSelectStringList.add("from.attribute[PLMCoreReference.V_ChangeHistory]");	// reference change history
        RelSelectStringList.add("from.attribute[PLMReference.V_AuthorityControl]");	// reference authority control
        RelSelectStringList.add("from.attribute[PLMEntity.V_usage]");           // reference Usage
        RelSelectStringList.add("from.interface[XCADExtension]");       // check if the reference has Xcad interface
		// This select can return several values, one per configuration-context path. It is read
		// with getSelectDataList for configured references.
		RelSelectStringList.add("from.paths[Configuration Context].path.element[0]");	// attached to a Model or a configuration feature of a Model
		RelSelectStringList.add("from.interface[ConfiguredReference]");	// Configuration reference interface
		RelSelectStringList.add("from.attribute[ConfiguredReference.V_RefEffectivityKind]");	// cfg ref effectivity kind
		// The select on the xRevision relationship is compared against TRUE below to set
		// xRevisionData.
		RelSelectStringList.add("from.from[" + xRevisionStrings.relxRevisionContext + "]");		

		// Load Relationship data
		RelationshipWithSelectList dataList = Relationship.getSelectRelationshipData(context, RelPatternArray, RelSelectStringList);

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " +dataList.size());
		// Each row describes one relationship together with its parent reference, read through the
		// from selects. The rows are processed one by one.
		for(int i=0;  i < dataList.size();   i++)
		{
			RelationshipWithSelect relWS = (RelationshipWithSelect)dataList.getElement(i);
			String instancePID = (String)relWS.getSelectData("physicalid");
			String instanceID = (String)relWS.getSelectData("id");
            String instanceType = (String)relWS.getSelectData("type");
			String instanceHasConfigEffectivity = (String)relWS.getSelectData("attribute[PLMInstance.V_hasConfigEffectivity]");
            String instanceExternalID = (String)relWS.getSelectData("attribute[PLMInstance.PLM_ExternalID]");
			String instanceHasConfigStaticMapping = (String)relWS.getSelectData("attribute[PLMInstance.V_hasConfigStaticMapping]");
			String instanceHasConfigStaticMappingI = (String)relWS.getSelectData("interface[ConfigStaticMapping]");
			// If the ConfigStaticMapping interface select is present and the attribute reads
			// FALSE, the interface value replaces it. For example, attribute "FALSE" with
			// interface "TRUE" stores "TRUE". This assumes the attribute value is not null
			// whenever the interface value is present.
			if ( (instanceHasConfigStaticMappingI != null) 
					&& (instanceHasConfigStaticMapping.equalsIgnoreCase("FALSE") ))
				instanceHasConfigStaticMapping = instanceHasConfigStaticMappingI;
			String instanceCompiledForm = (String)relWS.getSelectData("attribute[PLMInstance.V_EffectivityCompiledForm]");
			String referencePID = (String)relWS.getSelectData("from.physicalid");
			String referenceID = (String)relWS.getSelectData("from.id");
			String referenceType = (String)relWS.getSelectData("from.type");
			String referenceRevision = (String)relWS.getSelectData("from.revision");
            String referenceName = (String)relWS.getSelectData("from.attribute[PLMEntity.V_Name]");
            String referenceExternalID = (String)relWS.getSelectData("from.attribute[PLMEntity.PLM_ExternalID]");
            String referenceEffectivityKind = (String)relWS.getSelectData("from.attribute[PLMReference.V_EffectivityKind]");
            String referenceHasConfigContext = (String)relWS.getSelectData("from.attribute[PLMReference.V_hasConfigContext]");
            String referenceChgHistory = (String)relWS.getSelectData("from.attribute[PLMCoreReference.V_ChangeHistory]");
            String referenceAuthorityControl = (String)relWS.getSelectData("from.attribute[PLMReference.V_AuthorityControl]");
            String referenceV_Usage = (String)relWS.getSelectData("from.attribute[PLMEntity.V_usage]");
            String referenceXCAD = (String)relWS.getSelectData("from.interface[XCADExtension]");
            String referenceCfgItf = (String)relWS.getSelectData("from.interface[ConfiguredReference]");
            String referenceCfgEffKind = (String)relWS.getSelectData("from.attribute[ConfiguredReference.V_RefEffectivityKind]");
            String referenceHasXRevisionData = (String)relWS.getSelectData("from.from[" + xRevisionStrings.relxRevisionContext + "]");

            // Any single reference with the xRevision relationship flags the whole batch.
            if(referenceHasXRevisionData!=null && referenceHasXRevisionData.equalsIgnoreCase("TRUE"))
            {
            	xRevisionData=true;
        		ConfigTrace.Trace("ConfigExpressionModeler","the reference "+referencePID+" from instance "+instancePID+" has an xRevision graph");
            }

			ConfigTrace.Trace("ConfigExpressionModeler","");

			// exitLoop becomes 1 when configured-reference paths already supplied the models. The
			// later check then leaves the resolved list in listOfRefWithContext instead of
			// replacing it with null, which would send the reference to the old-schema query.
			int exitLoop=0;
			if ((referenceCfgItf!=null) && !referenceCfgItf.isEmpty())
			{
				// For a configured reference, the configured effectivity kind replaces
				// referenceEffectivityKind even when no model paths are found, so the rest of the
				// code reads the kind from one variable.
				if (referenceCfgItf.equalsIgnoreCase("TRUE"))
				{
			        // for a cfg reference, we have no cfg contexts attached to the reference
					// instead we get the path
					// the Effectivity Kind of the Cfg Ref should be used to determine the way we
					// consider the attached Models and Versions to be part of the config context
					StringList pathAttachedModels  = relWS.getSelectDataList("from.paths[Configuration Context].path.element[0]");
					// Only a non-empty path list counts. Without paths, the reference falls back
					// to its V_hasConfigContext attribute and possibly to queryContext.
					if( (null!=pathAttachedModels) && (pathAttachedModels.size() >0) )
					{
				        // we have Model(s) or Model Version(s) attached and we buil a String List with the id(s)
						// of them. In the structure listOfRefWithContext, the Model(s) or Model Version(s) are
						// considered to be part of the configuration context, in the same way that the cfg
						// contexts of the deprecated reference !
						List<String> modelAttached = new ArrayList<>();
						for (int z = 0 ; z < pathAttachedModels.size() ; z++)
						{
							// Each path value is split on commas and only the third field is kept.
							// For example "a,b,c" yields "c". A value with two or fewer fields
							// adds nothing, so modelAttached can end up empty while still being
							// stored.
							String[] Models = ((String)pathAttachedModels.get(z)).split(",");
							if ((null!=Models)&&(Models.length>2))
							{
								modelAttached.add(Models[2]);
							}
						}
						ConfigTrace.Trace("ConfigExpressionModeler","the reference "+referencePID+" has Models attached with paths (new schema) : "+modelAttached);
						listOfRefWithContext.put(referencePID, modelAttached);
						// The reference is forced to report a config context, since models were
						// found through paths even if the attribute said otherwise.
						referenceHasConfigContext = "TRUE";
						exitLoop=1;
					}
					// The Effectivity Kind of the Cfg Ref is moved to the deprecated variable
					// referenceEffectivityKind so that the rest of the code can simply use it
					referenceEffectivityKind=referenceCfgEffKind;
				}
			}

			ConfigTrace.Trace("ConfigExpressionModeler", "inst PID                : " +instancePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst ID                 : " +instanceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst type               : " +instanceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst has effectivity    : " +instanceHasConfigEffectivity);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst has static mapping : " +instanceHasConfigStaticMapping);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst compiled form      : " +instanceCompiledForm);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst external ID        : " +instanceExternalID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref PID                 : " +referencePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref ID                  : " +referenceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref type                : " +referenceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref revision            : " +referenceRevision);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref name                : " +referenceName);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref external ID         : " +referenceExternalID);			
			ConfigTrace.Trace("ConfigExpressionModeler", "ref effectivity kind    : " +referenceEffectivityKind);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref has config context  : " +referenceHasConfigContext);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref Usage               : " +referenceV_Usage);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref is XCAD             : " +referenceXCAD);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref Change history      : " +referenceChgHistory);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref authority control   : " +referenceAuthorityControl);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref CfgRef interface    : " +referenceCfgItf);

			// A single denied value among these selects skips the whole instance. It is recorded
			// as forbidden and gets no instance data and no per-reference entries. Note that the
			// check uses the possibly replaced effectivity kind and static mapping values.
			if ((instanceType != null && instanceType.equals(ACCESS_DENIED)) ||
					(instanceHasConfigEffectivity != null && instanceHasConfigEffectivity.equals(ACCESS_DENIED)) ||
					(instanceHasConfigStaticMapping != null && instanceHasConfigStaticMapping.equals(ACCESS_DENIED)) ||
                    (referenceName != null && referenceName.equals(ACCESS_DENIED)) ||
					(referenceExternalID != null && referenceExternalID.equals(ACCESS_DENIED)) ||
					(referenceEffectivityKind != null && referenceEffectivityKind.equals(ACCESS_DENIED)) ||
					(referenceHasConfigContext != null && referenceHasConfigContext.equals(ACCESS_DENIED)))
			{
				listOfForbiddenInstances.put(instancePID,"Y");
				continue;
			}

			// create data structure to store all data from this instance
			ConfigNavListOfInstanceData instanceData = new ConfigNavListOfInstanceData();
			// Copies the raw select values, plus the values adjusted above (effectivity kind,
			// static mapping, config context), into one record keyed by instance pid.
			instanceData.instancePID = instancePID;
			instanceData.instanceID = instanceID;
			instanceData.instanceType = instanceType;
			instanceData.instanceHasConfigEffectivity = instanceHasConfigEffectivity;
			instanceData.instanceExternalID = instanceExternalID;
			instanceData.instanceHasConfigStaticMapping = instanceHasConfigStaticMapping;
			instanceData.instanceCompiledForm = instanceCompiledForm;
			instanceData.referencePID = referencePID;
			instanceData.referenceID = referenceID;
			instanceData.referenceType = referenceType;
			instanceData.referenceRevision = referenceRevision;
			instanceData.referenceName = referenceName;
			instanceData.referenceExternalID = referenceExternalID;
			instanceData.referenceEffectivityKind = referenceEffectivityKind;
			instanceData.referenceHasConfigContext = referenceHasConfigContext;
			instanceData.referenceV_Usage = referenceV_Usage;
			instanceData.referenceXCAD = referenceXCAD;
			instanceData.referenceChgHistory = referenceChgHistory;
			instanceData.referenceAuthorityControl = referenceAuthorityControl;
			instanceData.referenceCfgItf = referenceCfgItf;
			instanceData.referenceCfgEffKind = referenceCfgEffKind;

			// add the new instance data in the structure 
			listOfIRPCInstances.put(instancePID,instanceData);

			// Only a case-insensitive TRUE counts. Instances without an effectivity still get
			// instance data but no effectivity placeholder, so fillCfgExprData generates no
			// expression data for them.
			if ( (instanceHasConfigEffectivity != null) && !instanceHasConfigEffectivity.isEmpty() && instanceHasConfigEffectivity.equalsIgnoreCase("TRUE") )
			{
				// we Map the instance PID with an effectivity pid that is unknown for the moment
				// queryEffectivities will collect all effectivities and fill in the correct pids
				listOfIRPCInstWithEffectivity.put(instancePID, null);

				// update listOfInstancesWithEffPerReference
				StringList instanceWithEffList = (StringList)listOfInstancesWithEffPerReference.get(referencePID);
				// Create-or-append keeps one list per reference. A relationship pid that appears
				// twice in the input is appended twice.
				if (instanceWithEffList==null)
				{
					instanceWithEffList = new StringList();
					instanceWithEffList.add(instancePID);
					listOfInstancesWithEffPerReference.put(referencePID,instanceWithEffList);
				}
				else
				{
					instanceWithEffList.add(instancePID);
				}
			}

			// generate list of references, so we can perform queries on them
			listOfReferences.put(referencePID,null);
			
			// update listOfInstancesPerReference
			StringList instanceListRef = (StringList)listOfInstancesPerReference.get(referencePID);
			// listOfReferences has just recorded the reference, with a null value, and this list
			// groups every readable instance under it.
			if (instanceListRef==null)
			{
				// Create list and add ref
				instanceListRef = new StringList();
				instanceListRef.add(instancePID);
				listOfInstancesPerReference.put(referencePID,instanceListRef);
			}
			else
			{
				// Add instance to existing ref
				instanceListRef.add(instancePID);
			}			
			// generate list of references with configuration contexts, so we can get the context (models)
			if ( (exitLoop==0) && (referenceHasConfigContext != null) && !referenceHasConfigContext.isEmpty() && referenceHasConfigContext.equalsIgnoreCase("TRUE") )
				listOfRefWithContext.put(referencePID, null);

		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	// query config contexts of all references listOfRefWithContext for models are in old schema
	private void queryContext(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","queryContext");

		// Counts the references still marked with a null context list. Those already resolved from
		// paths, or on the ER path, are not queried again.
		int queryContextCount = 0;

		// count how many list are null
		for (String key: listOfRefWithContext.keySet() )
		{
			List<String> contextForThisRef=(List<String>) listOfRefWithContext.get(key);
			if ( contextForThisRef== null)
				queryContextCount++;
		}

		ConfigTrace.Trace("ConfigExpressionModeler","Number of references with attached models (old schema) : "+queryContextCount);
		// No old-schema reference means no database query at all.
		if (queryContextCount <= 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// build the array of references whose context list is null
		Iterator<String> iterLiR = listOfRefWithContext.keySet().iterator();
		// The second pass fills an array of exactly the counted size. The map is not changed
		// between the two passes, so the same null entries are found.
		String refArray[] = new String[queryContextCount];
		int iRA=0;
		while (iterLiR.hasNext())
		{
			String referencePID = (String) iterLiR.next();
			List<String> contextForThisRef=(List<String>) listOfRefWithContext.get(referencePID);
			if ( contextForThisRef == null) 
			{
				refArray[iRA]=referencePID;
				iRA++;
			}
		}

		// perform query using matchlist
		ConfigConfigurationsServices configurationServices = new ConfigConfigurationsServices ();
		// The where clause matches physicalid against the collected reference pids, using the
		// configuration services helper.
		StringBuffer sbWhereClause = configurationServices.buildWhereClauseForQueryWithMatchlist("physicalid",refArray);
		String refQueryRef=new String("from[VPLMrel/PLMConnection/V_Owner].to[VPMCfgContext].physicalid");
		String refQuerySelect=new String("physicalid");
		String refQueryParam1=new String("PLMReference");
		String refQueryParam2=new String("*");
		String refQueryParam3=new String("*");
		ConfigTrace.Trace("ConfigExpressionModeler", "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7" +
				" #"+refQueryParam1+"#"+refQueryParam2+"#"+refQueryParam3+"#"+sbWhereClause.toString()+"#"+refQueryRef+"#"+refQuerySelect+"#%");
		// The query lists PLMReference objects of any name and revision, selecting the physical id
		// of the VPMCfgContext owned through the V_Owner connection and then the object's own
		// physical id. Fields are dumped with % as separator.
		String refQueryFull = MqlUtil.mqlCommand(context,
				"temp query bus $1 $2 $3 where $4 select $5 $6 dump $7",true,
				new String[]{refQueryParam1,refQueryParam2,refQueryParam3,sbWhereClause.toString(),
						refQueryRef,refQuerySelect,"%"});
		ConfigTrace.Trace("ConfigExpressionModeler", "refQueryFull : " +refQueryFull);
		// An empty answer, while at least one reference claimed a context, is treated as an error
		// and aborts the whole IRPC build.
		if (refQueryFull.isEmpty())
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");			
			throw (new Exception("ERROR: Unable to find contexts attached to the references"));
		}
		List<String> contextList= new ArrayList<>();
		HashMap<String,String> refMap = new HashMap<>();
		String []aRefList = refQueryFull.split("\n");
		for (int refI=0;refI<aRefList.length;refI++)
		{
			String oneRef = aRefList[refI];
			if ((oneRef != null) && !oneRef.isEmpty())
			{
				// In each result line the last %-separated field is the reference pid (the last
				// select) and the one before it is the context pid. For
				// "PLMReference%n%r%ctx1%ref1", ctx1 is mapped to ref1.
				String []wOrdList = oneRef.split("%");
				int wOrdListLength = wOrdList.length;
				String refPIDRes = wOrdList[wOrdListLength-1];
				String contextPID = wOrdList[wOrdListLength-2];
				contextList.add(contextPID);
				// refMap is keyed by context pid so that the second query, which returns contexts,
				// can find its reference again. Each reference's context list is built from its
				// contexts.
				refMap.put(contextPID, refPIDRes);
				ConfigTrace.Trace("ConfigExpressionModeler","");
				ConfigTrace.Trace("ConfigExpressionModeler","Reference physical id     : "+refPIDRes);
				ConfigTrace.Trace("ConfigExpressionModeler","VPMCfgContext physical id : "+contextPID);
			}
		}

		// NOW WE READ ALL CONTEXTS AT ONCE
		sbWhereClause = configurationServices.buildWhereClauseForQueryWithMatchlist("physicalid",(String[]) contextList.toArray(new String[contextList.size()]));
		// The second query reads all contexts in one call and selects, per semantic relation path,
		// the element 0 physical id and its type, followed by the context's own physical id.
		refQueryRef=new String("paths[SemanticRelation].path.element[0].physicalid");
		String refQueryRoleSem=new String("paths[SemanticRelation].path.element[0].type");
		refQuerySelect=new String("physicalid");
		String refQueryObjType=new String("VPMCfgContext");
		ConfigTrace.Trace("ConfigExpressionModeler", "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8" +
				" #"+refQueryObjType+"#"+refQueryParam2+"#"+refQueryParam3+"#"+sbWhereClause.toString()+"#"+refQueryRef+"#"+refQueryRoleSem+"#"+refQuerySelect+"#%");
		String queryContextsResult = MqlUtil.mqlCommand(context,
				"temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8",new String[]{refQueryObjType,refQueryParam2,refQueryParam3,sbWhereClause.toString(),
						refQueryRef,refQueryRoleSem,refQuerySelect,"%"});

		ConfigTrace.Trace("ConfigExpressionModeler", "queryContextsResult : " +queryContextsResult);
		String []aContextsRef = queryContextsResult.split("\n");

		for (int ref=0;ref<aContextsRef.length;ref++)
		{
			String oneRef = aContextsRef[ref];	
			if ((oneRef != null) && !oneRef.isEmpty())
			{
				String []wOrdList = oneRef.split("%");
				int wOrdListLength = wOrdList.length;
				// The last field is the context pid, used to find the owning reference in refMap.
				String contextPIDRes = wOrdList[wOrdListLength-1];
				String refPIDForThisContext=refMap.get(contextPIDRes);

				ConfigTrace.Trace("ConfigExpressionModeler","");
				ConfigTrace.Trace("ConfigExpressionModeler","Reference physical id     : "+refPIDForThisContext);
				ConfigTrace.Trace("ConfigExpressionModeler","VPMCfgContext physical id : "+contextPIDRes);

				boolean stop=false;
				List<String> modelsAsConfigurationContext= new ArrayList<> (wOrdListLength);

				// collect model pids until a Model type is found
				for (int contextOrder=3;contextOrder<wOrdListLength && (stop==false);contextOrder++)
				{
					// Fields from index 3 on are collected as model pids until a field is
					// recognised by isKindOfType as a kind of Model. That marks the start of the
					// type values that follow the pids, and the loop stops there.
					String modelPIDRes = wOrdList[contextOrder];
					boolean isKindOf=false;
					if(ConfigInfraDicoAccess.isKindOfType(context, modelPIDRes, "Model"))
					{
						ConfigTrace.Trace("ConfigExpressionModeler","we need to stop adding model pids because we found a type");
						isKindOf=true;				
					}
					if (isKindOf)
						stop=true;
					else
					{
						modelsAsConfigurationContext.add(modelPIDRes);
						ConfigTrace.Trace("ConfigExpressionModeler","  attached Model physical id : "+modelPIDRes);
					}
				}
				// The resolved list replaces the null marker, so later code sees a non-null list
				// for every reference that was queried.
				listOfRefWithContext.put(refPIDForThisContext, modelsAsConfigurationContext);
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	// query effectivities of all instances listOfIRPCInstWithEffectivity
	private void queryEffectivities(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","queryEffectivities");

		// The count includes every instance flagged with an effectivity, each still holding a null
		// placeholder at this point.
		int queryEffectivityCount = listOfIRPCInstWithEffectivity.size();
		ConfigTrace.Trace("ConfigExpressionModeler","Number of effectivities to query : "+queryEffectivityCount);
		if (queryEffectivityCount <= 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// create Pattern List
		ArrayList<String> PatternList = new ArrayList<>(queryEffectivityCount);
		Iterator<String> iterOcc = listOfIRPCInstWithEffectivity.keySet().iterator();
		while(iterOcc.hasNext())
		{
			String occurrencePID = (String)iterOcc.next();
			PatternList.add(occurrencePID);
		}

		// perform query using PathQuery
		PathQuery query = new PathQuery();
		// The query searches all vaults for SemanticRelation paths that end at any of the instance
		// pids, so it finds the effectivity objects that point to these instances.
		query.setVaultPattern("*");
		query.setPathType("SemanticRelation");
		query.setCriterion (PathQuery.ENDS_WITH_ANY, PatternList);
		StringList selectStmts = new StringList();
        selectStmts.add("attribute[RoleSemantics]");
        selectStmts.add("owner.id");
        selectStmts.add("owner.physicalid");
        selectStmts.add("element[0].physicalid");
        selectStmts.add("element[0].type");
        PathQueryIterator iteratorPath = null;

		try
		{
			// The iterator is closed in the finally block whether the loop ends normally or
			// throws.
			iteratorPath = query.getIterator(context, selectStmts, (short) 60, null, false);
			while (iteratorPath.hasNext())
			{
				PathWithSelect pathWithSelect = (PathWithSelect) iteratorPath.next();
                String semanticRelationType = pathWithSelect.getSelectData("attribute[RoleSemantics]");

                // Only paths with this role link an effectivity to its instance. Others are only
                // traced and leave the placeholder unchanged.
                if("CFG_FilterableObjectReference7".equals(semanticRelationType))
                {
                    String effectivityID = pathWithSelect.getSelectData("owner.id");
                    String effectivityPID = pathWithSelect.getSelectData("owner.physicalid");
                    String occurrencePID = pathWithSelect.getSelectData("element[0].physicalid");
                    String occurrenceType = pathWithSelect.getSelectData("element[0].type");

                    ConfigTrace.Trace("ConfigExpressionModeler","");
                    ConfigTrace.Trace("ConfigExpressionModeler","Effectivity id          : "+effectivityID);
                    ConfigTrace.Trace("ConfigExpressionModeler","Effectivity PID         : "+effectivityPID);
                    ConfigTrace.Trace("ConfigExpressionModeler","Instance PID            : "+occurrencePID);
                    ConfigTrace.Trace("ConfigExpressionModeler","Instance type           : "+occurrenceType);

                    // The path owner is the effectivity object. If several matching paths reach
                    // the same instance, the last one read wins.
                    listOfIRPCInstWithEffectivity.put(occurrencePID, effectivityPID);
                }
                else
                {
                    ConfigTrace.Trace("ConfigExpressionModeler","<>*** found a semantic relation with role : "+semanticRelationType);
                }
			}
		}
		catch (MatrixException matrixexception)
		{
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			// A MatrixException is replaced by a generic exception with a fixed message, so the
			// original cause is not carried along.
			throw new Exception("Exception while reading effectivities");
		}
		finally
		{
			if (null != iteratorPath)
			{
				iteratorPath.close();
			}
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	// read content of effectivities listOfIRPCInstWithEffectivity
	private void readEffectivities(Context context) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","readEffectivities");

		int queryEffectivityCount = listOfIRPCInstWithEffectivity.size();
		ConfigTrace.Trace("ConfigExpressionModeler","Number of effectivities to read : "+queryEffectivityCount);
		if (queryEffectivityCount <= 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// remove the instances for which no effectivity was found
		int nbCorrectEffectivity=0;
		// Invalid keys are first collected and only removed after the iteration, because removing
		// from the map while iterating its key set would fail.
		ArrayList<String> invalidInstances = new ArrayList<>();
		Iterator<String> iterOcc = listOfIRPCInstWithEffectivity.keySet().iterator();
		while(iterOcc.hasNext())
		{
			String occurrencePID = (String)iterOcc.next();
			String effectivityPID=listOfIRPCInstWithEffectivity.get(occurrencePID);
			if ((effectivityPID == null) || effectivityPID.isEmpty())
			{
				invalidInstances.add(occurrencePID);
			}
			else
			{
				nbCorrectEffectivity++;
			}
		}
		// nbInstances now counts only instances whose effectivity pid was found, which is exactly
		// the size of the map after removal.
		int nbInstances=nbCorrectEffectivity;
		for (int i=0 ; i < invalidInstances.size(); i++)
		{
			listOfIRPCInstWithEffectivity.remove(invalidInstances.get(i));
		}

		if (nbInstances <= 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Empty set after corrupted instances removal, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// create PList
		String PList[] = new String[nbInstances];
		// PList holds one effectivity pid per remaining instance. Two instances sharing an
		// effectivity put the same pid twice.
		int i = 0;
		Iterator<String> iterOccRest = listOfIRPCInstWithEffectivity.keySet().iterator();
		while(iterOccRest.hasNext())
		{
			String occurrencePID = (String)iterOccRest.next();
			String effectivityPID=(String)listOfIRPCInstWithEffectivity.get(occurrencePID);
			PList[i] = effectivityPID;
			i++;
		}

		// Gathers the ids of all semantic relations of all effectivities, so they can be read in a
		// single call by readSRs.
		StringList RelPIDList = new StringList();															// list of IDs of all SRs
		// Routes each semantic relation id back to the record of its effectivity. A relation
		// listed under two effectivities keeps only the last one.
		HashMap < String, ConfigNavListOfEffectivityData > linkSRtoEff = new HashMap<>();	// stores for each SR id, the corresponding datastructure where to write its data

		StringList selectStmtsEff = new StringList();
		selectStmtsEff.add("physicalid");									// effectivity physid
		selectStmtsEff.add("id");			   										// effectivity id
		selectStmtsEff.add("attribute[VPMCfgCoreExpression.V_Expression]");								// binary expression
		selectStmtsEff.add("paths[SemanticRelation].path.id");				// All SRs to the effectivity object


		// Reads each effectivity's physical id, id, binary expression and the ids of every
		// SemanticRelation path reaching it.
		BusinessObjectWithSelectList objEffectivityData = BusinessObject.getSelectBusinessObjectData(context, PList, selectStmtsEff);
		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " +objEffectivityData.size());

		for(int j = 0; j < objEffectivityData.size(); j++)
		{
			BusinessObjectWithSelect relWS = (BusinessObjectWithSelect)objEffectivityData.getElement(j);
			String effPhysicalID = (String)relWS.getSelectData("physicalid");	
			String effLogicalID = (String)relWS.getSelectData("id");			
			String effExpBinary = (String)relWS.getSelectData("attribute[VPMCfgCoreExpression.V_Expression]");
			StringList effAllSRs = (StringList)relWS.getSelectDataList("paths[SemanticRelation].path.id");

			ConfigTrace.Trace("ConfigExpressionModeler","");
			ConfigTrace.Trace("ConfigExpressionModeler","effectivity PID               : "+effPhysicalID);
			ConfigTrace.Trace("ConfigExpressionModeler","effectivity ID                : "+effLogicalID);
			ConfigTrace.Trace("ConfigExpressionModeler","effectivity binary expression : "+effExpBinary);
			ConfigTrace.Trace("ConfigExpressionModeler","SR ids                        : "+effAllSRs);

			// add effectivity data
			ConfigNavListOfEffectivityData effectivityData= new ConfigNavListOfEffectivityData();
			// Each record is keyed by effectivity pid in listOfIRPCEffectivities. fillCfgExprData
			// finds it there through the instance's entry in listOfIRPCInstWithEffectivity.
			effectivityData.effectivityPID = effPhysicalID;
			effectivityData.effectivityID = effLogicalID;
			effectivityData.effectivityBinaryExpression = effExpBinary;
			// The lists start empty here so that readSRs can append to them. An effectivity
			// without semantic relations keeps these empty lists.
			effectivityData.SRPIDs = new StringList();
			effectivityData.SRLIDs = new StringList();
			effectivityData.SRTypes = new StringList();
			effectivityData.SR1PIDs = new StringList();
			effectivityData.SR1LIDs = new StringList();
			effectivityData.SR1Types = new StringList();
			effectivityData.SRAppIndexes = new StringList();
			effectivityData.SRRoles = new StringList();

			listOfIRPCEffectivities.put(effPhysicalID,effectivityData);

			// Assumes the paths select returned a list. Each relation id is both queued for
			// reading and linked to this record.
			for (int eSR = 0 ; eSR < effAllSRs.size() ; eSR++)
			{
				String oneSR = (String)effAllSRs.get(eSR);
				RelPIDList.add(oneSR);
				linkSRtoEff.put(oneSR,effectivityData);
			}

		}		

		// now read information about all SRs

		if(RelPIDList.size()>0)
			readSRs(context,RelPIDList,linkSRtoEff);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	// read a list of SRs, store each SR data in the associate effectivity data
	// the ref to the effectivity data is given in the linkSRtoEff map
	private void readSRs(Context context,StringList RelPIDList, HashMap < String, ConfigNavListOfEffectivityData > linkSRtoEff)
			throws Exception
			{
		ConfigTrace.TraceIn("ConfigExpressionModeler","readSRs");

		StringList selectStmtsSRs = new StringList();
		selectStmtsSRs.add("id"); 							// SR id
		selectStmtsSRs.add("element[0].physicalid");		// physical id of objects
		selectStmtsSRs.add("element[0].logicalid");		// logical id of objects
		selectStmtsSRs.add("element[0].type");				// type of objects
		selectStmtsSRs.add("element[1].physicalid");		// physical id of objects
		selectStmtsSRs.add("element[1].logicalid");		// logical id of objects
		selectStmtsSRs.add("element[1].type");				// type of objects
		selectStmtsSRs.add("attribute[AppIndex]");			// the AppIndex attribute for the SR
		selectStmtsSRs.add("attribute[RoleSemantics]");	// the role for the SR

		// All relations are read in one call with their two end elements, the AppIndex and the
		// role.
		for (Iterator iteR = Path.getSelectPathData(context, (String[]) RelPIDList.toArray(new String[RelPIDList.size()]), selectStmtsSRs).iterator(); iteR.hasNext();)
		{
			PathWithSelect pathWS = (PathWithSelect)iteR.next();

			String SRPID = pathWS.getSelectData("id");
			String element0PID = pathWS.getSelectData("element[0].physicalid"); 
			String element0LID = pathWS.getSelectData("element[0].logicalid");  
			String element0Type = pathWS.getSelectData("element[0].type");  
			String element1PID = pathWS.getSelectData("element[1].physicalid"); 
			String element1LID = pathWS.getSelectData("element[1].logicalid");  
			String element1Type = pathWS.getSelectData("element[1].type");  
			String SRAppIndex = pathWS.getSelectData("attribute[AppIndex]");	
			String SRRole = pathWS.getSelectData("attribute[RoleSemantics]");	
			ConfigTrace.Trace("ConfigExpressionModeler", "SR id : " +SRPID +
					" | " +element0PID+","+element0LID+","+element0Type+","+element1PID+","+element1LID+","+element1Type+","+SRAppIndex+","+SRRole+" |" );

			// get the corresponding effectivity data
			ConfigNavListOfEffectivityData oneEffData = linkSRtoEff.get(SRPID);
			// The lookup uses the id select, which must equal the path id collected in
			// readEffectivities. Rows without a matching record are ignored.
			if (null!=oneEffData)
			{
				// add SR data to this effectivity data
				if (element0PID != null)
					oneEffData.SRPIDs.add(element0PID);
				if (element0LID != null)
					oneEffData.SRLIDs.add(element0LID);
				if (element0Type != null)
					oneEffData.SRTypes.add(element0Type);
				if (element1PID != null)
					oneEffData.SR1PIDs.add(element1PID);
				if (element1LID != null)
					oneEffData.SR1LIDs.add(element1LID);
				if (element1Type != null)
					oneEffData.SR1Types.add(element1Type);
				if (SRAppIndex != null)
					oneEffData.SRAppIndexes.add(SRAppIndex);
				if (SRRole != null)
					oneEffData.SRRoles.add(SRRole);
			}

		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
			}

	// build IConfigNavFilterables for ER config
	protected void buildERConfigNavFilterables(Context context,ArrayList<String> listOfRelationshipPids)throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","buildERConfigNavFilterables");
		// Same guard as the IRPC path: an empty list leaves listOfERInstances null, and
		// fillCfgExprData tolerates that.
		int nbInstances=listOfRelationshipPids.size();
		ConfigTrace.Trace("ConfigExpressionModeler","Number of ER instances to load : "+nbInstances);
		if (nbInstances <= 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// create structures with an initial capacity because the number of objects is known
		listOfERInstances  = new HashMap <>(nbInstances);

		// The ER path needs no follow-up queries, because the effectivity data sits on the
		// relationship itself.
		readERInstances(context,listOfRelationshipPids);

		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}	

	// read instances from db and store them in memory
	private void readERInstances(Context context,ArrayList<String> listOfRelationshipPids) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","readERInstances");

		String RelPatternArray[] = new String[listOfRelationshipPids.size()];
		for(int i=0;i<listOfRelationshipPids.size(); i++)
		{
			RelPatternArray[i]=(String) listOfRelationshipPids.get(i);
		}

		// The factory supplies the effectivity and context selects that the
		// ConfigFilterablesFactory constants read below. The instance and reference selects are
		// appended to that list.
		StringList RelSelectStringList =  ConfigFilterablesFactory.getNecessarySelectsForRelationshipToConfigure();

		// add the selects needed to read the instances and their references
		RelSelectStringList.add("physicalid");				// occurrence physid
		RelSelectStringList.add("id");			   			// occurrence id
		RelSelectStringList.add("type");					// occurrence type
		RelSelectStringList.add("attribute[PLM_ExternalID]");	// occurrence external id
		RelSelectStringList.add("from.physicalid");		// reference physid
		RelSelectStringList.add("from.id");			 	// reference id
		RelSelectStringList.add("from.type");				// reference type
		RelSelectStringList.add("from.revision");			// reference revision
        RelSelectStringList.add("from.name");	// reference name
		RelSelectStringList.add("from.paths[Configuration Context].path.element[0].physicalid");	// first attached Model or feature
		RelSelectStringList.add("from.paths[Configuration Context].path.element[1].physicalid");	// second attached Model or Feature			
		RelSelectStringList.add("from.interface[ConfiguredReference]");	// Configuration reference interface
		RelSelectStringList.add("from.attribute[ConfiguredReference.V_RefEffectivityKind]");	// cfg ref effectivity kind
		RelSelectStringList.add("from.from[" + xRevisionStrings.relxRevisionContext + "]");	// does the reference has an xRevision context
		
		// Load Relationship data
		RelationshipWithSelectList dataList = Relationship.getSelectRelationshipData(context, RelPatternArray, RelSelectStringList);

		ConfigTrace.Trace("ConfigExpressionModeler", "dataList.size : " +dataList.size());
		for(int i=0;  i < dataList.size();   i++)
		{
			RelationshipWithSelect relWS = (RelationshipWithSelect)dataList.getElement(i);
			String instancePID = (String)relWS.getSelectData("physicalid");
			String instanceID = (String)relWS.getSelectData("id");
            String instanceType = (String)relWS.getSelectData("type");
			String instanceExternalID = (String)relWS.getSelectData("attribute[PLM_ExternalID]");
			// The effectivity flag on this path is the effectivity framework interface select, not
			// the PLMInstance attribute used on the IRPC path.
			String instanceHasConfigEffectivity = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_INTERFACE_EFFECTIVITY_FRAMEWORK);
			String instanceEffTypes = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_TYPES);
			String instanceEffExpression = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION);
			String instanceEffIndexes = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_VARIABLE_INDEXES);
			String instanceEffExpressionBinary = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_EXPRESSION_BINARY);
			String instanceEffOrderedCriteria = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA);
			String instanceEffImpactingCriteria = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_IMPACTING_CRITERIA);
			String instanceEffCriteriaDictionary = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_ORDERED_CRITERIA_DICTIONARY);
			String instanceEffCompiledForm = (String)relWS.getSelectData(ConfigFilterablesFactory.SELECT_ATTRIBUTE_EFFECTIVITY_COMPILED_FORM);
			// Multi-valued selects of context and named effectivity ids are read as lists. The
			// model-version list starts null and is only set from paths.
			StringList instanceConfigContexts = (StringList)relWS.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_CONFIGURATION_CONTEXT);
			StringList instanceConfigContextsModel = null;
			StringList instanceNamedEffectivities = (StringList)relWS.getSelectDataList(ConfigFilterablesFactory.SELECT_IDS_OF_NAMED_EFFECTIVITY);
			String referencePID = (String)relWS.getSelectData("from.physicalid");
			String referenceID = (String)relWS.getSelectData("from.id");
			String referenceType = (String)relWS.getSelectData("from.type");
			String referenceRevision = (String)relWS.getSelectData("from.revision");
            String referenceName = (String)relWS.getSelectData("from.name");
            String referenceCfgItf = (String)relWS.getSelectData("from.interface[ConfiguredReference]");
            String referenceCfgEffKind = (String)relWS.getSelectData("from.attribute[ConfiguredReference.V_RefEffectivityKind]");
            String referenceHasXRevisionData = (String)relWS.getSelectData("from.from[" + xRevisionStrings.relxRevisionContext + "]");

            if (referenceHasXRevisionData != null && referenceHasXRevisionData.equalsIgnoreCase("TRUE"))
            {
            	xRevisionData = true;
            	ConfigTrace.Trace("ConfigExpressionModeler", "the reference "+referencePID+" from instance "+instancePID+" has an xRevision graph");
            }

            ConfigTrace.Trace("ConfigExpressionModeler","");

            // no configuration context on the instance: read the Models and Model Versions attached with paths
			if ((instanceConfigContexts==null) || (instanceConfigContexts.size()==0))
			{
				// Only consulted when the instance has no contexts of its own. Element 0 of each
				// configuration-context path gives models; element 1 gives model versions.
				StringList modelAttached0 = relWS.getSelectDataList("from.paths[Configuration Context].path.element[0].physicalid");	// first attached Model or Version
				StringList modelAttached1 = relWS.getSelectDataList("from.paths[Configuration Context].path.element[1].physicalid");	// second attached Model or Version			
				if(  (null!=modelAttached0) && (modelAttached0.size() >0))
				{
					StringList modelAttached = new StringList();
					for (Iterator iterator = modelAttached0.iterator(); iterator.hasNext();) {
						String modelVersionPid = (String) iterator.next();
						// Empty or null pids are dropped. If nothing remains,
						// instanceConfigContexts keeps its previous, possibly null or empty,
						// value.
						if (ConfigUtil.isNotNullAndNotEmpty(modelVersionPid)) {
							modelAttached.add(modelVersionPid);
						}
					}
					if (!modelAttached.isEmpty()) {
						ConfigTrace.Trace("ConfigExpressionModeler","the reference "+referencePID+" has "+modelAttached.size()+" Models attached with paths (new schema)");
						instanceConfigContexts = modelAttached;
					}
				}
				// Element 1 values fill the separate model-version list rather than the main
				// contexts.
				if(  (null!=modelAttached1) && (modelAttached1.size() >0))
				{
					StringList modelAttached = new StringList();
					for (Iterator iterator = modelAttached1.iterator(); iterator.hasNext();) {
						String modelVersionPid = (String) iterator.next();
						if (ConfigUtil.isNotNullAndNotEmpty(modelVersionPid)) {
							modelAttached.add(modelVersionPid);
						}
					}
					if (!modelAttached.isEmpty()) {
						ConfigTrace.Trace("ConfigExpressionModeler","the reference "+referencePID+" has "+modelAttached.size()+" Model Versions attached with paths (new schema)");
						instanceConfigContextsModel = modelAttached;
					}
				}
			}
			
            boolean isOrderedCriteriaInModelOrder = false;
            // An expression starting with "Mdl" sets the flag that tells later code the ordered
            // criteria follow model order. A null or empty expression leaves it false.
            if (instanceEffExpression != null && !instanceEffExpression.isEmpty() && instanceEffExpression.startsWith("Mdl"))
            {
            	isOrderedCriteriaInModelOrder = true;
            }

			ConfigTrace.Trace("ConfigExpressionModeler", "inst PID                : " +instancePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst ID                 : " +instanceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst type               : " +instanceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst name               : " +instanceExternalID);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst has effectivity    : " +instanceHasConfigEffectivity);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff types          : " +instanceEffTypes);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression     : " +instanceEffExpression);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff indexes        : " +instanceEffIndexes);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression binary                      : " +instanceEffExpressionBinary);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression ordered criteria            : " +instanceEffOrderedCriteria);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression ordered impacting criteria  : " +instanceEffImpactingCriteria);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression ordered criteria dictionary : " +instanceEffCriteriaDictionary);
			ConfigTrace.Trace("ConfigExpressionModeler", "ordered criteria dictionary are in Model order  : " +isOrderedCriteriaInModelOrder);
			ConfigTrace.Trace("ConfigExpressionModeler", "inst eff expression compiled form               : " +instanceEffCompiledForm);
			if (instanceConfigContexts!=null)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "inst ids configuration context                  : " +instanceConfigContexts.toString());
			}
			else
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "inst ids configuration context                  : - ");
			}
			if (instanceConfigContextsModel!=null)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "inst ids configuration context (model versions) : " +instanceConfigContextsModel.toString());
			}
			else
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "inst ids configuration context (model versions) : - ");
			}
			if (instanceNamedEffectivities!=null)
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "inst ids named effectivities                    : " +instanceNamedEffectivities.toString());
			}
			else
			{
				ConfigTrace.Trace("ConfigExpressionModeler", "inst ids named effectivities                    : - ");
			}
			ConfigTrace.Trace("ConfigExpressionModeler", "ref PID                 : " +referencePID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref ID                  : " +referenceID);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref type                : " +referenceType);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref revision            : " +referenceRevision);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref name                : " +referenceName);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref Cfg interface       : " +referenceCfgItf);
			ConfigTrace.Trace("ConfigExpressionModeler", "ref effectivity kind    : " +referenceCfgEffKind);

			// Any listed select returning the denied marker skips the instance, as on the IRPC
			// path. Unlike that path, the reference fields checked here are the name, the
			// configured effectivity kind and the interface.
			if ((instanceType != null && instanceType.equals(ACCESS_DENIED)) ||
					(instanceHasConfigEffectivity != null && instanceHasConfigEffectivity.equals(ACCESS_DENIED)) ||
					(instanceEffTypes != null && instanceEffTypes.equals(ACCESS_DENIED)) ||
					(instanceEffExpression != null && instanceEffExpression.equals(ACCESS_DENIED)) ||
					(instanceEffExpressionBinary != null && instanceEffExpressionBinary.equals(ACCESS_DENIED)) ||
					(instanceEffCriteriaDictionary != null && instanceEffCriteriaDictionary.equals(ACCESS_DENIED)) ||
                    (referenceName != null && referenceName.equals(ACCESS_DENIED)) ||
					(referenceCfgEffKind != null && referenceCfgEffKind.equals(ACCESS_DENIED)) ||
					(referenceCfgItf != null && referenceCfgItf.equals(ACCESS_DENIED)))
			{
				listOfForbiddenInstances.put(instancePID,"Y");
				continue;
			}

			// create data structure to store all data from this instance
			ConfigNavListOfERInstanceData instanceData = new ConfigNavListOfERInstanceData();
			instanceData.instancePID = instancePID;
			instanceData.instanceID = instanceID;
			instanceData.instanceType = instanceType;
			instanceData.instanceHasConfigEffectivity = instanceHasConfigEffectivity;
			instanceData.instanceExternalID = instanceExternalID;
			// data from the Effectivity
			instanceData.instanceEffectivityTypes = instanceEffTypes;
			instanceData.instanceEffectivityExpression = instanceEffExpression;
			instanceData.instanceEffectivityIndexes = instanceEffIndexes;
			instanceData.instanceEffExpressionBinary = instanceEffExpressionBinary;
			instanceData.instanceEffOrderedCriteria = instanceEffOrderedCriteria;
			instanceData.instanceEffImpactingCriteria = instanceEffImpactingCriteria;
			instanceData.instanceEffCriteriaDictionary = instanceEffCriteriaDictionary;
			instanceData.instanceEffCompiledForm = instanceEffCompiledForm;
			instanceData.instanceConfigContexts = instanceConfigContexts;
			instanceData.instanceConfigContextModelVersions = instanceConfigContextsModel;
			instanceData.instanceNamedEffectivities = instanceNamedEffectivities;
			// data from the reference
			instanceData.referencePID = referencePID;
			instanceData.referenceID = referenceID;
			instanceData.referenceType = referenceType;
			instanceData.referenceRevision = referenceRevision;
			instanceData.referenceName = referenceName;
			instanceData.referenceCfgItf = referenceCfgItf;
			instanceData.referenceEffKind = referenceCfgEffKind;
			instanceData.isOrderedCriteriaInModelOrder = isOrderedCriteriaInModelOrder;

			// add the new instance data in the structure 
			listOfERInstances.put(instancePID,instanceData);

			// The ER path records instances with an effectivity per reference but creates no
			// effectivity placeholder, because no separate effectivity read follows.
			if ( (instanceHasConfigEffectivity != null) && !instanceHasConfigEffectivity.isEmpty() && instanceHasConfigEffectivity.equalsIgnoreCase("TRUE") )
			{
				// update listOfInstancesWithEffPerReference
				StringList instanceWithEffList = (StringList)listOfInstancesWithEffPerReference.get(referencePID);
				if (instanceWithEffList==null)
				{
					instanceWithEffList = new StringList();
					instanceWithEffList.add(instancePID);
					listOfInstancesWithEffPerReference.put(referencePID,instanceWithEffList);
				}
				else
				{
					instanceWithEffList.add(instancePID);
				}
			}

			// generate list of references, so we can put the filterable on them
			listOfReferences.put(referencePID,null);
			
			// update listOfInstancesPerReference
			StringList instanceListRef = (StringList)listOfInstancesPerReference.get(referencePID);
			if (instanceListRef==null)
			{
				// Create list and add ref
				instanceListRef = new StringList();
				instanceListRef.add(instancePID);
				listOfInstancesPerReference.put(referencePID,instanceListRef);
			}
			else
			{
				// Add instance to existing ref
				instanceListRef.add(instancePID);
			}			
			// the configuration contexts of the instance are stored as contexts of its reference
			if (instanceConfigContexts != null)
			{
				// The instance's contexts become its reference's contexts. When several instances
				// share a reference, the last one read overwrites earlier lists. A null list
				// leaves the reference out of the map entirely.
				listOfRefWithContext.put(referencePID,instanceConfigContexts);
			}
			
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}

	protected void fillCfgExprData(Context context)throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler","fillCfgExprData");
		// Needs inputListOfPhysicalID to be set before the call. The lookups below need the build
		// methods to have run, since the maps they read are created there.
		int nbInstances=inputListOfPhysicalID.size();
		ConfigTrace.Trace("ConfigExpressionModeler","Number of instances to process : "+nbInstances);
		if (nbInstances <= 0)
		{
			ConfigTrace.Trace("ConfigExpressionModeler","Empty set, nothing to do");
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			return;
		}

		// Processes the inputs in input order. IRPC data is tried first, then ER data, then the
		// occurrence is treated as having no data.
		for (int iOcc=0;iOcc<nbInstances;iOcc++)
		{
			boolean foundInstanceData=false;
			String inputInstance=(String)inputListOfPhysicalID.get(iOcc);

			ConfigTrace.Trace("ConfigExpressionModeler","Processing instance number "+(iOcc+1)+" with physical id : "+inputInstance);

			if(inputInstance != null)
			{
				ConfigNavListOfInstanceData cfgnInstanceData = null;
				// A null map means the IRPC build was skipped or had nothing to read.
				if (listOfIRPCInstances != null)
					cfgnInstanceData = (ConfigNavListOfInstanceData)listOfIRPCInstances.get(inputInstance);
				if (cfgnInstanceData != null)
				{
					ConfigTrace.Trace("ConfigExpressionModeler","IRPC instance");

					foundInstanceData=true;

					// read the effectivity that corresponds to the current instance,
					// get its config operands and generate its expression data
					String effectivityPID=(String)listOfIRPCInstWithEffectivity.get(inputInstance);

					// Instances without an effectivity, or whose effectivity could not be
					// resolved, skip expression generation but can still become active below.
					if ((effectivityPID != null) && !effectivityPID.isEmpty())
					{
						ConfigNavListOfEffectivityData effectivityData = (ConfigNavListOfEffectivityData)listOfIRPCEffectivities.get(effectivityPID);
						if (effectivityData != null)
						{
							// Operands are gathered through the shared cache, then expression data
							// is generated using the instance's compiled form.
							effectivityData.getConfigOperands(context, alreadyFoundCA);

							effectivityData.generateExpressionCfgData(context, cfgnInstanceData.instanceCompiledForm);
						}
					}
					// This check runs after expression data was generated. An XCAD reference
					// (case-insensitive "true") or a reference with usage 3DPart makes the
					// instance non-filterable, so it gets a null filterable, is marked not to be
					// processed, and is listed as non-filterable.
					if ("true".equalsIgnoreCase(cfgnInstanceData.referenceXCAD)
							|| "3DPart".equals(cfgnInstanceData.referenceV_Usage))
					{
						ConfigTrace.Trace("ConfigExpressionModeler","this instance is in fact not filterable because its reference is either XCAD or 3DPart");
						listOfConfigNavFilterable.put(inputInstance,null);
						listOfInstancesToProcess.put(inputInstance,false);
						listOfNonFilterableInstances.add(inputInstance);
					}
					else
						setOfActiveInstances.add(inputInstance);
				}
				else
				{
					// Only reached when the instance has no IRPC data.
					ConfigNavListOfERInstanceData cfgnErInstanceData = null;
					if (listOfERInstances != null)
						cfgnErInstanceData = (ConfigNavListOfERInstanceData)listOfERInstances.get(inputInstance);
					if (cfgnErInstanceData != null)
					{
						ConfigTrace.Trace("ConfigExpressionModeler","ER instance");
						foundInstanceData=true;
						// Expression data is generated before changes are retrieved through the
						// shared operand cache. ER instances always become active, since no XCAD
						// or usage check applies to them.
						cfgnErInstanceData.generateExpressionCfgData(context);	
						cfgnErInstanceData.retrieveChanges(context, alreadyFoundCA);					
						setOfActiveInstances.add(inputInstance);
					}
				}

				// Forbidden instances, and pids absent from both maps, end up here with a null
				// filterable and are not marked active.
				if (foundInstanceData==false)
				{
					ConfigTrace.Trace("ConfigExpressionModeler","Non filterable instance or forbidden to read instance");
					listOfConfigNavFilterable.put(inputInstance,null);
				}

			}			
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
};
