package com.lanvebex.vplm.config.appservices.interfaces;

public class CfgEngineException extends Exception {
}
