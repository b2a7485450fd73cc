package com.lanvebex.plm.config.baseentity.impl;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Holds a business object that carries expressions or takes part in them (a configured reference, an
 * effectivity object, a change). Made from its physicalid or its id.
 */
public class HolderObjExpression {

    /** The id or physicalid the holder was made from. */
    protected final String objectId;

    private String physicalId = null;

    public HolderObjExpression(Context context, String objectId) {
        this.objectId = objectId;
        if (objectId != null && objectId.matches("[0-9A-F]{32}")) {
            this.physicalId = objectId;
        }
    }

    /** The object's physicalid, read from the kernel when the holder was made from an id; "" for no such object. */
    public String getPhysicalId(Context context) throws MatrixException {
        if (physicalId == null) {
            BusinessObjectWithSelect row = (BusinessObjectWithSelect) BusinessObject
                    .getSelectBusinessObjectData(context, new String[] { objectId }, new StringList("physicalid")).getElement(0);
            physicalId = row.getSelectData("physicalid");
        }
        return physicalId;
    }
}
