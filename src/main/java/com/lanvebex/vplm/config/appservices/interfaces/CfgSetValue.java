package com.lanvebex.vplm.config.appservices.interfaces;

/**
 * The set of values a configuration may take on one dimension of an effectivity box: an interval set over integers
 * ({@link CfgIntervalSet}) or a finite / co-finite set of identifiers ({@link CfgValueSet}).
 */
interface CfgSetValue {
    CfgSetValue and(CfgSetValue other);
    CfgSetValue or(CfgSetValue other);
    CfgSetValue not();
    boolean isEmpty();
    boolean isFull();
    /** Canonical text, also used for equality. */
    String encode();

    default boolean isIncludedIn(CfgSetValue other) {
        return and(other.not()).isEmpty();
    }

    static CfgSetValue decode(String text) {
        return text.startsWith("+") || text.startsWith("!") ? CfgValueSet.decode(text) : CfgIntervalSet.decode(text);
    }
}
