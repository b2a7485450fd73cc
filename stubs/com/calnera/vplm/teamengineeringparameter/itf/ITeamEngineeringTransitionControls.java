package com.calnera.vplm.teamengineeringparameter.itf;

public interface ITeamEngineeringTransitionControls {
}
