package com.lanvebex.plm.config.baseentity.impl;

import matrix.db.Context;

public class HolderObjExpression {
    public String getPhysicalId(Context arg0) { throw new UnsupportedOperationException(); }
}
