/* Stand-in for the domain framework's ContextUtil: pushes and pops the user of a kernel session. */
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {
    /** Works as the given user (the User Agent when none is given) until popContext. */
    public static void pushContext(Context context, String user, String password, String vault) {
        context.pushUser(user == null || user.isEmpty() ? PropertyUtil.getSchemaProperty("person_UserAgent") : user);
    }

    public static void popContext(Context context) throws MatrixException {
        context.popUser();
    }
}
