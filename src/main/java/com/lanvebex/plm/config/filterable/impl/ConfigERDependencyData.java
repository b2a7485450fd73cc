package com.lanvebex.plm.config.filterable.impl;

/**
 * The class ERDependencyData is a class to carry data from the connector to the
 * core for an Effectivity dependency (EIDependencyData structure).<br>
 * <br>
 *
 */
public class ConfigERDependencyData {
    /**
     * Target of the dependency : Can be the context or the Named context
     */
    public String EffUsageTarget = null;
    /**
     * Type of the ER dependency Target
     */
    public String EffUsageTargetType = null;
    /**
     * Index within the dependencies
     */
    public String EffUsageIndex = null;
    /**
     * True is the struct is navigable : The Target will always be reached
     */
    public boolean EffUsageBusObj = true;
    /**
     * Reference context of the struct : Scope from the source of the dependency
     */
    public String EffContextTargetModel = null;
    /**
     * Effectivity Usage Physical ID
     */
    public String EffUsageID = null;

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Every branch below assigns toPrint, so this method never returns null.
        String toPrint = null;

        // A null EffUsageID gives the shorter forms. A non-null one adds the id in parentheses
        // after "Effectivity Usage".
        if (EffUsageID == null) {

            // Depedency object is a named context
            //
            if ((EffUsageTargetType != null) && (EffUsageTargetType.equals("ChangeAction basic type"))) {

                // Only the exact type "ChangeAction basic type" prints as a named usage, and that
                // form leaves out EffContextTargetModel. A null EffUsageTargetType falls to the
                // model form.
                toPrint =
                        "ConfigERDependencyData { Named Effectivity Usage to " + EffUsageTarget + "" + "(" + EffUsageTargetType
                                + ")" + " index " + EffUsageIndex + " }";
            }
            // Dependency object is Model Dependency
            else {

                // The model form also prints EffContextTargetModel. A null field prints as "null"
                // instead of failing.
                toPrint =
                        "ConfigERDependencyData { Effectivity Usage to " + EffUsageTarget + "(" + EffUsageTargetType
                                + ")" + " index " + EffUsageIndex
                                + ", Effectivity Context from the eff usage to "
                                + EffContextTargetModel + " }";
            }
        } else {

            // Depedency object is a named context
            //
            if ((EffUsageTargetType != null) && (EffUsageTargetType.equals("ChangeAction basic type"))) {
                toPrint =
                        "ConfigERDependencyData { Named Effectivity Usage (" + EffUsageID + ") to " + EffUsageTarget + "" + "("
                                + EffUsageTargetType + ")"
                                + " index " + EffUsageIndex + " }";
            }
            // Dependency object is Model Dependency
            else {
                toPrint =
                        "ConfigERDependencyData { Effectivity Usage (" + EffUsageID + ") to " + EffUsageTarget + "("
                                + EffUsageTargetType + ")"
                                + " index " + EffUsageIndex
                                + ", Effectivity Context from the eff usage to "
                                + EffContextTargetModel + " }";
            }
        }
        return toPrint;
    }
}
