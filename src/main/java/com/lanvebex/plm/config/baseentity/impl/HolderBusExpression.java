package com.lanvebex.plm.config.baseentity.impl;

import matrix.db.Context;

public class HolderBusExpression {
    public HolderBusExpression(Context arg0, String arg1) { }
    public void setAttribute(Context arg0, String arg1, String arg2) { }
}
