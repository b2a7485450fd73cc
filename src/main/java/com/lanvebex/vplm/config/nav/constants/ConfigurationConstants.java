package com.lanvebex.vplm.config.nav.constants;

public class ConfigurationConstants {

    /** The kinds of criteria an effectivity can use: evolution ones, and FEATURES (variant). */
    public enum Criteria {
        STATES("States"), MANUFACTURING_PLANS("ManufacturingPlans"), UNITS("Units"), FEATURES("FeatureOption"), CONTEXTUAL_DATE("ContextualDate"),
        MILESTONE("Milestone"), XREVISIONS("xRevisions"), GLOBAL_DATE("GlobalDate");

        private final String nlsName;

        Criteria(String nlsName) {
            this.nlsName = nlsName;
        }

        /** The key of the criterion kind's display name in the ExpressionStringResource bundle. */
        public String getCorrespondingNLSKey() {
            return "Criteria." + nlsName;
        }
    }
}
