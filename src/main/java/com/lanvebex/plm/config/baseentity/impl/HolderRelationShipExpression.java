package com.lanvebex.plm.config.baseentity.impl;

import com.lanvebex.plm.config.expression.exception.CfgException;
import matrix.db.Attribute;
import matrix.db.Context;
import matrix.db.Relationship;

public class HolderRelationShipExpression {
    public Relationship mRelationShip;
    public String relationshipPID;
    public HolderRelationShipExpression(Context arg0, Relationship arg1) { }
    public Attribute getAttribute(Context arg0, String arg1) throws CfgException { throw new UnsupportedOperationException(); }
    public String getName(Context arg0) { throw new UnsupportedOperationException(); }
    public String getPhysicalId(Context arg0) { throw new UnsupportedOperationException(); }
    public String getType(Context arg0) { throw new UnsupportedOperationException(); }
    public boolean hasEffectivity(Context arg0) { throw new UnsupportedOperationException(); }
    public void openBuRelIfNotAlreadyOpen(Context arg0) { }
    public void setAttribute(Context arg0, String arg1, String arg2) throws CfgException { }
}
