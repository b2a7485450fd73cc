package com.lanvebex.vplm.config.nav.constants;

public class ConfigurationConstants {

    public enum Criteria {
        STATES, MANUFACTURING_PLANS, UNITS, FEATURES, CONTEXTUAL_DATE, MILESTONE, XREVISIONS, GLOBAL_DATE;
        public String getCorrespondingNLSKey() { throw new UnsupportedOperationException(); }
    }
}
