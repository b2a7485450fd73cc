/* Stand-in for the database kernel's matrix.db.MQLCommand: runs MQL on the in-memory kernel (see Mql). */
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {
    public static String exec(Context context, String command, String[] args) throws MatrixException {
        return Mql.exec(context, command, args);
    }
}
