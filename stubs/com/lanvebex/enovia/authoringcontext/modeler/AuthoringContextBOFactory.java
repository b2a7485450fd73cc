/*
 * Stand-in for the authoring-context application's factory: the authoring context the session works
 * under, named by the context's custom data "AuthoringContextID".
 */
package com.lanvebex.enovia.authoringcontext.modeler;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class AuthoringContextBOFactory {

    /** The session's authoring context; null when it works under none, refused when the id is not an authoring context. */
    public static AuthoringContextBO get(Context context) throws MatrixException {
        String authoringContextID = context.getCustomData("AuthoringContextID");
        if (authoringContextID == null || authoringContextID.isEmpty()) return null;
        String isAuthoringContext = "type.kindof[" + AuthoringContextBO.TYPE_AUTHORING_CONTEXT + "]";
        BusinessObjectWithSelect row = BusinessObject.getSelectBusinessObjectData(context, new String[] { authoringContextID },
                StringList.create("physicalid", isAuthoringContext)).getElement(0);
        if (!"TRUE".equals(row.getSelectData(isAuthoringContext))) {
            throw new MatrixException("'" + authoringContextID + "' is not an " + AuthoringContextBO.TYPE_AUTHORING_CONTEXT);
        }
        return new AuthoringContextBO(row.getSelectData("physicalid"));
    }
}
