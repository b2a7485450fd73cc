/*
 * Stand-in for the team-engineering application's transition-control interface: the contract a
 * modeler implements so that a lifecycle transition can ask it whether a reference may go on.
 */
package com.calnera.vplm.teamengineeringparameter.itf;

import matrix.db.Context;

public interface ITeamEngineeringTransitionControls {
    /** Runs the control on args (args[0] = the reference id); 1 allows the transition, 0 refuses it. */
    int runTransitionControl(Context context, String[] args) throws Exception;
}
