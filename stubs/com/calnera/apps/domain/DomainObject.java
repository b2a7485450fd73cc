/* Stand-in for the domain framework's DomainObject: a business object of the in-memory kernel. */
package com.calnera.apps.domain;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class DomainObject {
    private final String objectId;

    public DomainObject(String objectId) {
        this.objectId = objectId;
    }

    /** The (first) value of the select on the object. */
    public String getInfo(Context context, String select) throws MatrixException {
        return new BusinessObject(objectId).select(context, select);
    }
}
