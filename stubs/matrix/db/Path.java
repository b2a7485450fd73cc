/* Stand-in for the database kernel's matrix.db.Path: paths of the in-memory store. */
package matrix.db;

import matrix.db.Store.Node;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path {
    private Path() {
    }

    /** One row per path id, in the order of the ids; an id that is not a path gives a row of empty values. */
    public static PathWithSelectList getSelectPathData(Context context, String[] ids, StringList selects) throws MatrixException {
        PathWithSelectList list = new PathWithSelectList();
        for (String id : ids) {
            Node n = Store.get().find(id);
            list.add(new PathWithSelect(Selects.row(n != null && n.isPath() ? n : null, selects)));
        }
        return list;
    }
}
