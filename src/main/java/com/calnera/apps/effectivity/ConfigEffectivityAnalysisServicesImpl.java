/*
 * Checks the effectivity consistency of instances given as a map from instance physical id to
 * compiled form, and returns one combined analysis. Each call first copies its inputs into the
 * instance fields and resets the two partition maps, so a call reuses nothing from an earlier
 * call. The filterables of the ids are then read from the database, which also fills in the
 * compiled forms when the caller did not supply them. Each instance is then routed to the standard
 * map or the variant-only map. Every non-empty map runs its own analyzer, and the two results are
 * merged. The per-instance lists are emptied unless a full analysis was requested.
 */
package com.calnera.apps.effectivity;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.plm.config.expression.exception.EnumCfgException;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfERInstanceData;
import com.lanvebex.plm.config.expression.storage.ConfigNavListOfInstanceData;
import com.lanvebex.plm.config.filterable.impl.IConfigPrivateNavListOfFilterables;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.factory.ConfigFilterablesFactory;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;
import com.calnera.apps.interfaces.IConfigFilterablesFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ConfigEffectivityAnalysisServicesImpl implements IConfigEffectivityAnalysisServices {
	
	/**
	 * Trace channel name that every trace call in this class writes to.
	 */
	private static String LOGGER 	= "CFG_NAVSERVICES_TRACES";
	private Context context;
	/**
	 * Working copy of the caller's map; its values may be overwritten with compiled forms read
	 * from the database.
	 */
	private Map<String,String> instancePIDsToCompiledForms;
	private boolean compiledFormsProvided; 
	private boolean requireFullAnalysis;
	
	private IConfigExpressionServices.CfgExpressionView view;
	private IConfigFilterablesFactory filterablesFactory;
	/**
	 * Empty when the filterables query threw a MatrixException; instances can then reach the
	 * standard analysis only through the unknown-instance step.
	 */
	private Optional<IConfigPrivateNavListOfFilterables> optFilterables;
	/**
	 * Partition inputs that determineAnalysisTypeForInstances fills; an empty map means its
	 * analyzer is not run.
	 */
	private Map<String,String> instPIDsToCompiledFormsForStdAnalysis;
	private Map<String,String> instPIDsToCompiledFormsForVarOnlyAnalysis;
	/**
	 * Evolution axis handed to the standard analyzer only.
	 */
	private EvolutionAxisType defaultEvolAxis; 
	
	@Override
	public EffectivityConsistencyAnalysis performEffConsistencyAnalysis(final Context context
			, final Map<String, String> pidsToCompiledForms
			, final boolean compiledFormsProvided
			, final boolean requireFullAnalysis
			, final IConfigExpressionServices.CfgExpressionView view) throws Exception {
		// The shorter overload defaults the evolution axis to MODEL_VERSION.
		return performEffConsistencyAnalysis(context
				, pidsToCompiledForms
				, compiledFormsProvided
				, requireFullAnalysis
				, view
				, EvolutionAxisType.MODEL_VERSION);

	}

	@Override
	public EffectivityConsistencyAnalysis performEffConsistencyAnalysis(final Context context
			, final Map<String, String> pidsToCompiledForms
			, final boolean compiledFormsProvided
			, final boolean requireFullAnalysis
			, final IConfigExpressionServices.CfgExpressionView view
			, final EvolutionAxisType evolutionAxisType) throws Exception {

		// Every return path below calls TraceOut to balance this TraceIn, including the early
		// return for an empty map.
		ConfigTrace.TraceIn(LOGGER, "performEffectivityAnalysis"); 

		// inputs checking & setter
		setInputs(	context
					, pidsToCompiledForms
					, compiledFormsProvided
					, requireFullAnalysis
					, view
					, evolutionAxisType
					);

		// An empty input returns a fresh analysis without querying the database.
		if(instancePIDsToCompiledForms.isEmpty()) {
			ConfigTrace.Trace(LOGGER, "Empty map of instances. Nothing to analyze");
			ConfigTrace.TraceOut(LOGGER); 
			return new EffectivityConsistencyAnalysis();
		}
		
		ConfigTrace.Trace(LOGGER, "defaultEvolAxis: "+evolutionAxisType );

		// analyze
		final EffectivityConsistencyAnalysis analysis = performAnalysis(requireFullAnalysis); 

		// print and send back analysis
		printAnalysis(requireFullAnalysis, analysis);

		ConfigTrace.TraceOut(LOGGER); 
		return analysis;
	}

	private void setInputs(	final Context context
							, final Map<String, String> pidsToCompiledForms
							, final boolean compiledFormsProvided
							, final boolean requireFullAnalysis
							, final IConfigExpressionServices.CfgExpressionView view
							, final EvolutionAxisType defaultEvolAxis
							) throws Exception {
		// A null context or map throws NullPointerException before any field is written; view and
		// axis are not checked.
		Objects.requireNonNull(context);
		Objects.requireNonNull(pidsToCompiledForms);
		this.context = context;

		// Copies the map so that filling in compiled forms later never writes into the caller's
		// map.
		this.instancePIDsToCompiledForms = new HashMap<>();
		this.instancePIDsToCompiledForms.putAll(pidsToCompiledForms);

		this.compiledFormsProvided = compiledFormsProvided;
		this.requireFullAnalysis   = requireFullAnalysis;
		this.view = view;
		this.defaultEvolAxis = defaultEvolAxis;

		// Fresh partition maps for each call keep instances from a previous call out of this one.
		this.instPIDsToCompiledFormsForStdAnalysis  = new HashMap<>();
		this.instPIDsToCompiledFormsForVarOnlyAnalysis = new HashMap<>();

		filterablesFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(context);
		ConfigTrace.Trace(LOGGER, "Analyzing "+pidsToCompiledForms.size()+" instances...");
	}

	/** do the job */
	private EffectivityConsistencyAnalysis performAnalysis(boolean keepResults) throws Exception {
		// On failure the public method's own TraceOut is skipped, so it is called here before
		// rethrowing to keep the trace balanced.
		try {
			queryFilterables();
			determineAnalysisTypeForInstances();
			
			final EffectivityConsistencyAnalysis analysis = mergeAnalysis(performStandardEffectivityAnalysis()
																        , performEffectivityAnalysisOnVariantOnlyStructures());

			// keepResults is requireFullAnalysis; when it is false, only the consistent and
			// inconsistent instance collections are cleared, and hasInconsistency keeps its value.
			cleanAnalysis(keepResults, analysis); 
			return analysis;
		} catch(Exception e) {
			ConfigTrace.TraceOut(LOGGER);
			throw e;
		}
	}

	private void cleanAnalysis(final boolean keepResults,  final EffectivityConsistencyAnalysis analysis) {
		if(!keepResults) {
			//clears the map storing the results
			analysis.consistentInstances.clear();
			analysis.inconsistentInstances.clear();
		}
	}

	/**
	 * Both present gives the merged result, one present gives that one, and neither present gives
	 * a new empty analysis.
	 */
	private EffectivityConsistencyAnalysis mergeAnalysis(final Optional<EffectivityConsistencyAnalysis> stdAnalysis
			                                               , final Optional<EffectivityConsistencyAnalysis> varOnlyAnalysis) {
		// #1 merging result
		final EffectivityConsistencyAnalysis analysis;
		final boolean stdPresent = stdAnalysis.isPresent();
		final boolean varOnlyPresent = varOnlyAnalysis.isPresent();
		
		if(stdPresent && varOnlyPresent) {
			analysis = EffectivityConsistencyAnalysis.merge(stdAnalysis.get(), varOnlyAnalysis.get());
		} else if(stdPresent) {
			analysis = stdAnalysis.get();
		} else if (varOnlyPresent) {
			analysis = varOnlyAnalysis.get();
		} else {
			analysis = new EffectivityConsistencyAnalysis();
		}
		return analysis;
	}

	/** First step: Query the filterables of the instances */
	private void queryFilterables() throws Exception {

		// Stays null when the factory throws a MatrixException, which leaves optFilterables empty.
		IConfigPrivateNavListOfFilterables filterables = null;

		try {
			filterables = (IConfigPrivateNavListOfFilterables)filterablesFactory.createListOfFilterablesFromPIDs(context, new ArrayList<>(instancePIDsToCompiledForms.keySet()));
			
			// True when at least one of the given ids resolved to a database connection.
			final boolean hasInstances = !filterables.getMapOfINavBusConnection().isEmpty();
			ConfigTrace.Trace(LOGGER, filterables.getMapOfINavBusConnection().size()+" instances retrieved");

			// Without caller-supplied compiled forms, they must come from the database, so an
			// input where no id resolves is rejected.
			if(!this.compiledFormsProvided) {
				if(hasInstances) {
					populateInstancePIDsToCompiledForms(filterables);
				}
				else if(!hasInstances) {
					ConfigTrace.Trace(LOGGER, "Unknown instance PIDs were provided without their compiled forms");
					throw new CfgException(EnumCfgException.ErrorInputParameter, "Unknown instance PIDs were provided without their compiled forms");
				}
			}
		} catch(MatrixException e) {
			// A MatrixException is tolerated only when compiled forms were supplied; those
			// instances are later sent to the standard analysis as unknown ones.
			ConfigTrace.Trace(LOGGER, "Warning: at least one element is not an instance physicalid");
			/* the analysis goes on only if the compiled forms were provided */
			if(!this.compiledFormsProvided) {
				ConfigTrace.Trace(LOGGER,
								  "At least one element is not an instance physicalid and the elements to analyze were provided without their compiled forms");
				throw new CfgException(EnumCfgException.ErrorInputParameter,
									   "At least one element is not an instance physicalid and the elements to analyze were provided without their compiled forms");
			}
		}
		this.optFilterables = Optional.ofNullable(filterables);
	}

	/** @param filterables : the queried filterables of the instances */
	private void populateInstancePIDsToCompiledForms(final IConfigPrivateNavListOfFilterables filterables) {
		// Only existing keys are overwritten while iterating, so the key set is not structurally
		// changed. An id for which isIRPCInstance returns an empty Optional makes get() throw
		// NoSuchElementException.
		for(final String s : instancePIDsToCompiledForms.keySet()) {
			final boolean isIRPC = filterables.isIRPCInstance(s).get(); 
			if(isIRPC) {
				// IRPC instances take instanceCompiledForm, while ER instances take
				// instanceEffCompiledForm.
				instancePIDsToCompiledForms.put(s, filterables.getListOfIRPCInstances().get(s).instanceCompiledForm);
			} else {
				instancePIDsToCompiledForms.put(s, filterables.getListOfERInstances().get(s).instanceEffCompiledForm);
			}
		}
	}

	/** 
	 * determine whether the instances  has to go through :
	 * 1) standard effectivity analysis
	 * 2) variant only analysis
	 * @throws Exception */
	private void determineAnalysisTypeForInstances() throws Exception {  
		ConfigTrace.TraceIn(LOGGER, "determineAnalysisTypeForInstances");

		
		// With no filterables there are no IRPC or ER lists to read, so only the unknown-instance
		// step runs.
		if(this.optFilterables.isPresent()) {  
			determineAnalysisTypeForIRPC(); //#1 process IRPC  
			determineAnalysisTypeForER();   //#2 then process ER
		} 
		
		// #3 last step | process unknown instances
		// should be done AFTER the 'normal' determination process to consider all instances
		determineAnalysisTypeForUnknownInstances(); 

		ConfigTrace.TraceOut(LOGGER);
	}

	/** 
	 * Instances not found in the DB but provided with a compiled form
	 * go through the standard analysis
	 */
	private void determineAnalysisTypeForUnknownInstances() {
		// This step runs only when the caller supplied the compiled forms.
		if(!this.compiledFormsProvided) {
			return;
		}
		for(final Map.Entry<String, String> entry : instancePIDsToCompiledForms.entrySet()) {
			final String key = entry.getKey();
			final boolean isInSTDAnalysis 		= instPIDsToCompiledFormsForStdAnalysis.containsKey(key);
			final boolean isInVarOnlyAnalysis 	= instPIDsToCompiledFormsForVarOnlyAnalysis.containsKey(key);
			// An id with a null form is left out of both analyses. For example, with input {A:
			// formA, B: null} and neither id found in the database, A goes to the standard map and
			// B is dropped.
			final boolean compiledFormExists = entry.getValue() != null;
			if(!isInSTDAnalysis  &&
			   !isInVarOnlyAnalysis &&
				compiledFormExists) {
				ConfigTrace.Trace(LOGGER,"The instance PID: "+key+" is unknown (not found in the DB). We put it in the input of the standard analysis");
				instPIDsToCompiledFormsForStdAnalysis.put(key, instancePIDsToCompiledForms.get(key));
			}
		}
	}

	private void determineAnalysisTypeForER() {
		final IConfigPrivateNavListOfFilterables filterables = this.optFilterables.get();
		// A null ER list means there are no ER instances to route.
		if(filterables.getListOfERInstances() == null) { return; }
		for(final Map.Entry<String, ConfigNavListOfERInstanceData> entry : filterables.getListOfERInstances().entrySet()) {
			// An ER instance with no config-context model versions goes to the standard analysis;
			// with at least one, it goes to the variant-only analysis.
			if(ConfigUtil.isNullOrEmpty(entry.getValue().instanceConfigContextModelVersions)) {
				instPIDsToCompiledFormsForStdAnalysis.put(entry.getKey(),instancePIDsToCompiledForms.get(entry.getKey()));
			} else {
				instPIDsToCompiledFormsForVarOnlyAnalysis.put(entry.getKey(),instancePIDsToCompiledForms.get(entry.getKey()));
			}
		}
	}

	/**
	 * Every IRPC instance goes to the standard analysis.
	 */
	private void determineAnalysisTypeForIRPC() {
		final IConfigPrivateNavListOfFilterables filterables = this.optFilterables.get();
		if(filterables.getListOfIRPCInstances() == null) {
			return ;
		}
		for(final String key : filterables.getListOfIRPCInstances().keySet()) {
			instPIDsToCompiledFormsForStdAnalysis.put(key,instancePIDsToCompiledForms.get(key));
		}
	}

	private Optional<EffectivityConsistencyAnalysis> performStandardEffectivityAnalysis() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "performStandardEffectivityAnalysis");
		// An empty partition yields Optional.empty, which mergeAnalysis then ignores.
		if(instPIDsToCompiledFormsForStdAnalysis.isEmpty()) {
			ConfigTrace.TraceOut(LOGGER);
			return Optional.empty();
		}
		
		// The standard analyzer gets the default evolution axis, while the variant-only analyzer
		// gets the filterables instead.
		final EffectivityConsistencyAnalysis analysis = new ConfigEffConsistencyStdAnalyzer(	context
																	, instPIDsToCompiledFormsForStdAnalysis
																	, view
																	, requireFullAnalysis
																	, defaultEvolAxis).analyze();
		
		ConfigTrace.TraceOut(LOGGER);
		return Optional.of(analysis);
	}

	private Optional<EffectivityConsistencyAnalysis> performEffectivityAnalysisOnVariantOnlyStructures() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "performEffectivityAnalysisOnVariantOnlyStructures");
		if(instPIDsToCompiledFormsForVarOnlyAnalysis.isEmpty()) {
			ConfigTrace.TraceOut(LOGGER);
			return Optional.empty();
		}
		
		// optFilterables is present here, because only determineAnalysisTypeForER fills this map,
		// and it runs only when filterables exist.
		final EffectivityConsistencyAnalysis analysis = 
				new ConfigEffConsistencyVarOnlyAnalyzer(context
												  , instPIDsToCompiledFormsForVarOnlyAnalysis
												  , view
												  , requireFullAnalysis
												  , this.optFilterables.get()).analyze();
		ConfigTrace.TraceOut(LOGGER);
		return Optional.of(analysis);
	}

	/**
	 * When detailed is false the inconsistent list has been cleared, so its size is traced only in
	 * the detailed case.
	 */
	private void printAnalysis(final boolean detailed, final EffectivityConsistencyAnalysis analysis) {
		if(analysis.hasInconsistency) {
			if(!detailed) {
				ConfigTrace.Trace(LOGGER, "Inconsistent instance(s) detected");
			}
			else {
				ConfigTrace.Trace(LOGGER, "Inconsistent instances detected: "+analysis.inconsistentInstances.size());
			} 
		}
		else {
			ConfigTrace.Trace(LOGGER, "No inconsistency detected"); 
		}
	}

}
