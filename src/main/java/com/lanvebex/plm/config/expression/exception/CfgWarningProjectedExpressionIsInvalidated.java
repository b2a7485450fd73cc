package com.lanvebex.plm.config.expression.exception;

public class CfgWarningProjectedExpressionIsInvalidated extends Exception {
}
