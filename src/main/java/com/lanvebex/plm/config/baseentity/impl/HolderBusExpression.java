package com.lanvebex.plm.config.baseentity.impl;

import com.calnera.apps.domain.util.MqlUtil;
import matrix.db.Context;
import matrix.util.MatrixException;

/** A business object whose attributes hold an expression (an effectivity object, a change action). */
public class HolderBusExpression extends HolderObjExpression {

    public HolderBusExpression(Context context, String objectId) {
        super(context, objectId);
    }

    public void setAttribute(Context context, String attributeName, String value) throws MatrixException {
        MqlUtil.mqlCommand(context, "modify bus $1 $2 $3", objectId, attributeName, value);
    }
}
