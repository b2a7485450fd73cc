/* Stand-in for the change-action application's services that the configuration modeler calls. */
package com.lanvebex.enovia.changeaction.interfaces;

import matrix.db.BusinessObject;
import matrix.db.Context;

public interface IChangeActionServices {
    /** Refuses when the object may not be modified under the change action the session works under (custom data "Change Id"). */
    void checkIfConfiguredOperationAllowedOnObjectForChange(Context context, BusinessObject object) throws Exception;

    /** The change action of that id; refused when the id is not a change action. */
    IChangeAction retrieveChangeActionFromDatabase(Context context, String changeActionID) throws Exception;
}
