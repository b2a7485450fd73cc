/* Stand-in for the domain framework's MqlUtil: runs MQL on the in-memory kernel (matrix.db.MQLCommand). */
package com.calnera.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil {
    /** Runs the command with "$n" replaced by the n-th argument. */
    public static String mqlCommand(Context context, String command, String... args) throws MatrixException {
        return MQLCommand.exec(context, command, args);
    }

    /** As mqlCommand(context, command, args); the output is always collected. */
    public static String mqlCommand(Context context, String command, boolean collectPrinting, String... args) throws MatrixException {
        return MQLCommand.exec(context, command, args);
    }
}
