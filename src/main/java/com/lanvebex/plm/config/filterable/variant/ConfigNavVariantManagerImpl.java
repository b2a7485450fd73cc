/*
 * Computes which Variant Values are available for each Model under a given reference, optionally
 * narrowed by a work-under or by instance compiled forms, and returns a map from Model PID to a
 * map of Variant Value data. getAvailableVariantValues is the single entry point: it requires the
 * reference PID and then dispatches to one of four paths, depending on whether a work-under
 * compiled form, a work-under PID or instance compiled forms are supplied. Most paths first find
 * what is attached to the reference, either an xRevision graph master or a set of Models. A graph
 * master is asked directly for its values, while Model Versions are listed, filtered and handed to
 * ConfigCloudViewVariantValuesFinder. The work-under and instance paths fall back to
 * processReference when their input carries no usable filter, and the two service fields are
 * shared by every path.
 */
package com.lanvebex.plm.config.filterable.variant;

import com.lanvebex.enovia.authoringcontext.modeler.AuthoringContextBO;
import com.lanvebex.enovia.authoringcontext.modeler.AuthoringContextBOFactory;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.plm.config.expression.itf.EnumTypeExpr;
import com.lanvebex.plm.config.expression.itf.IConfigOperand;
import com.lanvebex.plm.config.expression.itf.IMasterExpression;
import com.lanvebex.plm.xrevisiongraph.factory.xRevisionGraphFactory;
import com.lanvebex.plm.xrevisiongraph.itf.IxRevisionGraphMaster;
import com.lanvebex.vplm.config.CVServices.ConfigCloudViewVariantValuesFinder;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.services.ConfigFilterBinaryServices;
import com.calnera.apps.modeler_integration.IConfigNavGetAvailableVariantValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Holds no per-call state in its fields, so every result map is built fresh inside each call.
 */
public class ConfigNavVariantManagerImpl implements IConfigNavGetAvailableVariantValues
{
	/**
	 * Trace category used by every ConfigTrace call in this class; each method opens with TraceIn
	 * under it and calls TraceOut before each return or throw, so any new exit point needs its own
	 * TraceOut.
	 */
	private static String traceKey = "ConfigExpressionModeler";
	/**
	 * Finds the objects attached to a reference, Model Versions and graph allocations; one
	 * instance is reused by every call made on this manager.
	 */
	private ConfigNavVariantServices navVariantServices = new ConfigNavVariantServices();
	/**
	 * Converts work-under and instance expressions into compiled forms or filters, and narrows
	 * Model Version sets against compiled forms.
	 */
	private ConfigConversionVariantServices conversionVariantServices = new ConfigConversionVariantServices();
	/**
	 * Evaluated once per instance: true whenever the environment variable
	 * CFG_activateComputeCompatiblesMV exists, whatever its value.
	 */
	private boolean activateComputeCompatiblesMV = (null!=System.getenv("CFG_activateComputeCompatiblesMV"));
	
	/**
	 * Creates the two service objects through the field initialisers; the body only traces.
	 */
	public ConfigNavVariantManagerImpl()
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "ConfigNavVariantManagerImpl");
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
	}

	/**
	 * Returns a map from Model PID to available Variant Values. The reference PID is mandatory and
	 * the other inputs choose the path: a work-under compiled form wins over a work-under PID, and
	 * instances are looked at only when neither work-under input is given.
	 */
	@Override
	public Map<String, Map<String, String>> getAvailableVariantValues(Context iContext, String iWorkUnderCompiledForm, String iWorkUnderPhysicalId, String iReferencePhysicalId, Map<String, String> iInstancesCompiledForms, Set<String> iModelsToFilter) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "getAvailableVariantValues");
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Work Under compiled form    : " + iWorkUnderCompiledForm);
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Work Under physicalid       : " + iWorkUnderPhysicalId);
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Parent reference physicalid : " + iReferencePhysicalId);
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Instances compiled forms    : " + iInstancesCompiledForms);						
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Models to filter            : " + iModelsToFilter);

		HashMap<String, Map<String, String>> resultMap = null;
		// Checked first so that no path runs without a reference; the paths below read what is
		// attached to it or fall back to it.
		if (iReferencePhysicalId==null || iReferencePhysicalId.isEmpty())
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Error, the reference PID is mandatory");
			ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
			throw new Exception("Error, the reference PID is mandatory");
		}
		// Both work-under inputs null or empty means the caller asks about the reference itself or
		// about instances placed under it.
		if ((iWorkUnderCompiledForm==null || iWorkUnderCompiledForm.isEmpty()) && (iWorkUnderPhysicalId==null || iWorkUnderPhysicalId.isEmpty()))
		{
			// A non-empty instances map goes to processInstances, which may itself fall back to
			// processReference; a null or empty map goes straight to the reference.
			if (iInstancesCompiledForms!=null && iInstancesCompiledForms.size()>0)
			{
				resultMap = processInstances(iContext, iReferencePhysicalId, iInstancesCompiledForms, iModelsToFilter);
			}
			else
			{
				resultMap = processReference(iContext, iReferencePhysicalId, iModelsToFilter);
			}	
		}
		else
		{	
			// The compiled form is preferred when both work-under inputs are given, so the PID is
			// ignored in that case.
			if (iWorkUnderCompiledForm!=null && !iWorkUnderCompiledForm.isEmpty())
			{
				resultMap = processFromCompiledForm(iContext, iWorkUnderCompiledForm, iReferencePhysicalId, iModelsToFilter);
			}
			else
			{
				// Reached only with an empty compiled form, so the outer condition already
				// guarantees a non-empty PID here.
				if (iWorkUnderPhysicalId!=null && !iWorkUnderPhysicalId.isEmpty())
				{
					resultMap = processWorkUnder(iContext, iWorkUnderPhysicalId, iReferencePhysicalId, iModelsToFilter);
				}
			}
		}
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
		return resultMap;
	}	

	/**
	 * Lists the Variant Values of the reference with no filtering expression. With an xRevision
	 * graph master, the graph's scope gives the Model and the graph computes the values; without
	 * one, every attached Model has all its Model Versions passed to the finder. Returns an empty
	 * map, never null, when nothing applies.
	 */
	private HashMap<String, Map<String, String>> processReference(Context iContext, String iReferencePhysicalId, Set<String> iModelsToFilter) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "processReferences");

		HashMap<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
		if (iReferencePhysicalId!=null && !iReferencePhysicalId.isEmpty())
		{
			Set<String> setOfModelPIDs = new HashSet<String>();
			// Returns the PID of the attached xRevision graph master, or null when there is none,
			// and fills setOfModelPIDs, which only the no-graph branch reads.
			String graphMasterPID = navVariantServices.getAttachedObjects(iContext, iReferencePhysicalId, setOfModelPIDs);
			if (graphMasterPID!=null)
			{
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "xRevision graph master PID : " + graphMasterPID);
				IxRevisionGraphMaster xRevisionGraphMaster = navVariantServices.getGraphMaster(iContext, graphMasterPID);
				if (xRevisionGraphMaster == null)
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Error retrieving the xRevision graph master");
					ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
					throw new Exception("Error retrieving the xRevision graph master");
				}
				// The scope maps Model PID to Model master PID; only its keys are used here.
				Map<String, String> mapOfModelPIDToModelMasterPID = xRevisionGraphMaster.getScope(iContext);
				// An empty scope ends the method early with the empty map, after its own TraceOut.
				if (mapOfModelPIDToModelMasterPID.size()==0)
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The graph does not have a scope, there is no available Variant Value");
					ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
					return resultMap;
				}
				else 
				{
					// Only a single-Model scope is handled: with two or more Models no branch runs
					// and the empty map is returned.
					if (mapOfModelPIDToModelMasterPID.size()==1)
					{					
						String modelPID = mapOfModelPIDToModelMasterPID.keySet().iterator().next();
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "ModelPID : " + modelPID);
						// A null or empty iModelsToFilter means no restriction; otherwise the
						// Model must be listed. For example, with filter {M1} and scope Model M2,
						// nothing is added and the result stays empty.
						if (iModelsToFilter==null || iModelsToFilter.size()==0 || (iModelsToFilter!=null && iModelsToFilter.size()>0 && iModelsToFilter.contains(modelPID)))
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, retrieve the available Variant Values for this Model");
							// no input expression, equivalent to empty
							String compiledExpression = "";
							Map<String, String> mapOfVariantValues = xRevisionGraphMaster.getAvailableVariantValues(iContext, compiledExpression, modelPID);
							// The map is added only when non-empty, so a Model with no values gets
							// no key at all in the result.
							if (mapOfVariantValues!=null && mapOfVariantValues.size()>0)
							{
								ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfVariantValues for the references : " + mapOfVariantValues);						
								resultMap.put(modelPID, mapOfVariantValues);
							}
						}
						else
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, do not retrieve the available Variant Values for this Model");
						}
					}
				}
			}
			else
			{
				// No graph: each attached Model is handled on its own and gets its own result
				// entry.
				if (setOfModelPIDs.size()>0)
				{
					for (String modelPID : setOfModelPIDs)
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "attached Model PID : " + modelPID);
						if (iModelsToFilter==null || iModelsToFilter.size()==0 || (iModelsToFilter!=null && iModelsToFilter.size()>0 && iModelsToFilter.contains(modelPID)))
						{
							Map<String, String> mapOfFilteringCompiledForms = new HashMap<String, String>();
							// Fills mapOfFilteringCompiledForms as a side effect; that map and the
							// returned version set are passed together to the finder.
							Set<String> setOfModelVersionPIDs = navVariantServices.getModelVersions(iContext, modelPID, mapOfFilteringCompiledForms, false);
							if (setOfModelVersionPIDs.size()>0)
							{
								// No work-under filter is applied here: every returned Model
								// Version is kept, unlike processWorkUnder and
								// processFromCompiledForm, which first narrow the set with
								// filterModelVersions.
								Map<String, String> mapOfVariantValues = new ConfigCloudViewVariantValuesFinder().getVariantValues(iContext, setOfModelVersionPIDs, mapOfFilteringCompiledForms, null, null);
								if (mapOfVariantValues!=null && mapOfVariantValues.size()>0)
								{
									ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfVariantValues for the references : " + mapOfVariantValues);
									resultMap.put(modelPID, mapOfVariantValues);
								}
							}
						}
						else
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, do not retrieve the available Variant Values for this Model");
						}
					}
				}
				else
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no xRevision graph, no Model on the reference, no available Variant Value");
				}
			}
		}
		else
		{
			// Every caller passes a reference already checked in getAvailableVariantValues, so
			// this branch only guards the method itself.
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Null or empty input, nothing to do");
		}
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
		
		return resultMap;
	}

	/**
	 * Resolves the work-under PID to an operand, first as a Change Action and then, if that lookup
	 * throws, as the session's Authoring Context, and reads its XML expression. With an
	 * expression, the values are narrowed by it either through Model Versions or through a single
	 * xRevision graph; with no expression, the reference is processed instead. Throws when the PID
	 * matches neither kind of operand.
	 */
	private HashMap<String, Map<String, String>> processWorkUnder(Context iContext, String iWorkUnderPhysicalId, String iReferencePhysicalId, Set<String> iModelsToFilter) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "processWorkUnder");

		HashMap<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
		
		// Passed to both conversion calls so they know which kind of operand produced the
		// expression; it becomes false only when the Authoring Context path succeeds.
		boolean isChangeAction = true;
		IConfigOperand operand = null;
		try
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "checking " + iWorkUnderPhysicalId + " for Change Action");
			// Any exception from the Change Action lookup, including a failed cast, is treated as
			// "not a Change Action" and leads to the Authoring Context check.
			operand = (IConfigOperand)ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(iContext, iWorkUnderPhysicalId);
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Change Action retrieved");
			isChangeAction = true;
		}
		catch (Exception e)
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "checking " + iWorkUnderPhysicalId + " for Authoring Context");
			// The Authoring Context is taken from the session, not looked up by PID, so its PID is
			// compared with the input to confirm it is the requested object.
			AuthoringContextBO authoringContext = AuthoringContextBOFactory.get(iContext);
			if(authoringContext != null)
			{
				operand = (IConfigOperand)authoringContext;
				String operandPID = authoringContext.getPhysicalid(iContext);
				if (operandPID!=null && (iWorkUnderPhysicalId!=null) && (operand!=null) && (operandPID.equals(iWorkUnderPhysicalId)))
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Authoring Context retrieved");
					isChangeAction = false;
				}
				else 
				{
					// Cleared so that an Authoring Context with another PID is reported by the
					// error below instead of being used.
					operand = null;
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Could not find the Authoring Context either");
				}
			}
		}
		
		// Also reached when AuthoringContextBOFactory returns null, since operand is then never
		// assigned.
		if (operand==null)
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The input PID " + iWorkUnderPhysicalId + " is not a Change Action nor an Authoring Context");
			ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
			throw new Exception("The input PID " + iWorkUnderPhysicalId + " is not a Change Action nor an Authoring Context");
		}
		IMasterExpression masterExpression = operand.getExpression(iContext);
		// A null master expression skips all work and returns the empty map, without falling back
		// to the reference.
		if (masterExpression!=null)
		{
			String operandExpression = masterExpression.getExpression(iContext, EnumTypeExpr.TypeXML);
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "operandExpression : " + operandExpression);
			if (operandExpression!=null && !operandExpression.isEmpty())
			{
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "there is an expression on the Work Under, use it for the computation");
				// Objects attached to the expression; despite the list name, they may be Models or
				// xRevision graphs, told apart below.
				List<String> listOfModelsOnWU = masterExpression.getAttachedModels(iContext);
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "listOfModelsOnWU  : " + listOfModelsOnWU);			
				if (listOfModelsOnWU!= null && listOfModelsOnWU.size()!=0)
				{
					boolean auxModelsUseCase = false;
					String exprCompiledForm = null;
					Map<String, String> mapOfFilteringCompiledForms = null;
					// Only the first attached object is tested, and its kind decides the handling
					// of every entry. For example, with [Model A, graph G], G also goes through
					// the Model branch.
					String modelType = navVariantServices.isModel(iContext, listOfModelsOnWU.get(0)) ? "Model" : "GenericPLMItem";
					if (modelType.equals("Model"))
					{
						auxModelsUseCase = true;
						// Converted once before the loop and reused for every Model; it is stored
						// under the work-under PID as the filter that Model Versions are narrowed
						// by.
						exprCompiledForm = conversionVariantServices.convertXMLExpressionToCompiledForm(iContext, iWorkUnderPhysicalId, isChangeAction, masterExpression, operandExpression);
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "exprCompiledForm : " + exprCompiledForm);
						mapOfFilteringCompiledForms = new HashMap<String, String>();
						mapOfFilteringCompiledForms.put(iWorkUnderPhysicalId, exprCompiledForm);
					}
					for (int i = 0; i < listOfModelsOnWU.size(); i++)
					{
						String attachedObjectPID = listOfModelsOnWU.get(i);
						if (auxModelsUseCase)
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "the attached object is a Model");
							// Same Model filter rule as elsewhere: a null or empty set means every
							// attached Model is processed.
							if (iModelsToFilter==null || (iModelsToFilter!=null && iModelsToFilter.size()==0) || (iModelsToFilter!=null && iModelsToFilter.size()>0 && iModelsToFilter.contains(attachedObjectPID)))
							{
								Map<String, String> mapOfFilteringCompiledFormsTemp = new HashMap<String, String>();
								// The temporary map receives the compiled forms of this Model's
								// versions; it is both the input to the narrowing and the forms
								// handed to the finder.
								Set<String> setOfModelVersionPIDs = navVariantServices.getModelVersions(iContext, attachedObjectPID, mapOfFilteringCompiledFormsTemp, false);
								if (setOfModelVersionPIDs.size()>0)
								{
									// Narrows this Model's versions using the single work-under
									// form in mapOfFilteringCompiledForms; an empty result gives
									// this Model no entry.
									Set<String> setOfFilteredModelVersionPIDs = conversionVariantServices.filterModelVersions(iContext, mapOfFilteringCompiledFormsTemp, mapOfFilteringCompiledForms);
									if (setOfFilteredModelVersionPIDs.size()>0)
									{
										Map<String, String> mapOfVariantValues = new ConfigCloudViewVariantValuesFinder().getVariantValues(iContext, setOfFilteredModelVersionPIDs, mapOfFilteringCompiledFormsTemp, null, null);
										if (mapOfVariantValues!=null && mapOfVariantValues.size()>0)
										{
											ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfVariantValues for the Work Under : " + mapOfVariantValues);
											resultMap.put(attachedObjectPID, mapOfVariantValues);
										}								
									}
									else {ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model matching the expression, no available Variant Values");}
								}
								else {ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model, no available Variant Values");}
							}
						}
						else
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "the attached object is a GenericPLMItem - xRevision graph");
							String xRevisionGraphPID = attachedObjectPID;
							// Only one xRevision graph is supported; with two or more attached
							// objects, the first iteration throws, so no partial result is
							// returned.
							if (listOfModelsOnWU.size()==1)
							{
								// The XML expression is converted to a filter and then compiled
								// against the graph; a null filter skips the graph and leaves the
								// result empty.
								String filterCompiledForm = conversionVariantServices.convertExpressionToFilterXML(operandExpression, isChangeAction);
								if (filterCompiledForm!=null)
								{
									String compiledFilterBinary = new ConfigFilterBinaryServices().getCompiledFilterBinary(iContext, filterCompiledForm, xRevisionGraphPID);
									// Assigns rather than merges the result; with exactly one
									// entry in the list there is nothing else to keep.
									resultMap = processFromGraph(iContext, xRevisionGraphPID, compiledFilterBinary, iModelsToFilter);				
								}
							}
							else
							{
								ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The Work Under has multiple xRevision graphs attached, this case is not supported yet");
								ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
								throw new Exception("The Work Under has multiple xRevision graphs attached, this case is not supported yet");
							}
						}
					}
				}
				else
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The Work Under does not have Models attached, no Variant Value is available");
				}
			}
			else
			{
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no expression on the Work Under, compute with the reference PID");
				// Falls back to the reference, as if no work-under had been given.
				resultMap = processReference(iContext, iReferencePhysicalId, iModelsToFilter);
			}
		}
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
		return resultMap;		
	}

	/**
	 * Follows the same two-way split as processReference, narrowed by the caller's work-under
	 * compiled form. With a graph master, the form is turned into a filter for processFromGraph;
	 * without one, each attached Model's versions are filtered by the form before the finder runs.
	 */
	private HashMap<String, Map<String, String>> processFromCompiledForm(Context iContext, String iWorkUnderCompiledForm, String iReferencePhysicalId, Set<String> iModelsToFilter) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "processFromCompiledForm");

		HashMap<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
		
		Set<String> setOfModelPIDs = new HashSet<String>();
		// No null check on the reference here: the only caller has already rejected an empty
		// reference PID.
		String graphMasterPID = navVariantServices.getAttachedObjects(iContext, iReferencePhysicalId, setOfModelPIDs);
		if (graphMasterPID!=null)
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "xRevision graph master PID : " + graphMasterPID);
			// The compiled form is converted before it is used with a graph, whereas the Model
			// branch below uses it as given.
			String filterCompiledForm = conversionVariantServices.convertExpressionToFilter(iWorkUnderCompiledForm);
			resultMap = processFromGraph(iContext, graphMasterPID, filterCompiledForm, iModelsToFilter);				
		}
		else
		{
			if (setOfModelPIDs.size()>0)
			{
				Map<String, String> mapOfFilteringCompiledForms = new HashMap<String, String>();
				// The key is a fixed label, not a PID; this single entry is the whole filter set
				// given to filterModelVersions for every Model.
				mapOfFilteringCompiledForms.put("workUnderPID", iWorkUnderCompiledForm);
				for (String modelPID : setOfModelPIDs)
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "attached Model PID : " + modelPID);
					if (iModelsToFilter==null || (iModelsToFilter!=null && iModelsToFilter.size()==0) || (iModelsToFilter!=null && iModelsToFilter.size()>0 && iModelsToFilter.contains(modelPID)))
					{
						// A fresh map per Model keeps one Model's version forms out of the next
						// Model's finder call.
						Map<String, String> mapOfFilteringCompiledFormsTemp = new HashMap<String, String>();
						Set<String> setOfModelVersionPIDs = navVariantServices.getModelVersions(iContext, modelPID, mapOfFilteringCompiledFormsTemp, false);
						if (setOfModelVersionPIDs.size()>0)
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfModelVersionPIDs.size() : " + setOfModelVersionPIDs.size());
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfModelVersionPIDs        : " + setOfModelVersionPIDs);
							Set<String> setOfFilteredModelVersionPIDs = conversionVariantServices.filterModelVersions(iContext, mapOfFilteringCompiledFormsTemp, mapOfFilteringCompiledForms);
							if (setOfFilteredModelVersionPIDs.size()>0)
							{
								ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfFilteredModelVersionPIDs.size() : " + setOfFilteredModelVersionPIDs.size());
								ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfFilteredModelVersionPIDs        : " + setOfFilteredModelVersionPIDs);
								Map<String, String> mapOfVariantValues = new ConfigCloudViewVariantValuesFinder().getVariantValues(iContext, setOfFilteredModelVersionPIDs, mapOfFilteringCompiledFormsTemp, null, null);
								if (mapOfVariantValues!=null && mapOfVariantValues.size()>0)
								{
									ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfVariantValues for the Work Under : " + mapOfVariantValues);
									resultMap.put(modelPID, mapOfVariantValues);
								}								
							}
							else {ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model matching the expression, no available Variant Values");}
						}
						else {ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model, no available Variant Values");}
					}
					else
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, do not retrieve the available Variant Values for this Model");
					}
				}
			}
			else {ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no xRevision graph, no Model on the reference, no available Variant Value");}
		}
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
		return resultMap;
	}
	
	/**
	 * Loads one xRevision graph master by PID and asks it for the available values of the single
	 * Model in its scope under the given compiled filter; it is shared by processWorkUnder and
	 * processFromCompiledForm.
	 */
	private HashMap<String, Map<String, String>> processFromGraph(Context iContext, String iGraphMasterPID, String iCompiledForm, Set<String> iModelsToFilter) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "processFromGraph");

		HashMap<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
		
		Set<String> setOfGraphPIDs = new HashSet<String>();
		setOfGraphPIDs.add(iGraphMasterPID);
		// retrieveGraphMasters takes a set and returns a map keyed by PID, so a one-element set is
		// built just for this master; an absent key yields null, which the next check turns into
		// an exception.
		IxRevisionGraphMaster xRevisionGraphMaster = (IxRevisionGraphMaster)xRevisionGraphFactory.getIxRevisionGraphFactory(iContext).retrieveGraphMasters(iContext, setOfGraphPIDs).get(iGraphMasterPID);
		if (xRevisionGraphMaster == null)
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Error retrieving the xRevision graph master");
			ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
			throw new Exception("Error retrieving the xRevision graph master");
		}
		Map<String, String> mapOfModelPIDToModelMasterPID = xRevisionGraphMaster.getScope(iContext);
		// As in processReference, an empty scope returns the empty map, and a scope of two or more
		// Models also yields no entry.
		if (mapOfModelPIDToModelMasterPID.size()==0)
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The graph does not have a scope, there is no available Variant Value");
			ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
			return resultMap;
		}
		else 
		{
			if (mapOfModelPIDToModelMasterPID.size()==1)
			{					
				String modelPID = mapOfModelPIDToModelMasterPID.keySet().iterator().next();
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "ModelPID from the scope of the graph : " + modelPID);
				if (iModelsToFilter==null || iModelsToFilter.size()==0 || (iModelsToFilter!=null && iModelsToFilter.size()>0 && iModelsToFilter.contains(modelPID)))
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, retrieve the available Variant Values for this Model");
					// Unlike processReference, the caller's compiled filter is passed here, so it
					// restricts the values the graph returns.
					Map<String, String> mapOfVariantValues = xRevisionGraphMaster.getAvailableVariantValues(iContext, iCompiledForm, modelPID);
					if (mapOfVariantValues!=null && mapOfVariantValues.size()>0)
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfVariantValues for the work under : " + mapOfVariantValues);
						resultMap.put(modelPID, mapOfVariantValues);
					}
				}
				else
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, do not retrieve the available Variant Values for this Model");
				}
			} 
		}

		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
		return resultMap;
	}	
	
	/**
	 * Sorts the instance compiled forms into those carrying evolution data and those that do not.
	 * Any instance form that is empty or holds only variant data stops the scan, and the whole
	 * request is answered from the reference alone, discarding forms already collected; otherwise
	 * every form goes to processInstancesWithEvolutionEffectivity.
	 */
	private HashMap<String, Map<String, String>> processInstances(Context iContext, String iReferencePhysicalId, Map<String, String> iInstancesCompiledForms, Set<String> iModelsToFilter) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "processInstances");

		HashMap<String, Map<String, String>> resultMap = null;
		boolean stopTheLoop = false;
		// Created once, before the loop; it is used only to read which domains each binary
		// compiled form valuates.
		IConfigExpressionServices configExpressionServices = ConfigServicesToolbox.getExpressionServices(iContext, ConfigExpressionXMLServices.getXSDPath(iContext), true);
		Map<String, String> mapOfInstancesWithEvo = new HashMap<String, String>();
		
		Iterator<String> iterInstancesPIDs = iInstancesCompiledForms.keySet().iterator();
		// Stops at the first empty or variant-only form. Because HashMap iteration order is not
		// fixed, an input such as {I1: null, I2: ""} may throw or fall back, depending on which
		// key comes first.
		while (iterInstancesPIDs.hasNext() && !stopTheLoop)
		{
			String instancePID = iterInstancesPIDs.next();
			String instanceCompiledForm = iInstancesCompiledForms.get(instancePID);
			// A null form is an error, while an empty one is a valid "no filter" and only ends the
			// scan.
			if (instanceCompiledForm==null)
			{
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The input compiled form for the instance " + instancePID + " is null");
				ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
				throw new Exception("The input compiled form for the instance " + instancePID + " is null");
			}
			else
			{
				if (instanceCompiledForm.isEmpty())
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The input compiled form for the instance " + instancePID + " is empty");
					stopTheLoop = true;
				}
				else
				{
					boolean evoFilterExists = false;
					// Reads the valuated domains from the binary; the Change Evolution domain
					// anywhere in the array marks the instance.
					IConfigExpressionServices.CfgDomain[] domains = configExpressionServices.getValuatedDomainsFromBinary(instanceCompiledForm, true);
					// The loop does not break on a match; later domains cannot unset the flag.
					for (IConfigExpressionServices.CfgDomain domain : domains)
					{
						if(domain == IConfigExpressionServices.CfgDomain.CFG_DOMAIN_CONFIG_CHANGE_EVOLUTION)
						{
							evoFilterExists = true;
						}
						
					}
					if (evoFilterExists)
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The input compiled form for the instance " + instancePID + " contains evolution data");
						mapOfInstancesWithEvo.put(instancePID, instanceCompiledForm);						
					}
					else
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The input compiled form for the instance " + instancePID + " only contains variant data, here it is the same as an empty compiled form");
						stopTheLoop = true;
					}
				}				
			}
		}
		// One instance without evolution data makes the result the reference's full, unfiltered
		// list.
		if (stopTheLoop)
		{
			resultMap = processReference(iContext, iReferencePhysicalId, iModelsToFilter);
		}
		else
		{
			// Every scanned entry either stopped the loop or was added, so with the non-empty
			// input the caller guarantees, this is true and the result is not null.
			if (mapOfInstancesWithEvo.size()>0)
			{
				resultMap = processInstancesWithEvolutionEffectivity(iContext, iReferencePhysicalId, mapOfInstancesWithEvo, iModelsToFilter);
			}
		}
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
		return resultMap;
	}	

	/**
	 * Computes values for instances whose forms carry evolution data. With a graph master,
	 * compatible Model Versions are computed from the instance forms and the graph's allocations,
	 * then filtered and given to the finder; with attached Models only, each Model's versions are
	 * filtered directly by the instance forms. Unlike processReference, a reference with neither a
	 * graph nor Models is an error.
	 */
	private HashMap<String, Map<String, String>>  processInstancesWithEvolutionEffectivity(Context iContext, String iReferencePhysicalId, Map<String, String> iMapOfInstancesWithEvo, Set<String> iModelsToFilter) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "processInstancesWithEvolutionEffectivity");

		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "referencePID : " + iReferencePhysicalId);

		HashMap<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();

		Set<String> setOfModelPIDs = new HashSet<String>();
		String graphMasterPID = navVariantServices.getAttachedObjects(iContext, iReferencePhysicalId, setOfModelPIDs);
		if (graphMasterPID!=null)
		{
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "xRevision graph master PID : " + graphMasterPID);
			Set<String> setOfGraphPIDs = new HashSet<String>();
			setOfGraphPIDs.add(graphMasterPID);
			// Same one-element-set lookup as in processFromGraph; an absent key gives null and an
			// exception.
			IxRevisionGraphMaster xrevisionGraphMaster = (IxRevisionGraphMaster)xRevisionGraphFactory.getIxRevisionGraphFactory(iContext).retrieveGraphMasters(iContext, setOfGraphPIDs).get(graphMasterPID);
			if (xrevisionGraphMaster == null)
			{
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Error retrieving the xRevision graph master");
				ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
				throw new Exception("Error retrieving the xRevision graph master");
			}
			Map<String, String> mapOfModelPIDToModelMasterPID = xrevisionGraphMaster.getScope(iContext);
			if (mapOfModelPIDToModelMasterPID.size()==0)
			{
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "The graph does not have a scope, there is no available Variant Value");
				ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
				return resultMap;
			}
			else 
			{
				// The instance-map size check always holds when called from processInstances; as
				// elsewhere, only a single-Model scope yields a result.
				if (iMapOfInstancesWithEvo.size()>0 && mapOfModelPIDToModelMasterPID.size()==1)
				{					
					String modelPID = mapOfModelPIDToModelMasterPID.keySet().iterator().next();
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "ModelPID : " + modelPID);
					IConfigExpressionServices.CfgExpressionView filter = IConfigExpressionServices.CfgExpressionView.CFG_EXPRVIEW_CURRENT;					
					if (iModelsToFilter==null || iModelsToFilter.size()==0 || (iModelsToFilter!=null && iModelsToFilter.size()>0 && iModelsToFilter.contains(modelPID)))
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, retrieve the available Variant Values for this Model");
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "new algorithm calling computeCompatiblesMV");
						IConfigExpressionAnalysisServices configExpressionAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(iContext));
						List<String> listOfInstanceCompiledForms = new ArrayList<String>(); 
						// Only the compiled forms go to the analysis; the instance PIDs are
						// dropped.
						for (String instancePIDs : iMapOfInstancesWithEvo.keySet())
						{
							String instanceCompiledForm = iMapOfInstancesWithEvo.get(instancePIDs);
							listOfInstanceCompiledForms.add(instanceCompiledForm);								
						}
						Map<String, String> mapOfAllocations = new HashMap<String, String>();
						List<String> listOfAllocationIDs = new ArrayList<String>();
						// Both the allocation map and the ID list are outputs filled from the
						// graph master, and both are then read by computeCompatiblesMV.
						navVariantServices.retrieveAllocations(iContext, graphMasterPID, mapOfAllocations, listOfAllocationIDs);
						// The returned set may be null, which is treated like an empty set by the
						// check below.
						Set<String> setOfModelVersionPIDs = configExpressionAnalysisServices.computeCompatiblesMV(listOfInstanceCompiledForms, mapOfAllocations, listOfAllocationIDs);
						if (setOfModelVersionPIDs!=null && setOfModelVersionPIDs.size()>0)
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfParticipatingModelVersions : " + setOfModelVersionPIDs);		
							Map<String, String> mapOfFilteringCompiledForms = new HashMap<String, String>();
							// The navigation service's filterModelVersions fills
							// mapOfFilteringCompiledForms for the finder; this is a different call
							// from the conversion service's filterModelVersions used in the Model
							// branch.
							Set<String> setOfFilteredModelVersionPIDs = navVariantServices.filterModelVersions(iContext, setOfModelVersionPIDs, mapOfFilteringCompiledForms, false);
							if (setOfFilteredModelVersionPIDs!=null && setOfFilteredModelVersionPIDs.size()>0)
							{
								Map<String, String> mapOfVariantValues = new ConfigCloudViewVariantValuesFinder().getVariantValues(iContext, setOfFilteredModelVersionPIDs, mapOfFilteringCompiledForms, null, null);
								if (mapOfVariantValues!=null && mapOfVariantValues.size()>0)
								{
									ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfVariantValues for the instances : " + mapOfVariantValues);
									resultMap.put(modelPID, mapOfVariantValues);
								}
							}
							else {ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model, no available Variant Values");}
						}
						else {ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model, no available Variant Values");}
					}
					else
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "According to the input, do not retrieve the available Variant Values for this Model");
					}
				}
			}
		}
		else
		{
			if (setOfModelPIDs.size()>0)
			{
				// Each attached Model that passes the Model filter gets its own result entry, as
				// in processReference.
				for (String modelPID : setOfModelPIDs)
				{
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "attached Model PID : " + modelPID);
					if (iModelsToFilter==null || iModelsToFilter.size()==0 || (iModelsToFilter!=null && iModelsToFilter.size()>0 && iModelsToFilter.contains(modelPID)))
					{
						Map<String, String> mapOfFilteringCompiledFormsTemp = new HashMap<String, String>();
						Set<String> setOfModelVersionPIDs = navVariantServices.getModelVersions(iContext, modelPID, mapOfFilteringCompiledFormsTemp, false);
						if (setOfModelVersionPIDs.size()>0)
						{
							// The instance map, keyed by instance PID, is the filter set here, so
							// every collected instance form takes part in narrowing each Model's
							// versions.
							Set<String> setOfFilteredModelVersionPIDs = conversionVariantServices.filterModelVersions(iContext, mapOfFilteringCompiledFormsTemp, iMapOfInstancesWithEvo);
							if (setOfFilteredModelVersionPIDs.size()>0)
							{
								Map<String, String> mapOfVariantValues = new ConfigCloudViewVariantValuesFinder().getVariantValues(iContext, setOfFilteredModelVersionPIDs, mapOfFilteringCompiledFormsTemp, null, null);
								if (mapOfVariantValues!=null && mapOfVariantValues.size()>0)
								{
									ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfVariantValues for the instances : " + mapOfVariantValues);		
									resultMap.put(modelPID, mapOfVariantValues);
								}
							}
							else
							{
								ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model matching the expression, no available Variant Values");
							}
						}
						else
						{
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "no Model Version for the current Model, no available Variant Values");
						}
					}
				}
			}
			else
			{
				// Unlike the reference and compiled-form paths, having neither a graph nor Models
				// is an error here, because the instances carry effectivities that need one of
				// them.
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "Error, the instances have effectivities but no Model nor xRevision graphs have been found on the reference");
				ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
				throw new Exception("Error, the instances have effectivities but no Model nor xRevision graphs have been found on the reference");
			}
		}
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);
		return resultMap;
	}
	
	/**
	 * Rewrites ioVariantValues, which maps Variant Value PID to Variant PID, so that it keeps only
	 * the values whose Variant Values expression is judged included by the filter of every Model
	 * Version in iModelVersionPIDs. Missing Model Version filters are fetched first and added to
	 * ioMapOfMVFilterCompiledForms, which is therefore both read and updated.
	 */
	private void validateVariantValues(Context iContext, Map<String, String> ioVariantValues, Map<String, String> iMapOfVariantValuesCompiledForm, Map<String, String> iVariantValueToVariantValues, Set<String> iModelVersionPIDs, Map<String, String> ioMapOfMVFilterCompiledForms) throws Exception
	{
		ConfigTrace.TraceIn(ConfigNavVariantManagerImpl.traceKey, "validateVariantValues");
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "mapOfVariantValues               : " + ioVariantValues);
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "mapOfVariantValuesCompiledForm   : " + iMapOfVariantValuesCompiledForm);
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "mapOfVariantValueToVariantValues : " + iVariantValueToVariantValues);
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "setOfModelVersionPIDs            : " + iModelVersionPIDs);
		ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "mapOfMVFilterCompiledForms       : " + ioMapOfMVFilterCompiledForms);
		ConfigCloudViewVariantValuesFinder finder = new ConfigCloudViewVariantValuesFinder(); 
		// Collects the versions with no cached filter so they are fetched in one finder call
		// rather than one per version.
		Set<String> filtersToRetrieve = new HashSet<String>();
		for (String modelVersionPID : iModelVersionPIDs)
		{
			String filterCompiledForm = ioMapOfMVFilterCompiledForms.get(modelVersionPID);
			if (filterCompiledForm==null)
			{
				filtersToRetrieve.add(modelVersionPID);
			}
		}
		if (filtersToRetrieve.size()>0)
		{
			finder.getFilterCompiledFormsOfModelVersions(iContext, filtersToRetrieve, ioMapOfMVFilterCompiledForms);
		}
		// The copy is taken before the clear so the loop reads the old entries while the map is
		// refilled with the kept ones.
		Map<String, String> tempVariantValues = new HashMap<String, String>(ioVariantValues);
		ioVariantValues.clear();
		for (String currentVariantValuePID : tempVariantValues.keySet())
		{
			String currentVariantPID = tempVariantValues.get(currentVariantValuePID);
			String currentVariantValuesPID = iVariantValueToVariantValues.get(currentVariantValuePID);
			ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "currentVariantPID : " + currentVariantPID + 
					"  currentVariantValuesPID : " + currentVariantValuesPID + 
					"  currentVariantValuePID : " + currentVariantValuePID);
			// A value needs all three IDs; the Variant Values PID comes from
			// iVariantValueToVariantValues, so a value absent from that map is dropped.
			if (currentVariantValuePID==null || currentVariantValuePID.isEmpty() 
					|| currentVariantPID==null || currentVariantPID.isEmpty()
					|| currentVariantValuesPID==null || currentVariantValuesPID.isEmpty())
			{
				// incomplete data: the Variant Value is dropped
			}
			else
			{
				String currentVariantValuesCompiledForm = iMapOfVariantValuesCompiledForm.get(currentVariantValuesPID);
				ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "   VariantValuesCompiledForm : " + currentVariantValuesCompiledForm);
				if (currentVariantValuesCompiledForm==null || currentVariantValuesCompiledForm.isEmpty())
				{
					// no compiled form for the Variant Values: the Variant Value is dropped
				}
				else
				{
					boolean addVariantValue = true;
					IConfigExpressionAnalysisServices analysisExpressionService = ConfigServicesToolbox.getExpressionAnalysisServices(ConfigExpressionXMLServices.getXSDPath(iContext));
					ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "   setOfModelVersionPIDs.size() : " + iModelVersionPIDs.size());
					Iterator<String> iterModelVersionPIDs = iModelVersionPIDs.iterator ();
					// Stops at the first Model Version that rejects the value. With versions {MV1,
					// MV2}, MV1 included keeps the flag true, MV2 not included sets it false, and
					// the value is dropped; with an empty version set the loop never runs and the
					// value is kept.
					while(iterModelVersionPIDs.hasNext() && addVariantValue)
					{
						String currentModelVersionPID = iterModelVersionPIDs.next();						
						String currentMVFilterCompiledForm = ioMapOfMVFilterCompiledForms.get(currentModelVersionPID);
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "   ModelVersionPID : " + currentModelVersionPID);
						if (currentMVFilterCompiledForm==null || currentMVFilterCompiledForm.isEmpty())
						{
							// no filter found for this Model Version: the Variant Value is not added
							addVariantValue = false;
						}
						else
						{
							Map<String, String> mapOfVariantValuesInEntry = new HashMap<String, String>();
							mapOfVariantValuesInEntry.put(currentVariantValuesPID, currentVariantValuesCompiledForm);
							Map<String, IConfigExpressionAnalysisServices.CfgInclusion> mapVariantValuesToCfgInclusion = new HashMap<String, IConfigExpressionAnalysisServices.CfgInclusion>();
							ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "   isFilterIncludedIn");
							// Success only means the analysis ran; the inclusion recorded for this
							// Variant Values PID in mapVariantValuesToCfgInclusion decides, and an
							// absent entry counts as not included.
							IConfigExpressionAnalysisServices.CfgInclusionResult returnCode = analysisExpressionService.isFilterIncludedIn(currentMVFilterCompiledForm, iMapOfVariantValuesCompiledForm, mapVariantValuesToCfgInclusion);
							if (IConfigExpressionAnalysisServices.CfgInclusionResult.CfgInclusion_Success == returnCode)
							{
								// Check CfgInclusion value to add result
								IConfigExpressionAnalysisServices.CfgInclusion tmpInclusion = mapVariantValuesToCfgInclusion.get(currentVariantValuesPID);
								if(tmpInclusion==null || (IConfigExpressionAnalysisServices.CfgInclusion.Cfg_Included != tmpInclusion))
								{
									ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "   validated");
									addVariantValue = false;
								}								
							}
							else
							{
								// A failed analysis rejects the value instead of throwing.
								addVariantValue = false;
							}
						}						
					}
					if (addVariantValue)
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "   validated");
						ioVariantValues.put(currentVariantValuePID, currentVariantPID);
					}
					else
					{
						ConfigTrace.Trace(ConfigNavVariantManagerImpl.traceKey, "   not validated");
					}
				}
			}
		}
		ConfigTrace.TraceOut(ConfigNavVariantManagerImpl.traceKey);		
	}
	
}
