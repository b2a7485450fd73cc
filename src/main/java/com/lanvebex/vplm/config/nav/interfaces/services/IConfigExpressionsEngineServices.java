package com.lanvebex.vplm.config.nav.interfaces.services;

import com.lanvebex.vplm.config.nav.constants.ConfigurationConstants;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import matrix.db.Context;

/** What the criteria of compiled forms are: the kinds used, and the option literals of a model's variant part. */
public interface IConfigExpressionsEngineServices {
    IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData getCriteriasAndExpressionInfoFromInstances(Context context, boolean unused, IConfigExpressionsEngineServices.CfgGetCriteriasFromInstancesData data) throws Exception;
    Map<String,List<ConfigurationConstants.Criteria>> getEnabledCriteriaFromCompiledForm(Context context, Map<String,String> compiledForms) throws Exception;

    /** In: a model PID (null = every model) and compiled forms by key; out: per key, the variant part as OR of ANDs of option literals. */
    class CfgGetCriteriasFromInstancesData {
        public final String modelPID;
        public final Map<String,String> compiledForms;
        private final Map<String,IConfigExpressionsEngineServices.optionsSelected[][]> expressions = new HashMap<>();

        public CfgGetCriteriasFromInstancesData(String modelPID, Map<String,String> compiledForms) {
            this.modelPID = modelPID;
            this.compiledForms = compiledForms;
        }

        public Map<String,IConfigExpressionsEngineServices.optionsSelected[][]> getExpressionsForModel() {
            return expressions;
        }
    }

    /** An option literal: the option, or (_isNot) not the option. */
    class optionsSelected {
        public boolean _isNot;
        public String _optionPID;

        public optionsSelected(String optionPID, boolean isNot) {
            _optionPID = optionPID;
            _isNot = isNot;
        }

        @Override
        public String toString() {
            return (_isNot ? "!" : "") + _optionPID;
        }
    }
}
