package com.calnera.apps.effectivity;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigServicesToolbox;
import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionAnalysisServices;
import com.lanvebex.vplm.config.appservices.interfaces.IConfigExpressionServices;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigExpressionsEngineServices;
import com.lanvebex.vplm.config.services.ConfigExpressionXMLServices;
import com.lanvebex.vplm.config.util.ConfigUtil;
import com.calnera.apps.interfaces.IConfigEffectivityAnalysisServices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

/**
 * Superclass for all effectivity consistency analysis.
 */
abstract class ConfigAbstractEffConsistencyAnalyzer {

	/**
	 * common logger name for "deep analysis" classes.
	 */
	protected static final String LOGGER = "CFG_NAVSERVICES_TRACES";

	protected IConfigExpressionServices configExpressionServices;
	protected IConfigExpressionAnalysisServices configExpressionAnalysisServices;
	private IConfigExpressionsEngineServices configExpressionEngineServices;

	/**
	 * The MQL context for the user.
	 */
	protected Context context;
	/**
	 * The database data loader class.
	 */
	protected ConfigEffConsistencyAnalysisDataLoader dataLoader;

	/**
	 * Flag to request a full analysis. If true, the analysis will not stop at the
	 * first inconsistency encountered, continue until all instances are checked and
	 * report all inconsistencies found.
	 */
	protected boolean requireFullAnalysis;
	/**
	 * To store the result of the analysis
	 */
	protected IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis analysis;

	/**
	 * It stores intial instance PIDs in the map with instance PID as keys to the
	 * compiled forms as values.
	 */
	protected Map<String, String> instancePIDsToCompiledForms = new HashMap<>();

	/**
	 * It stores the instances, which are yet to be analyzed, in set of strings
	 * using physicalidvalue as key.
	 */
	protected Set<String> instancePIDsYetToAnalyze = new HashSet<>();

	/**
	 * it stores the structure view details.
	 */
	protected IConfigExpressionServices.CfgExpressionView view;

	/**
	 * It is EffConsistencyDataBundle type variable and it loads the existing data
	 * as well as get the verified data and store the data when it is verified.
	 */
	protected ConfigEffConsistencyDataBundle dataBundle = new ConfigEffConsistencyDataBundle();

	/**
	 * Constructor to create ConfigAbstractEffConsistencyAnalyzer object.
	 * 
	 * @param context                   The MQL context.
	 * @param instancePIDsToCompiledForms The instance PIDs given as argument.
	 * @param view                          The structure view for the analysis.
	 * @param requireFullAnalysis           Flag to indicate full or quick analysis is requested.
	 * @throws Exception if an error occurs.
	 */
	protected ConfigAbstractEffConsistencyAnalyzer(Context context, Map<String, String> instancePIDsToCompiledForms,
			IConfigExpressionServices.CfgExpressionView view, boolean requireFullAnalysis) throws Exception {
		// Load the dataBundle
        dataBundle.init(instancePIDsToCompiledForms);
        // This aliases the bundle's set as it stands after init instead of copying it, so removals
        // made through the bundle are visible here as well.
        this.instancePIDsYetToAnalyze = dataBundle.instancePIDsYetToAnalyze;
		// The caller's map replaces the empty map from the field initializer. It is kept by
		// reference, not copied.
		this.instancePIDsToCompiledForms = instancePIDsToCompiledForms;
		this.view = view;
		this.requireFullAnalysis = requireFullAnalysis;
		this.analysis = new IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis();
		this.context = context;
		this.dataLoader = new ConfigEffConsistencyAnalysisDataLoader(context);

		// The XSD path is resolved once and shared by both expression services, so they validate
		// against the same schema.
		String effXSD = ConfigExpressionXMLServices.getXSDPath(context);
		configExpressionServices = ConfigServicesToolbox.getExpressionServices(context, effXSD, true);
		configExpressionAnalysisServices = ConfigServicesToolbox.getExpressionAnalysisServices(context, effXSD, true);
		configExpressionEngineServices = (new ConfigurationNavFactory()).getIConfigExpressionsEngineServices();
	}

	/**
	 * Invokes configuration expression analysis services and stores the result of
	 * the analysis.
	 *
	 * @return IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis
	 * @throws Exception if the analysis fails
	 */
	abstract IConfigEffectivityAnalysisServices.EffectivityConsistencyAnalysis analyze() throws Exception;

	/**
	 * Determines if a full analysis is required or quick analysis is done.
	 *
	 * @return {@code true} if quick analysis has been requested and at least one
	 *         inconsistent instance has been found. Otherwise {@code false}.
	 */
	protected boolean shouldStopAnalysis() {
		// A full analysis never stops early. A quick analysis stops as soon as one instance has
		// been reported inconsistent.
		return ((!analysis.inconsistentInstances.isEmpty()) && (!requireFullAnalysis));
	}

	/**
	 * Mark all instances without compiled form as consistent.
	 */
	protected void reportConsistentInstWithoutEff() {
		ConfigTrace.TraceIn(LOGGER, "reportConsistentInstWithoutEff");

		// A null or empty compiled form means the instance has no effectivity, so it is consistent
		// by definition. It is also marked as analyzed so that later steps skip it.
		for (ConfigEffConsistencyDataBundle.InstanceData data : dataBundle.getInstancesYetToAnalyze()) {
			String physicalid = data.physicalid;
			if (ConfigUtil.isNullOrEmpty(data.compiledForm)) {
				ConfigTrace.Trace(LOGGER,
						"Instance PID: " + physicalid + " does not have any effectivity and hence is considered as consistent");
				analysis.consistentInstances.add(physicalid);
				dataBundle.setInstanceAsAnalyzed(physicalid);
			}
		}

		ConfigTrace.TraceOut(LOGGER);
	}

	/**
	 * Report the specified inconsistency.
	 *
	 * @param modelPID       The model PID (model version or manufacturing plan).
	 * @param instancePID    The instance PID.
	 * @param optionPID      The option PID.
	 */
	protected void reportInconsistency(String modelPID, String instancePID, String optionPID) {
		ConfigTrace.Trace(LOGGER, "   Found one inconsistency for instance PID: " + instancePID + " with Option PID: " + optionPID);
		// The Inconsistency entry is created the first time an instance is reported. Options are
		// then grouped per model in a set, so repeated reports collapse. For example, reporting
		// (M1,I1,O1) twice and then (M2,I1,O2) gives one entry for I1 holding M1->{O1} and
		// M2->{O2}.
		analysis.inconsistentInstances.computeIfAbsent(instancePID, (instancePIDKey) -> {
			IConfigEffectivityAnalysisServices.Inconsistency i = new IConfigEffectivityAnalysisServices.Inconsistency();
			i.instancePID = instancePIDKey;
			return i;
		}).modelPIDsToInconsistentOptions.computeIfAbsent(modelPID, (pid) -> new HashSet<String>()).add(optionPID);

	}

	/**
	 * Report the analysis outcome.
	 */
	protected void reportAnalysisOutcome() {
		// This flag only mirrors whether the inconsistency map is empty. Call it after every
		// report has been made, or it will be stale.
		if (analysis.inconsistentInstances.isEmpty()) {
			analysis.hasInconsistency = false;
		}
		else {
			analysis.hasInconsistency = true;
		}
	}

	/**
	 * Put all analyzed instances not reported in the consistentInstances list.
	 */
	protected void reportConsistentInstances() {
		// Any pending instance that was never reported inconsistent is treated as consistent. This
		// must therefore run after the inconsistency checks.
		for (String instancePID : dataBundle.instancePIDsYetToAnalyze) {
			if (!analysis.inconsistentInstances.containsKey(instancePID)) {
				analysis.consistentInstances.add(instancePID);
			}
		}
	}

	/**
	 * Read all effectivities attached to the given instances in these instances domains.
	 * 
	 * @throws Exception if an error occurs.
	 */
	protected void readDomainsFromInstCompiledForms() throws Exception {
		ConfigTrace.TraceIn(LOGGER, "readDomainsFromInstCompiledForms");
		for (ConfigEffConsistencyDataBundle.InstanceData data : dataBundle.getInstancesYetToAnalyze()) {
			// This overwrites any earlier domain set for each pending instance.
			data.domainsInEffectivity = getDomainsFor(data.compiledForm);
		}
		ConfigTrace.TraceOut(LOGGER);
	}

    /**
     * Read effectivities in instance.
     * @param compiledForm
     *            the binary that has options
     * @return domains in the binary
     * @throws Exception if an error occurs.
     */
    protected Set<IConfigExpressionServices.CfgDomain> getDomainsFor(String compiledForm) throws Exception {
        // Copying into a HashSet drops domains that the service returns more than once.
        return new HashSet<>(Arrays.asList(configExpressionServices.getValuatedDomainsFromBinary(compiledForm, true)));
    }

    /**
     * This method returns the set of option PID that was used per instance for the model The return is considered to be non-null.
     * @param modelPID
     *            the PID of the model
     * @param instanceCompiledForms
     *            the map (instance PID = compiled form)
     * @return the map ( instance PID = options used for modelPID ). Return value is never null, return an empty map if none of the instances uses the modelPID.
     * @throws Exception if an error occurs
     */
    protected Map<String, Set<String>> getUsedOptionsPerInstance(String modelPID, Map<String, String> instanceCompiledForms) throws Exception {
        ConfigTrace.TraceIn(LOGGER, "getUsedOptionsPerInstance");
        IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData data = new IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData(modelPID,
                instanceCompiledForms);
        // A map of Instance PIDs (key) to used options (values) for the provided model PID.
        Map<String, IConfigExpressionsEngineServices.optionsSelected[][]> expressions = configExpressionEngineServices.getCriteriasAndExpressionInfoFromInstances(context, false,
                data).getExpressionsForModel();

        // A Map of (instance pid, Instance option used) is returned by the above method and will be processed as follow:
        Map<String, Set<String>> resultOptions = new HashMap<>();

        // The result is never null. An absent or empty engine result gives an empty map, meaning
        // no instance uses this model.
        if (expressions==null || expressions.isEmpty()) {
            ConfigTrace.Trace(LOGGER, "None of the instances given in argument is using the model PID: " + modelPID);
            ConfigTrace.TraceOut(LOGGER);
            return resultOptions;
        }

        for (Map.Entry<String, IConfigExpressionsEngineServices.optionsSelected[][]> e : expressions.entrySet()) {
            ConfigTrace.Trace(LOGGER, "Extracting options on model PID = " + modelPID + " for Instance PID = " + e.getKey());
            String instPID = e.getKey();
            IConfigExpressionsEngineServices.optionsSelected[][] ex = e.getValue();
            // Option groups are flattened. Only the option PIDs matter here, not how they are
            // grouped.
            for (int i = 0; i < ex.length; i++) {
                for (int j = 0; j < ex[i].length; j++) {
                    ConfigTrace.Trace(LOGGER, "option used found => isNot ? " + ex[i][j]._isNot + " " + ex[i][j].toString());
                    // A negated option is never counted as used. The instance still gets an entry,
                    // possibly empty, which separates "uses the model only through negations" from
                    // "does not use the model". For example, only NOT O1 gives I1->{}, while O2
                    // plus NOT O3 gives I1->{O2}.
                    if (ex[i][j]._isNot) {
                        // the engine returned an "is not" - not taking it into account
                        ConfigTrace.Trace(LOGGER, "\"Is Not\" attribute detected, the option found is not considered as an used options");
                        // We set an empty set as value for instancePID
                        resultOptions.computeIfAbsent(instPID, (k) -> new HashSet<>());
                    } else {
                        resultOptions.computeIfAbsent(instPID, (k) -> new HashSet<>()).add(ex[i][j]._optionPID);
                    }
                }
            }
        }
        ConfigTrace.TraceOut(LOGGER);
        return resultOptions;
    }
}
