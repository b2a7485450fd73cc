/* Stand-in for the change-action application's change action, as read from the in-memory kernel. */
package com.lanvebex.enovia.changeaction.interfaces;

import matrix.db.Context;

public interface IChangeAction {
    /** Whether the change action has reached its "Complete" state. */
    boolean isComplete(Context context) throws Exception;
}
