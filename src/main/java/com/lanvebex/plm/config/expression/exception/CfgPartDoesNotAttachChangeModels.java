package com.lanvebex.plm.config.expression.exception;

public class CfgPartDoesNotAttachChangeModels extends Exception {
    public CfgPartDoesNotAttachChangeModels(String arg0) {
        super(arg0);
    }
}
