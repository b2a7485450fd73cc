/*
 * Moves the configured-expression operands of instance families from a source change action to a
 * target one. It also lists the instances where both change actions are stacked, and rejects a
 * change action on a set of instances. The transfer is a stateful sequence.
 * checkApplicabilitiesCompatibility stores the operand pair. buildInstancesFamiliesInformation
 * then finds, for each input relationship, every relationship sharing its logical id and parent,
 * and caches per-input instance info and filterable lists in two maps. updateChangeOperands
 * finally swaps the source PID for the target PID, recomputes the expression binaries and writes
 * them back. Each step throws if the flag set by the step before it is unset, and
 * setCompletionSetting only affects the effectivity update done by the last step.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.itf.IApplicabilityExpression;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.config.filterable.UnifiedEffectivities.IConfigPrivateNavUEListOfFilterables;
import com.lanvebex.plm.config.filterable.impl.ConfigFilterablesFactoryImpl;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavFilterable;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.plm.configrevision.factory.ConfigurationRevisionFactory;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.UnifiedEffectivities.IConfigNavUEListOfFilterables;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;
import com.calnera.apps.interfaces.IUpdateChangeOperandExpressionServices;
import com.calnera.apps.modeler_integration.IConfigNavFilterable;
import com.calnera.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class UpdateChangeOperandExpressionServicesImpl implements IUpdateChangeOperandExpressionServices
{
	/**
	 * Becomes true only once checkApplicabilitiesCompatibility has accepted two non-null operands
	 * with different physical ids; buildInstancesFamiliesInformation refuses to run while it is
	 * false.
	 */
	private boolean                                                            _checkApplicability;
	/**
	 * Set true only at the end of a successful buildInstancesFamiliesInformation and reset to
	 * false whenever a new operand pair is registered, so changing the pair forces the families to
	 * be rebuilt before updateChangeOperands will run.
	 */
	private boolean                                                            _buildInstancesFamiliesInformation;
	/**
	 * Keyed by the input relationship PID given to buildInstancesFamiliesInformation; each value
	 * holds PrivateInstanceInfo entries for the filterable members of that input's family, and the
	 * whole map is replaced by each build.
	 */
	private Map<String,List<InstanceInfo>>                                     _instancesFamilies;
	/**
	 * Same keys as the family map, holding the navigable list the infos were read from, so
	 * updateChangeOperands edits and queries the same filterable objects; entries are overwritten
	 * per key, and only keys present in the family map are read.
	 */
	private Map<String,IConfigNavListOfFilterables>                            _instancesFamiliesFilterables;
	private IConfigOperand                                                     _caSource;
	private IConfigOperand                                                     _caTarget;
	/**
	 * Passed unchanged to the configuration revision effectivity update in updateChangeOperands;
	 * stays Early unless setCompletionSetting is called first.
	 */
	private completionSetting                                                  currentSetting = completionSetting.Early;
	/**
	 * Read once in the constructor: true unless the environment variable
	 * CFG_deactivateCfgRevEffComputation is defined, in which case the per-instance effectivity
	 * update is skipped.
	 */
	private boolean                                                            activateEffectivityComputation;
	
	
	/**
	 * Adds the ordered impacting criteria to InstanceInfo; buildInstancesFamiliesInformation
	 * creates only this subtype, which lets updateChangeOperands cast back to it and edit the
	 * criteria in place.
	 */
	private class PrivateInstanceInfo extends InstanceInfo {
		
		/**
		 * Holds the very list read from the expression data's listOfOrderedImpactingCriteria, with
		 * no copy made, and stays null when the instance had no expression data.
		 */
		private List<String> impactingCriteria;
		public List<String> getImpactingCriteria() {
			return impactingCriteria;
		}
		public void setImpactingCriteria(List<String> impactingCriteria) {
			this.impactingCriteria = impactingCriteria;
		}

	}

	/**
	 * Both phase flags start false, so buildInstancesFamiliesInformation and updateChangeOperands
	 * throw until the calls are made in order.
	 */
	public UpdateChangeOperandExpressionServicesImpl()
	{
		_checkApplicability = false;
		_buildInstancesFamiliesInformation = false;
		_instancesFamilies = new HashMap<> ();
		_instancesFamiliesFilterables = new HashMap<> ();
		this.activateEffectivityComputation = (null == System.getenv("CFG_deactivateCfgRevEffComputation"));
	}
	
	/**
	 * Records the operand pair for the later phases and clears any earlier family build. A null
	 * operand, or two operands whose physical ids are equal (for example both "A"), raises "Wrong
	 * Entries", and the trace is closed before throwing so trace-in and trace-out stay paired.
	 */
	public void checkApplicabilitiesCompatibility(Context context, IConfigOperand caSource, IConfigOperand caTarget) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "checkApplicabilitiesCompatibility");
		if ((caSource == null) || (caTarget == null) || Objects.equals(caSource.getPhysicalid(context), caTarget.getPhysicalid(context))) {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("Wrong Entries");
		}
		_caSource = caSource;
		_caTarget = caTarget;
		_checkApplicability = true;
		_buildInstancesFamiliesInformation = false;
	
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	
	/**
	 * For each input relationship PID, reads its logical id and parent physical id, queries every
	 * relationship sharing both, and builds a filterable list for that family. It then records
	 * operands, status, criteria and a to-update flag for each filterable member, and returns the
	 * map keyed by input PID.
	 */
	public Map<String,List<InstanceInfo>> buildInstancesFamiliesInformation(Context context, List<String> instances) throws Exception
	{

		ConfigTrace.TraceIn("ConfigExpressionModeler", "buildInstancesFamiliesInformation");
		Map<String,List<InstanceInfo>> instancesFamilies = null;
		if (_checkApplicability) {
			instancesFamilies = new HashMap<> ();
			List<String> logicalIds = new ArrayList<> ();
			List<String> referencePids = new ArrayList<> ();
			// The batch select API takes an array, so the input list is copied in order.
			String[] instanceArray = new String [instances.size()];
			for(int i=0; i <instances.size(); i ++)  {
				ConfigTrace.Trace("ConfigExpressionModeler", "input instance PID : " + instances.get(i));
				instanceArray[i] = instances.get(i);
			}
			StringList instanceAttributes = new StringList();
			instanceAttributes.add("physicalid");
			instanceAttributes.add("logicalid");
			instanceAttributes.add("from.physicalid");
			
			// The loop below pairs the i-th logical id with instances.get(i) as its map key, so it
			// relies on this result having the same order and size as the input.
			RelationshipWithSelectList relationshipWithSelectList = Relationship.getSelectRelationshipData(context, instanceArray, instanceAttributes);


			for(int i=0; i <relationshipWithSelectList.size(); i ++) 
			{
				
				RelationshipWithSelect rws = (RelationshipWithSelect) relationshipWithSelectList.getElement(i);
				logicalIds.add((String)rws.getSelectData("logicalid"));
				referencePids.add((String)rws.getSelectData("from.physicalid"));
				ConfigTrace.Trace("ConfigExpressionModeler", "query instance PID : " + rws.getSelectData("physicalid") +"  LID : " + rws.getSelectData("logicalid") + "  Ref PID : "+rws.getSelectData("from.physicalid"));
				
			}
				

			for (int i=0; i < logicalIds.size(); i ++) {
				List<InstanceInfo> instanceList = new ArrayList<> ();
				List<String> instancePids = new ArrayList<> ();
				RelationshipQuery query = new RelationshipQuery();
				query.setVaultPattern("*");
				query.setRelationshipType("*");
				// For logical id L1 and parent P1 this yields "logicalid==L1 &&
				// from.physicalid==P1", matching every relationship under that parent that shares
				// the logical id, the input itself included.
				String where_expr = "logicalid==" + logicalIds.get(i) + " && from.physicalid==" + referencePids.get(i);
				query.setWhereExpression(where_expr);
				ConfigTrace.Trace("ConfigExpressionModeler", "query where expr for family instances : " + where_expr);
				StringList attribute = new StringList();
				attribute.add("physicalid");
				RelationshipQueryIterator rqi = null;
				try{
					rqi = query.getIterator(context, attribute, (short) 1, null, false);
					while (rqi.hasNext()) 
					  {
						RelationshipWithSelect rel = (RelationshipWithSelect) (Object) rqi.next();
						if(rel != null) {
							String relPid = (String) rel.getSelectData("physicalid");
							if(relPid != null) instancePids.add(relPid);
						}
					  }
				}
				catch (MatrixException e)
				{
					query.close(context);
					throw e;
				}
				finally
				{
					if (null != rqi)
						rqi.close();
					query.close(context);
				}
				
				// The factory builds filterables from navigation bus connections, so each PID is
				// first resolved to its oxid and then wrapped in a connection.
				ConfigFilterablesFactoryImpl factory = new ConfigFilterablesFactoryImpl();
				List bu_conns = new ArrayList<> ();
				for (int j = 0 ; j < instancePids.size(); j ++) {
					String relPid = instancePids.get(j);
					bu_conns.add(NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, IdentificationServicesProvider.getOxidService().getOxidFromPid(context, relPid)));
				}				
				
				IConfigNavListOfFilterables navList = factory.createListOfFilterables(context, bu_conns);
				// Kept so updateChangeOperands can work on this same list without rebuilding it.
				_instancesFamiliesFilterables.put(instances.get(i), navList);
				for (int j = 0 ; j < instancePids.size(); j ++) {
					String relPid = instancePids.get(j);
					IConfigNavFilterable navFilterable = navList.getFilterable(relPid);
					// A null filterable means the relationship is not filterable; it is only
					// traced and left out of the family list.
					if (navFilterable != null) {
						PrivateInstanceInfo instanceInfo = new PrivateInstanceInfo ();
						instanceInfo.setInstancePID(navFilterable.getId());
						IConfigPrivateNavFilterable navCfgFilterable = (IConfigPrivateNavFilterable) navFilterable;
						IConfigExpressionServices.ExpressionCfgData expData = navCfgFilterable.getExprData(context);
						ConfigTrace.Trace("ConfigExpressionModeler", "instance            : "+instancePids.get(j));
						List<String> criteria = null;
						// Operands, status and criteria are filled only when expression data
						// exists; otherwise criteria stays null and the flag below becomes false.
						if (expData != null) {
							ConfigTrace.Trace("ConfigExpressionModeler", "expression cfg data : " + expData.toString());
							criteria = expData.listOfOrderedImpactingCriteria;
							instanceInfo.setImpactingCriteria(criteria);
							instanceInfo.setOperands(navFilterable.getOperationStack(context));
							instanceInfo.setOperandsStatus(navFilterable.getOperationStatus(context));
						}
						// An instance is marked to update only when its ordered criteria contain
						// the source operand's physical id as read through getInfo, for example
						// criteria [X, S] with source S gives true and [X] gives false.
						if (_caSource != null) {
							String caSourcePid = _caSource.getPhysicalid(context);
							DomainObject domainObject = new DomainObject (caSourcePid);
							instanceInfo.setToUpdate((criteria != null) && (criteria.contains(domainObject.getInfo(context, "physicalid"))));
						}
						else {
							instanceInfo.setToUpdate(false);
						}
						
						instanceList.add(instanceInfo);
					}
					else {
						ConfigTrace.Trace("ConfigExpressionModeler", "The instance "+instancePids.get(j)+" is not filterable");	
					}		
				}
				// An input whose family has no filterable member still gets an entry, holding an
				// empty list.
				instancesFamilies.put(instances.get(i), instanceList);
				}
			
		// Reached only when every query and filterable build succeeded, so a failure leaves the
		// previous phase state in place.
		_buildInstancesFamiliesInformation = true;
		_instancesFamilies = instancesFamilies;
		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return instancesFamilies;
		}
		else {
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new Exception("apply checkApplicabilitiesCompatibility before");
			}
	}
	
	/**
	 * Only changes the setting used by later updateChangeOperands calls for the effectivity
	 * update.
	 */
	public void setCompletionSetting(completionSetting setting) throws Exception {
		ConfigTrace.TraceIn("ConfigExpressionModeler", "setCompletionSetting");
		currentSetting = setting;
		ConfigTrace.Trace("ConfigExpressionModeler", "currentSetting : " + currentSetting);
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	}
	
	/**
	 * For each cached family, first replaces the source PID by the target PID in the criteria and
	 * on the filterable list. It then counts the to-update instances that are filterable, gathers
	 * their expression data, recomputes all binaries in one call over the family's unified partial
	 * context and writes each result back in the same order. Requires
	 * buildInstancesFamiliesInformation first.
	 */
	public void updateChangeOperands(Context context) throws Exception
	{	
		ConfigTrace.TraceIn("ConfigExpressionModeler", "updateChangeOperands");
		
		if (_buildInstancesFamiliesInformation) {
			
			for (String instancePid: _instancesFamilies.keySet()) {
				List <InstanceInfo> instances = _instancesFamilies.get(instancePid);
				IConfigNavListOfFilterables navFilterables = _instancesFamiliesFilterables.get(instancePid);
				// The private interface is needed for the CA replacement and for the unified
				// partial context used below.
				IConfigPrivateNavListOfFilterables navListFilterables = (IConfigPrivateNavListOfFilterables) navFilterables;
				String pidSource = _caSource.getPhysicalid(context);
				String pidTarget = _caTarget.getPhysicalid(context);	
				
				for (int i = 0; i < instances.size(); i ++) {
					if (instances.get(i).isToUpdate()) {
						List<String> ooc = ((PrivateInstanceInfo)instances.get(i)).getImpactingCriteria();
						if (ooc.contains(pidSource)) {
							// Reinserting at the found index keeps the criteria order: [X, S, Y]
							// with source S and target T becomes [X, Y] after the remove and [X,
							// T, Y] after the add; indexOf and remove both act on the first
							// occurrence, so they agree.
							int index = ooc.indexOf(pidSource);
							ooc.remove(pidSource);
							ooc.add(index, pidTarget);
							navListFilterables.replaceSourceCAByTargetCAForInstance(context, instances.get(i).getInstancePID(), pidSource, pidTarget);
						}
					}			
				}
				
				IConfigExpressionServices.ExpressionCfgData[] data1 = null;	
				
				
				// This first pass only sizes the array to the exact number of to-update filterable
				// instances; a family with none skips the binary update entirely.
				int count_data = 0 ;
				for (int i = 0; i < instances.size(); i ++) {
					if (instances.get(i).isToUpdate()) {
						IConfigNavFilterable navCfgFilterable = navFilterables.getFilterable(instances.get(i).getInstancePID());
						IConfigPrivateNavFilterable navFilterable = (IConfigPrivateNavFilterable) navCfgFilterable;
						
						if (navFilterable != null) {
							count_data++;
							ConfigTrace.Trace("ConfigExpressionModeler", "the instance "+instances.get(i).getInstancePID()+" is filterable");
						}
						
					}
					
				}
				ConfigTrace.Trace("ConfigExpressionModeler", "number of instances to process : " + count_data);
				if (count_data > 0) {
					data1 = new IConfigExpressionServices.ExpressionCfgData[count_data];
					count_data = 0;
					// Uses the same order and the same filter as the counting pass, so slot j of
					// the array belongs to the j-th qualifying instance.
					for (int i = 0; i < instances.size(); i ++) {	
						if (instances.get(i).isToUpdate()) {
							IConfigNavFilterable navCfgFilterable = navFilterables.getFilterable(instances.get(i).getInstancePID());
							IConfigPrivateNavFilterable navFilterable = (IConfigPrivateNavFilterable) navCfgFilterable;
							if (navFilterable != null) {
								data1[count_data]= navFilterable.getExprData(context);
								count_data++;
							}
						}
					}
					
					IConfigExpressionServices services = ConfigServicesToolbox.getExpressionServices(context,
							ConfigExpressionXMLServices.getXSDPath(context));
					// The recomputed array is read back below by a running counter, so it must
					// keep the input's length and order.
					data1 = services.updateBinaries(navListFilterables.getUnifiedPartialContext(context), data1);
					count_data = 0;
					for (int i = 0; i < instances.size(); i++)
					{
						if (instances.get(i).isToUpdate()) {
							IConfigNavFilterable navCfgFilterable = navFilterables.getFilterable(instances.get(i).getInstancePID());
							IConfigPrivateNavFilterable navFilterable = (IConfigPrivateNavFilterable) navCfgFilterable;
							if (navFilterable != null) {
								IConfigExpressionServices.ExpressionCfgData data = data1[count_data];
								ConfigTrace.Trace("ConfigExpressionModeler", "instance            : "+instances.get(i).getInstancePID());
								ConfigTrace.Trace("ConfigExpressionModeler", "expression cfg data : " + data.toString());
								// The new expression data is written before the effectivity
								// update, and that update runs for each written instance using the
								// current completion setting.
								navFilterable.setExpressionCfgData(context, data);
								count_data ++;
								if (activateEffectivityComputation) {
									ConfigTrace.Trace("ConfigExpressionModeler", "Now update the ConfigurationRevision effectivities of this transferred instance, if any");
									ConfigurationRevisionFactory.getConfigurationRevisionFactory(context).getConfigurationRevisionServices(context).updateCfgRevEffAfterTransferOfRealizedChanges(context, pidSource, pidTarget, instances.get(i).getInstancePID(), currentSetting);
								}
							}
						}
					}
				}
	
			}
			
		ConfigTrace.TraceOut("ConfigExpressionModeler");		
		}
		else {
			ConfigTrace.TraceOut("ConfigExpressionModeler");			
			throw new Exception("apply buildInstancesFamiliesInformation before");
		}
	}
	
	/**
	 * Lists the instances impacted by the source operand whose operation stack also holds the
	 * target. A unified effectivity list answers directly when one is available. Otherwise each
	 * impacted PID is built as a filterable whose operation stack and status must hold exactly one
	 * entry. Any exception is caught and traced, so the caller gets the list as built up to that
	 * point, empty or partial, instead of an error.
	 */
	public List<InstanceInfo> getImpactedInstancesForStacking(Context context, IConfigOperand caSource, IConfigOperand caTarget) throws Exception
	{
		ConfigTrace.TraceIn("ConfigExpressionModeler", "getImpactedInstancesForStacking");
		List<InstanceInfo> instanceList = new ArrayList<>();
		String pidSource = caSource.getPhysicalid(context);
		ConfigTrace.Trace("ConfigExpressionModeler", "First CA  : " + pidSource);
		String pidTarget = caTarget.getPhysicalid(context);
		ConfigTrace.Trace("ConfigExpressionModeler", "Second CA : " + pidTarget);
		
		try {
			IMasterExpression expression = caSource.getExpression(context);
			if(expression != null) {
				// *** WARNING! *** We assume CA expression !!!
				IApplicabilityExpression applicability = (IApplicabilityExpression) expression;
				if (applicability != null) {
					
					IConfigFilterablesFactory factory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
					
					List<String> pids = applicability.getImpactedFilterables(context, true);
					ConfigTrace.Trace("ConfigExpressionModeler", "nb impacted Instances by first CA : " + pids.size());
					IConfigNavListOfFilterables listOfFilterables = factory.createListOfFilterablesFromPIDs(context, pids);
					IConfigNavUEListOfFilterables lofueNav = listOfFilterables.getUEListOfFilterables(context);
					if (lofueNav != null) {
						// The whole result comes from the unified list in this branch, and the
						// per-PID scan is skipped.
						instanceList = lofueNav.getImpactedInstancesForStacking(context, pidSource, pidTarget);
					}
					else {
						for (String pid: pids) {
							// Null or empty PIDs are skipped without a trace.
							if ((pid != null) && (pid.length() > 0)) {
								IConfigNavFilterable filterable = (IConfigNavFilterable) factory.createInternalFilterableForSynchro(context, pid);
								List<List<IConfigOperand>> ops = filterable.getOperationStack(context);
								List<List<Boolean>> status = filterable.getOperationStatus(context);
								// Only single-entry stacks are handled; anything else throws,
								// which the outer catch turns into the end of the scan.
								if ((ops != null) && (status != null) && (ops.size() == 1) && (status.size() == 1)) {
									List<List<IConfigOperand>> validOps = new ArrayList<>();
									List<List<Boolean>> validStatus = new ArrayList<>();
									List<IConfigOperand> currentInstanceOperands = ops.get(0);
									List<Boolean> currentInstanceOpStatus = status.get(0);
									if ((currentInstanceOperands != null) && (currentInstanceOpStatus != null)) {
										Boolean foundPidSource = false;
										Boolean foundPidTatget = false;
										InstanceInfo instanceInfo = new InstanceInfo ();
										instanceInfo.setInstancePID(pid);
										List<IConfigOperand> currentValidOp = new ArrayList<> ();
										List<Boolean> currentValidStatus = new ArrayList<> ();
										int nbOp = currentInstanceOperands.size();
										for (int opi = 0; opi < nbOp; opi ++) {
											IConfigOperand op = currentInstanceOperands.get(opi);
											String pidOp = op.getPhysicalid(context);
											ConfigTrace.Trace("ConfigExpressionModeler", "operand PID : " + pidOp);
											// The source is tested first, so if source and target
											// share a PID only the source flag is set and the
											// instance never qualifies.
											if (pidOp.compareTo(pidSource) == 0) {
												ConfigTrace.Trace("ConfigExpressionModeler", "first operand found");
												foundPidSource = true;
											}
											else {
												if (pidOp.compareTo(pidTarget) == 0) {
													ConfigTrace.Trace("ConfigExpressionModeler", "second operand found");
													foundPidTatget = true;
												}
											}
											// Every operand and its status is copied whether or
											// not it matched, so a qualifying instance keeps its
											// full stack.
											currentValidOp.add(op);
											currentValidStatus.add(currentInstanceOpStatus.get(opi));												
										}
										// Stack [S, X, T] qualifies and is added; [S, X] is only
										// traced and skipped; [X, T] throws because the source is
										// missing, which stops the scan for the remaining PIDs.
										if (foundPidSource && foundPidTatget) {
											validOps.add(currentValidOp);
											validStatus.add(currentValidStatus);
											ConfigTrace.Trace("ConfigExpressionModeler", "instance ok for stacking : " + pid);
											instanceInfo.setOperands(validOps);
											instanceInfo.setOperandsStatus(validStatus);
											instanceList.add(instanceInfo);
										}
										else {
											if (!foundPidSource) {
												ConfigTrace.Trace("ConfigExpressionModeler", "the first CA is not found in the stack");
												throw new Exception("first CA not found on "+filterable.getId());
											}
											if (!foundPidTatget) {
												ConfigTrace.Trace("ConfigExpressionModeler", "the second CA is not found in the stack");
											}
										}
										
									}
									else {
										ConfigTrace.Trace("ConfigExpressionModeler", "no operations found on the instance");
										throw new Exception("no operation found on "+filterable.getId());
									}
								}
								else {
									ConfigTrace.Trace("ConfigExpressionModeler", "no operations found on the instance");
									throw new Exception("no operation found on "+filterable.getId());
								}
							}
						}
					}
				}
			}
			else {
				ConfigTrace.Trace("ConfigExpressionModeler", "no applicability found");			
			}
		} catch (Exception e) {
			// The exception is only traced and not rethrown; the method still returns normally.
			ConfigTrace.Trace("ConfigExpressionModeler", "Exception : " + e);				
		}

		ConfigTrace.TraceOut("ConfigExpressionModeler");
		return instanceList;
	}
	
	/**
	 * Remove the rejected change action for given set of instances
	 * 
	 * @param context	   the context
	 * @param objectPIDs   Objects which need to remove change action. 
	 * @param changeAction the change action
	 * @throws Exception
	 *             in case of any errors
	 */
	public void rejectCAForInstances(Context context, String changeAction, Set<String> objectPIDs) throws Exception {
		
		ConfigTrace.TraceIn("ConfigExpressionModeler", "rejectCAForInstances");
		
		// A null or empty change action or PID set is rejected before any filterable is built.
		if (ConfigUtil.isAnyNullOrEmpty(new Object[]{changeAction, objectPIDs})) {
			ConfigTrace.Trace("ConfigExpressionModeler", "Empty input(s)");	
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw new CfgException(EnumCfgException.ErrorInputParameter, "Error: empty or null input(s)");
		}
		
		try {
			ConfigTrace.Trace("ConfigExpressionModeler", "Creating the filterables from the input PID list");
			// The set is turned into a list because the factory takes a list, so the filterables
			// follow the set's iteration order.
			IConfigNavListOfFilterables filterables = ConfigFilterablesFactory.getConfigFilterablesFactory(context).createListOfFilterablesFromPIDs(context, objectPIDs.stream().collect(Collectors.toList()));
			IConfigPrivateNavListOfFilterables listOfFilterablesNav= (IConfigPrivateNavListOfFilterables) filterables;
			IConfigNavUEListOfFilterables ueListofFilterables = filterables.getUEListOfFilterables(context);
			// The unified effectivity list does the rejection when one exists; otherwise the plain
			// private list does it.
			if (null != ueListofFilterables) {
				IConfigPrivateNavUEListOfFilterables ueListofFiltrablesNav = (IConfigPrivateNavUEListOfFilterables) ueListofFilterables;
				if (null != ueListofFiltrablesNav) {
					ueListofFiltrablesNav.rejectGivenChangeAction(context, changeAction);
				}
			}
			else {
				listOfFilterablesNav.rejectGivenChangeAction(context, changeAction);
			}
		} catch (Exception e) {
			// Closes the trace before rethrowing so trace-in and trace-out stay paired on failure.
			ConfigTrace.TraceOut("ConfigExpressionModeler");
			throw e;
		}
		ConfigTrace.TraceOut("ConfigExpressionModeler");
	
	}
	
}
